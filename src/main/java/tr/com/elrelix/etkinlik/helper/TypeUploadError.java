package tr.com.elrelix.etkinlik.helper;

/**
 * Upload error types; the index value defaults to the ordinal.
 */
public enum TypeUploadError {
	None,
	FtpDown,
	Fail,
	/**
	 * Only this constant has an explicit index, -1; the others get 0, 1 and 2.
	 */
	PROGRESS_FAIL(-1);
	
	private int typeIndexValue;
	private TypeUploadError(int typeIndexValue) {
		this.typeIndexValue = typeIndexValue;
	}
	/**
	 * Inserting or reordering constants shifts every ordinal-based index.
	 */
	private TypeUploadError() {
		this.typeIndexValue = this.ordinal();
	}	
	public int getTypeIndexValue() {
		return typeIndexValue;
	}
}

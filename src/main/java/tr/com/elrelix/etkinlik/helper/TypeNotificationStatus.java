package tr.com.elrelix.etkinlik.helper;

/**
 * OUT message notification state enums
 */
public enum TypeNotificationStatus {
	/**
	 * Stored by ordinal and read back by index, so reordering changes the meaning of saved rows.
	 */
	None,
	Sent,
	Delivered,
	Notified,
	Error
}

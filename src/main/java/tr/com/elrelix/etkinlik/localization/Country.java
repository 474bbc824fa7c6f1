/*
 * Plain holder of one country's codes, flag and names, with a getter and setter per field. Nothing
 * here is derived, so callers must set each value themselves, including the filter key.
 */
package tr.com.elrelix.etkinlik.localization;

/**
 * A country of the region picker: region code, dialling code ("+90"), flag and names.
 * searchName is the normalised key the filter compares with (TellMeStringUtils.getSearchableText).
 */
public class Country {

	/**
	 * Two-letter code; TellMeStringUtils.localeToEmoji can build flagEmoji from it.
	 */
	private String regionCode;
	private String countryCode;
	private String flagEmoji;
	private String englishName;
	private String originalName;
	private String searchName;

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getFlagEmoji() {
		return flagEmoji;
	}

	public void setFlagEmoji(String flagEmoji) {
		this.flagEmoji = flagEmoji;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getSearchName() {
		return searchName;
	}

	/**
	 * Changing a name does not update this key, so set it again after changing englishName or
	 * originalName.
	 */
	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}
}

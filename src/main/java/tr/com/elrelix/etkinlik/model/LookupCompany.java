/*
 * Company lookup record that links to country, city and county lookups and holds address, phone,
 * website, email and link strings. Each linked lookup can be set as an object or by id; the id
 * setters ignore null, change the id of an already held object in place, and otherwise create a
 * new lookup carrying only that id, while the id getters return null when no object is held.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;

public class LookupCompany extends BaseLookupModel<LookupCompany, Kullanici> {

	/**
	 * Linked lookups; after an id setter they may be objects that carry nothing but an id.
	 */
	private LookupCountry lookupCountry;
	private LookupCity lookupCity;
	private LookupCounty lookupCounty;
	private String address1;
	private String address2;
	private String phoneNumber1;
	private String phoneNumber2;
	private String website;
	private String email;
	private String addressLocationUrl;
	private String longDefinitionLink;
	
	/**
	 * Runs the base class's no-argument constructor, leaving the id unset here.
	 */
	public LookupCompany() {
	}
	
	public LookupCompany(String id) {
		super(id);
	}
	
	public void setLookupCountry(LookupCountry lookupCountry) {
		this.lookupCountry = lookupCountry;
	}

	public LookupCountry getLookupCountry() {
		return lookupCountry;
	}

	/**
	 * Because the held object's id is overwritten rather than the object replaced, another record
	 * sharing that LookupCountry object sees the change too; setLookupCountry with a fresh object
	 * keeps them apart.
	 */
	public void setLookupCountryId(String countryId) {
		if(countryId==null)
			return;
		
		if(lookupCountry!=null) {
			lookupCountry.setId(countryId);
		} else {
			setLookupCountry(new LookupCountry(countryId));
		}
	}

	public String getLookupCountryId() {
		return lookupCountry!=null?lookupCountry.getId():null;
	}

	public void setLookupCity(LookupCity lookupCity) {
		this.lookupCity = lookupCity;
	}

	public LookupCity getLookupCity() {
		return lookupCity;
	}
	
	/**
	 * Same rules as setLookupCountryId, applied to the city.
	 */
	public void setLookupCityId(String cityId) {
		if(cityId==null) 
			return;
		
		if(lookupCity!=null) {
			lookupCity.setId(cityId);
		} else {
			setLookupCity(new LookupCity(cityId));
		}
	}

	public String getLookupCityId() {
		return lookupCity!=null?lookupCity.getId():null;
	}

	public void setLookupCounty(LookupCounty lookupCounty) {
		this.lookupCounty = lookupCounty;
	}

	public LookupCounty getLookupCounty() {
		return lookupCounty;
	}
	
	/**
	 * Same rules as setLookupCountryId, applied to the county.
	 */
	public void setLookupCountyId(String countyId) {
		if(countyId==null) 
			return;
		
		if(lookupCounty!=null) {
			lookupCounty.setId(countyId);
		} else {
			setLookupCounty(new LookupCounty(countyId));
		}
	}

	public String getLookupCountyId() {
		return lookupCounty!=null?lookupCounty.getId():null;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getPhoneNumber1() {
		return phoneNumber1;
	}

	public void setPhoneNumber1(String phoneNumber1) {
		this.phoneNumber1 = phoneNumber1;
	}

	public String getPhoneNumber2() {
		return phoneNumber2;
	}

	public void setPhoneNumber2(String phoneNumber2) {
		this.phoneNumber2 = phoneNumber2;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddressLocationUrl() {
		return addressLocationUrl;
	}

	public void setAddressLocationUrl(String addressLocationUrl) {
		this.addressLocationUrl = addressLocationUrl;
	}

	public String getLongDefinitionLink() {
		return longDefinitionLink;
	}

	public void setLongDefinitionLink(String longDefinitionLink) {
		this.longDefinitionLink = longDefinitionLink;
	}
}

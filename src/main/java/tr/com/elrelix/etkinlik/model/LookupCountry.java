/*
 * Country lookup record with no fields beyond the inherited lookup ones.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;

public class LookupCountry extends BaseLookupModel<LookupCountry, Kullanici> {

	public LookupCountry() {
	}
	
	public LookupCountry(String id) {
		super(id);
	}
	
}

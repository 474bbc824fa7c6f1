/*
 * County lookup record adding nothing to the inherited lookup fields.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;

public class LookupCounty extends BaseLookupModel<LookupCounty, Kullanici> {

	public LookupCounty() {
	}
	
	public LookupCounty(String id) {
		super(id);
	}

}

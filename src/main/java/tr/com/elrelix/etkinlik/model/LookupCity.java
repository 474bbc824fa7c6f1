/*
 * City lookup record adding nothing beyond the inherited lookup fields.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;

public class LookupCity extends BaseLookupModel<LookupCity, Kullanici> {

	public LookupCity() {
	}
	
	public LookupCity(String id) {
		super(id);
	}
	
}

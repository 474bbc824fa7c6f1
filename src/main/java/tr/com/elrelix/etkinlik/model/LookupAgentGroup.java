/*
 * LookupAgentGroup is a BaseLookupModel subtype whose two constructors pass a null or given id to
 * the superclass.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;

public class LookupAgentGroup extends BaseLookupModel<LookupAgentGroup, Kullanici> {

	public LookupAgentGroup()
    {
        super(null);
	}

	public LookupAgentGroup(String id)
    {
        super(id);
	}
}// LookupAgentGroup

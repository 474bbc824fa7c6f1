/*
 * Menu category lookup record tied to a chat group and carrying an order index. Column access by
 * name hands base lookup columns to the superclass, then serves L_CHAT_GROUP_ID through the chat
 * group's id and ORDER_INDEX directly, matching definitions by hash code; the foreign key for
 * L_CHAT_GROUP_ID resolves to the held LookupChatGroup object. Equality compares ids only.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBaseLookup;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsLookupMenuCategory;

public class LookupMenuCategory extends BaseLookupModel<LookupMenuCategory, Kullanici> {

	private LookupChatGroup lookupChatGroup;
	private Integer orderIndex;
	
	/**
	 * Chains to the id constructor with a null id.
	 */
	public LookupMenuCategory() {
		this((String)null);
	}
	
	public LookupMenuCategory(String id) {
		super(id);
	}
	
	public void setLookupChatGroup(LookupChatGroup lookupChatGroup) {
		this.lookupChatGroup = lookupChatGroup;
	}

	public LookupChatGroup getLookupChatGroup() {
		return lookupChatGroup;
	}

	/**
	 * Null is ignored, a held group has its id overwritten in place, and otherwise a
	 * LookupChatGroup carrying only this id is attached.
	 */
	public void setLookupChatGroupId(String lookupChatGroupId) {
		if(lookupChatGroupId==null) 
			return;
	
		if(lookupChatGroup!=null) {
			lookupChatGroup.setId(lookupChatGroupId);
		} else {
			setLookupChatGroup(new LookupChatGroup(lookupChatGroupId));
		}
	}

	public String getLookupChatGroupId() {
		return lookupChatGroup!=null?lookupChatGroup.getId():null;
	}

	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}

	public Integer getOrderIndex() {
		return orderIndex;
	}

	/**
	 * Throws IllegalArgumentException for a name unknown to both column sets and also for a menu
	 * category definition other than the two matched below.
	 */
	@Override
	public Object getValueOf(String columnName) {
		if(ColumnsBaseLookup.getInstance().getColumnDefinition(columnName)!=null) {
			return super.getValueOf(columnName);
		}
		
		final ColumnDefinition cd = ColumnsLookupMenuCategory.getInstance().getColumnDefinition(columnName);
		if(cd!=null) {
			final int cdHashCode = cd.hashCode();

			if(cdHashCode==ColumnsLookupMenuCategory.L_CHAT_GROUP_ID.hashCode()) {
				return getLookupChatGroupId();
			} else if(cdHashCode==ColumnsLookupMenuCategory.ORDER_INDEX.hashCode()) {
				return getOrderIndex();
			}
		} 
		
		throw new IllegalArgumentException(columnName);
	}
	

	/**
	 * An unknown name throws, but a menu category definition other than the two below is passed
	 * over. ORDER_INDEX values are cast to Integer and chat group ids to String, so other types
	 * fail with ClassCastException.
	 */
	@Override
	public void setValueOf(String columnName, Object v) {
		if(ColumnsBaseLookup.getInstance().getColumnDefinition(columnName)!=null) {
			super.setValueOf(columnName, v);
			return;
		}
		
		final ColumnDefinition cd = ColumnsLookupMenuCategory.getInstance().getColumnDefinition(columnName);
		if(cd!=null) {
			final int cdHashCode = cd.hashCode();

			if(cdHashCode==ColumnsLookupMenuCategory.L_CHAT_GROUP_ID.hashCode()) {
				setLookupChatGroupId((String)v);
			} else if(cdHashCode==ColumnsLookupMenuCategory.ORDER_INDEX.hashCode()) {
				setOrderIndex((Integer)v);
			}
		} else {
			throw new IllegalArgumentException(columnName);
		}
	}

	@Override
	public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition field) {
		if(ColumnsLookupMenuCategory.L_CHAT_GROUP_ID.hashCode()==field.hashCode()) {
			return getLookupChatGroup();
		}
		
		return super.getForeignObjectOf(field);
	}
	
	/**
	 * The value is cast to LookupChatGroup for this column; all other fields go to the superclass.
	 */
	@Override
	public void setForeignObjectOf(ForeignKeyColumnDefinition field, BaseModel v) {
		if(ColumnsLookupMenuCategory.L_CHAT_GROUP_ID.hashCode()==field.hashCode()) {
			setLookupChatGroup((LookupChatGroup)v);
		} else {
			super.setForeignObjectOf(field,v);
		}
	}
	
	/**
	 * Equal only to another LookupMenuCategory whose id is non-null and matches this id.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof LookupMenuCategory)) {
			return false;
		}
		
		final String objId = ((LookupMenuCategory)obj).getId();
		return objId!=null && objId.equals(getId());
	}
	
}

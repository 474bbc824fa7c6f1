/*
 * Holds one membership row that links a chatee to a chat group, with an owner flag, an image URL
 * and a nickname. Column-name access in getValueOf and setValueOf hands base columns to the parent
 * class first. Relation columns are then mapped to the typed accessors by comparing
 * column-definition hash codes. Foreign-key access reads or replaces the linked Chatee and
 * LookupChatGroup objects the same way. The id setters create or update those linked objects, so
 * the id view and the object view are the same data.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsRelationChateeChatGroup;

/**
 * Sohbet grubunu olusturan kullanıcının, yani grubun sahibinin ve gruba katılanların bilgileri relationda tutuluyor.
 */
public class RelationChateeChatGroup extends BaseDataModel<RelationChateeChatGroup, Kullanici> {
	/**
	 * Derived from the class name's hash, so it is the same for every instance.
	 */
	public static final int TAG = RelationChateeChatGroup.class.getName().hashCode();

	private Chatee chatee;
	private String chateeNickName;
	private LookupChatGroup lookupChatGroup;
	private String imageUrl;
	private Boolean isOwner;

	public RelationChateeChatGroup() {
		this(null);
	}

	public RelationChateeChatGroup(String id) {
		setId(id);
	}

	public void setChatee(Chatee chatee) {
		this.chatee = chatee;
	}

	public Chatee getChatee() {
		return chatee;
	}

	/**
	 * A null id is ignored, so this cannot clear the link. A non-null id is written into the
	 * existing Chatee in place, so any other holder of that same Chatee object sees the new id
	 * too.
	 */
	public void setChateeId(String chateeId) {
		if (chateeId == null)
			return;

		if (chatee != null)
			chatee.setId(chateeId);
		else
			setChatee(new Chatee(chateeId));
	}

	public String getChateeId() {
		if (chatee != null)
			return chatee.getId();
		return null;
	}

	public void setLookupChatGroup(LookupChatGroup lookupChatGroup) {
		this.lookupChatGroup = lookupChatGroup;
	}

	public LookupChatGroup getLookupChatGroup() {
		return lookupChatGroup;
	}

	/**
	 * Same rules as setChateeId: null is ignored, and an existing LookupChatGroup is changed in
	 * place rather than replaced.
	 */
	public void setLookupChatGroupId(String lookupChatGroupId) {
		if (lookupChatGroupId == null)
			return;

		if (lookupChatGroup != null)
			lookupChatGroup.setId(lookupChatGroupId);
		else
			setLookupChatGroup(new LookupChatGroup(lookupChatGroupId));
	}

	public String getLookupChatGroupId() {
		if (lookupChatGroup != null)
			return lookupChatGroup.getId();
		return null;
	}

	/**
	 * Chatee grubun sahibi mi ?
	 */
	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}

	/**
	 * Chatee grubun sahibi mi ?
	 */
	public Boolean getIsOwner() {
		return isOwner;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * The nickname has no column branch in getValueOf or setValueOf, so only these direct
	 * accessors reach it.
	 */
	public String getChateeNickName() {
		return chateeNickName;
	}

	public void setChateeNickName(String chateeNickName) {
		this.chateeNickName = chateeNickName;
	}

	@Override
	public Object getValueOf(String columnName) {
		// Base columns are checked first, so the parent class answers any name defined in both
		// sets.
		if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null)
			return super.getValueOf(columnName);

		ColumnDefinition cd = ColumnsRelationChateeChatGroup.getInstance().getColumnDefinition(columnName);
		if (cd != null) {
			if (cd.hashCode() == ColumnsRelationChateeChatGroup.CHATEE_ID.hashCode())
				return getChateeId();
			else if (cd.hashCode() == ColumnsRelationChateeChatGroup.L_CHAT_GROUP_ID.hashCode())
				return getLookupChatGroupId();
			else if (cd.hashCode() == ColumnsRelationChateeChatGroup.IS_OWNER.hashCode())
				return getIsOwner();
			else if (cd.hashCode() == ColumnsRelationChateeChatGroup.IMAGE_URL.hashCode())
				return getImageUrl();
		}
		// Reached for names in neither definition set, and for relation columns other than the
		// four handled above.
		throw new IllegalArgumentException(columnName);
	}

	@Override
	public void setValueOf(String columnName, Object value) {
		if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
			super.setValueOf(columnName, value);
			return;
		}

		ColumnDefinition cd = ColumnsRelationChateeChatGroup.getInstance().getColumnDefinition(columnName);
		if (cd == null)
			throw new IllegalArgumentException(columnName);

		// Unlike getValueOf, a known relation column that matches none of these branches is
		// ignored without error. Values are cast directly, so passing an Integer for IS_OWNER
		// throws ClassCastException.
		if (cd.hashCode() == ColumnsRelationChateeChatGroup.CHATEE_ID.hashCode())
			setChateeId((String) value);
		else if (cd.hashCode() == ColumnsRelationChateeChatGroup.L_CHAT_GROUP_ID.hashCode())
			setLookupChatGroupId((String) value);
		else if (cd.hashCode() == ColumnsRelationChateeChatGroup.IS_OWNER.hashCode())
			setIsOwner((Boolean) value);
		else if (cd.hashCode() == ColumnsRelationChateeChatGroup.IMAGE_URL.hashCode())
			setImageUrl((String) value);
	}

	@Override
	public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumn) {
		if (ColumnsRelationChateeChatGroup.CHATEE_ID.hashCode() == foreignKeyColumn.hashCode())
			return getChatee();
		else if (ColumnsRelationChateeChatGroup.L_CHAT_GROUP_ID.hashCode() == foreignKeyColumn.hashCode())
			return getLookupChatGroup();
		// Foreign-key columns other than the two relation links are resolved by the parent class.
		return super.getForeignObjectOf(foreignKeyColumn);
	}

	@Override
	public void setForeignObjectOf(ForeignKeyColumnDefinition foreignKeyColumn, BaseModel value) {
		// Passing null here clears the link, unlike setChateeId(null), which leaves it unchanged.
		if (ColumnsRelationChateeChatGroup.CHATEE_ID.hashCode() == foreignKeyColumn.hashCode())
			setChatee((Chatee) value);
		else if (ColumnsRelationChateeChatGroup.L_CHAT_GROUP_ID.hashCode() == foreignKeyColumn.hashCode())
			setLookupChatGroup((LookupChatGroup) value);
		else super.setForeignObjectOf(foreignKeyColumn, value);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the id. Instances with a null id are never equal, not even to
		// themselves.
		if (obj != null && obj instanceof RelationChateeChatGroup) {
			String id = ((RelationChateeChatGroup) obj).getId();
			if (id != null && id.equals(getId())) return true;
		}
		return false;
	}
}

/*
 * ExtensionGroupDetail is a BaseDataModel row with a title, url, mime type, order index and
 * member-only flag, tied to one LookupChatGroup and one LookupMenuCategory. Generic persistence
 * code reaches it by column name through getValueOf and setValueOf. Those methods defer shared
 * base columns to the superclass and otherwise match ColumnsExtensionGroupDetail definitions by
 * hash code. The two lookup references hold the L_CHAT_GROUP_ID and L_MENU_CATEGORY_ID values, so
 * the id setters create id-only stubs. A loader can later swap those stubs for full objects
 * through setForeignObjectOf. Instances compare equal by id.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsExtensionGroupDetail;

public class ExtensionGroupDetail extends BaseDataModel<ExtensionGroupDetail, Kullanici> {

	private LookupChatGroup lookupChatGroup;
    private LookupMenuCategory lookupMenuCategory;
    private String url;
    private String title;
    private String mimeType;
    private Integer orderIndex;
    private Boolean isMemberOnly;

    public void setIsMemberOnly(Boolean isMemberOnly)
    {
        this.isMemberOnly = isMemberOnly;
    }

    public Boolean getIsMemberOnly()
    {
        return this.isMemberOnly;
    }

	/**
	 * Delegates to the id constructor, so an instance made this way starts with a null id.
	 */
	public ExtensionGroupDetail()
	{
        this(null);
	}

	public ExtensionGroupDetail(String id)
	{
		setId(id);
	}

	public void setLookupChatGroup(LookupChatGroup lookupChatGroup){
		this.lookupChatGroup = lookupChatGroup;
	}
	
	public LookupChatGroup getLookupChatGroup(){
		return lookupChatGroup;
	}
	
	/**
	 * Null is ignored and keeps the current group. An existing LookupChatGroup has its id changed
	 * in place; otherwise a stub holding only the id is attached. For example,
	 * setLookupChatGroupId("3") followed by getLookupChatGroupId() returns "3".
	 */
	public void setLookupChatGroupId(String id){
		if (null == id)
			return;
		
		if (null != lookupChatGroup)
			lookupChatGroup.setId(id);
		else
			setLookupChatGroup(new LookupChatGroup(id));
	}
	
	/**
	 * Null when no chat group is attached, as well as when the attached group's id is null.
	 */
	public String getLookupChatGroupId(){
		if (null != lookupChatGroup)
			return lookupChatGroup.getId();

		return null;
	}

	public void setLookupMenuCategory(LookupMenuCategory lookupMenuCategory){
		this.lookupMenuCategory = lookupMenuCategory;
	}
	
	public LookupMenuCategory getLookupMenuCategory(){
		return lookupMenuCategory;
	}
	
	/**
	 * Same rules as setLookupChatGroupId, applied to the menu category reference.
	 */
	public void setLookupMenuCategoryId(String id){
		if (null == id)
			return;
		
		if (null != lookupMenuCategory)
			lookupMenuCategory.setId(id);
		else
			setLookupMenuCategory(new LookupMenuCategory(id));
	}
	
	public String getLookupMenuCategoryId(){
		if (null != lookupMenuCategory)
			return lookupMenuCategory.getId();

		return null;
	}

	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return url;
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}

	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}
	
	public String getMimeType(){
		return mimeType;
	}

	public void setOrderIndex(Integer orderIndex){
		this.orderIndex = orderIndex;
	}
	
	public Integer getOrderIndex(){
		return orderIndex;
	}

	/**
	 * A name known to ColumnsBase is always answered by the superclass first. Otherwise the
	 * definition's hash code picks one of seven accessors, and the two lookup ids come from the
	 * referenced objects. An unknown name throws IllegalArgumentException with the name as its
	 * message.
	 */
	@Override
    public Object getValueOf(String columnName)
    {
        // Try searching base first
        if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null)
            return super.getValueOf(columnName);

        // The Customized ones.
        ColumnDefinition definition = ColumnsExtensionGroupDetail.getInstance().getColumnDefinition(columnName);
        if (definition != null) {

            if (definition.hashCode() == ColumnsExtensionGroupDetail.L_CHAT_GROUP_ID.hashCode())
                return getLookupChatGroupId();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.L_MENU_CATEGORY_ID.hashCode())
                return getLookupMenuCategoryId();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.URL.hashCode())
                return getUrl();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.TITLE.hashCode())
                return getTitle();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.MIME_TYPE.hashCode())
                return getMimeType();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.ORDER_INDEX.hashCode())
                return getOrderIndex();

            if (definition.hashCode() == ColumnsExtensionGroupDetail.IS_MEMBER_ONLY.hashCode())
                return getIsMemberOnly();
        }

        throw new IllegalArgumentException(columnName);
    }

	/**
	 * Values must already have the column's Java type. That is String for the two ids, url, title
	 * and mime type, Integer for ORDER_INDEX and Boolean for IS_MEMBER_ONLY. For example, passing
	 * a Long for ORDER_INDEX throws ClassCastException. Null for either lookup id leaves that
	 * reference unchanged.
	 */
	@Override
    public void setValueOf(String columnName, Object value)
    {
        // Try searching base first
        if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null) {
            super.setValueOf(columnName, value);
            return;
        }

        // The Customized ones.
        ColumnDefinition definition = ColumnsExtensionGroupDetail.getInstance().getColumnDefinition(columnName);
        if (definition == null)
            throw new IllegalArgumentException(columnName);

        if (definition.hashCode() == ColumnsExtensionGroupDetail.L_CHAT_GROUP_ID.hashCode())
            setLookupChatGroupId((String)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.L_MENU_CATEGORY_ID.hashCode())
            setLookupMenuCategoryId((String)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.URL.hashCode())
            setUrl((String)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.TITLE.hashCode())
            setTitle((String)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.MIME_TYPE.hashCode())
            setMimeType((String)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.ORDER_INDEX.hashCode())
            setOrderIndex((Integer)value);

        else 
        if (definition.hashCode() == ColumnsExtensionGroupDetail.IS_MEMBER_ONLY.hashCode())
            setIsMemberOnly((Boolean)value);
    }

    /**
     * For the two foreign keys this returns the held lookup object, which may be an id-only stub;
     * any other key falls through to the superclass.
     */
    @Override
    public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition fk) {

        if (ColumnsExtensionGroupDetail.L_CHAT_GROUP_ID.hashCode() == fk.hashCode())
            return this.getLookupChatGroup();

        if (ColumnsExtensionGroupDetail.L_MENU_CATEGORY_ID.hashCode() == fk.hashCode())
            return this.getLookupMenuCategory();

        return super.getForeignObjectOf(fk);
    }

    /**
     * Swaps in the whole lookup object, dropping the previous one together with its id. A
     * mismatched object type throws ClassCastException.
     */
    @Override
    public void setForeignObjectOf(ForeignKeyColumnDefinition fk, BaseModel foreignObject) {

        if (ColumnsExtensionGroupDetail.L_CHAT_GROUP_ID.hashCode() == fk.hashCode()){
            setLookupChatGroup((LookupChatGroup)foreignObject);
            return;
        }

        if (ColumnsExtensionGroupDetail.L_MENU_CATEGORY_ID.hashCode() == fk.hashCode()){
            setLookupMenuCategory((LookupMenuCategory)foreignObject);
            return;
        }

        super.setForeignObjectOf(fk, foreignObject);
    }

    /**
     * True only when the other object is an ExtensionGroupDetail whose id is non-null and equals
     * this id. If the other id is null, the result is false.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof ExtensionGroupDetail) {
            String rval = ((ExtensionGroupDetail) object).getId(); 
            return rval != null && rval.equals(this.getId());
        }

        return false;
    }
}// ExtensionGroupDetail

/*
 * Holds a chat group's lookup record: links to a feed chatee and a company, a verification flag,
 * icon and photo file metadata, a long text and cached counters. Generic column access first hands
 * any column known to the base lookup columns to the superclass, then maps this group's own column
 * definitions to the matching getter or setter by comparing hash codes. Foreign-key access
 * resolves the feed chatee column to the held Chatee object and passes other fields up. The id
 * setters for linked records either change the held object's id or create a new object carrying
 * only that id.
 */
package tr.com.elrelix.etkinlik.model;

import tr.com.elrelix.base.model.BaseLookupModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBaseLookup;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsLookupChatGroup;

public class LookupChatGroup extends BaseLookupModel<LookupChatGroup, Kullanici> {
	/**
	 * Computed from the fully qualified class name with String.hashCode, whose algorithm is fixed,
	 * so the value is the same in every run.
	 */
	public static int TAG = LookupChatGroup.class.getName().hashCode();
	
	/**
	 * The FEED_CHATEE_ID column reads and writes this object's id; after setFeedChateeId it may be
	 * an object carrying only an id.
	 */
	private Chatee feedChatee;
	
	/** Company related to this group
	 */
	private LookupCompany lookupCompany;
	
	/**
	 * Whether this group is verified or not
	 */
	private Boolean isVerified = Boolean.FALSE;
	
	private String icon;
	private String color;
	private String iconFileName;
	private String iconFilePath;
	private String iconFileMimeType;
	private String fotografFileName;
	private String fotografFilePath;
	private String fotografFileMimeType;
	private String longDefinition;
	
	/**
	 * Cached number of members of this group
	 */
	private Integer cacheCtrMembers;
	
	/**
	 * Cached number of total messages of this group
	 */
	private Integer cacheCtrMessages;
	
	/**
	 * Cached number of media messages of this group
	 */
	private Integer cacheCtrMediaMessages;

	public LookupChatGroup() {
		super(null);
	}

	public LookupChatGroup(String id) {
		super(id);
	}

	public void setFeedChatee(Chatee feedChatee) {
		this.feedChatee = feedChatee;
	}

	public Chatee getFeedChatee() {
		return feedChatee;
	}

	/**
	 * A null id is ignored, so this never clears the reference. When a Chatee is already held its
	 * id is changed in place, which every other holder of that same object also sees; otherwise a
	 * new Chatee with just this id is attached.
	 */
	public void setFeedChateeId(String feedChateeId) {
		if(feedChateeId==null) 
			return;

		if(this.feedChatee!=null) {
			this.feedChatee.setId(feedChateeId);
		} else {
			setFeedChatee(new Chatee(feedChateeId));
		}
	}

	/**
	 * Null when no chatee is held; otherwise the held object's id, which may itself be null.
	 */
	public String getFeedChateeId() {
		if(this.feedChatee!=null)
			return this.feedChatee.getId();

		return null;
	}

	public void setLookupCompany(LookupCompany lookupCompany) {
		this.lookupCompany = lookupCompany;
	}

	public LookupCompany getLookupCompany() {
		return lookupCompany;
	}

	/**
	 * Same rules as setFeedChateeId: null is ignored, a held company has its id replaced in place,
	 * and otherwise a LookupCompany holding only this id is created.
	 */
	public void setLookupCompanyId(String lookupCompanyId) {
		if(lookupCompanyId==null) 
			return;

		if(this.lookupCompany!=null) {
			this.lookupCompany.setId(lookupCompanyId);
		} else {
			setLookupCompany(new LookupCompany(lookupCompanyId));
		}
	}

	public String getLookupCompanyId() {
		if(this.lookupCompany!=null)
			return this.lookupCompany.getId();

		return null;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public void setIconFilePath(String iconFilePath) {
		this.iconFilePath = iconFilePath;
	}

	public String getIconFilePath() {
		return iconFilePath;
	}

	public void setIconFileMimeType(String iconFileMimeType) {
		this.iconFileMimeType = iconFileMimeType;
	}

	public String getIconFileMimeType() {
		return iconFileMimeType;
	}

	public void setFotografFileName(String fotografFileName) {
		this.fotografFileName = fotografFileName;
	}

	public String getFotografFileName() {
		return fotografFileName;
	}

	public void setFotografFilePath(String fotografFilePath) {
		this.fotografFilePath = fotografFilePath;
	}

	public String getFotografFilePath() {
		return fotografFilePath;
	}

	public void setFotografFileMimeType(String fotografFileMimeType) {
		this.fotografFileMimeType = fotografFileMimeType;
	}

	public String getFotografFileMimeType() {
		return fotografFileMimeType;
	}

	public void setLongDefinition(String longDefinition) {
		this.longDefinition = longDefinition;
	}

	public String getLongDefinition() {
		return longDefinition;
	}

	public Integer getCacheCtrMembers() {
		return cacheCtrMembers;
	}

	public void setCacheCtrMembers(Integer cacheCtrMembers) {
		this.cacheCtrMembers = cacheCtrMembers;
	}

	public Integer getCacheCtrMessages() {
		return cacheCtrMessages;
	}

	public void setCacheCtrMessages(Integer cacheCtrMessages) {
		this.cacheCtrMessages = cacheCtrMessages;
	}

	public Integer getCacheCtrMediaMessages() {
		return cacheCtrMediaMessages;
	}

	public void setCacheCtrMediaMessages(Integer cacheCtrMediaMessages) {
		this.cacheCtrMediaMessages = cacheCtrMediaMessages;
	}

	/**
	 * Base lookup columns are checked first, so a name defined there is always served by the
	 * superclass. A name unknown to both column sets, or known to the chat group columns but not
	 * matched below, ends in IllegalArgumentException carrying the name.
	 */
	@Override
	public Object getValueOf(String columnName) {
		if(ColumnsBaseLookup.getInstance().getColumnDefinition(columnName)!=null) {
			return super.getValueOf(columnName);
		}

		/** Some other columns, check **/
		final ColumnDefinition cd = ColumnsLookupChatGroup.getInstance().getColumnDefinition(columnName);
		if(cd==null) {
			throw new IllegalArgumentException(columnName);
		}
		
		// Definitions are matched by hashCode; for example a name resolving to FEED_CHATEE_ID
		// returns the held chatee's id, or null when none is held.
		if(cd.hashCode()==ColumnsLookupChatGroup.FEED_CHATEE_ID.hashCode()) {
			return getFeedChateeId();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON.hashCode()) {
			return getIcon();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.COLOR.hashCode()) {
			return getColor();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_NAME.hashCode()) {
			return getIconFileName();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_PATH.hashCode()) {
			return getIconFilePath();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_MIME_TYPE.hashCode()) {
			return getIconFileMimeType();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_NAME.hashCode()) {
			return getFotografFileName();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_PATH.hashCode()) {
			return getFotografFilePath();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_MIME_TYPE.hashCode()) {
			return getFotografFileMimeType();
		} else if(cd.hashCode()==ColumnsLookupChatGroup.LONG_DEFINITION.hashCode()) {
			return getLongDefinition();
		}
		
		throw new IllegalArgumentException(columnName);
	}

	/**
	 * Base columns go to the superclass and an unknown name throws. Each value is cast to String,
	 * so another type fails with ClassCastException; a chat group definition not listed below is
	 * passed over without an error.
	 */
	@Override
	public void setValueOf(String columnName, Object v) {
		if(ColumnsBaseLookup.getInstance().getColumnDefinition(columnName)!=null) {
			super.setValueOf(columnName,v);
			return;
		}
		
		/** Some other columns, check **/
		final ColumnDefinition cd = ColumnsLookupChatGroup.getInstance().getColumnDefinition(columnName);
		if(cd==null) {
			throw new IllegalArgumentException(columnName);
		}

		if(cd.hashCode()==ColumnsLookupChatGroup.FEED_CHATEE_ID.hashCode()) {
			// Goes through setFeedChateeId, so a null value leaves the current chatee in place.
			setFeedChateeId((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON.hashCode()) {
			setIcon((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.COLOR.hashCode()) {
			setColor((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_NAME.hashCode()) {
			setIconFileName((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_PATH.hashCode()) {
			setIconFilePath((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.ICON_FILE_MIME_TYPE.hashCode()) {
			setIconFileMimeType((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_NAME.hashCode()) {
			setFotografFileName((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_PATH.hashCode()) {
			setFotografFilePath((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.FOTOGRAF_FILE_MIME_TYPE.hashCode()) {
			setFotografFileMimeType((String)v);
		} else if(cd.hashCode()==ColumnsLookupChatGroup.LONG_DEFINITION.hashCode()) {
			setLongDefinition((String)v);
		}
	}

	/**
	 * Only the feed chatee column is answered here; every other foreign key field is resolved by
	 * the superclass.
	 */
	@Override
	public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition field) {
		if(ColumnsLookupChatGroup.FEED_CHATEE_ID.hashCode()==field.hashCode()) {
			return getFeedChatee();
		}
		
		return super.getForeignObjectOf(field);
	}

	/**
	 * The value is cast to Chatee, so another model type fails with ClassCastException; the return
	 * keeps the superclass from also handling this field.
	 */
	@Override
	public void setForeignObjectOf(ForeignKeyColumnDefinition field, BaseModel v) {
		if(ColumnsLookupChatGroup.FEED_CHATEE_ID.hashCode()==field.hashCode()) {
			setFeedChatee((Chatee)v);
			return;
		}
		
		super.setForeignObjectOf(field, v);
	}
	
	/**
	 * Builds JSON-shaped text from pname, the chatee's own toString and the two file paths; values
	 * are not escaped, and a null path appears as the quoted word null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{");
		builder.append("\"LookupChatGroup\": {");
		builder.append("\"pname\": \"" + getPname() + "\"");
		builder.append(", \"feedChatee\": " + feedChatee);
		builder.append(", \"fotografFilePath\": \"" + fotografFilePath + "\"");
		builder.append(", \"iconFilePath\": \"" + iconFilePath + "\"");
		builder.append("}");
		builder.append("}");
		
		return builder.toString();
	}
	
	/**
	 * Equality rests on ids alone: the other object must be a LookupChatGroup with a non-null id
	 * equal to this one's, so two groups without ids are never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof LookupChatGroup)) {
			return false;
		}
		
		final String objId = ((LookupChatGroup)obj).getId();
		return objId!=null && objId.equals(getId());
	}

	/**
	 * Starts as Boolean.FALSE, but the setter accepts null, so callers may see null.
	 */
	public Boolean getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(Boolean isVerified) {
		this.isVerified = isVerified;
	}
}

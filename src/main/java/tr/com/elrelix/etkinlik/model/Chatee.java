/*
 * Chatee holds one Chatee row as a BaseDataModel and lets generic persistence code read and write
 * it by column name or by foreign key. getValueOf and setValueOf first ask ColumnsBase whether the
 * name is a shared base column and hand it to the superclass. Otherwise they look the name up in
 * ColumnsChatee and branch on the definition's hash code to the matching accessor. AGENT_ID and
 * LAST_GROUP_ID are foreign keys: their values live inside the referenced Kullanici and
 * LookupAgentGroup objects. getForeignObjectOf and setForeignObjectOf expose those objects, so a
 * loader can replace an id-only stub with a full object. Equality is by id, and a transient
 * formatter renders the update time.
 */
package tr.com.elrelix.etkinlik.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;
import tr.com.elrelix.etkinlik.model.dao.ColumnsChatee;

public class Chatee extends BaseDataModel<Chatee, Kullanici> {

	/**
	 * Carries the AGENT_ID column: the id is read and written through this object, so a null agent
	 * means a null agent id.
	 */
	private Kullanici agent;
    private LookupAgentGroup lastGroup;
    private String token;
    private Integer version;
    private String nickName;
    private String locate;
    private String cachePhoneNumber;
    /**
     * A Boolean, so it has three states; the getter returns null when unset, and unboxing that
     * null to boolean throws NullPointerException.
     */
    private Boolean isChateeFeedGroup;
    private String chatSessionId;
    private String cacheFirstName;
    private String hashtoken;
    private String displayName;
    private Integer contactId;
    private String searchName;

    // Not a database field
    transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public Kullanici getAgent() {
        return agent;
    }

    public void setAgent(Kullanici agent) {
        this.agent = agent;
    }

    /**
     * A null id returns early and leaves the current agent untouched, so a null column value never
     * clears the link. If an agent is already held, its id is overwritten in place, and every
     * other holder of that same Kullanici object sees the change. If none is held, an id-only
     * Kullanici stub is attached; for example, setAgentId("5") on a fresh Chatee makes
     * getAgentId() return "5".
     */
    public void setAgentId(String id) {
        if (null == id)
            return;

        if (null != this.getAgent())
            this.getAgent().setId(id);
        else
            this.setAgent(new Kullanici(id));
    }

    /**
     * Returns null both when no agent is attached and when the attached agent's own id is null.
     */
    public String getAgentId() {
        if (null != this.getAgent())
            return this.getAgent().getId();

        return null;
    }

    public LookupAgentGroup getLastGroup() {
        return lastGroup;
    }

    public void setLastGroup(LookupAgentGroup lastGroup) {
        this.lastGroup = lastGroup;
    }

    /**
     * Same rules as setAgentId: null is ignored, an existing LookupAgentGroup has its id changed
     * in place, and otherwise a new id-only group is attached.
     */
    public void setLastGroupId(String id) {
        if (null == id)
            return;

        if (null != this.getLastGroup())
            this.getLastGroup().setId(id);
        else
            this.setLastGroup(new LookupAgentGroup(id));
    }

    public String getLastGroupId() {
        if (null != this.getLastGroup())
            return this.getLastGroup().getId();

        return null;
    }

    /**
     * Returns the formatter used by getFormattedUpdateTime; replacing it through setDateFormat
     * changes that method's output for this instance.
     */
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(String locate) {
        this.locate = locate;
    }

    public String getCachePhoneNumber() {
        return cachePhoneNumber;
    }

    public void setCachePhoneNumber(String cachePhoneNumber) {
        this.cachePhoneNumber = cachePhoneNumber;
    }

    public void setIsChateeFeedGroup(Boolean isChateeFeedGroup) {
        this.isChateeFeedGroup = isChateeFeedGroup;
    }

    public Boolean getIsChateeFeedGroup() {
        return this.isChateeFeedGroup;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatSessionId() {
        return this.chatSessionId;
    }

    public String getCacheFirstName() {
        return cacheFirstName;
    }

    public void setCacheFirstName(String cacheFirstName) {
        this.cacheFirstName = cacheFirstName;
    }

    /**
     * Leaves the id null. Such an instance compares equal only to itself, see equals.
     */
    public Chatee(){
        setId(null);
    }

    public Chatee(String id){
        setId(id);
    }

    /**
     * Base columns win: a name known to ColumnsBase never reaches the Chatee branches, even if
     * ColumnsChatee also defines it. Only eight Chatee columns are reachable here. displayName,
     * contactId, searchName, version, hashtoken and cacheFirstName have no branch and are read
     * only through their accessors. An unknown name, or a definition that matches no branch, ends
     * in IllegalArgumentException carrying the name.
     */
    @Override
    public Object getValueOf(String columnName)
    {
        // Try searching base first
        if (ColumnsBase.getInstance().getColumnDefinition(columnName) != null)
            return super.getValueOf(columnName);

        // The Customized ones.
        ColumnDefinition definition = ColumnsChatee.getInstance().getColumnDefinition(columnName);
        if (definition != null) {
            // Branches compare the hash code of the looked-up definition against each
            // ColumnsChatee constant's hash code.
            final int hashCode = definition.hashCode();

            // The agent id comes from the referenced Kullanici rather than a field of its own, so
            // it is null when no agent is attached.
            if (hashCode == ColumnsChatee.AGENT_ID.hashCode())
                return getAgentId();

            if (hashCode == ColumnsChatee.LAST_GROUP_ID.hashCode())
                return getLastGroupId();

            if (hashCode == ColumnsChatee.TOKEN.hashCode())
                return getToken();

            if (hashCode == ColumnsChatee.NICK_NAME.hashCode())
                return getNickName();

            if (hashCode == ColumnsChatee.LOCATE.hashCode())
                return getLocate();

            if (hashCode == ColumnsChatee.CACHE_PHONE_NUMBER.hashCode())
                return getCachePhoneNumber();

            if (hashCode == ColumnsChatee.IS_CHATEE_FEED_GROUP.hashCode())
                return getIsChateeFeedGroup();

            if (hashCode == ColumnsChatee.CHAT_SESSION_ID.hashCode())
                return getChatSessionId();
        }

        throw new IllegalArgumentException(columnName);
    }

    /**
     * Each cast assumes the caller passes the column's Java type: a String for the text and id
     * columns and a Boolean for IS_CHATEE_FEED_GROUP. Any other type throws ClassCastException. An
     * unknown name throws IllegalArgumentException before any field changes.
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
        ColumnDefinition definition = ColumnsChatee.getInstance().getColumnDefinition(columnName);
        if (definition == null)
            throw new IllegalArgumentException(columnName);

        final int hashCode = definition.hashCode();
        // Passing null for AGENT_ID or LAST_GROUP_ID goes through the id setters, which ignore
        // null, so the existing link stays as it was.
        if (hashCode == ColumnsChatee.AGENT_ID.hashCode())
            this.setAgentId((String)value);
        
        else if (hashCode == ColumnsChatee.LAST_GROUP_ID.hashCode())
            this.setLastGroupId((String)value);
        
        else if (hashCode == ColumnsChatee.TOKEN.hashCode())
            this.setToken((String)value);
        
        else if (hashCode == ColumnsChatee.NICK_NAME.hashCode())
            this.setNickName((String)value);
        
        else if (hashCode == ColumnsChatee.LOCATE.hashCode())
            this.setLocate((String)value);
        
        else if (hashCode == ColumnsChatee.CACHE_PHONE_NUMBER.hashCode())
            this.setCachePhoneNumber((String)value);
        
        else if (hashCode == ColumnsChatee.IS_CHATEE_FEED_GROUP.hashCode())
            this.setIsChateeFeedGroup((Boolean)value);
        
        else if (hashCode == ColumnsChatee.CHAT_SESSION_ID.hashCode())
            this.setChatSessionId((String)value);
    }

    /**
     * For the two foreign keys this returns the held object, which may be an id-only stub created
     * by an id setter; any other key goes to the superclass.
     */
    @Override
    public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition fk) {
        
        if (ColumnsChatee.AGENT_ID.hashCode() == fk.hashCode())
            return this.getAgent();

        if (ColumnsChatee.LAST_GROUP_ID.hashCode() == fk.hashCode())
            return this.getLastGroup();

        return super.getForeignObjectOf(fk);
    }

    /**
     * Replaces the whole referenced object, so a previously set id goes with the old object. The
     * cast throws ClassCastException if the object does not match the key's type.
     */
    @Override
    public void setForeignObjectOf(ForeignKeyColumnDefinition fk, BaseModel foreignObject) {
        
        if (ColumnsChatee.AGENT_ID.hashCode() == fk.hashCode()) {
            setAgent((Kullanici)foreignObject);
            return;
        }

        if (ColumnsChatee.LAST_GROUP_ID.hashCode() == fk.hashCode()) {
            setLastGroup((LookupAgentGroup)foreignObject);
            return;
        }

        super.setForeignObjectOf(fk, foreignObject);
    }

    @Override
    public String toString() {
        // Builds a JSON-shaped string from three fields, and a null value prints as the text null
        // inside quotes. For example, nickName x, id 7 and no phone give {"Chatee": {"nickName":
        // "x", "id": "7", "cachePhoneNumber": "null"}}.
        String retVal = "{\"Chatee\": {" +
                                "\"nickName\": \"" + this.getNickName() + "\", " +
                                "\"id\": \"" + this.getId() + "\", " +
                                "\"cachePhoneNumber\": \"" + this.getCachePhoneNumber() + "\"" +
                    "}}";
        return retVal;
    }

    /**
     * Equality rests on id alone. A null id compares equal only to the same instance.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this)
            return true;

        if (object != null && object instanceof Chatee) {
            String rval = ((Chatee) object).getId(); 
            return rval != null && rval.equals(this.getId());
        }

        return false;
    }
    
    /**
     * Throws NullPointerException when update time is unset. "HH" is the 24-hour clock, so 14:30
     * formats as "14:30".
     */
    public String getFormattedUpdateTime()
    {
        // Builds a new java.util.Date from the update time's millisecond value, so the formatter
        // always receives a plain Date.
        Date date = new Date(this.getUpdateTime().getTime());
        return dateFormat.format(date);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getContactId() {
        return contactId;
    }

    public void setContactId(Integer contactId) {
        this.contactId = contactId;
    }

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

	public String getHashtoken() {
		return hashtoken;
	}

	public void setHashtoken(String hashtoken) {
		this.hashtoken = hashtoken;
	}

}// Chatee

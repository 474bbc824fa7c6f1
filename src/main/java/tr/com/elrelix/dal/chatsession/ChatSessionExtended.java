/*
 * Holds one chat session as a flat set of fields: its identity, a preview of the last entry, date
 * and time parts, per-user flags and, for feed groups, company and location details.
 * getLookupChatGroup builds a nested LookupChatGroup from these fields, with a LookupCompany
 * holding country, county and city lookups. setLookupChatGroup copies such a structure back into
 * the fields. Both conversions branch on isOneOnOne and isFeedGroup, and getLookupChatGroup also
 * on isClosedGroup, so set those flags before calling either one. Setting the new-message count
 * also updates the unread flag.
 */
package tr.com.elrelix.dal.chatsession;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.LookupCity;
import tr.com.elrelix.etkinlik.model.LookupCompany;
import tr.com.elrelix.etkinlik.model.LookupCountry;
import tr.com.elrelix.etkinlik.model.LookupCounty;

public class ChatSessionExtended extends BaseModel {
    /**
     * Set from the String hashCode of the fully qualified class name, so it stays the same while
     * the package and class name stay the same and changes if either is renamed.
     */
    public static int TAG = ChatSessionExtended.class.getName().hashCode();
    
    private String id;
    private String lookUpChatGroupId;
    private String searchName;
    private String displayName;
    private String definition;
    private String longDefinition;
    private String longDefinitionLink;
    private String email;
    private String website;
    private String imageUrl;
    private String address1;
    private String address2;
    private String addressLocationUrl;
    private String phoneNumber;
    private boolean active;
    /**
     * The sort key is a Timestamp here, unlike the String sort key kept by CompactChatSession.
     */
    private Timestamp sortKey;
    /**
     * Written only through setNewMessageCount, which also sets isUnread from it.
     */
    private int newMessageCount;
    /**
     * The date and time parts are separate strings set one by one, and nothing here keeps them
     * consistent with each other or with sortKey.
     */
    private String timeYear;
    private String timeMonth;
    private String timeWeek;
    private String timeDay;
    private String timeHourMinute;
    
    private String lastEntryChateeId;
    /**
     * Boxed, so it stays null until a last entry's message id is set.
     */
    private Integer lastEntryMessageId;
    private String chateeStatus;
    private String lastEntryChateeDisplayName;
    private String lastEntryFileMimeType;
    private String lastEntry;
    
    /**
     * Nothing here stops these type flags from being combined; the conversions test one-on-one
     * first, then closed, then feed.
     */
    private boolean isFeedGroup;
    private boolean isClosedGroup;
    private boolean isOneOnOne;
    private boolean isOwner;
    private boolean isArchive;
    private boolean isVisible;
    private boolean isSticked;
    /**
     * Set from newMessageCount by setNewMessageCount, but setUnread can later change it on its
     * own.
     */
    private boolean isUnread;
    /**
     * Starts false, but setVerified accepts null, which setLookupChatGroup passes on when the
     * lookup has no verified value.
     */
    private Boolean isVerified=false;
    
    /**
     * A new session reports Sent for its last entry until setTypeLastEntrySign replaces it.
     */
    private TypeNotificationStatus typeLastEntrySign = TypeNotificationStatus.Sent;
    
    /**
     * Boxed counters that stay null until set; the conversions copy them only for feed groups.
     */
    private Integer cacheCtrMessages;
    private Integer cacheCtrMediaMessages;
    private Integer cacheCtrMembers;
    /**
     * For feed groups this value travels to and from the lookup's feed chatee id.
     */
    private String otherChateeId;
    
    private String contactId;
    
    /**
     * Plain names copied from the pname of the nested city, country and county lookups.
     */
    private String groupCity;
    private String groupCountry;
    private String groupCounty;
    
    private Timestamp relationCreateTime;
    private Timestamp silentExpirationTime;
    private String relationId;
    
    private String listFeedGroupBanner;
    private String groupMemberNames;
    private Timestamp groupMemberUpdateTime;
    private String feedGroupBackgroundColor;
    
    private Timestamp oldestMessageTime;
    
    private int contactCount;
    private int sentCount;
    private int messageTypeIndex;
    
    /**
     * Returns null for one on one conversations; closed groups are marked inactive,
     * feed groups get their company and location details filled in.
     */
    public LookupChatGroup getLookupChatGroup(){
        if(isOneOnOne())return null;
        
        // Id, name, definition and icon are copied for every group type; the branches below add
        // only the type-specific parts.
        LookupChatGroup result = new LookupChatGroup();
        
        result.setId(this.getChatGroupId());
        result.setPname(this.getDisplayName());
        result.setDefinition(this.getDefinition());
        result.setIconFilePath(this.getImageUrl());
        
        // Closed is tested before feed, so a session flagged as both gets no company details, only
        // the inactive flag. A group that is neither leaves active and company as the new object
        // holds them.
        if(isClosedGroup()){
            result.setActive(false);
        }else if(isFeedGroup()){
            // New lookup objects are made on each call, so changing the result never writes back
            // into this session.
            LookupCompany lc= new LookupCompany();
            LookupCountry lcountry= new LookupCountry();
            LookupCounty lcounty= new LookupCounty();
            LookupCity lcity= new LookupCity();
            result.setActive(true);
            result.setFotografFilePath(this.getImageUrl());
            result.setLongDefinition(this.getLongDefinition());
            result.setIsVerified(this.getVerified());
            result.setColor(this.getFeedGroupBackgroundColor());
            result.setFeedChateeId(this.getOtherChateeId());
            result.setCacheCtrMessages(this.getCacheCtrMessages());
            result.setCacheCtrMediaMessages(this.getCacheCtrMediaMessages());
            result.setCacheCtrMembers(this.getCacheCtrMembers());
            // Only the names are set on the location lookups; no ids are filled, so they carry
            // just the text stored in this session.
            lcountry.setPname(this.getGroupCountry());
            lcounty.setPname(this.getGroupCounty());
            lcity.setPname(this.getGroupCity());
            lc.setLookupCountry(lcountry);
            lc.setLookupCounty(lcounty);
            lc.setLookupCity(lcity);
            lc.setLongDefinitionLink(this.getLongDefinitionLink());
            lc.setWebsite(this.getWebsite());
            lc.setPhoneNumber1(this.getPhoneNumber());
            lc.setEmail(this.getEmail());
            lc.setAddress1(this.getAddress1());
            lc.setAddress2(this.getAddress2());
            // Reads the field directly, which gives the same value as getAddressLocationUrl.
            lc.setAddressLocationUrl(addressLocationUrl);
            
            result.setLookupCompany(lc);
        }
        
        
        return result;
    }

    /**
     * Reverses getLookupChatGroup. The argument must not be null unless the session is one-on-one,
     * because its getters are called without a check. The active flag of the lookup is not copied
     * back.
     */
    public void setLookupChatGroup(LookupChatGroup lookupChatGroup){
        // One-on-one sessions keep their fields unchanged, matching the null that
        // getLookupChatGroup returns for them.
        if(isOneOnOne())return;
        this.setChatGroupId(lookupChatGroup.getId());
        this.setDisplayName(lookupChatGroup.getPname());
        this.setDefinition(lookupChatGroup.getDefinition());
        this.setImageUrl(lookupChatGroup.getIconFilePath());
        // The feed flag must already be set before this call; otherwise only the four basic fields
        // are copied.
        if(isFeedGroup()){
            this.setOtherChateeId(lookupChatGroup.getFeedChateeId());
            this.setCacheCtrMessages(lookupChatGroup.getCacheCtrMessages());
            this.setCacheCtrMediaMessages(lookupChatGroup.getCacheCtrMediaMessages());
            this.setCacheCtrMembers(lookupChatGroup.getCacheCtrMembers());
            this.setLongDefinition(lookupChatGroup.getLongDefinition());
            // A null verified value from the lookup overwrites the false default.
            this.setVerified(lookupChatGroup.getIsVerified());
            this.setFeedGroupBackgroundColor(lookupChatGroup.getColor());
            // Without a company the contact and location fields keep their previous values, while
            // the feed fields above are still replaced.
            if(lookupChatGroup.getLookupCompany()!=null){
                this.setLongDefinitionLink(lookupChatGroup.getLookupCompany().getLongDefinitionLink());
                this.setWebsite(lookupChatGroup.getLookupCompany().getWebsite());
                this.setPhoneNumber(lookupChatGroup.getLookupCompany().getPhoneNumber1());
                this.setEmail(lookupChatGroup.getLookupCompany().getEmail());
                this.setAddress1(lookupChatGroup.getLookupCompany().getAddress1());
                this.setAddress2(lookupChatGroup.getLookupCompany().getAddress2());
                this.setAddressLocationUrl(lookupChatGroup.getLookupCompany().getAddressLocationUrl());
                // The country and county names are overwritten even when the lookup's pname is
                // null.
                if(lookupChatGroup.getLookupCompany().getLookupCountry()!=null){
                    this.setGroupCountry(lookupChatGroup.getLookupCompany().getLookupCountry().getPname());
                }
                if(lookupChatGroup.getLookupCompany().getLookupCounty()!=null){
                    this.setGroupCounty(lookupChatGroup.getLookupCompany().getLookupCounty().getPname());
                }
                // The city is copied only when its name is non-null, so a missing city name keeps
                // the name already stored.
                if(lookupChatGroup.getLookupCompany().getLookupCity()!=null
                        && lookupChatGroup.getLookupCompany().getLookupCity().getPname()!=null){
                    this.setGroupCity(lookupChatGroup.getLookupCompany().getLookupCity().getPname());
                }
            }
        }
    }
    
    public Integer getLastEntryMessageId() {
        return lastEntryMessageId;
    }
    
    public void setLastEntryMessageId(Integer id) {
        this.lastEntryMessageId = id;
    }
    
    public String getChateeStatus() {
    	return chateeStatus;
    }
    
    public void setChateeStatus(String statu) {
    	this.chateeStatus = statu;
    }
    
    public String getLastEntryFileMimeType() {
        return lastEntryFileMimeType;
    }
    
    public void setLastEntryFileMimeType(String lastEntryFileMimeType) {
        this.lastEntryFileMimeType = lastEntryFileMimeType;
    }
    
    public String getLastEntry() {
        return lastEntry;
    }
    
    public void setLastEntry(String lastEntry) {
        this.lastEntry = lastEntry;
    }
    
    public String getSearchName() {
        return searchName;
    }
    
    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }
    
    public boolean getActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public int getNewMessageCount() {
        return newMessageCount;
    }
    
    public void setNewMessageCount(int newMessageCount) {
        this.newMessageCount = newMessageCount;
        // The unread flag follows the count: 3 gives true, while 0 or any negative value gives
        // false.
        this.isUnread=newMessageCount>0?true:false;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDefinition() {
        return definition;
    }
    
    public void setDefinition(String definition) {
        this.definition = definition;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setSortKey(Timestamp mainKey) {
        this.sortKey=mainKey;
    }
    
    public Timestamp getSortKey() {
        return this.sortKey;
    }
    
    /**
     * The chat group id is stored in lookUpChatGroupId, which the conversions use as the
     * LookupChatGroup id.
     */
    public String getChatGroupId() {
        return this.lookUpChatGroupId;
    }
    
    public void setChatGroupId(String lookUpChatGrupId) {
        this.lookUpChatGroupId=lookUpChatGrupId;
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
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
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
    
    public void setAddressLocationUrl(String locationUrl) {
        this.addressLocationUrl = locationUrl;
    }
    
    public String getLongDefinitionLink() {
        return longDefinitionLink;
    }
    
    public void setLongDefinitionLink(String longDefinitionLink) {
        this.longDefinitionLink = longDefinitionLink;
    }
    
    public String getLongDefinition() {
        return longDefinition;
    }
    
    public void setLongDefinition(String longDefinition) {
        this.longDefinition = longDefinition;
    }
    
    public String getGroupCity() {
        return this.groupCity;
    }
    
    public void setGroupCity(String city) {
        this.groupCity = city;
    }
    public String getGroupCounty() {
        return this.groupCounty;
    }
    
    public void setGroupCounty(String county) {
        this.groupCounty = county;
    }
    
    public String getGroupCountry() {
        return this.groupCountry;
    }
    
    public void setGroupCountry(String country) {
        this.groupCountry = country;
    }
    
    /**
     * Returns the boxed value, which can be null after setVerified(null), so unboxing it into a
     * boolean can throw.
     */
    public Boolean getVerified() {
        return isVerified;
    }
    
    public void setVerified(Boolean verified) {
        this.isVerified = verified;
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
    
    public String getLastEntryChateeId() {
        return lastEntryChateeId;
    }
    
    public void setLastEntryChateeId(String lastEntryChateeId) {
        this.lastEntryChateeId = lastEntryChateeId;
    }

    public String getLastEntryChateeDisplayName() {
        return lastEntryChateeDisplayName;
    }
    
    public void setLastEntryChateeDisplayName(String lastEntryChateeDisplayName) {
        this.lastEntryChateeDisplayName = lastEntryChateeDisplayName;
    }
    
    public String getTimeYear() {
        return timeYear;
    }

    public void setTimeYear(String timeYear) {
        this.timeYear = timeYear;
    }
    
    public String getTimeMonth() {
        return timeMonth;
    }

    public void setTimeMonth(String timeMonth) {
        this.timeMonth = timeMonth;
    }

    public String getTimeWeek() {
        return timeWeek;
    }

    public void setTimeWeek(String timeWeek) {
        this.timeWeek = timeWeek;
    }

    public String getTimeDay() {
        return timeDay;
    }

    public void setTimeDay(String timeDay) {
        this.timeDay = timeDay;
    }
    
    public String getTimeHourMinute() {
        return timeHourMinute;
    }

    public void setTimeHourMinute(String timeHourMinute) {
        this.timeHourMinute = timeHourMinute;
    }
    
    public boolean isFeedGroup() {
        return isFeedGroup;
    }

    public void setFeedGroup(boolean isFeedGroup) {
        this.isFeedGroup = isFeedGroup;
    }
    
    public boolean isClosedGroup() {
        return isClosedGroup;
    }

    public void setClosedGroup(boolean isClosedGroup) {
        this.isClosedGroup = isClosedGroup;
    }
    
    public boolean isOneOnOne() {
        return isOneOnOne;
    }

    public void setOneOnOne(boolean isOneOnOne) {
        this.isOneOnOne = isOneOnOne;
    }
    
    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }
    
    public boolean isUnread() {
        return isUnread;
    }
    
    /**
     * Overrides the value that setNewMessageCount derived, without changing the count.
     */
    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }
    
    public boolean isSticked() {
        return isSticked;
    }
    
    public void setSticked(boolean isSticked) {
        this.isSticked = isSticked;
    }
    
    public boolean isArchive() {
        return isArchive;
    }
    
    public void setArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }
    
    public boolean isVisible() {
        return isVisible;
    }
    
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    @Override
    public Object getValueOf(String columnName) {        
        return null;
    }

    @Override
    public void setValueOf(String columnName, Object value) {        
        
    }
    
    public TypeNotificationStatus getTypeLastEntrySign() {
        return this.typeLastEntrySign;
        
    }
    
    /**
     * Accepts null, which replaces the Sent default.
     */
    public void setTypeLastEntrySign(TypeNotificationStatus notif) {
        this.typeLastEntrySign=notif;
    }
    
    public String getOtherChateeId() {
        return this.otherChateeId;
    }
    
    public void setOtherChateeId(String otherChateeId) {
        this.otherChateeId=otherChateeId;
    }

	public String getContactId() {
		return this.contactId;
		
	}
	
	public void setContactId(String contactId) {
		this.contactId = contactId;

	}

	public Timestamp getRelationCreateTime() {
		return relationCreateTime;
	}

	public void setRelationCreateTime(Timestamp relationCreateTime) {
		this.relationCreateTime = relationCreateTime;
	}
	
	public Timestamp getSilentExpirationTime() {
		return silentExpirationTime;
	}

	public void setSilentExpirationTime(Timestamp silentExpirationTime) {
		this.silentExpirationTime = silentExpirationTime;
	}
	
	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}
	
	
	/**
	 * Only the id is set; every other field keeps its declared default.
	 */
	public ChatSessionExtended(String id){
        this.setId(id);
    }
    
    /**
     * Leaves the id null until setId is called.
     */
    public ChatSessionExtended(){
        this(null);
    }
    
	public String getListFeedGroupBanner() {
		return listFeedGroupBanner;
	}

	public void setListFeedGroupBanner(String listFeedGroupBanner) {
		this.listFeedGroupBanner = listFeedGroupBanner;
	}
	
	public String getGroupMemberNames() {
		return groupMemberNames;
	}

	public void setGroupMemberNames(String groupMemberNames) {
		this.groupMemberNames = groupMemberNames;
	}

	public String getFeedGroupBackgroundColor() {
		return feedGroupBackgroundColor;
	}

	public void setFeedGroupBackgroundColor(String feedGroupBackgroundColor) {
		this.feedGroupBackgroundColor = feedGroupBackgroundColor;
	}

	public Timestamp getOldestMessageTime() {
		return oldestMessageTime;
	}

	public void setOldestMessageTime(Timestamp oldestMessageTime) {
		this.oldestMessageTime = oldestMessageTime;
	}
	
    /**
     * contact count
     */
    public int getContactCount() {
        return contactCount;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }
    
    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }
    
    public int getMessageTypeIndex() {
        return messageTypeIndex;
    }

    public void setMessageTypeIndex(int typeIndex) {
        this.messageTypeIndex = typeIndex;
    }

	public Timestamp getGroupMemberUpdateTime() {
		return groupMemberUpdateTime;
	}

	public void setGroupMemberUpdateTime(Timestamp groupMemberUpdateTime) {
		this.groupMemberUpdateTime = groupMemberUpdateTime;
	}
	
	
	
}

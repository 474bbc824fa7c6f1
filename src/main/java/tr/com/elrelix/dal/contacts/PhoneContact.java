/*
 * Holds one phone-book contact as plain mutable state: identifiers, name parts, two phone-number
 * strings, a hash token and a version, with no logic, so every value is exactly what a caller set.
 */
package tr.com.elrelix.dal.contacts;

/**
 * A contact read from the phone book (or the local contacts table), with the chatee it is linked to.
 */
public class PhoneContact {

    private int contactId;
    /**
     * Neither constructor sets this, so it stays null until setChateeId is called.
     */
    private String chateeId;
    private String name;
    private String surname;
    private String displayName;
    private String searchName;
    private String phoneNumber;
    /**
     * Stored as a separate string beside phoneNumber; the class never derives either value from
     * the other.
     */
    private String phoneNumberAsItIs;
    private String hashToken;
    /**
     * Only the full constructor assigns this and there is no setter, so an instance built with the
     * no-argument constructor always reports 0.
     */
    private int version;

    /**
     * Leaves every reference field null and both ints 0; callers fill the fields through the
     * setters.
     */
    public PhoneContact() {
    }

    /**
     * The argument order puts displayName before surname, so swapped string arguments still
     * compile; chateeId, searchName and hashToken stay null here and must be set afterwards.
     */
    public PhoneContact(int contactId, String name, String displayName, String surname, String phoneNumber, String phoneNumberAsItIs, int version) {
        this.contactId = contactId;
        this.name = name;
        this.displayName = displayName;
        this.surname = surname;
        this.phoneNumber = phoneNumber;
        this.phoneNumberAsItIs = phoneNumberAsItIs;
        this.version = version;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getChateeId() {
        return chateeId;
    }

    public void setChateeId(String chateeId) {
        this.chateeId = chateeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberAsItIs() {
        return phoneNumberAsItIs;
    }

    public void setPhoneNumberAsItIs(String phoneNumberAsItIs) {
        this.phoneNumberAsItIs = phoneNumberAsItIs;
    }

    public String getHashToken() {
        return hashToken;
    }

    public void setHashToken(String hashToken) {
        this.hashToken = hashToken;
    }

    public int getVersion() {
        return version;
    }
}

package tr.com.elrelix.etkinlik.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone book contact as shown in the contact list: name, numbers, e-mails and the lookup key
 * used for its vCard.
 */
public class Contact {

	private String contactName;
	private List<String> listPhoneNumber = new ArrayList<String>();
	private List<String> listEmail = new ArrayList<String>();
	private String lookupKey;

	public Contact(String contactName, String lookupKey) {
		this.contactName = contactName;
		this.lookupKey = lookupKey;
	}

	public String getContactName() {
		return contactName;
	}

	public List<String> getListPhoneNumber() {
		return listPhoneNumber;
	}

	public List<String> getListEmail() {
		return listEmail;
	}

	public String getLookupKey() {
		return lookupKey;
	}
}

/*
 * Keeps the app's local contacts table, its chatee cache, its chat sessions and the phone's
 * contacts provider in step with the device phone book and with a remote server that reports which
 * phone numbers belong to registered users. A first full load removes the app's raw contacts,
 * matches every phone-book number in one JSON request and bulk-inserts the rows. Later passes
 * compare the phone book with the local table and handle added, renamed, renumbered and removed
 * entries one at a time. Server replies come through getContactSyncData or getChateeInformation,
 * and each retries up to three times. Matched active users get a raw contact with message and call
 * rows in the phone book. getContactSyncData also fills a shared list of chat sessions that
 * addNewContact later saves and empties, and the application's contacts-waiting-update flag
 * records whether a pass still has work left.
 */
package tr.com.elrelix.dal.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

/**
 * readyUpContactsForFirstTime, updateModifiedOrDeletedTellMeContactRecords,
 * checkContactsWaitingForUpdate, deleteCurrentContact, getContactSyncData and
 * prepareListHelperPhoneNumber are synchronized on this instance, so those cannot run at the same
 * time as each other. checkUpdatedContact, updateContact and updateContactsOnSync are not
 * synchronized.
 */
public class ContactsController {
	private static final String TAG = ContactsController.class.getSimpleName();
	
	/**
	 * Resolver for the phone's own contacts provider. Raw contact inserts and deletes and the
	 * phone-book lookups all go through it.
	 */
	private ContentResolver contentResolver;
	/**
	 * Store for the local contacts table, taken once from the application in the constructor;
	 * several methods fetch it again through alchemy.getTellMeContactsData() instead of using this
	 * field.
	 */
	private TellMeContactsData tellMeContactsData;
	private AlchemyApplication alchemy;
	
	/**
	 * Progress of the last updateContactsOnSync run, exposed through getTotalCountStr and
	 * getStatusIndex; totalCountStr stays null until such a run gets a server answer.
	 */
	private String totalCountStr;
	private int statusIndex = 0;
	/**
	 * The four MIME type strings are read from string resources once in the constructor;
	 * mimeTypeMessage and mimeTypeCall tag the action rows that addRawContactInfo writes.
	 */
	private final String mimeType;
    private final String mimeTypeCall;
    private final String mimeTypeMessage;
    private final String mimeTypeStreamView;

    /**
     * Filled by getContactSyncData, on non-first syncs only, with sessions for users already in
     * the local table; addNewContact saves the ones not yet stored and then clears the list, so
     * entries from a lookup stay here until the next addNewContact call.
     */
    private List<ChatSession> listSyncedContactsChatSessions = new ArrayList<>();
	
	/**
	 * Reads the contacts store, the content resolver and the MIME strings from the application
	 * object, so the resources and store must be available before this object is created.
	 */
	public ContactsController(AlchemyApplication tellMeApp) {
		this.alchemy = tellMeApp;
		
		this.tellMeContactsData = tellMeApp.getTellMeContactsData();
		this.contentResolver = tellMeApp.getContentResolver();
        mimeType = alchemy.getString(R.string.MIME_TYPE);
        mimeTypeCall = alchemy.getString(R.string.MIME_TYPE_CALL);
        mimeTypeMessage = alchemy.getString(R.string.MIME_TYPE_MESSAGE);
        mimeTypeStreamView = alchemy.getString(R.string.MIME_TYPE_STREAM_VIEW);

		System.out.println();
	}

    /**
     * Deletes every raw contact registered under the app's own account type. The
     * caller-is-sync-adapter parameter makes the provider remove the rows outright instead of only
     * flagging them as deleted. Any exception is printed and swallowed, so the caller continues
     * even if nothing was removed.
     */
    private void deleteOldRawContactData() {
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        String[] args = new String[] {"tr.com.zalviro"};
        try {
            contentResolver.delete(rawContactUri, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full first-time load: clears the app's raw contacts, reads the whole phone book (a null
     * since-time), asks the server about all numbers in one request and inserts one local row per
     * phone-book entry. Only at the end does it record the sync time and tell the application to
     * move on to its next state.
     */
    public synchronized void readyUpContactsForFirstTime() {
        deleteOldRawContactData();

		final long start = System.currentTimeMillis();
		
		PhoneContactsData phoneContactsData = new PhoneContactsData(alchemy);
		List<PhoneContact> phoneContacts = phoneContactsData.getContactData(null);
		
		ArrayList<ContentValues> contentValues = new ArrayList<>();
		Chatee chatee;
		String chateeId;
		String status;
		String nickName;
		boolean isActiveTellMeUser;
		// isFirstSync is true here, so getContactSyncData collects no chat sessions during this
		// load.
		HashMap<String, Chatee> chateeInformation = getContactSyncData(prepareListHelperPhoneNumber(phoneContacts), true);
		TellMeContactsData tellMeContactsData = alchemy.getTellMeContactsData();
		for (PhoneContact phoneContact : phoneContacts) {
			String phoneNumber = phoneContact.getPhoneNumber();
			chatee = null;
			if(chateeInformation != null) {
				chatee = chateeInformation.get(phoneNumber);
			}
			// Numbers with no server match still get a row: chatee id and status are null and the
			// nick name is an empty string.
			chateeId = (chatee != null)?chatee.getId():null;
			status = (chatee != null)?chatee.getDefinition():null;
			nickName = (chatee != null)?chatee.getNickName():"";
			// A null Active value counts as inactive, the same rule addRawContactInfo applies.
			isActiveTellMeUser = chatee != null && chatee.getActive() != null && chatee.getActive();

			ContentValues values = new ContentValues();
			values.put("contact_id", phoneContact.getContactId());
			values.put("chatee_id", chateeId);
			values.put("formatted_phone_number", phoneNumber);
			values.put("search_name", phoneContact.getSearchName());
			values.put("display_name", phoneContact.getDisplayName());
			// The display name must contain a non-whitespace character: StringUtils.split("Ada
			// Lovelace") gives ["Ada", "Lovelace"], so the cached first name is "Ada", but a blank
			// name splits into an empty array and indexing [0] throws.
			values.put("cache_first_name", StringUtils.split(phoneContact.getDisplayName())[0]);
			values.put("nick_name", nickName);
			// Every row of this load shares the single start timestamp for both create and update
			// time.
			values.put("create_time", start);
			values.put("update_time", start);
			values.put("status", status);
			values.put("version", phoneContact.getVersion());
			values.put("hashtoken", phoneContact.getHashToken());
			values.put("is_active_tell_me_user", isActiveTellMeUser);
			contentValues.add(values);
            // The raw phone-book entry is added inside the loop, but the local rows are only
            // written together after the loop.
            if(chateeId != null && isActiveTellMeUser) {
                addRawContactInfo(phoneContact, chatee);
            }
		}
        tellMeContactsData.insertListContactsData(contentValues);
		// The sync time recorded here is the since-time that later incremental reads such as
		// updateContact pass to getContactData.
		alchemy.setLastTimeContacsSync(System.currentTimeMillis());
		alchemy.operationSucceed();
		alchemy.nextState();
	}

	
	/**
	 * Refreshes a known user's row from the phone book. It finds the device contact by the
	 * chatee's cached phone number, then rewrites the local row, replaces the cached chatee and
	 * renames the user's chat session. A null chatee, a number with no phone-book match or no
	 * local row for the chatee id leaves everything unchanged.
	 */
	public void checkUpdatedContact(Chatee updatedChatee) {
		if (updatedChatee != null) {
			String phoneNumber = updatedChatee.getCachePhoneNumber();

			// PhoneLookup filters by phone number, and the number is URI-encoded because it
			// becomes a path segment.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			
			Cursor cur = contentResolver.query(lookupUri, new String[] { Data.DISPLAY_NAME , Data._ID }, null, null, null);
			String contactName = null;
			int contact_id = 0;
			try {
				// Only the first matching phone-book row is used when several contacts share the
				// number.
				if (cur != null && cur.moveToFirst()) {
					contact_id = cur.getInt(cur.getColumnIndexOrThrow(Data._ID));
					contactName = cur.getString(cur.getColumnIndexOrThrow(Data.DISPLAY_NAME));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			// A contact id of 0 doubles as "not found", so both it and a name are required before
			// anything is written.
			if (contact_id != 0 && contactName != null) {
				Cursor contacts = alchemy.getTellMeContactsData().getContactByChateeId(updatedChatee.getId());

				try {
					if (contacts != null && contacts.moveToNext()) {
						String chatee_id = contacts.getString(2);
						// Column 6 of the local row is stored Java-escaped, so it is unescaped
						// before use. With contact name "Ada" and stored value "ada2", the search
						// text is built from "Ada-ada2".
						String eski_uzun_ad = StringEscapeUtils.unescapeJava(contacts.getString(6));
						String uzunAd = TellMeStringUtils.getSearchableText(contactName + "-" + eski_uzun_ad);
						
						// The cached chatee is reloaded by the id from the local row and updated
						// in place, and the original argument is no longer used after this point.
						updatedChatee = alchemy.getChatee(chatee_id);
						updatedChatee.setContactId(contact_id);
						updatedChatee.setSearchName(uzunAd);
						updatedChatee.setDisplayName(contactName);
						updatedChatee.setCacheFirstName(StringUtils.split(updatedChatee.getDisplayName())[0]);
						
						ContentValues values = new ContentValues();
						values.put("contact_id", contact_id);
						values.put("search_name", uzunAd);
						values.put("display_name", contactName);
						values.put("cache_first_name", updatedChatee.getCacheFirstName());
						values.put("update_time", System.currentTimeMillis());
						// The hash token is recomputed from the new name and the number, so later
						// comparisons against this row see the current phone-book values.
						String hashToken = alchemy.getChateeHashToken(contactName, phoneNumber);
						values.put("hashtoken", hashToken);
						
						PhoneContact phoneContact = new PhoneContact();
						phoneContact.setChateeId(chatee_id);
						phoneContact.setContactId(contact_id);
						phoneContact.setDisplayName(contactName);
						phoneContact.setPhoneNumber(phoneNumber);
						phoneContact.setSearchName(TellMeStringUtils.getSearchableText(phoneContact.getDisplayName() + "-" + eski_uzun_ad));
						
						// The old cache entry is removed before the updated chatee is added, so
						// readers of the cache get the new name.
						alchemy.removeChateeAtChateeCache(chatee_id);
						alchemy.addChateeToChateeCache(updatedChatee);
						
						alchemy.getTellMeContactsData().updateContactByChateeId(chatee_id, values);

						ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().getChatSessionWithChateeId(chatee_id);
						if (chatSession != null) {
							ContentValues chatSessionValues = new ContentValues();
							chatSessionValues.put("chat_session_display_name", contactName);
							alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSession.getId(),
									chatSessionValues);
						}
					}
				} finally {
					if (contacts != null) {
						contacts.close();
					}
				}
			}
		}
	}

	/**
	 * Deletes one raw contact by its _ID with the sync-adapter flag, so the row is removed rather
	 * than flagged. Errors are printed and ignored.
	 */
	private void deleteContactByRawId(String rawId) {
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        String[] args = new String[] {rawId};
        try {
            contentResolver.delete(rawContactUri, ContactsContract.RawContacts._ID + " = ?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Handles a local row whose phone-book entry is gone or replaced; the cursor must already sit
	 * on that row. When column 16 is positive, the row is kept for the user but falls back to
	 * their nick name, gets a null contact_id and a higher version, and the cache and chat names
	 * are refreshed. Otherwise the row is deleted by the id in column 1. Both branches return the
	 * number in column 3.
	 */
	private synchronized String deleteCurrentContact(Cursor cursor) {
	    ContentValues values = new ContentValues();
	    int contactId;

		String phoneNumber = cursor.getString(3);
		String status;
		String nickName;
		String hashToken;
		String chateeId;
		String searchName;
	    String cacheFirstName;
	    // Contact id var mı kontrol et, var ise chatee ile bağlantı kopar
		contactId = cursor.getInt(16);
	    if (contactId > 0) {
		    chateeId = cursor.getString(2);
		    nickName = cursor.getString(6);
		    // The nick name must hold a non-whitespace character, or the split gives an empty
		    // array and [0] throws.
		    cacheFirstName = StringUtils.split(nickName)[0];
		    searchName = TellMeStringUtils.getSearchableText(nickName);
			status = cursor.getString(7);
			values.put("chatee_id", chateeId);
			values.put("formatted_phone_number", phoneNumber);
			values.put("search_name", searchName);
			values.put("display_name", nickName);
			values.put("cache_first_name", cacheFirstName);
			values.put("nick_name", nickName);
			values.put("update_time", System.currentTimeMillis());
		    int version = cursor.getInt(10);
		    // The version is raised by one on every detach, so a stored version of 4 becomes 5.
		    values.put("version", version+1);
		    hashToken = alchemy.getChateeHashToken(nickName, phoneNumber);
			values.put("hashtoken", hashToken);
			values.put("is_chatee_feed", false);
			values.put("status", status);
			// Clearing contact_id is what separates the kept user row from the removed phone-book
			// entry.
			values.putNull("contact_id");
			tellMeContactsData.updateContactByChateeId(chateeId, values);
			// The chatee is removed from the cache and fetched again so the cache picks up the
			// nick name just written.
			alchemy.removeChateeAtChateeCache(chateeId);
			Chatee chateeAgent = alchemy.getChatee(chateeId);
			alchemy.addChateeToChateeCache(chateeAgent);
			// A contact id of 0 makes updateChatSessionDisplayName write a null contact_id into
			// the chat session.
			updateChatSessionDisplayName(0, chateeId, nickName);
			updateGroupMemberNames(chateeId);
	    } else {
			alchemy.getTellMeContactsData().delete(cursor.getLong(1));
	    	return cursor.getString(3);
	    }
		return phoneNumber;
	}

	/**
	 * Reads every chat session linked to the chatee through the group relation data and passes
	 * each back to updateChatSession as read. Nothing happens for a null or empty list.
	 */
	private void updateGroupMemberNames(String chateeId) {
		List<ChatSessionExtended> chatSessions = alchemy.getTellMeRelationChateeChatGroupData().getAllChatSessions(chateeId);
		if (chatSessions != null && !chatSessions.isEmpty()) {
			for (ChatSessionExtended chatSessionExtended : chatSessions) {
				alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtended);
			}
		}
	}

	/**
	 * Reads the structured-name data row of a device contact and turns it into a request helper. N
	 * gets the trimmed given name, or the full name when there is no given name, or the phone
	 * number when the full name is blank. S gets the trimmed family name, and both are
	 * Java-escaped. Returns null when the contact has no name row.
	 */
	private HelperPhoneContact getContactHelperData(String contactIdStr, String displayNumber) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";

		String[] params = null;

        // The MIME type string is the structured-name item type of the contacts data table.
        params = new String[] { contactIdStr, "vnd.android.cursor.item/name" };

		String sortOrder = ContactsContract.Data.DATA2 + " ASC";

		HelperPhoneContact contact = null;
		Cursor cursor = contentResolver.query(uri, null, where, params, sortOrder);
		if (cursor != null) {
			// The loop ends with break, so only the first row in DATA2 order is used.
			while (cursor.moveToNext()) {
				contact = new HelperPhoneContact();
				String name = cursor.getString(cursor.getColumnIndex("data1"));
				String firstname = cursor.getString(cursor.getColumnIndex("data2"));
				String surname = cursor.getString(cursor.getColumnIndex("data3"));

				if (firstname != null) {
					firstname = firstname.trim();
				}
				if (surname != null) {
					surname = surname.trim();
				}
				if (name == null || name.trim().isEmpty()) {
					name = displayNumber;
				}
				name = name.trim();

				// A given name that is all spaces is non-null, so N becomes an empty string here;
				// addContactDataToList replaces such an empty N with the phone number.
				if (firstname != null) {
					contact.setN(StringEscapeUtils.escapeJava(firstname.trim()));
				} else {
					contact.setN(StringEscapeUtils.escapeJava(name.trim()));
				}

				if (surname != null) {
					contact.setS(StringEscapeUtils.escapeJava(surname.trim()));
				}
				break;
			}
			cursor.close();
		}
		return contact;
	}
	
	/**
	 * Sets the waiting flag before the background work starts, so the flag already reads true
	 * while the check is queued. The check then runs on a thread from a new cached pool, and
	 * because it is synchronized, repeated calls wait for each other instead of overlapping.
	 */
	public synchronized void updateModifiedOrDeletedTellMeContactRecords() {
		alchemy.setContactsWaitingUpdate(true);
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				checkContactsWaitingForUpdate();
			}
		});
	}

	/**
	 * Builds the helper sent to the server for a number that has left the phone book: T is set to
	 * true and P to the number, the same pair built by hand in replaceContact and
	 * checkContactsWaitingForUpdate.
	 */
	private HelperPhoneContact syncDeletedContact(String phoneNumber) {
		HelperPhoneContact helperPhoneContact = new HelperPhoneContact();
		helperPhoneContact.setT(true);
		helperPhoneContact.setP(phoneNumber);
		return helperPhoneContact;
	}
	
	/**
	 * Handles a user contact whose number changed. It drops the app's raw contact if one exists,
	 * detaches or deletes the old local row, queues a T/P helper for the old number, asks the
	 * server about the new number and, when a user matches, adds a fresh row for it. The contacts
	 * cursor must sit on the old local row.
	 */
	private void replaceContact(String phoneNumber, String oldDisplayName, String displayName, int rawId, Cursor contacts, HashMap<String, HelperPhoneContact> contactsMap) {
		HashMap<String, Chatee> data;
		if (rawId != 0) {
			deleteContactByRawId(String.valueOf(rawId));
		}
		
		// deleteCurrentContact returns column 3 of the current row, so this is the old number and
		// is used as the key of the queued entry.
		String newPhoneNumber = deleteCurrentContact(contacts);
		int contactId = contacts.getInt(1);
		
		List<PhoneContact> phoneContacts = new ArrayList<>();
		PhoneContact phoneContact = new PhoneContact(0, null, displayName, null, phoneNumber, null, 0);
		phoneContacts.add(phoneContact);

		HelperPhoneContact helperPhoneContact = new HelperPhoneContact();
		helperPhoneContact.setT(true);
		helperPhoneContact.setP(newPhoneNumber);
		// Both callers reach here only when the old and new numbers differ, so removing the new
		// number's key cannot drop the entry added just above.
		contactsMap.put(newPhoneNumber, helperPhoneContact);

		contactsMap.remove(phoneNumber);

		// This lookup is not a first sync, so it may also collect chat sessions that the following
		// addNewContact saves.
		data = getContactSyncData(prepareListHelperPhoneNumber(phoneContacts), false);
		Chatee selectedChateeDTO = data.get(phoneNumber);
		// With no user for the new number, the method stops after setting the waiting flag, so a
		// later pass tries again.
		if (selectedChateeDTO == null) {
			alchemy.setContactsWaitingUpdate(true);
			return;
		}
		addNewContact(contactId, phoneNumber, displayName, oldDisplayName, contacts, phoneContact, selectedChateeDTO);
	}
	
	/**
	 * Renames the user everywhere chat sessions show them. The direct session gets the new display
	 * and search names and a contact_id that is null when contactId is 0. Every session whose last
	 * entry came from this chatee gets the new last-entry nick name.
	 */
	private void updateChatSessionDisplayName(int contactId, String chateeId, String displayName) {
		ChatSessionExtended chatSessionExtended = alchemy.getTellMeChatSessionData().getChatSessionWithChateeId(chateeId);
		if (chatSessionExtended != null ) {
			ContentValues chatSessionColumns = new ContentValues();
			chatSessionColumns.put("chat_session_display_name", displayName);
			chatSessionColumns.put("chat_session_search_name",
					TellMeStringUtils.getSearchableText(displayName));
			if (contactId == 0) {
				chatSessionColumns.putNull("contact_id");
			} else {
				chatSessionColumns.put("contact_id", String.valueOf(contactId));
			}
			alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSessionExtended.getId(), chatSessionColumns);
		}

		// Column 1 of this cursor is passed as the session id, and the cursor is closed after all
		// its rows are updated.
		Cursor lastEntryChatSessionsCursor = alchemy.getTellMeChatSessionData().getChatSessionWithLastEntryChateeId(chateeId);
		if(lastEntryChatSessionsCursor != null) {
			while(lastEntryChatSessionsCursor.moveToNext()) {
				ContentValues chatSessionColumnsLastEntry = new ContentValues();
				chatSessionColumnsLastEntry.put("last_entry_chatee_nickname", displayName);
				alchemy.getTellMeChatSessionData().updateChatSessionColumns(lastEntryChatSessionsCursor.getString(1), chatSessionColumnsLastEntry);
			}
			lastEntryChatSessionsCursor.close();
		}
	}
	
	/**
	 * Writes a new local row for a phone-book entry matched to a user, refreshes the cached
	 * chatee, adds a raw contact for active users and renames their chat sessions. It then saves
	 * any chat sessions collected by the preceding getContactSyncData call that are not stored
	 * yet, and clears that list.
	 */
	private void addNewContact(int contactId, String phoneNumber, String displayName, String oldDisplayName, Cursor contacts, PhoneContact phoneContact, Chatee chatee) {
		int contactVersion = 0;
		
		// The version comes from the cursor's next row when there is one; otherwise it starts at
		// 0, so a new row is saved with version 1.
		if(contacts != null && contacts.moveToNext()) {
			contactVersion = contacts.getInt(10);
		}
		
		String chateeId = chatee.getId();
		boolean isActiveTellMeUser = (( chatee.getActive() != null && chatee.getActive())?true:false);
		
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("chatee_id", chateeId);
		values.put("formatted_phone_number", phoneNumber);
		values.put("search_name", TellMeStringUtils.getSearchableText(displayName));
		values.put("display_name", displayName);
		// The display name must contain a non-whitespace character for the split to yield a first
		// element.
		values.put("cache_first_name", StringUtils.split(displayName)[0]);
		values.put("nick_name", chatee.getNickName());
		values.put("create_time", System.currentTimeMillis());
		values.put("update_time", System.currentTimeMillis());
		values.put("status", chatee.getDefinition());
		values.put("version", contactVersion+1);
		values.put("hashtoken", alchemy.getChateeHashToken(displayName, phoneNumber));
		values.put("is_active_tell_me_user", isActiveTellMeUser);
		// Saved as a new row; rows already tied to this number or chatee are removed by the
		// callers' own steps, not here.
		tellMeContactsData.save(values);
		alchemy.removeChateeAtChateeCache(chateeId);
		// The cache entry is removed first so getChatee returns a fresh chatee, and that chatee is
		// the one passed to addRawContactInfo.
		Chatee chateeAgent = alchemy.getChatee(chateeId);
		if(isActiveTellMeUser) {
			addRawContactInfo(phoneContact, chateeAgent);
		}

		updateChatSessionDisplayName(contactId, chateeId, displayName);
		updateGroupMemberNames(chateeId);

		// A collected session is written only when no session with the same id is stored yet, so
		// existing sessions are not overwritten.
		for(ChatSession chatSession : listSyncedContactsChatSessions) {
			if(alchemy.getTellMeChatSessionData().getChatSession(chatSession.getId()) == null) {
				alchemy.getTellMeChatSessionData().updateChatSession(
						alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession));
			}
		}
		listSyncedContactsChatSessions.clear();
	}

	/**
	 * Rewrites the names and hash token of the local row with this device contact id. It then
	 * reads the row back to get the chatee id in column 2 and evicts that chatee from the cache,
	 * so the next lookup loads the new name.
	 */
	private void updateContactDisplayName(int contactId, String displayName, String phoneNumber) {
		ContentValues values = new ContentValues();
		values.put("display_name", displayName);
		values.put("search_name", TellMeStringUtils.getSearchableText(displayName));
		values.put("cache_first_name", StringUtils.split(displayName)[0]);
		values.put("hashtoken", alchemy.getChateeHashToken(displayName, phoneNumber));
		values.put("update_time", System.currentTimeMillis());
		alchemy.getTellMeContactsData().updateContactById(contactId, values);

		Cursor cursorOfRefreshedContact = tellMeContactsData.getContactByContactId(contactId);
		if (cursorOfRefreshedContact != null && cursorOfRefreshedContact.moveToNext()) {
			alchemy.removeChateeAtChateeCache(cursorOfRefreshedContact.getString(2));
		}
		if (cursorOfRefreshedContact != null) {
			cursorOfRefreshedContact.close();
		}
	}

	/**
	 * Reads phone-book entries changed since the last sync and looks them up on the server with
	 * the form request. It collects the linked entries whose hash token, recomputed from current
	 * name and number, differs from the cached chatee's. The sync time moves forward only when the
	 * server answered with a map.
	 */
	public void updateContact() {
		HashMap<String, Chatee> chateeInformation;

		PhoneContactsData phoneContactsData = new PhoneContactsData(alchemy);

		List<PhoneContact> phoneContacts = phoneContactsData.getContactData(alchemy.getLastTimeContacsSync());
		List<PhoneContact> newContacts = new ArrayList<>();
		chateeInformation = getChateeInformation(phoneContacts);
		TellMeContactsData localRegister = null;
		Chatee chatee;
		if(chateeInformation != null) {
			localRegister = alchemy.getTellMeContactsData();

			for(int i=0; i<phoneContacts.size(); i++) {
				PhoneContact phoneContact = phoneContacts.get(i);
				String phoneNumber = phoneContact.getPhoneNumber();
				String displayName = phoneContact.getDisplayName();

				String chateeId = phoneContact.getChateeId();

				// Entries without a chatee id are never compared, because only linked users have a
				// cached hash token.
				if(chateeId != null) {
					String hashtoken = alchemy.getChateeHashToken(displayName, phoneNumber);
					String eskiHashtoken = alchemy.getChatee(chateeId).getHashtoken();

					if (!hashtoken.equals(eskiHashtoken)) {
						newContacts.add(phoneContact);
					}
				}
			}

			for(PhoneContact phoneContact : newContacts) {
				chatee = chateeInformation.get(phoneContact.getPhoneNumber());
			}

			alchemy.setLastTimeContacsSync(System.currentTimeMillis());
		}
	}
	
	
	
	/**
	 * Incremental sync after a full sync time. It reads changed phone-book entries, asks the
	 * server which numbers belong to users, and either refreshes the existing local row or saves a
	 * new one, while logging progress. A null server answer writes nothing and leaves the sync
	 * time as it was.
	 */
	public void updateContactsOnSync(Long lastTimeFullSync) {
		HashMap<String, Chatee> chateeInformation;

		Log.d(TAG, "Değişen rehber kayıtlarının okunmasına başlandı");
		
		PhoneContactsData phoneContactsData = new PhoneContactsData(alchemy);
		
		long startTime = SystemClock.elapsedRealtime();
		List<PhoneContact> phoneContacts = phoneContactsData.getContactData(lastTimeFullSync);
		
		List<PhoneContact> newContacts = new ArrayList<PhoneContact>();
		long elapsedTime = SystemClock.elapsedRealtime() - startTime;
		Log.d(TAG, "Rehberin okunma süresi, sadece telefon numarası kaydı bulunan "+ phoneContactsData.getCountOfAllRecordsHavingPhoneNumber() +" kayıt için "+
				Math.round(1.0 * elapsedTime / 1000.0) +"sn");
		
		Log.d(TAG, "Chatee karşılığı bulunan kayıtlar isteniyor...");
			
		chateeInformation = getChateeInformation(phoneContacts);
		TellMeContactsData localRegister = null;
		Chatee chatee;
		if(chateeInformation != null) {
			Log.d(TAG, "Karşılığı bulunan chatee'ler "+ chateeInformation.size() +" adet.");
			long syncDate = System.currentTimeMillis();
			
			// Progress starts at 1 out of size plus 1. With 25 contacts the total is "26", the
			// counter reaches 26 after the loop, lines are logged at 10 and 20, and a final "26 /
			// 26" follows.
			statusIndex = 1;
			int totalCount = phoneContacts.size() + 1;
			totalCountStr = String.valueOf(totalCount);
			Log.d(TAG, statusIndex + " / " + totalCountStr);
			
			localRegister = alchemy.getTellMeContactsData();
			for(PhoneContact phoneContact : phoneContacts) {
				String phoneNumber = phoneContact.getPhoneNumber();
				
				chatee = chateeInformation.get(phoneNumber);
				
				String chateeId = null;
				if(chatee != null) {
					chateeId = chatee.getId();
				}
				
				String status = "";
				if(chatee != null && chatee.getDefinition() != null) {
					status = chatee.getDefinition();
				}
				
				String nickName = "";
				if(chatee != null) {
					nickName = chatee.getNickName();
				}

				// For numbers without a user, chateeId is null here and the lookup is made with a
				// null id.
				Cursor localRegisterContact = localRegister.getContactByChateeId(chateeId);
				
				ContentValues values = new ContentValues();
				values.put("contact_id", phoneContact.getContactId());
				values.put("chatee_id", chateeId);
				values.put("formatted_phone_number", phoneNumber);
				values.put("search_name", phoneContact.getSearchName());
				values.put("display_name", phoneContact.getDisplayName());
				values.put("cache_first_name", StringUtils.split(phoneContact.getDisplayName())[0]);
				values.put("nick_name", nickName);
				values.put("create_time", syncDate);
				values.put("update_time", syncDate);
				values.put("status", status);
				values.put("version", phoneContact.getVersion());
				values.put("hashtoken", alchemy.getChateeHashToken(phoneContact.getDisplayName(), phoneNumber));
				values.put("is_active_tell_me_user", chatee != null && chatee.getActive() != null && chatee.getActive());
				
				// When a local row exists, checkUpdatedContact refreshes it, and for a null chatee
				// that call does nothing. Only entries without a local row are saved with the
				// values built above.
				if(localRegisterContact != null && localRegisterContact.moveToNext()) {
					checkUpdatedContact(chatee);
				} else {
					localRegister.save(values);
				}
				if(localRegisterContact != null) {
					localRegisterContact.close();
				}

				if(chateeId != null) {
					newContacts.add(phoneContact);
				}
				
				// The counter is raised on every contact, and a log line is written each time it
				// reaches a multiple of 10.
				if(++statusIndex % 10 == 0) {
					Log.d(TAG, statusIndex + " / " + totalCountStr);
				}
			}
			
			for(PhoneContact phoneContact : newContacts) {
				chatee = chateeInformation.get(phoneContact.getPhoneNumber());
			}
			Log.d(TAG, statusIndex + " / " + totalCountStr);
			alchemy.setLastTimeContacsSync(System.currentTimeMillis());
		} else {
			Log.d(TAG, "Karşılıklarını bulmaya çalışırken problem ile karşılaşılmıştır.");
		}
	}

	/**
	 * Asks the server which of the given numbers belong to users, sending the numbers as repeated
	 * form fields. It returns a map keyed by alchemy.getPhoneNumber(chatee), or null on an empty
	 * reply, a "Fail" reply, an unexpected result type, a bad URL or three failed tries. Unlike
	 * getContactSyncData, it never returns an empty map for those cases.
	 */
	public HashMap<String, Chatee> getChateeInformation(List<PhoneContact> contacts) {
		
		String requestBody = "";
		for (PhoneContact p : contacts) {
			// For numbers A and B the body becomes "kullaniciAdi=A&kullaniciAdi=B&" followed by
			// the dynamic parameter and the current time in milliseconds.
			requestBody += "kullaniciAdi=" + p.getPhoneNumber() + "&";
		}
		requestBody += TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();
		// Only IO and JSON syntax errors raise tryCount and loop again, so at most three attempts
		// are made; every other outcome returns from inside the loop.
		int tryCount = 0;
		
		do {
			
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			String jsonData = null;
			
			try {
				
				// The dynamic parameter carries the current milliseconds, so each attempt uses a
				// different URL.
				String serverUrl = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-contacts-chatee.jsp?" + TellMeStringUtils.getDynamicParamName() + "=" + (System.currentTimeMillis());
				URL url = new URL(serverUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Cookie", alchemy.getCookie());
				StreamUtils stream = new StreamUtils();
				stream.prepareForUrlEncodedFormDataRequest(urlConnection, requestBody);
	
				in = urlConnection.getInputStream();
				jsonData = new StreamUtils().convertStreamToString(in);
				
				Log.d(TAG, "jsonData = " + jsonData);
				// The connection is closed and nulled as soon as the body is read, so the finally
				// block does not close it a second time.
				urlConnection.disconnect();
				urlConnection = null;

				// A reply starting with "Fail" is turned into RemoteSystemFailureException, which
				// the catch below turns into a null result without retrying.
				if(jsonData.startsWith("Fail")) {
                    throw new RemoteSystemFailureException("Incorrect Sync Request");
                }

				if(jsonData.trim().isEmpty()) {
					return null;
				}
				
				GsonBuilder gsonBuilder = new GsonBuilder();
				// The deserializer is given the builder before create() is called, because the
				// Gson instance is built from the builder's state at that moment.
				new GsonGeneralDeserializer(gsonBuilder);
				
				JSONResponse jsonResponse;
				
				jsonResponse = gsonBuilder.create().fromJson(jsonData, JSONResponse.class);
				
				// The result is used only when the reply's type field names a chatee list; any
				// other type returns null.
				if("List<Chatee>".equals(jsonResponse.getType())) {
					List<Chatee> chatees = jsonResponse.getResult();
					Log.d(TAG, "List<Chatee> = " + chatees);
					HashMap<String, Chatee> chateeHashMap = new HashMap<String, Chatee>();
					if(chatees != null) {
						for(Chatee chatee : chatees) {
							// Keys come from alchemy.getPhoneNumber, so callers must look entries
							// up with numbers in that same form; a repeated number keeps the last
							// chatee.
							chateeHashMap.put(alchemy.getPhoneNumber(chatee), chatee);
						}
					}
					return chateeHashMap;
				}
				return null;
			} catch(MalformedURLException ex) {
				ex.printStackTrace();
				return null;
			} catch (IOException ex) {
				ex.printStackTrace();
				tryCount++;
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
				Log.d(TAG, "JSON Data: '" + jsonData + "'");
				tryCount++;
				alchemy.doSilentLogin();
			} catch (RemoteSystemFailureException e) {
                e.printStackTrace();
                return null;
            } finally {
                closeQuietly(in);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
			
		} while(tryCount < 3);
		// Reached only after three IO or JSON failures.
		return null;
	}
	
	/**
	 * Closes the stream if there is one and ignores a failure to close, so cleanup in finally
	 * cannot replace the exception being handled.
	 */
	private void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Gson target for the chatee list reply; the type name checked by callers comes from the
	 * abstract base, and Gson fills result from the JSON.
	 */
	public class JSONResponse extends JSONResponseAbstract<List<Chatee>> {
		private List<Chatee> result;
		@Override
		public List<Chatee> getResult() {
			return result;
		}
		@Override
		public void setResult(List<Chatee> result) {
			this.result = result;
		}
		
	}
	
	/**
	 * Gson target for the contact-sync reply, whose items carry the other user and an optional
	 * chat session.
	 */
	public class JSONResponseRelationChateeContacts extends JSONResponseAbstract<List<RelationChateeContacts>> {
		private List<RelationChateeContacts> result;
		@Override
		public List<RelationChateeContacts> getResult() {
			return result;
		}
		@Override
		public void setResult(List<RelationChateeContacts> result) {
			this.result = result;
		}
		
	}
	
	/**
	 * Posts the helpers as a JSON array and returns a map from phone number to user; it always
	 * returns a map, empty on every failure. It updates the waiting flag: cleared when the reply
	 * has the expected type, set on errors. For non-first syncs it also collects chat sessions for
	 * users already in the local table into the shared list.
	 */
	private synchronized HashMap<String, Chatee> getContactSyncData(List<HelperPhoneContact> contacts, boolean isFirstSync) {

	    HashMap<String, Chatee> chateeInformation = new HashMap<>();
	    List<HelperPhoneContact> emptyPhoneNumbers = new ArrayList<>();
        // Helpers with a null or empty P are removed from the caller's list in place. After
        // removing index 2, i steps back to 1 and the loop's i++ returns it to 2, so the element
        // that moved into slot 2 is also checked.
        for (int i = 0; i < contacts.size(); i++) {
            HelperPhoneContact contact = contacts.get(i);
            if (contact.getP() == null || contact.getP().isEmpty()) {
                emptyPhoneNumbers.add(contact);
                contacts.remove(i);
                i--;
            }
        }
	    // If no helper is left, the method returns an empty map without a request and without
	    // touching the waiting flag.
	    if(contacts.isEmpty()) return chateeInformation;
		
		// The request body is the remaining helpers serialized by Gson as a JSON array.
		String requestBody = new Gson().toJson(contacts);
		int tryCount = 0;
		
		do {
			
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			String jsonData = null;
			
			try {
				
				String serverUrl = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/contact-sync.jsp?" + TellMeStringUtils.getDynamicParamName() + "=" + (System.currentTimeMillis());
				URL url = new URL(serverUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Cookie", alchemy.getCookie());
				StreamUtils stream = new StreamUtils();
				stream.prepareForDataPostRequest(urlConnection, requestBody, "application/json", StreamUtils.CharSet_UTF8);
				
				in = urlConnection.getInputStream();
				jsonData = new StreamUtils().convertStreamToString(in);
				
				Log.d(TAG, "jsonData = " + jsonData);
				urlConnection.disconnect();
				urlConnection = null;
				
				// A "Fail" reply is not retried: the catch below sets the waiting flag and returns
				// the map, which is still empty.
				if(jsonData.startsWith("Fail")) {
                    throw new RemoteSystemFailureException("Incorrect Sync Request");
                }
				
				// An empty reply returns the empty map and leaves the waiting flag unchanged.
				if(jsonData.trim().isEmpty()) {
					return chateeInformation;
				}
				
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				
				JSONResponseRelationChateeContacts jsonResponse;
				
				jsonResponse = gsonBuilder.create().fromJson(jsonData, JSONResponseRelationChateeContacts.class);
				
				if("List<RelationChateeContacts>".equals(jsonResponse.getType())) {
					List<RelationChateeContacts> relationChateeContacts = jsonResponse.getResult();
					Log.d(TAG, "List<RelationChateeContacts> = " + relationChateeContacts);
					if(relationChateeContacts != null) {
						for(RelationChateeContacts relationChateeContact : relationChateeContacts) {
							Chatee chatee = relationChateeContact.getOtherChatee();
							// Nick names arrive Java-escaped, the same way
							// prepareListHelperPhoneNumber escapes outgoing names, so they are
							// unescaped and trimmed before being stored.
							chatee.setNickName(StringEscapeUtils.unescapeJava(chatee.getNickName()).trim());
							chateeInformation.put(alchemy.getPhoneNumber(chatee), chatee);

							// Sessions are collected only when this is not the first sync and the
							// user already has a local row; sessions that are null are skipped.
							if(!isFirstSync && alchemy.getTellMeContactsData().isContactExist(chatee.getId())) {
								long currentTime = System.currentTimeMillis();
								// Create time is the local clock minus the server time difference:
								// with a local time of 1,000,000 ms and a difference of 5,000 ms
								// the stored time is 995,000 ms.
								Timestamp createTime = new Timestamp(currentTime - alchemy.getServerTimeDiff());
								ChatSession chatSession = relationChateeContact.getChatSession();
								if (chatSession != null) {
									chatSession.setChateeAgent(alchemy.getChatee());
									chatSession.setChateeClient(relationChateeContact.getOtherChatee());
									chatSession.setCreateTime(createTime);
									listSyncedContactsChatSessions.add(chatSession);
								}
							}
						}
					}
					// The flag is cleared only when the reply type matches, even if the result
					// list itself was null.
					alchemy.setContactsWaitingUpdate(false);
				}
				return chateeInformation;
			} catch(MalformedURLException|RemoteSystemFailureException ex) {
				ex.printStackTrace();
	        	alchemy.setContactsWaitingUpdate(true);
				return chateeInformation;
			} catch (IOException ex) {
				ex.printStackTrace();
				tryCount++;
	        	alchemy.setContactsWaitingUpdate(true);
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
				tryCount++;
	        	alchemy.doSilentLogin();
	        	alchemy.setContactsWaitingUpdate(true);
				Log.d(TAG, "JSON Data: '" + jsonData + "'");
			} finally {
				closeQuietly(in);
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			
		} while(tryCount < 3);
		
		// Reached after three failed attempts; the waiting flag is already set.
		return chateeInformation;
	}
	
	/**
	 * Marks a user's local row as active, writes their status text into the given chat session
	 * and, if the chatee is active, adds their raw phone-book entry. A null status uses the
	 * default status message resource. Both phone fields of the temporary contact are filled from
	 * the chatee's cached number.
	 */
	public void updateChateeAsActive(Chatee chatee, String sessionId) {
		ContentValues values = new ContentValues();
		values.put("is_active_tell_me_user", true);
		tellMeContactsData.updateContactByChateeId(chatee.getId(), values);
		
		values = new ContentValues();
		values.put("chatee_status_definition", (chatee.getDefinition()==null?alchemy.getResources().getString(R.string.chatee_default_status_message):chatee.getDefinition()));
		alchemy.getTellMeChatSessionData().updateChatSessionColumns(sessionId, values);
		
		PhoneContact phoneContact = new PhoneContact();
		phoneContact.setDisplayName(chatee.getDisplayName());
		phoneContact.setPhoneNumber(chatee.getCachePhoneNumber());
		phoneContact.setPhoneNumberAsItIs(chatee.getCachePhoneNumber());
		if (chatee.getActive() != null && chatee.getActive()) {
			addRawContactInfo(phoneContact, chatee);
		}
	}
	
	/**
	 * Turns phone contacts into request helpers and skips those with no number. N gets the trimmed
	 * name, or the display name when there is no name, and S gets the trimmed surname; both are
	 * Java-escaped, so Ali "A" is sent as Ali \"A\".
	 */
	private synchronized List<HelperPhoneContact> prepareListHelperPhoneNumber(List<PhoneContact> phoneContacts) {
		List<HelperPhoneContact> helperContacts = new ArrayList<HelperPhoneContact>();
		for(PhoneContact phoneContact : phoneContacts) {
			HelperPhoneContact helperPhone = new HelperPhoneContact();
			if(phoneContact.getPhoneNumber() != null) {
				helperPhone.setP(phoneContact.getPhoneNumber());

                if(phoneContact.getName() != null) {
					helperPhone.setN(StringEscapeUtils.escapeJava(phoneContact.getName().trim()));
				} else if(phoneContact.getDisplayName() != null) {
					helperPhone.setN(StringEscapeUtils.escapeJava(phoneContact.getDisplayName().trim()));
				}
				if(phoneContact.getSurname() != null) {
					helperPhone.setS(StringEscapeUtils.escapeJava(phoneContact.getSurname().trim()));
				}
			} else {
				continue;
			}
			helperContacts.add(helperPhone);
		}
		return helperContacts;
	}
	
	/**
	 * Returns the _ID of the first raw contact that belongs to the app's account type and is
	 * aggregated into this device contact, or null when there is none. contactId must not be null
	 * because toString is called on it.
	 */
	private String getRegisteredRawContactIdIfRegistered(Integer contactId) {
		
		List<String> listId = new ArrayList<String>();

        Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, 
                new String[] {ContactsContract.RawContacts._ID}, 
                RawContacts.CONTACT_ID + "=? and " + RawContacts.ACCOUNT_TYPE +"=?", 
                new String[] {contactId.toString(), "tr.com.zalviro"}, null);
        
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}
	
	/**
	 * Brings the local table up to date with the current phone book. Entries whose key is in the
	 * local map are unchanged. Others are matched to a local row by contact id, number or name and
	 * handled as new, renamed or renumbered. Local entries left unmatched at the end are treated
	 * as removed, and all queued helpers go to the server in one final request. A failed lookup
	 * for a single contact ends the whole pass with the waiting flag set.
	 */
	public synchronized void checkContactsWaitingForUpdate() {
		// The pass only runs in the Ready state with a network connection; otherwise it returns
		// without changing the waiting flag.
		if(alchemy.getApplicationState() != TypeApplicationState.Ready || !alchemy.getExistsNetworkConn())
			return;
		
		PhoneContactsData phoneContactsData = new PhoneContactsData(alchemy);
		HashMap<String, PhoneContact> phoneContactsMap = phoneContactsData.getContactsHashMap();
		HashMap<String, PhoneContact> localTellMeContactsMap = alchemy.getTellMeContactsData().getContactData();
		
		PhoneContact nullPhoneContact;
		HashMap<String, Chatee> chateeInformation;
		
		HashMap<String, HelperPhoneContact> chateeInformationForDeleting = new HashMap<String, HelperPhoneContact>();
		List<String> contactsForRemoval = new ArrayList<String>();
		
		for(String contactKey : phoneContactsMap.keySet()) {
			// Removing each matched key from the local map means that, once the loop ends, the
			// local map holds only entries with no phone-book counterpart.
			nullPhoneContact = localTellMeContactsMap.remove(contactKey);
			if(nullPhoneContact == null) {
				String phoneNumber = phoneContactsMap.get(contactKey).getPhoneNumber();
				String displayName = phoneContactsMap.get(contactKey).getDisplayName();
				boolean hasPhone;
				int contactId = phoneContactsMap.get(contactKey).getContactId();
				int rawId = 0;
				int oldContactId = 0;
				
				// Among the raw contacts aggregated into this device contact, the one with the
				// app's account type gives rawId; if several match, the last one read wins.
				Cursor registeredRawContact = contentResolver.query(RawContacts.CONTENT_URI, new String[] {  RawContacts.ACCOUNT_TYPE, RawContacts.SYNC1, RawContacts._ID }, 
						RawContacts.CONTACT_ID + "=?", 
						new String[] { String.valueOf(contactId) }, null);
				
				if(registeredRawContact != null) {
					while(registeredRawContact.moveToNext()) {
						String accType = RawContacts.ACCOUNT_TYPE;
						Log.d(TAG, "ContactsContract.RawContacts.ACCOUNT_TYPE = " + accType);
						String accountType = registeredRawContact.getString(registeredRawContact.getColumnIndexOrThrow(accType));
						Log.d(TAG, "accountType = " + accountType);
						if("tr.com.zalviro".equals(accountType)) {
							rawId = registeredRawContact.getInt(registeredRawContact.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
						}
					}
					registeredRawContact.close();
				}
				
				// A local row matches on the device contact id, the number or the display name, so
				// a renamed or renumbered contact is still found by its other values; only the
				// first matching row is used.
				Cursor contacts = alchemy.getTellMeContactsData().getContactsDataCursor(TellMeContactsData.COLUMNS_ALL, 
						"contact_id=? OR formatted_phone_number=? OR display_name=?", 
						new String[] { String.valueOf(contactId),  phoneNumber, displayName}, null);
				
				hasPhone = false;
				
				if(contacts != null && contacts.moveToNext()) {
					hasPhone = true;
					
					String oldPhoneNumber = contacts.getString(3);
					String oldDisplayName = contacts.getString(5);
					String oldChateeId = contacts.getString(2);
					oldContactId = contacts.getInt(1);
					
					// The local row carries no device contact id but the phone book does, so the
					// entry is saved again as a new contact linked to the device id.
					if(contactId != 0 && oldContactId == 0) {
					    List<PhoneContact> newPhoneContacts = new ArrayList<PhoneContact>();
						PhoneContact newPhoneContact = new PhoneContact(0, null, displayName, null, phoneNumber, null, 0);
						newPhoneContacts.add(newPhoneContact);
						
						chateeInformation = getContactSyncData(prepareListHelperPhoneNumber(newPhoneContacts), false);
						Chatee selectedChateeDTO = chateeInformation.get(phoneNumber);
						// This return stops the whole pass, including the removal handling and the
						// final server request.
						if(selectedChateeDTO == null) {
							alchemy.setContactsWaitingUpdate(true);
							contacts.close();
							return;
						}
						addNewContact(contactId, phoneNumber, displayName, null, contacts, newPhoneContact, selectedChateeDTO);
					}
					
					// The matched row's key is the hash token of its old name and number, so
					// removing it keeps the row from being handled as removed after the loop.
					localTellMeContactsMap.remove(alchemy.getChateeHashToken(oldDisplayName, oldPhoneNumber));
					// With no chatee on the old row, the entry belonged to no user: a name change
					// only queues a helper and renames the row, and a number change goes through a
					// new server lookup.
					if(oldChateeId == null) {
						if(!oldDisplayName.equals(displayName)) {
							addContactDataToList(chateeInformationForDeleting, phoneNumber, contactId);
							updateContactDisplayName(oldContactId, displayName, phoneNumber);
						}
						if(!oldPhoneNumber.equals(phoneNumber)) {
			                PhoneContact newPhoneContact = new PhoneContact(0, null, displayName, null, phoneNumber, null, 0);
			                List<PhoneContact> newPhoneContacts = new ArrayList<PhoneContact>();
			                newPhoneContacts.add(newPhoneContact);

			                HelperPhoneContact helperPhoneContact = new HelperPhoneContact();
			                helperPhoneContact.setT(true);
			                helperPhoneContact.setP(oldPhoneNumber);
							// Keyed by the new number, so when the name also changed this replaces
							// the helper queued just above.
							chateeInformationForDeleting.put(phoneNumber, helperPhoneContact);
							
				            chateeInformation = getContactSyncData(prepareListHelperPhoneNumber(newPhoneContacts), false);
				            if(rawId != 0) {
				                deleteContactByRawId(String.valueOf(rawId));
				            }
				            Chatee selectedChateeDTO = chateeInformation.get(phoneNumber);
				            if(selectedChateeDTO == null) {
				                alchemy.setContactsWaitingUpdate(true);
				                contacts.close();
				                return;
				            }
				            addNewContact(contactId, phoneNumber, displayName, oldDisplayName, contacts, newPhoneContact, selectedChateeDTO);
				            // the row of the old number has no chatee to keep it
				            tellMeContactsData.delete(TellMeContactsData.C_FORMATTED_PHONE_NUMBER + " = ?", new String[] { oldPhoneNumber });
						}
					} else {
						// Both name and number changed, or only the number changed, for a linked
						// user, so replaceContact detaches the old row and looks up the new
						// number.
						if(!oldDisplayName.equals(displayName) && !oldPhoneNumber.equals(phoneNumber)) {
							replaceContact(phoneNumber, oldDisplayName, displayName, rawId, contacts, chateeInformationForDeleting);
						} else if(!displayName.equals(oldDisplayName)) {
							addContactDataToList(chateeInformationForDeleting, phoneNumber, contactId);
							updateContactDisplayName(oldContactId, displayName, phoneNumber);
							updateChatSessionDisplayName(contactId, oldChateeId, displayName);
							updateGroupMemberNames(oldChateeId);
							// The app's raw contact is deleted and written again, for active users
							// only, so the phone book shows the new name.
							if(rawId != 0) {
								deleteContactByRawId(String.valueOf(rawId));
								PhoneContact newPhoneContact = new PhoneContact(0, null, displayName, null, phoneNumber, null, 0);
								Chatee chateeAgent = alchemy.getChatee(oldChateeId);
								if(chateeAgent.getActive() != null && chateeAgent.getActive()) {
									addRawContactInfo(newPhoneContact, chateeAgent);
								}
							}
						} else if(!oldPhoneNumber.equals(phoneNumber)) {
							replaceContact(phoneNumber, oldDisplayName, displayName, rawId, contacts, chateeInformationForDeleting);
						}
					}
					contacts.close();
				}
				
				// No local row matched at all, so this is a new phone-book entry and is kept only
				// if the server links it to a user.
				if(!hasPhone) {
				    List<PhoneContact> newPhoneContacts = new ArrayList<PhoneContact>();
					PhoneContact newPhoneContact = new PhoneContact(0, null, displayName, null, phoneNumber, null, 0);
					newPhoneContacts.add(newPhoneContact);
					
					chateeInformation = getContactSyncData(prepareListHelperPhoneNumber(newPhoneContacts), false);
					Chatee selectedChateeDTO = chateeInformation.get(phoneNumber);
					if(selectedChateeDTO == null) {
						alchemy.setContactsWaitingUpdate(true);
						if(contacts != null) {
							contacts.close();
						}
						return;
					}
					addNewContact(contactId, phoneNumber, displayName, null, contacts, newPhoneContact, selectedChateeDTO);
					if(contacts != null) {
						contacts.close();
					}
				}
				
				// When the device id changed, the local row is moved to the new id: a row stored
				// with contact id 12 whose contact now has id 40 is updated to 40.
				if(oldContactId != contactId && oldContactId != 0) {
					ContentValues values = new ContentValues();
					values.put("contact_id", contactId);
					alchemy.getTellMeContactsData().updateContactById(oldContactId, values);
				}
			} else {
				contactsForRemoval.add(contactKey);
			}
		}
		
		for(String contactKey : contactsForRemoval) {
			phoneContactsMap.remove(contactKey);
		}
		
		// Anything still in the local map had no phone-book entry with the same key, so its row is
		// detached or deleted and a removal helper is queued.
		if(!localTellMeContactsMap.isEmpty()) {
			for(PhoneContact phoneContact : localTellMeContactsMap.values()) {
				Cursor localRegisterContact = alchemy.getTellMeContactsData().getContactsDataCursor(
						TellMeContactsData.COLUMNS_ALL, "formatted_phone_number=?", 
						new String[] { phoneContact.getPhoneNumber() }, null);
				
				if(localRegisterContact != null) {
					if(localRegisterContact.moveToNext()) {
						deleteCurrentContact(localRegisterContact);
					}
					// The removal helper is queued even when no local row with that number is
					// found.
					chateeInformationForDeleting.put(phoneContact.getPhoneNumber(), syncDeletedContact(phoneContact.getPhoneNumber()));
					localRegisterContact.close();
				}
			}
		}
		
		// All queued helpers go out in one request; that call clears or sets the waiting flag
		// itself, and only an empty queue clears it here.
		if(!chateeInformationForDeleting.isEmpty()) {
			chateeInformation = getContactSyncData(new ArrayList<HelperPhoneContact>(chateeInformationForDeleting.values()), false);
		} else {
			alchemy.setContactsWaitingUpdate(false);
		}
	}

	/**
	 * Queues a helper built from the device contact's name row, keyed and numbered with the
	 * current phone number. An empty N, for example from a given name of only spaces, becomes the
	 * phone number. Nothing is queued when the contact has no name row.
	 */
	private void addContactDataToList(HashMap<String, HelperPhoneContact> chateeInformationForDeleting, String originalPhoneNumber, int phoneContactId) {
		HelperPhoneContact helperPhoneContact = getContactHelperData(String.valueOf(phoneContactId), originalPhoneNumber);
		if (helperPhoneContact != null) {
			helperPhoneContact.setP(originalPhoneNumber);
			if (helperPhoneContact.getN().isEmpty()) {
				helperPhoneContact.setN(originalPhoneNumber);
			}
			chateeInformationForDeleting.put(originalPhoneNumber, helperPhoneContact);
		}
	}
	
	/**
	 * Adds the user as a raw contact under the app's account type, with a name row, a mobile phone
	 * row and message and call action rows. All inserts go in one batch with the sync-adapter
	 * flag. Inactive or null-active users are skipped. A batch failure is printed and ignored, so
	 * the caller cannot tell whether the entry was written.
	 */
	public void addRawContactInfo(PhoneContact phoneContact, Chatee seciliChatee) {
        if (seciliChatee.getActive() == null || !seciliChatee.getActive()) return;
	    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    new GsonBuilder().create();
	    
	    Uri rawUri = addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI, true);
	    addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true);

	    // The raw contact insert must stay first in the list, because every data row takes its
	    // RAW_CONTACT_ID from the result of operation 0. The account name is the current user's
	    // nick name and SYNC1 holds the number.
	    ops.add(ContentProviderOperation.newInsert(rawUri).withValue(RawContacts.ACCOUNT_NAME, alchemy.getChatee().getNickName())
                .withValue(RawContacts.ACCOUNT_TYPE, "tr.com.zalviro")
                .withValue(RawContacts.SYNC1, phoneContact.getPhoneNumber())
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT).build());
	    
        // Phone Book Display Name
        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
        		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, phoneContact.getDisplayName()).build());
        // Phone Book Phone Number
        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
        		.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneContact.getPhoneNumber().substring(1))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "TellMe")
                .withValue(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, phoneContact.getPhoneNumberAsItIs()).build());
        
	    // Message Button
	    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
	    		.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, mimeTypeMessage)
		        .withValue(ContactsContract.Data.DATA1, seciliChatee.getId())
		        .withValue(ContactsContract.Data.DATA2, "TellMe")
		        .withValue(ContactsContract.Data.DATA3, alchemy.getString(R.string.chatee_contact_message) + phoneContact.getDisplayName() ).build());

	    // Call Button
	    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
	    		.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
		        .withValue(ContactsContract.Data.MIMETYPE, mimeTypeCall)
		        .withValue(ContactsContract.Data.DATA1, seciliChatee.getId())
		        .withValue(ContactsContract.Data.DATA2, "TellMe")
		        .withValue(ContactsContract.Data.DATA3, alchemy.getString(R.string.chatee_contact_call) + phoneContact.getDisplayName()). build());


	    
	    // The number row stores the number without its first character, so "+123" is saved as
	    // "123", while the normalized number is the unchanged form.
	    try {
	    	contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Appends caller_is_syncadapter=true when asked and otherwise returns the URI unchanged.
	 */
	private Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
		if (isSyncOperation) {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return uri;
	}
	
	/**
	 * Passes through the store's cursor of contact updates.
	 */
	public Cursor getContactsData() {
		return tellMeContactsData.getContactUpdates();
	}

	/**
	 * Progress counter written by updateContactsOnSync; it stays 0 until a run gets a server
	 * answer.
	 */
	public int getStatusIndex() {
		return statusIndex;
	}

	/**
	 * Total count text written by updateContactsOnSync; null until a run gets a server answer.
	 */
	public String getTotalCountStr() {
		return totalCountStr;
	}
}

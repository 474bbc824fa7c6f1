/*
 * Links device contacts to Chatee peers by storing them as raw contacts of the app's own account
 * type. Each raw contact carries a custom-mimetype data row with the peer's id, a send-message
 * text and the whole Chatee as JSON. The sync framework binds to the service and receives the
 * binder of a sync adapter taken from alchemy. onCreate also registers this instance with alchemy
 * so other code can call the contact operations. Matching walks every contact that has a phone
 * number, normalizes each number and looks it up in a map of Chatees. Reads parse the stored JSON
 * back into Chatee objects and cache them.
 */
package tr.com.elrelix.etkinlik.service;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tr.com.elrelix.base.service.AlchemyBaseService;
import tr.com.elrelix.dal.contacts.ContactsController;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.AlchemyContactSyncAdapter;
import tr.com.elrelix.tools.TellMePhoneNumberUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class AlchemyAccountSyncService extends AlchemyBaseService {

	/**
	 * The generic DATA4 column of the custom row holds the Gson-serialized Chatee, which
	 * getListContactsChatee reads back.
	 */
	public static final String COLUMN_CHATEE_INFO = ContactsContract.Data.DATA4;

	private static final String TAG = AlchemyAccountSyncService.class
			.getSimpleName();

	private TellMePhoneNumberUtils tellMePhoneNumberUtils;
	/**
	 * The adapter shared through alchemy. onBind attaches this service to it before returning its
	 * binder.
	 */
	private AlchemyContactSyncAdapter syncAdapter = null;
	private AccountManager accountManager;
	private ContentResolver contentResolver;
	private Context context;
	/**
	 * Cache filled by the first getListChatee call that has both contact permissions. It stays
	 * null until then.
	 */
	private List<Chatee> listChatee;
	private ContactsController contactsController;

	@Override
	public void onCreate() {
		super.onCreate();
		if (syncAdapter == null) {
			syncAdapter = alchemy.getSyncAdapter();
		}
		tellMePhoneNumberUtils = new TellMePhoneNumberUtils(alchemy);
		accountManager = AccountManager.get(alchemy);
		contentResolver = alchemy.getContentResolver();
		// Makes this instance reachable from alchemy, so that code elsewhere can invoke
		// addContact, updateContact and removeContact.
		alchemy.setAlchemyAccountSyncService(this);
		contactsController = alchemy.getContactsController();
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public IBinder onBind(Intent intent) {
		// The adapter is handed this service before its binder goes to the sync framework.
		syncAdapter.setSyncService(this);
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * Checks the TellMe Contacts for modifications when the contacts
	 * permissions are granted and the application is ready.
	 */
	public void onPerformContactSync() {
		// Both write and read permissions are required. Without either one, the call silently does
		// nothing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			// The contact records are only checked once the application state is Ready.
			if (alchemy.getApplicationState() == TypeApplicationState.Ready) {
				contactsController
						.updateModifiedOrDeletedTellMeContactRecords();
			}
		}
	}

	/**
	 * Looks up a raw contact of the app's account type that belongs to aggregate contact aPhoneId.
	 * Returns the first matching raw _ID, or null when there is none. matchChateeWithContact uses
	 * that null to decide whether to insert.
	 */
	private String getRegisteredRawContactIdIfRegistered(String aPhoneId) {
		// Must equal the ACCOUNT_TYPE written by addContact. Otherwise existing entries are never
		// found and matching inserts them again.
		String acctType = "tr.com.zalviro";
		Cursor c = null;
		String rawId = null;
		try {
			c = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { BaseColumns._ID },
					ContactsContract.RawContacts.CONTACT_ID + "=? and "
							+ ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
					new String[] { aPhoneId, acctType }, null);
			if (c != null && c.moveToFirst()) {
				rawId = c.getString(c.getColumnIndexOrThrow(BaseColumns._ID));
			}
		} finally {
			// Closed in finally, so the cursor is released even if getColumnIndexOrThrow throws.
			if (c != null) {
				c.close();
			}
		}

		return rawId;
	}

	/**
	 * Inserts one raw contact and three data rows in a single batch: the phone number, the
	 * nickname as display name, and the custom row. The account name comes from
	 * alchemy.getChatee(), so the local Chatee must be set. Exceptions from applyBatch are caught
	 * and printed, and the method returns normally either way.
	 */
	public void addContact(String phoneNum, Chatee aChatee) {
		/*
		 * Put the data in the contacts provider. ArrayList<ContentProviderOperation>
		 * is the container for the batch.
		 */
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Gson gson = new GsonBuilder().create();
		// The JSON is serialized once here and stored whole in COLUMN_CHATEE_INFO of the custom
		// row.
		String chateeJson = gson.toJson(aChatee);

		// Operation index 0. The later data inserts use withValueBackReference(RAW_CONTACT_ID, 0)
		// to take the id this insert produces.
		operationList.add(ContentProviderOperation
				.newInsert(
						addCallerIsSyncAdapterParameter(
								ContactsContract.RawContacts.CONTENT_URI, true))
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						alchemy.getChatee().getNickName())
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
						"tr.com.zalviro")
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
						ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
				.build());

		operationList
				.add(ContentProviderOperation
						.newInsert(
								addCallerIsSyncAdapterParameter(
										ContactsContract.Data.CONTENT_URI,
										true))
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								phoneNum).build());

		operationList
				.add(ContentProviderOperation
						.newInsert(
								addCallerIsSyncAdapterParameter(
										ContactsContract.Data.CONTENT_URI,
										true))
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								aChatee.getNickName()).build());

		// The custom row stores the Chatee id in DATA1, a fixed label in DATA2, the send-message
		// text in DATA3 and the JSON in DATA4. DATA3 is the string resource directly followed by
		// the nickname.
		operationList
				.add(ContentProviderOperation
						.newInsert(
								addCallerIsSyncAdapterParameter(
										ContactsContract.Data.CONTENT_URI,
										true))
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								"vnd.android.cursor.item/alchemy.tellme")
						.withValue(ContactsContract.Data.DATA1,
								aChatee.getId())
						.withValue(ContactsContract.Data.DATA2,
								"TellMe")
						.withValue(
								ContactsContract.Data.DATA3,
								getString(R.string.chatee_dialog_send_message)
										+ aChatee.getNickName())
						.withValue(COLUMN_CHATEE_INFO, chateeJson).build());

		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY,
					operationList);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the custom data row for rawId, then the raw contact with that _ID, in one batch.
	 * String.valueOf leaves a String rawId unchanged, and a null becomes the text "null", which
	 * matches no row.
	 */
	public void removeContact(String rawId) {
		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";
		// This mimetype literal must match the one addContact writes, or the data row is left
		// behind.
		String[] params = new String[] {
				String.valueOf(rawId),
				"vnd.android.cursor.item/alchemy.tellme" };

		cpos.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, params).build());

		ContentProviderOperation.Builder builderDelRaw = ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI);
		builderDelRaw.withSelection(
				ContactsContract.RawContacts._ID + "=?",
				new String[] { String.valueOf(rawId) });
		cpos.add(builderDelRaw.build());

		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY, cpos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites only the custom row's DATA1, DATA3 and JSON column for rawId. The phone number and
	 * display-name rows keep their old values.
	 */
	public void updateContact(String rawId, Chatee aChatee) {
		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builderUpdDataTM = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderUpdDataTM.withSelection(
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
						+ ContactsContract.Data.MIMETYPE + "=?", new String[] {
						String.valueOf(rawId),
						"vnd.android.cursor.item/alchemy.tellme" });
		builderUpdDataTM.withValue(ContactsContract.Data.DATA1,
				aChatee.getId());
		builderUpdDataTM.withValue(ContactsContract.Data.DATA3,
				getString(R.string.chatee_dialog_send_message)
						+ aChatee.getNickName());
		builderUpdDataTM.withValue(COLUMN_CHATEE_INFO,
				new GsonBuilder().create().toJson(aChatee));
		cpos.add(builderUpdDataTM.build());

		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY, cpos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appending caller_is_syncadapter=true tells the contacts provider that the sync adapter is
	 * writing, so the rows are not flagged dirty for upload. With false, the uri is returned
	 * unchanged.
	 */
	private Uri addCallerIsSyncAdapterParameter(Uri uri,
			boolean isSyncOperation) {
		if (isSyncOperation) {
			return uri.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
		}
		return uri;
	}

	/**
	 * Builds a flat list of normalized phone numbers across all contacts with has_phone_number=1.
	 * It runs one phone query per contact and skips numbers for which the formatter returns null.
	 */
	private List<String> old_getContactData() {
		List<String> contactsList = new ArrayList<String>();

		alchemy.getLastTimeContacsSync();

		Cursor cursorAllContacts = contentResolver.query(
				ContactsContract.Contacts.CONTENT_URI, new String[] { "_id",
						"last_time_contacted" }, "has_phone_number=1", null,
				null);
		if (cursorAllContacts != null) {
			if (cursorAllContacts.moveToFirst()) {
				do {
					String id = cursorAllContacts
							.getString(cursorAllContacts
									.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					Cursor phoneCursor = contentResolver
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											COLUMN_CHATEE_INFO },
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " =?", new String[] { id }, null);

					if (phoneCursor != null) {
						if (phoneCursor.moveToFirst()) {
							do {
								String phoneNum = tellMePhoneNumberUtils
										.formatPhoneNumber(phoneCursor.getString(phoneCursor
												.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));

								if (phoneNum != null)
									contactsList.add(phoneNum);
							} while (phoneCursor.moveToNext());
						}
						phoneCursor.close();
					}
				} while (cursorAllContacts.moveToNext());
			}
			cursorAllContacts.close();
		}

		return contactsList;
	}

	/**
	 * Retrieve the contacts records and check for which of them are in the
	 * servers Chatee list.
	 */
	private void matchChateeWithContact(HashMap<String, Chatee> chateesHash) {

		alchemy.getLastTimeContacsSync();
		
		// Outer query over aggregate contacts. An inner phone query runs once per row, so the cost
		// grows with the contact count.
		Cursor cursorAllContacts = contentResolver.query(
				ContactsContract.Contacts.CONTENT_URI, new String[] { "_id",
						"last_time_contacted" }, "has_phone_number=1", null,
				null);
		if (cursorAllContacts == null) 
			return; 
		if (!(cursorAllContacts.moveToFirst()))
			return;		
		try {
			do {
				String phoneContactID = cursorAllContacts
						.getString(cursorAllContacts
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				Cursor phoneCursor = contentResolver
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										COLUMN_CHATEE_INFO },
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " =?", new String[] { phoneContactID },
								null);
				// Inside a do-while, continue jumps to the loop condition. The outer cursor still
				// advances past a contact whose phone query fails or returns no rows.
				if (phoneCursor == null)
					continue;

				if (!(phoneCursor.moveToFirst()))
					continue;

				try {
					do {
						String phoneNum = phoneCursor.getString(phoneCursor
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// This continue moves to the next phone row, so a null map skips every
						// number without adding anything.
						if (chateesHash == null)
							continue;
						if (phoneNum == null)
							continue;

						// Map keys must be in the same format formatPhoneNumber produces. For
						// example, a raw number only finds its Chatee when its normalized form
						// equals the key.
						String formattedPhoneNum = tellMePhoneNumberUtils
								.formatPhoneNumber(phoneNum);
						if (formattedPhoneNum == null)
							continue;

						Chatee aChatee = chateesHash.get(formattedPhoneNum);
						if (aChatee == null)
							continue;

						// A contact that already owns a raw contact of this account type is
						// skipped. Running the match again therefore does not insert another entry
						// for it.
						String rawContactId = getRegisteredRawContactIdIfRegistered(phoneContactID);
						if (rawContactId != null)
							continue;

						// The phone row stores the original number as read, not the normalized
						// key.
						this.addContact(phoneNum, aChatee);

					} while (phoneCursor.moveToNext());
				} finally {
					phoneCursor.close();
				}
			} while (cursorAllContacts.moveToNext());
		} finally {
			cursorAllContacts.close();
		}

	}

	/**
	 * Returns the cached list, or null while either contact permission is missing. In that case
	 * the cache stays null, so a later call tries again. Once loaded, the list is not reloaded, so
	 * later add, update or remove calls do not change it.
	 */
	public List<Chatee> getListChatee() {
		if (listChatee == null) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				return listChatee;
			}
			listChatee = getListContactsChatee();

		}
		return listChatee;
	}

	/**
	 * Reads the JSON column of every row with the custom mimetype, whatever its account, and
	 * parses each with Gson. Rows with malformed JSON are logged and skipped, so the result can be
	 * shorter than the row count. A null or empty cursor gives an empty list.
	 */
	private List<Chatee> getListContactsChatee() {
		List<Chatee> result = new ArrayList<Chatee>();

		Gson gson = new GsonBuilder().create();
		String chateeJson;

		Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, COLUMN_CHATEE_INFO },
				ContactsContract.Data.MIMETYPE + "= ?",
				new String[] { "vnd.android.cursor.item/alchemy.tellme" },
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					chateeJson = cursor.getString(cursor
							.getColumnIndexOrThrow(COLUMN_CHATEE_INFO));

					try {
						Chatee chatee = gson.fromJson(chateeJson, Chatee.class);
						result.add(chatee);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						Log.d(TAG, "JSON Data Chatee: '" + chateeJson + "'");
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Carries a Chatee list as the result of a JSON response. getResult returns whatever setResult
	 * last stored, and null before any call.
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
	};

}

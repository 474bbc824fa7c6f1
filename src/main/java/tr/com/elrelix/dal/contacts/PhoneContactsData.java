/*
 * Builds a list of the device's contacts that have a phone number, with one entry per distinct
 * phone number. It first maps each contact id to a number taken from the phone rows. It then walks
 * the structured-name rows sorted by given name, joins each one to its number, formats the number
 * and keeps the first contact seen for each number. Both maps are instance state that
 * getContactData clears at the start of every call, and the method is synchronized so two calls
 * cannot interleave on them. getContactsHashMap reuses that list and keys it by the same
 * pipe-delimited token that TellMeContactsData.getContactData builds.
 */
package tr.com.elrelix.dal.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.tools.TellMePhoneNumberUtils;
import tr.com.elrelix.tools.TellMeStringUtils;

public class PhoneContactsData {

    public static final String TAG = PhoneContactsData.class.getSimpleName();

    private AlchemyApplication alchemy;
    private ContentResolver contentResolver;
    private TellMePhoneNumberUtils tellMePhoneNumberUtils;
    private int countOfAllRecordsHavingPhoneNumber;
    /**
     * Keyed by each kept contact's getPhoneNumber() value. It is a LinkedHashMap, so the returned
     * list keeps the order in which contacts were first added, which follows the given-name sort.
     */
    private HashMap<String, PhoneContact> mapDeduplication = new LinkedHashMap<>();
    /**
     * Maps a contact id, as a string, to one raw number. When a contact has several phone rows,
     * the last one the cursor returns overwrites the earlier ones.
     */
    private HashMap<String, String> mapContactsNumbers = new HashMap<>();


    public PhoneContactsData(AlchemyApplication alchemy) {
        this.alchemy = alchemy;
        this.contentResolver = alchemy.getContentResolver();
        this.tellMePhoneNumberUtils = new TellMePhoneNumberUtils(alchemy);
    }

    public synchronized List<PhoneContact> getContactData(Long contactId) {
        // Clearing both maps first makes each call a full rebuild from the contacts provider
        // rather than an addition to the results of an earlier call.
        mapDeduplication.clear();
        mapContactsNumbers.clear();
        Uri uri = Phone.CONTENT_URI;
        Cursor cursor = contentResolver.query(uri
                , new String[]{Phone.CONTACT_ID, Phone.NUMBER}
                , Phone.HAS_PHONE_NUMBER
                , null, null);

        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body does
            // not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mapContactsNumbers.put(
                        cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID))
                        , cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                cursor.moveToNext();
            }

            cursor.close();
        }

        uri = Data.CONTENT_URI;

        // Selects only the structured-name data rows of contacts that have a phone number; the
        // MIME type is passed as a bound argument.
        String selection = Phone.HAS_PHONE_NUMBER
                + " AND "
                + ContactsContract.Data.MIMETYPE
                + " = ?";

        String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        String sortOrder = StructuredName.GIVEN_NAME + " ASC";

        cursor = contentResolver.query(
                uri
                , null
                , selection
                , selectionArgs
                , sortOrder);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int contact_id = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
                String displayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
                String firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                String lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                firstName = (firstName != null) ? firstName.trim() : firstName;
                lastName = (lastName != null) ? lastName.trim(): lastName;
                // A contact with no entry in the number map fails the null check below and is
                // skipped entirely.
                String contactNumberFromMapContactsNumbers = mapContactsNumbers.get(String.valueOf(contact_id));

                if (contactNumberFromMapContactsNumbers != null) {
                    // A missing or blank display name falls back to the raw number, so a nameless
                    // contact is shown as its number.
                    displayName = (displayName == null || displayName.trim().isEmpty()) ?
                            contactNumberFromMapContactsNumbers : displayName;
                    displayName = displayName.trim();
                    String formattedContactNumber = this.tellMePhoneNumberUtils
                            .formatPhoneNumber(contactNumberFromMapContactsNumbers);
                    Log.d(TAG, "C_ID: " + contact_id
                            + " | DN: " + displayName
                            + " | FCN: " + formattedContactNumber +
                            " | CN: " + contactNumberFromMapContactsNumbers);
                    // A null from the formatter drops the contact, so a number the utility cannot
                    // format never reaches the list.
                    if (formattedContactNumber != null) {
                        Log.d(TAG, " --> Ok.");
                        PhoneContact phoneContact =
                                new PhoneContact(contact_id, "", displayName, "",
                                        formattedContactNumber, contactNumberFromMapContactsNumbers, 0);

                        // A later contact whose phone number is already a key is ignored, so for a
                        // shared number the first contact in given-name order wins.
                        PhoneContact dedupContact = mapDeduplication.get(phoneContact.getPhoneNumber());

                        if (dedupContact == null) {
                            phoneContact.setName(firstName);
                            phoneContact.setSurname(lastName);
                            phoneContact.setSearchName(
                                    TellMeStringUtils.getSearchableText(phoneContact.getDisplayName()));
                            // The token wraps the display name and number in pipes; for example,
                            // display name Home and number 123 give |Home|123|.
                            phoneContact.setHashToken(
                                    TellMeContactsData.PIPE_CHAR + phoneContact.getDisplayName()
                                            + TellMeContactsData.PIPE_CHAR + phoneContact.getPhoneNumber()
                                            + TellMeContactsData.PIPE_CHAR);
                            mapDeduplication.put(phoneContact.getPhoneNumber(), phoneContact);
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();

        }

        // Copying the values means the caller's list survives the next call clearing the map.
        return new ArrayList<>(mapDeduplication.values());
    }

    public HashMap<String, PhoneContact> getContactsHashMap() {
        HashMap<String, PhoneContact> contactsData = new HashMap<>();

        List<PhoneContact> contacts = getContactData(null);

        for (PhoneContact contact : contacts) {
            // Rebuilds the token in the same format getContactData already set, so these keys line
            // up with the keys produced from the stored rows.
            contact.setHashToken(TellMeContactsData.PIPE_CHAR + contact.getDisplayName()
                    + TellMeContactsData.PIPE_CHAR
                    + contact.getPhoneNumber() + TellMeContactsData.PIPE_CHAR);
            contactsData.put(contact.getHashToken(), contact);
        }

        return contactsData;
    }

    public int getCountOfAllRecordsHavingPhoneNumber() {
        return countOfAllRecordsHavingPhoneNumber;
    }
}

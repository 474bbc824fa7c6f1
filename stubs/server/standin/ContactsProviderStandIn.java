// Stand-in for Android's Contacts provider (authority com.android.contacts), part of the host: raw contacts, data,
// contacts, phones, phone lookup and applyBatch with back-references, backed by SQLite. Only the URIs and columns
// that the app's code uses. A raw contact joins the contact of another one that has the same phone number
// (aggregation); without CALLER_IS_SYNCADAPTER a deleted raw contact is only marked deleted.
package standin;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    /**
     * display_name is taken only from a StructuredName row here. A contact that has nothing but a
     * phone number therefore gets a null name, whereas Android's provider falls back to the number
     * or another data kind for the display name.
     */
    private static final String VIEW_CONTACTS = "(SELECT c._id AS _id, c.lookup AS lookup,"
            + " (SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
            + " AND r.deleted = 0 AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY r._id LIMIT 1) AS display_name,"
            + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
            + " AND r.deleted = 0 AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
            + " 0 AS last_time_contacted FROM contacts c"
            + " WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0))";
    private static final String VIEW_DATA = "(SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type,"
            + " r.account_name AS account_name, c.display_name AS display_name, c.has_phone_number AS has_phone_number,"
            + " c.lookup AS lookup FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN " + VIEW_CONTACTS
            + " c ON c._id = r.contact_id WHERE r.deleted = 0)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sync1 TEXT, aggregation_mode INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
                for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
                db.execSQL(data.append(")").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The host's phone book: one local contact with a name and a mobile number; returns its contact id. */
    public long addContact(String name, String number) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            long raw = insertRawContact(db, new ContentValues());
            String[] parts = name.trim().split("\\s+", 2);
            ContentValues n = new ContentValues();
            n.put("raw_contact_id", raw);
            n.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            n.put(StructuredName.DISPLAY_NAME, name.trim());
            n.put(StructuredName.GIVEN_NAME, parts[0]);
            if (parts.length > 1) n.put(StructuredName.FAMILY_NAME, parts[1]);
            db.insertOrThrow("data", null, n);
            ContentValues p = new ContentValues();
            p.put("raw_contact_id", raw);
            p.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            p.put(Phone.NUMBER, number.trim());
            p.put(Phone.TYPE, Phone.TYPE_MOBILE);
            db.insertOrThrow("data", null, p);
            db.setTransactionSuccessful();
            return contactOf(db, raw);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CONTACTS);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        String table;
        String where = null;
        List<String> args = new ArrayList<>();
        switch (path.get(0)) {
            case "contacts":
                table = VIEW_CONTACTS;
                if (path.size() > 1) where = "_id = " + Long.parseLong(path.get(1));
                break;
            case "raw_contacts":
                table = "raw_contacts";
                if (path.size() > 1) where = "_id = " + Long.parseLong(path.get(1));
                break;
            case "phone_lookup":
                table = VIEW_CONTACTS;
                where = "_id IN (" + join(contactsWithNumber(db, path.get(1))) + ")";
                break;
            case "data":
                table = VIEW_DATA;
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    where = "mimetype = ?";
                    args.add(Phone.CONTENT_ITEM_TYPE);
                } else if (path.size() > 1) {
                    where = "_id = " + Long.parseLong(path.get(1));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null && !selection.isEmpty()) where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
        if (selectionArgs != null) args.addAll(List.of(selectionArgs));
        String columns = projection == null ? "*" : String.join(", ", projection);
        return db.rawQuery("SELECT " + columns + " FROM " + table + (where == null ? "" : " WHERE " + where)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts":
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, insertRawContact(db, values));
            case "data":
                // The row is stored exactly as given. Unlike Android's provider, this stub neither
                // fills Phone.NORMALIZED_NUMBER nor derives a structured name's display name and
                // name parts from one another.
                long id = db.insertOrThrow("data", null, values);
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) aggregate(db, values);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        // Only raw_contacts and data URIs can be updated here, and the rows change directly. The
        // raw contact is not marked dirty and a changed number is not re-aggregated, both of which
        // Android's provider does on a caller's update.
        String table = table(uri);
        return helper.getWritableDatabase().update(table, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri), where = where(uri, selection);
        if (table.equals("data")) return db.delete(table, where, selectionArgs);
        if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update(table, deleted, where, selectionArgs);
        }
        db.beginTransaction();
        try {
            String ids = "SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where);
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + ids + ")", selectionArgs == null ? new Object[0] : selectionArgs);
            int count = db.delete(table, where, selectionArgs);
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** All in one transaction; the operations resolve their back-references as on a device. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** CONTENT_VCARD_URI (contacts/as_vcard/<lookup key>): the contact's vCard 3.0, its name and phone numbers. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !path.get(1).equals("as_vcard")) return super.openAssetFile(uri, mode);
        enforce(Manifest.permission.READ_CONTACTS);
        StringBuilder card = new StringBuilder();
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT mimetype, data1, data2, data3 FROM " + VIEW_DATA
                + " WHERE lookup = ? ORDER BY _id", new String[]{path.get(2)})) {
            while (c.moveToNext()) {
                if (c.getString(0).equals(StructuredName.CONTENT_ITEM_TYPE))
                    card.append("FN:").append(c.getString(1)).append("\r\nN:").append(c.isNull(3) ? "" : c.getString(3))
                            .append(';').append(c.isNull(2) ? "" : c.getString(2)).append(";;;\r\n");
                else if (c.getString(0).equals(Phone.CONTENT_ITEM_TYPE))
                    card.append("TEL;TYPE=CELL:").append(c.getString(1)).append("\r\n");
            }
        }
        if (card.length() == 0) throw new FileNotFoundException("No contact " + path.get(2));
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\n" + card + "END:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // getType answers null for every URI in this stub, unlike Android's contacts provider,
        // which gives the MIME type of each contacts URI it serves.
        return null;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("raw_contacts") || first.equals("data")) return first;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String where = path.size() > 1 ? "_id = " + Long.parseLong(path.get(1)) : null;
        if (selection == null || selection.isEmpty()) return where;
        return (where == null ? "" : where + " AND ") + "(" + selection + ")";
    }

    /** A raw contact starts in a contact of its own. */
    private static long insertRawContact(SQLiteDatabase db, ContentValues values) {
        ContentValues raw = new ContentValues(values);
        raw.remove("contact_id");
        long id = db.insertOrThrow("raw_contacts", "account_type", raw);
        ContentValues contact = new ContentValues();
        contact.put("lookup", "0r" + id);
        long contactId = db.insertOrThrow("contacts", null, contact);
        db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{contactId, id});
        return id;
    }

    /** A raw contact alone in its contact joins another contact that has the same phone number. */
    private void aggregate(SQLiteDatabase db, ContentValues phone) {
        long raw = phone.getAsLong("raw_contact_id");
        long own = contactOf(db, raw);
        if (count(db, "SELECT COUNT(*) FROM raw_contacts WHERE contact_id = " + own) != 1) return;
        for (String number : new String[]{phone.getAsString(Phone.NUMBER), phone.getAsString(Phone.NORMALIZED_NUMBER)}) {
            if (number == null) continue;
            for (long other : contactsWithNumber(db, number)) {
                if (other == own) continue;
                db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{other, raw});
                db.execSQL("DELETE FROM contacts WHERE _id = ?", new Object[]{own});
                return;
            }
        }
    }

    private static List<Long> contactsWithNumber(SQLiteDatabase db, String number) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT r.contact_id, d.data1, d.data4 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.deleted = 0 AND d.mimetype = ? ORDER BY r._id", new String[]{Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                boolean same = PhoneNumberUtils.compare(number, c.getString(1)) || (!c.isNull(2) && PhoneNumberUtils.compare(number, c.getString(2)));
                if (same && !ids.contains(c.getLong(0))) ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private static long contactOf(SQLiteDatabase db, long raw) {
        return count(db, "SELECT contact_id FROM raw_contacts WHERE _id = " + raw);
    }

    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String join(List<Long> ids) {
        StringBuilder s = new StringBuilder("-1");
        for (long id : ids) s.append(", ").append(id);
        return s.toString();
    }

    private void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: requires " + permission);
    }
}

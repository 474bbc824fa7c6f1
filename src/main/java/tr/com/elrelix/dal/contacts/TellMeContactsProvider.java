/*
 * Exposes the contacts table as a ContentProvider backed by TellMeContactsData. A numeric last
 * path segment in the URI selects a single contact id; otherwise the caller's selection and
 * arguments go straight to the table. Inserts go through insertOrIgnore and throw when no row is
 * added. Every successful insert, and every delete or update even when it fails, notifies
 * observers of the URI.
 */
package tr.com.elrelix.dal.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A provider exposing the contacts stored by {@link TellMeContactsData}.
 */
public class TellMeContactsProvider extends ContentProvider {

	public static final String MULTIPLE_RECORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.tr.com.tellme.mstatus";
	public static final String SINGLE_RECORD_MIME_TYPE = "vnd.android.cursor.item/vnd.tr.com.tellme.status";

	/** 
	 * The content:// style URL for this provider.
	 */
	public static final Uri CONTENT_URI =
		Uri.parse("content://tr.com.zalviro.contacts.provider");
	public static final String COLUMN_CHATEE_INFO = "data4";
	private static final String TAG = TellMeContactsProvider.class.getSimpleName();
	private TellMeContactsData tellMeContactsData;

	@Override
	public boolean onCreate() {
		tellMeContactsData = new TellMeContactsData(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// A URI ending in a number, such as .../5, gets the item type; any other URI gets the
		// directory type.
		return getId(uri) < 0 ? MULTIPLE_RECORDS_MIME_TYPE : SINGLE_RECORD_MIME_TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Both branches return every column in COLUMNS_ALL, whatever projection the caller passes.
		// The single-id branch also ignores the caller's selection and sort order.
		long id = getId(uri);
		if (-1 < id) {
			return tellMeContactsData.getContactByContactId(id);
		} else {
			return tellMeContactsData.getContactsDataCursor(TellMeContactsData.COLUMNS_ALL,
					selection, selectionArgs, sortOrder);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The URI does not affect where the row goes; every insert targets the one table.
		long id = tellMeContactsData.insertOrIgnore(values);
		if (id == -1) {
			throw new RuntimeException(String.format("%s: Failed to insert [%s] to [%s] for unknown reasons.",
					TAG, values, uri));
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
			// Appends the new row id to the request URI; for example, id 42 gives .../42.
			return ContentUris.withAppendedId(uri, id);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		long id = getId(uri);
		try {
			// A URI ending in -3 parses to -3, which is not -1, so TellMeContactsData.delete(long)
			// throws for it.
			if (id != -1) {
				return tellMeContactsData.delete(id);
			} else {
				return tellMeContactsData.delete(selection, selectionArgs);
			}
		} finally {
			// Notification sits in finally, so observers are told even when the delete throws.
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		long id = getId(uri);
		try {
			if (id != -1) {
				return tellMeContactsData.updateContactById(id, values);
			} else {
				return tellMeContactsData.updateContactData(values, selection, selectionArgs);
			}
		} finally {
			// Notification sits in finally, so observers are told even when the update throws.
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	private long getId(Uri uri) {
		String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment != null) {
			try {
				return Long.parseLong(lastPathSegment);
			} catch (NumberFormatException e) {
				// If the last path segment is not a long, then the id is not specified.
			}
		}
		return -1;
	}
}

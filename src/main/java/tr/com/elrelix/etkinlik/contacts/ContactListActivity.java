package tr.com.elrelix.etkinlik.contacts;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.adapter.ContactAdapter;
import tr.com.elrelix.etkinlik.adapter.ContactsCursorAdapter;
import tr.com.elrelix.etkinlik.helper.Contact;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.zalviro.R;

/**
 * Lists the contacts from the contact book and returns the picked one as a vCard file.
 */
public class ContactListActivity  extends AlchemyBaseActivity
{

	private ListView mListView;
	private ProgressDialog pDialog;
	private Handler updateBarHandler;
	private List<Contact> listContactClass;
	private ArrayList<String> contactList;
	private ContactAdapter adapter;
	private int counter;
	private String vfile;
	private String vCard;


	/**
	 * FROM and TO are paired by index: the display name fills the row's name view.
	 */
	private static final String[] FROM = { ContactsContract.Contacts.DISPLAY_NAME };

	private static final int[] TO = { R.id.textViewChateeDisplayName };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts_screen);

		listContactClass = new ArrayList<Contact>();
				
		pDialog = new ProgressDialog(ContactListActivity.this);
		pDialog.setMessage("Reading contacts...");
		pDialog.setCancelable(true);
		pDialog.show();

		mListView = (ListView) findViewById(R.id.contactsListView);
		updateBarHandler = new Handler();

		new Thread(new Runnable() {
			public void run() {
				getContacts();
			}
		}).start();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				getVCard((Contact)adapter.getItem(position));					
			}
		});

	}	


	public void getContacts(){

		contactList = new ArrayList<String>();

        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
        "display_name ASC");   
		// Each contact becomes a Contact row of the list; the click reads its lookup key.
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			contactList.add(name);
			listContactClass.add(new Contact(name, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))));
		}
		cursor.close();
		updateBarHandler.post(new Runnable() {
			public void run() {
				adapter = new ContactAdapter(ContactListActivity.this, listContactClass);
				mListView.setAdapter(adapter);
				pDialog.dismiss();
			}
		});
	}	

	public void getVCard(Contact  contact){
		// The lookup key selects this one contact, so the provider streams just that contact as
		// vCard text.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.getLookupKey());

		AssetFileDescriptor fd = null;
		FileInputStream fis = null;
		FileOutputStream mFileOutputStream = null;
		try{
			fd = getContentResolver().openAssetFileDescriptor(uri, "r");
			fis = fd.createInputStream();
			// The stream is read to its end, since the declared length may be unknown.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = fis.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			vCard = new String(bos.toByteArray());
			// The millisecond timestamp gives each pick its own file name, and append=false
			// overwrites any file that already has it.
			vfile =  "contact_" + System.currentTimeMillis() + ".vcf";
			// The file stays in the app's own cache, as the uploader keeps its vCards.
			File dir = FileCache.getDiskCacheDir(this, "files");
			dir.mkdirs();
			String vfilePath = dir.toString() + File.separator + vfile;
			mFileOutputStream = new FileOutputStream(vfilePath, false);
			mFileOutputStream.write(vCard.getBytes());
			mFileOutputStream.flush();
			mFileOutputStream.close();

			// The launching intent is reused as the result, carrying the written file's URI and
			// the vCard MIME type back to the caller.
			// setType alone would clear the data, so both are set together.
			getIntent().setDataAndType(Uri.fromFile(new File (vfilePath)), "text/x-vcard");

			setResult(RESULT_OK, getIntent());

			finish();
		}
		catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "Could not read the contact", Toast.LENGTH_SHORT).show();
		}
		finally {
			try { if (mFileOutputStream != null) mFileOutputStream.close(); } catch (IOException ignored) {}
			try { if (fis != null) fis.close(); } catch (IOException ignored) {}
			try { if (fd != null) fd.close(); } catch (IOException ignored) {}
		}


	} 

	public void onBack(View v){
		setResult(RESULT_CANCELED);

		finish();
	}
}

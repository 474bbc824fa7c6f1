/*
 * Lists Contact objects as rows showing the name, up to two initials, the first phone number and
 * the first email. The constructor gives the list to ArrayAdapter for display and also keeps a
 * private copy. ContactFilter searches that copy and then replaces the adapter's items with the
 * matches, so a shorter search text can bring back rows that an earlier filter removed. Matching
 * is a case-insensitive substring test on the contact name.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.Contact;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.zalviro.R;

@SuppressWarnings("unused")
public class ContactAdapter extends ArrayAdapter<Contact> {

	public final static String STORAGE_CHATEE = "chatee";

	private Context context;
	private LayoutInflater vi;
	private ImageLoader imageLoader;
	private List<Contact> listContactClass;
	private final AlchemyApplication alchemy;
	private ContactFilter contactFilter;

	public ContactAdapter(Context context, List<Contact> listContactClass) {
		super(context, 0, listContactClass);
		this.context = context;
		// This copy keeps the full set, because publishResults clears and refills the list that
		// the base adapter displays.
		this.listContactClass = new ArrayList<Contact>(listContactClass);
		alchemy = (AlchemyApplication) context.getApplicationContext();
		imageLoader = new ImageLoader(context, STORAGE_CHATEE);
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// define the view
		convertView = vi.inflate(R.layout.row_contact, null);

		TextView letterContactTextView = (TextView) convertView.findViewById(R.id.letterContactTextView);
		TextView contactName = (TextView) convertView.findViewById(R.id.textViewContactName);
		TextView contactPhoneNumber = (TextView) convertView.findViewById(R.id.textViewContanctPhoneNumber);
		TextView contactEmail = (TextView) convertView.findViewById(R.id.textViewContactEmail);

		// get the object
		Contact contact = getItem(position);
		String temp = contact.getContactName();
		// A row whose contact name is null is returned with no text set at all, including the
		// phone and email.
		if (temp != null) {
			// build the initials from the words of the name
			String[] splitBosluk = temp.trim().split(" +");
			String initials = "";

			// One word gives its first letter and two words give both first letters. Three or more
			// words use the second and third, e.g. "Mavi Deniz Evi" gives DE.
			if (splitBosluk.length == 0 || splitBosluk[0].isEmpty()) {
			} else if (splitBosluk.length == 1) {
				initials += splitBosluk[0].toCharArray()[0];
			} else if (splitBosluk.length == 2) {
				initials += splitBosluk[0].toCharArray()[0];
				initials += splitBosluk[1].toCharArray()[0];
			} else if (2 < splitBosluk.length) {
				initials += splitBosluk[1].toCharArray()[0];
				initials += splitBosluk[2].toCharArray()[0];
			}

			// The Turkish locale uppercases i to İ rather than I.
			String result = initials.toUpperCase(new Locale("tr", "TR"));
			contactName.setText(temp);
			letterContactTextView.setText(result);
			// Only the first phone number and the first email are shown. A null or empty list
			// leaves that view empty.
			if (contact.getListPhoneNumber() != null && !contact.getListPhoneNumber().isEmpty()) {
				contactPhoneNumber.setText(contact.getListPhoneNumber().get(0));
			}
			
			if (contact.getListEmail() != null && !contact.getListEmail().isEmpty()) {
				contactEmail.setText(contact.getListEmail().get(0));
			}
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// request from the adapter an instance of filter
		if (contactFilter == null) {
			contactFilter = new ContactFilter(this);
		}
		return contactFilter;
	}

	/**
	 * The filter object
	 */
	private class ContactFilter extends Filter {
		private ContactAdapter chateeAdapter;

		public ContactFilter(ContactAdapter chateeAdapter) {
			this.chateeAdapter = chateeAdapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			// A null or empty text returns every contact in the saved copy.
			if (constraint != null && constraint.length() > 0) {
				List<Contact> tempCI = new ArrayList<Contact>();

				for (Contact contactInfo : listContactClass) {
					// Both sides are lowercased with the default locale. Contacts with a null name
					// never match.
					if (contactInfo.getContactName() != null && contactInfo.getContactName().toLowerCase().contains(constraint.toString().toLowerCase()))
						tempCI.add(contactInfo);
				}

				filterResults.count = tempCI.size();
				filterResults.values = tempCI;
			} else {
				filterResults.count = listContactClass.size();
				filterResults.values = listContactClass;
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			// clear and addAll change the base adapter's list, never listContactClass, so the full
			// set stays available for the next search.
			chateeAdapter.clear();

			chateeAdapter.addAll((List<Contact>) filterResults.values);
			chateeAdapter.notifyDataSetChanged();
		}

	}
}

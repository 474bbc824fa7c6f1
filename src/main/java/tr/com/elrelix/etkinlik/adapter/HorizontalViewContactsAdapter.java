/*
 * Fills a horizontal strip with one row per PhoneContact, showing the display name and a rounded
 * profile picture. Contacts with a chatee id get their thumbnail through ImageLoaderChatee, while
 * the others show the bundled logo directly. Rows are taken from the list given to the
 * constructor, which ArrayAdapter also holds, and each getView inflates a new row.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.contacts.PhoneContact;
import tr.com.elrelix.etkinlik.helper.RoundedImageView;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class HorizontalViewContactsAdapter extends ArrayAdapter<PhoneContact> {

	private AlchemyBaseActivity context;
	List<PhoneContact> listPhoneContact;
	private LayoutInflater vi;
	private ImageLoaderChatee imageLoaderChatee;
	private AlchemyApplication alchemy;

	public HorizontalViewContactsAdapter(AlchemyBaseActivity context, List<PhoneContact> listPhoneContact) {
		// This is the same row layout that getView inflates. Since getView is overridden, the base
		// adapter never binds it.
		super(context, R.layout.row_horizontal_chatee, listPhoneContact);
		this.context = context;
		this.alchemy = (AlchemyApplication) context.getApplication();

		this.listPhoneContact = listPhoneContact;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoaderChatee = new ImageLoaderChatee(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// define the view
		convertView = vi.inflate(R.layout.row_horizontal_chatee, null);
		// get the widgets

		RoundedImageView profilePicture = (RoundedImageView) convertView.findViewById(R.id.imageViewRowChatGroupImage);
		TextView textViewChateeDisplayName = (TextView) convertView.findViewById(R.id.textViewChateeDisplayName);

		// get the object
		PhoneContact phoneContact = listPhoneContact.get(position);

		// A contact without a display name is left blank, with no text and no picture set.
		if (phoneContact.getDisplayName() != null) {
			textViewChateeDisplayName.setText(phoneContact.getDisplayName());
			// Only a non-null chatee id starts a thumbnail load, with the logo as placeholder.
			// Otherwise the logo is set at once.
			if (phoneContact.getChateeId() != null) {
				String chateeProfileThumbImageUrl = ((AlchemyApplication) context.getApplication()).getChateeProfileThumbImageUrl(phoneContact
						.getChateeId());
				imageLoaderChatee.DisplayImage(chateeProfileThumbImageUrl, profilePicture, R.drawable.chatee_logo_2);
			} else {
				profilePicture.setImageResource(R.drawable.chatee_logo_2);
			}
		}
		return convertView;
	}

}

/*
 * Shows the members of a conference chat group as rows with a profile thumbnail, a selection mark
 * and a name coloured by who the member is. The list passed in is kept by reference and
 * ArrayAdapter is given no items, so getCount, getItem and getPosition are overridden to read that
 * list. getView reuses rows through a ViewHolder kept in the view's tag. It picks the name text
 * and colour in three cases: the signed-in user, a chatee not in the contacts, and a known
 * contact.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ConferenceSelectChateeAdapter extends ArrayAdapter<RelationChateeChatGroup> {
	public static final int KEY_SELECTED_CHATEE = 11;

	private int colorChateeUnknownContact;
	private LayoutInflater inflater;
	private ImageLoaderChatee imageLoaderChatee;
	private AlchemyApplication alchemy;
	private List<RelationChateeChatGroup> listRelationChateeChatGroup;

	public ConferenceSelectChateeAdapter(Context context, int resource, List<RelationChateeChatGroup> listRelationChateeChatGroup) {
		// No objects are handed to ArrayAdapter, so every count and item comes from
		// listRelationChateeChatGroup through the overrides below.
		super(context, resource);
		alchemy = (AlchemyApplication) context.getApplicationContext();
		this.imageLoaderChatee = new ImageLoaderChatee(context);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.listRelationChateeChatGroup = listRelationChateeChatGroup;

		// The colour is resolved once here instead of on every getView call.
		this.colorChateeUnknownContact = ContextCompat.getColor(context, R.color.color_chatee_unknown_contact);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get data
		RelationChateeChatGroup relationChatee = listRelationChateeChatGroup.get(position);
		ViewHolder viewHolder;

		// A row is inflated only when there is no recycled view. Its child views are looked up
		// once and cached in the ViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_conference_select_chatee, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.imageViewChatee = (ImageView) convertView.findViewById(R.id.imageViewRowChateeProfilePicture);
			viewHolder.imageViewChateeIsSelected = (ImageView) convertView.findViewById(R.id.imageViewChateeIsSelected);
			viewHolder.textViewRowChateeName = (TextView) convertView.findViewById(R.id.textViewRowChateeName);

			// The keyed tag holds the row's item and is set only when the row is inflated. The
			// plain tag holds the ViewHolder, which is read back when the row is reused.
			convertView.setTag(RelationChateeChatGroup.TAG, relationChatee);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// retrieve the image path for the chatee
		String chateeProfileThumbImageUrl = alchemy.getChateeProfileThumbImageUrl(relationChatee.getChateeId());
		imageLoaderChatee.DisplayImage(chateeProfileThumbImageUrl, viewHolder.imageViewChatee, R.drawable.chatee_logo_2);

		// When unselected, the mark is INVISIBLE rather than GONE, so it still takes its space and
		// the names stay aligned.
		if (viewHolder.isSelected == true)
			viewHolder.imageViewChateeIsSelected.setVisibility(View.VISIBLE);
		else
			viewHolder.imageViewChateeIsSelected.setVisibility(View.INVISIBLE);

		// check whether the row is the current user
		if (relationChatee.getChateeId().equals(alchemy.getChateeId())) {
			// 2. kullanıcının kendisi
			viewHolder.textViewRowChateeName.setTextColor( Color.GRAY);
			viewHolder.textViewRowChateeName.setText(alchemy.getResources().getString(R.string.conversation_you));
		} else {
			String chateeName = relationChatee.getChatee().getDisplayName();
			// The contact id is compared as text, so null, "0" and the literal "null" all count as
			// a chatee not in the contacts.
			String chateeContactId = relationChatee.getChatee().getContactId() == null ? null : relationChatee.getChatee().getContactId().toString();

			if (chateeContactId == null || chateeContactId.equals("0") || chateeContactId.equals("null")) {
				// 1. bilinmeyen kişi
				// eğer ~ karakteri ile başlamıyor ise
				if (!chateeName.startsWith("~"))
					chateeName = "~" + chateeName;

				viewHolder.textViewRowChateeName.setTextColor(colorChateeUnknownContact);
			} else
				// 3. rehberde
				viewHolder.textViewRowChateeName.setTextColor(Color.BLACK);

			// show the display name
			viewHolder.textViewRowChateeName.setText(chateeName);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return listRelationChateeChatGroup.size();
	}

	@Override
	public RelationChateeChatGroup getItem(int position) {
		return listRelationChateeChatGroup.get(position);
	}

	@Override
	public int getPosition(RelationChateeChatGroup item) {
		return listRelationChateeChatGroup.indexOf(item);
	}

	/**
	 * Caches a row's child views. isSelected starts true, and nothing in this adapter changes it.
	 */
	public static class ViewHolder {
		ImageView imageViewChatee;
		ImageView imageViewChateeIsSelected;
		TextView textViewRowChateeName;
		public boolean isSelected = true;
	}
}

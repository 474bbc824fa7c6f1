/*
 * Lists the members of a chat group, each row with a name, a profile picture and an owner label.
 * getView chooses the label from the member. The current user gets a localized "you" string. A
 * member who is not the current user and has no contact id gets a "~" prefix and the
 * unknown-contact color. The filter searches nick names and display names in a snapshot of the
 * full list, and publishes by clearing and refilling the adapter.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class RelationChateeChatGroupAdapterAtGroupProfile  extends ArrayAdapter<RelationChateeChatGroup>{

	public static final String STORAGE_R_CHAT_GROUP_PROFILE = "r_chat_group_profile";

	private Context context;
	private List<RelationChateeChatGroup> listFilteredRelationChateeChatGroup;
	private ImageLoaderChatee imageLoaderChatee;
	private RelationChateeChatGroupFilter relationChateeChatGroupFilter;
	private LayoutInflater layoutInflater;  
	private final AlchemyApplication alchemy;

	private int colorChateeUnknownContact;

	public RelationChateeChatGroupAdapterAtGroupProfile(Context context,List<RelationChateeChatGroup> listFilteredRelationChateeChatGroup) {
		super(context, 0, listFilteredRelationChateeChatGroup);
		this.context = context;
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.imageLoaderChatee = new ImageLoaderChatee(context);
		this.listFilteredRelationChateeChatGroup = listFilteredRelationChateeChatGroup;

		this.colorChateeUnknownContact = ContextCompat.getColor(context, R.color.color_chatee_unknown_contact);

		this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so the owner label
		// and colors start from the layout's defaults.
		View v = layoutInflater.inflate(R.layout.row_group_profile_chatee, null);

		ImageView imageViewProfilePicture = (ImageView)v.findViewById(R.id.imageViewChateeProfilePicture);
		TextView textViewDisplayName = (TextView) v.findViewById(R.id.textViewChateeProfileDisplayName);
		TextView textViewIsOwner = (TextView) v.findViewById(R.id.textViewChateeProfileIsOwner);


		RelationChateeChatGroup relationChateeChatGroup = this.getItem(position);
		Chatee chatee = relationChateeChatGroup.getChatee();
		String displayName = null;
		// Comparing with the application's chatee id decides whether the row shows the localized
		// "you" label instead of the member's display name.
		if(chatee.getId().equals(alchemy.getChateeId())) {
			displayName = getContext().getResources().getString(R.string.conversation_you);
		} else {
			displayName = chatee.getDisplayName();
		}


		// With a null display name, the name view keeps the layout's default and no picture load
		// is started.
		if (displayName != null) {
			textViewDisplayName.setText(displayName);

			// A relation without an id is grayed here, but the unknown-contact color applied below
			// replaces this gray for any member who is not the current user and has no contact id.
			if(relationChateeChatGroup.getId() == null) {
				textViewDisplayName.setTextColor(Color.GRAY);
			}

			// The URL is passed to the chatee image loader exactly as the relation holds it, with
			// the chatee logo as the placeholder.
			imageLoaderChatee.DisplayImage(relationChateeChatGroup.getImageUrl(), imageViewProfilePicture, R.drawable.chatee_logo_2);
		}


		// The owner label follows getIsOwner for each member.
		if(relationChateeChatGroup.getIsOwner()) {
			textViewIsOwner.setVisibility(View.VISIBLE);
		} else {
			textViewIsOwner.setVisibility(View.GONE);
		}

		// A contact id of null or 0 marks a member outside the contacts. The startsWith check
		// stops the prefix from doubling: "Ali" becomes "~Ali", while "~Ali" stays as it is.
		if(!chatee.getId().equals(alchemy.getChateeId()) && (chatee.getContactId() == null || chatee.getContactId() == 0)) {
			if(displayName != null && !displayName.startsWith("~")) {
				textViewDisplayName.setText(String.format("%s%s", "~", displayName));
			}
			textViewDisplayName.setTextColor(colorChateeUnknownContact);
		}

		return v;
	}

	@Override
	public Filter getFilter() {
		if (relationChateeChatGroupFilter == null) {
			relationChateeChatGroupFilter = new RelationChateeChatGroupFilter(this);
		}
		return relationChateeChatGroupFilter;
	}	    


	private class RelationChateeChatGroupFilter extends Filter {

		private RelationChateeChatGroupAdapterAtGroupProfile relationChateeChatGroupAdapter;
		private List<RelationChateeChatGroup> listOriginalRelationChateeChatGroup;

		public RelationChateeChatGroupFilter(RelationChateeChatGroupAdapterAtGroupProfile adapter) {
			super();
			relationChateeChatGroupAdapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults= new FilterResults();
			// The copy is made on the first filter call. Every later search reads it, so clearing
			// the adapter in publishResults never limits the next search to the previous matches.
			if (listOriginalRelationChateeChatGroup == null) {
				listOriginalRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>(listFilteredRelationChateeChatGroup);
			}
			if(constraint != null && constraint.length() > 0) {
				List<RelationChateeChatGroup> tempList = new ArrayList<RelationChateeChatGroup>();

				// match nick name or display name of each chatee
				for(RelationChateeChatGroup relationChateeChatGroup : listOriginalRelationChateeChatGroup) {
					// The match is a case-insensitive substring test on the nick name or the
					// display name. "AL" becomes "al" and matches "Alice" as well as "Khalil".
					// Null names never match.
					String constraintStr = constraint.toString().toLowerCase();

					if( (relationChateeChatGroup.getChatee().getNickName() != null && relationChateeChatGroup.getChatee().getNickName().toLowerCase().contains(constraintStr)) ||
							(relationChateeChatGroup.getChatee().getDisplayName() != null && relationChateeChatGroup.getChatee().getDisplayName().toLowerCase().contains(constraintStr))) {
						tempList.add(relationChateeChatGroup);
					}
				}

				filterResults.count = tempList.size();
				filterResults.values = tempList;
			} else {
				// An empty or null constraint returns a new copy of the whole snapshot, which
				// brings every member back.
				filterResults.count = listOriginalRelationChateeChatGroup.size();
				filterResults.values = new ArrayList<RelationChateeChatGroup>(listOriginalRelationChateeChatGroup);
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. It replaces the adapter's contents with the result list, then
			// tells the list to redraw.
			relationChateeChatGroupAdapter.clear();
			relationChateeChatGroupAdapter.addAll((List<RelationChateeChatGroup>)results.values);
			relationChateeChatGroupAdapter.notifyDataSetChanged();
		}
	}
}

/*
 * Shows each conversation participant as a row with a name and a profile picture, and narrows the
 * rows by a typed search. getView picks the label. The current user gets a localized "you" string
 * and everyone else gets their display name. Anyone who is not the current user and has no contact
 * id gets a "~" prefix and the unknown-contact color. The filter keeps its own snapshot of the
 * full list, searches that snapshot, and hands the matches to publishResults, which refills the
 * adapter.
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
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class RelationChateeAdapterAtMessageDetails  extends ArrayAdapter<RelationConversation>{

	private Context context;
	private List<RelationConversation> listFilteredRelationConversation;
	private ImageLoaderChatee imageLoaderChatee;
	private RelationConversationFilter relationConversationFilter;
	private LayoutInflater layoutInflater;  
	private final AlchemyApplication alchemy;
	
	private int colorChateeUnknownContact;
	
	public RelationChateeAdapterAtMessageDetails(Context context, List<RelationConversation> listFilteredRelationConversation) {
		super(context, 0, listFilteredRelationConversation);
		this.context = context;
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.imageLoaderChatee = new ImageLoaderChatee(context);
		this.listFilteredRelationConversation = listFilteredRelationConversation;

		this.colorChateeUnknownContact = ContextCompat.getColor(context, R.color.color_chatee_unknown_contact);
		
		this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no row inherits
		// text or color from another item.
		View v = layoutInflater.inflate(R.layout.row_group_profile_chatee, null);
		
		ImageView imageViewProfilePicture = (ImageView)v.findViewById(R.id.imageViewChateeProfilePicture);
		TextView textViewDisplayName = (TextView) v.findViewById(R.id.textViewChateeProfileDisplayName);
		TextView textViewIsOwner = (TextView) v.findViewById(R.id.textViewChateeProfileIsOwner);
		
		RelationConversation relationConversation = this.getItem(position);
		Chatee chatee = relationConversation.getChatee();
		String displayName = null;
		// Comparing with the application's chatee id decides whether the row shows the localized
		// "you" label instead of the stored display name.
		if(chatee.getId().equals(alchemy.getChateeId())) {
			displayName = getContext().getResources().getString(R.string.conversation_you);
		} else {
			displayName = chatee.getDisplayName();
		}
		
		
		// With a null display name, the name view keeps the layout's default and no picture load
		// is started.
		if (displayName != null) {
			textViewDisplayName.setText(displayName);
			
			// A relation without an id is grayed here, but the unknown-contact color set below
			// replaces this gray for any participant who is not the current user and has no
			// contact id.
			if(relationConversation.getId() == null) {
				textViewDisplayName.setTextColor(Color.GRAY);
			}

			String imageUrl = alchemy.getChateeProfileImageUrl(relationConversation.getChateeId());
			imageLoaderChatee.DisplayImage(imageUrl, imageViewProfilePicture, R.drawable.chatee_logo_2);
		}

		textViewIsOwner.setVisibility(View.GONE);

		// A contact id of null or 0 marks a participant outside the contacts. The startsWith check
		// stops the prefix from doubling: "Ali" becomes "~Ali", while a name already stored as
		// "~Ali" stays as it is.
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
        if (relationConversationFilter == null) {
        	relationConversationFilter = new RelationConversationFilter(this);
        }
        return relationConversationFilter;
    }
    
	private class RelationConversationFilter extends Filter {

		private RelationChateeAdapterAtMessageDetails relationConversationAdapter;
		private List<RelationConversation> listOriginalRelationConversation;
		
		public RelationConversationFilter(RelationChateeAdapterAtMessageDetails adapter) {
			super();
			relationConversationAdapter = adapter;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults= new FilterResults();
			// The copy is made on the first filter call, before any result is published. Every
			// later search reads this copy, so it always sees all participants and not just the
			// previous matches.
			if (listOriginalRelationConversation == null) {
				listOriginalRelationConversation = new ArrayList<RelationConversation>(listFilteredRelationConversation);
			}
            if(constraint != null && constraint.length() > 0) {
                List<RelationConversation> tempList = new ArrayList<RelationConversation>();

                // match nick name or display name of each chatee
                for(RelationConversation relationFriend : listOriginalRelationConversation) {
                	// The match is a case-insensitive substring test on the nick name or the
                	// display name. The constraint "AL" becomes "al" and matches both "Alice" and
                	// "Khalil". A name that is null never matches.
                	String constraintStr = constraint.toString().toLowerCase();
                	
                	if( (relationFriend.getChatee().getNickName() != null && relationFriend.getChatee().getNickName().toLowerCase().contains(constraintStr)) ||
                		(relationFriend.getChatee().getDisplayName() != null && relationFriend.getChatee().getDisplayName().toLowerCase().contains(constraintStr))) {
                		tempList.add(relationFriend);
                	}
                }

                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                // An empty or null constraint returns a new copy of the whole snapshot, which
                // brings every participant back.
                filterResults.count = listOriginalRelationConversation.size();
                filterResults.values = new ArrayList<RelationConversation>(listOriginalRelationConversation);
            }

            return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			 // Runs on the UI thread. It replaces the adapter's contents with the result list and
			 // then tells the list to redraw.
			 relationConversationAdapter.clear();
			 relationConversationAdapter.addAll((List<RelationConversation>)results.values);
			 relationConversationAdapter.notifyDataSetChanged();
		}
	}
}

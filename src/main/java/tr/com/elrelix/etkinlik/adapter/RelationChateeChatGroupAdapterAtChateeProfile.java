/*
 * Lists the chat groups tied to a chatee, showing each group's name and a picture. The picture is
 * taken from the matching chat session when the application has one. getView inflates a fresh row
 * for each position. The filter narrows rows by group name against a snapshot of the full list. It
 * publishes by clearing and refilling the adapter, so each new search starts again from every
 * group.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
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
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.zalviro.R;

public class RelationChateeChatGroupAdapterAtChateeProfile  extends ArrayAdapter<RelationChateeChatGroup>{

	/**
	 * Storage name handed to the ImageLoader for this adapter's group pictures.
	 */
	public static final String STORAGE_R_CHAT_GROUP = "r_chat_group";

	private Context context;
	private LayoutInflater vi;
	private List<RelationChateeChatGroup> listFilteredRelationChateeChatGroup;
	private ImageLoader imageLoader;
	private RelationChateeChatGroupFilter relationChateeChatGroupFilter;
	private final AlchemyApplication alchemy;
	private TellMeStringUtils tellMeStringUtils;

	public RelationChateeChatGroupAdapterAtChateeProfile(Context context,List<RelationChateeChatGroup> listFilteredRelationChateeChatGroup) {
		super(context, 0, listFilteredRelationChateeChatGroup);
		this.context = context;
		this.tellMeStringUtils = new TellMeStringUtils();
		this.listFilteredRelationChateeChatGroup = listFilteredRelationChateeChatGroup;
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.imageLoader = new ImageLoader(context, STORAGE_R_CHAT_GROUP);
		vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);               
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so a null pname simply leaves the name view as the
		// layout defines it.
		View v = vi.inflate(R.layout.kullanici_list_item_chat_group, null);

		ImageView imageViewPicture = (ImageView) v.findViewById(R.id.imageViewLookupChatGroupPicture);
		TextView textViewName = (TextView) v.findViewById(R.id.textViewLookupChatGroupName);

		RelationChateeChatGroup relationChateeChatGroup = this.getItem(position);
		if (relationChateeChatGroup.getLookupChatGroup().getPname() != null) {
			textViewName.setText(relationChateeChatGroup.getLookupChatGroup().getPname());
		}

		// The picture does not come from the relation. The application's chat session data is
		// searched by the group id, and only a session that is found supplies an image URL.
		ChatSessionExtended chatSession = alchemy.getTellMeChatSessionData().getChatSessionWithGroupId(relationChateeChatGroup.getLookupChatGroupId());
		if(chatSession != null) {
			String imageUrl = chatSession.getImageUrl();

			// A URL that isRegularUrl rejects is treated as a path and appended to the file host
			// root before loading. The group logo is the placeholder.
			if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
				imageUrl = alchemy.getFileHostRoot() + imageUrl;
			}

			imageLoader.DisplayImage(imageUrl, imageViewPicture, R.drawable.group_logo_2);
		} else {
			// When no session exists for the group, no load is started and the group logo is set
			// directly.
			imageViewPicture.setImageResource(R.drawable.group_logo_2);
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

		private RelationChateeChatGroupAdapterAtChateeProfile relationChateeChatGroupAdapter;
		private List<RelationChateeChatGroup> listOriginalRelationChateeChatGroup;

		public RelationChateeChatGroupFilter(RelationChateeChatGroupAdapterAtChateeProfile adapter) {
			super();
			relationChateeChatGroupAdapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults= new FilterResults();
			// The snapshot is taken once, on the first filter call. Later searches read it, so
			// clearing the adapter in publishResults never shrinks the set being searched.
			if (listOriginalRelationChateeChatGroup == null) {
				listOriginalRelationChateeChatGroup = new ArrayList<RelationChateeChatGroup>(listFilteredRelationChateeChatGroup);
			}
			if(constraint != null && constraint.length() > 0) {
				List<RelationChateeChatGroup> tempList = new ArrayList<RelationChateeChatGroup>();

				// match group name
				for(RelationChateeChatGroup relationChateeChatGroup : listOriginalRelationChateeChatGroup) {
					// The match is a case-insensitive substring test on pname, so "book" finds
					// both "Book Club" and "Notebook". A null pname never matches.
					String constraintStr = constraint.toString().toLowerCase();
					if(relationChateeChatGroup.getLookupChatGroup().getPname() != null && relationChateeChatGroup.getLookupChatGroup().getPname().toLowerCase().contains(constraintStr)) {
						tempList.add(relationChateeChatGroup);
					}
				}

				filterResults.count = tempList.size();
				filterResults.values = tempList;
			} else {
				filterResults.count = listOriginalRelationChateeChatGroup.size();
				// An empty constraint returns a new copy of the snapshot, which restores every
				// group without handing the snapshot itself to addAll.
				filterResults.values = new ArrayList<RelationChateeChatGroup>(listOriginalRelationChateeChatGroup);
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. It replaces the contents with the result list through clear
			// and addAll, then asks the list to redraw.
			relationChateeChatGroupAdapter.clear();
			relationChateeChatGroupAdapter.addAll((List<RelationChateeChatGroup>)results.values);
			relationChateeChatGroupAdapter.notifyDataSetChanged();
		}
	}
}

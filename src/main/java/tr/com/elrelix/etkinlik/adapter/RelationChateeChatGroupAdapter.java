/*
 * Binds chat group relations to reusable rows. Each row shows the group's name, definition, icon
 * and verified badge, plus either the follow date or a follow prompt. Rows are recycled through
 * convertView, and a ViewHolder is kept as each view's plain tag so child lookups happen only once
 * per inflated row. Searching does not call clear or addAll. Instead, publishResults swaps the
 * list that getView, getCount and getItem read, and the constructor's full list stays as the
 * source for every search.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.zalviro.R;

public class RelationChateeChatGroupAdapter extends ArrayAdapter<RelationChateeChatGroup> implements Filterable {

	/**
	 * Storage name handed to the ImageLoader for this adapter's group icons.
	 */
	public static final String STORAGE_L_CHAT_GROUP = "l_chat_group";
	private int defaultLayoutResource;
	private Context context;
	/**
	 * Holds the rows on screen. getView, getCount and getItem all read this list, and
	 * publishResults replaces it with each filter result.
	 */
	private List<RelationChateeChatGroup> listRelationChateeChatGroup;
	/**
	 * Never reassigned, so it keeps the full constructor list and every search runs against all
	 * groups.
	 */
	private List<RelationChateeChatGroup> listFilteredRelationChateeChatGroup;
	private RelationChateeChatGroupFilter relationChateeChatGroupFilter;
	private ImageLoader imageLoader;
	private final AlchemyApplication alchemy;
	private final Calendar calendar;
	private TellMeStringUtils tellMeStringUtils;
	
	public RelationChateeChatGroupAdapter(Context context, int textViewResourceId, List<RelationChateeChatGroup> listRelationChateeChatGroup) {
		super(context, textViewResourceId, listRelationChateeChatGroup);
		this.tellMeStringUtils = new TellMeStringUtils();
		this.defaultLayoutResource = textViewResourceId;
        this.context = context;
        this.listRelationChateeChatGroup = listRelationChateeChatGroup; 
        this.listFilteredRelationChateeChatGroup = listRelationChateeChatGroup;
        this.alchemy = (AlchemyApplication) context.getApplicationContext();
        this.imageLoader = new ImageLoader(context, STORAGE_L_CHAT_GROUP);
        this.calendar = Calendar.getInstance();
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View workingView = getWorkingView(convertView);
		ViewHolder viewHolder = getViewHolder(workingView);
		
		// Reads the current filtered list instead of ArrayAdapter's storage, so positions line up
		// with getCount.
		RelationChateeChatGroup relationChateeChatGroup = this.listRelationChateeChatGroup.get(position);
		
		// Each branch below sets every view one way or the other, because a recycled row otherwise
		// keeps the text, image and visibility of the item it showed last.
		if (relationChateeChatGroup.getLookupChatGroup().getPname() != null) {
			// Storing the group under the LookupChatGroup.TAG key keeps it separate from the plain
			// tag, which holds the ViewHolder that getViewHolder reads back.
			workingView.setTag(LookupChatGroup.TAG, relationChateeChatGroup.getLookupChatGroup());
			viewHolder.textViewName.setText(relationChateeChatGroup.getLookupChatGroup().getPname());
			
			viewHolder.textViewDefinition.setText(relationChateeChatGroup.getLookupChatGroup().getDefinition() != null ? relationChateeChatGroup.getLookupChatGroup().getDefinition() : "");
			
			// A null, empty or whitespace-only path falls back to the placeholder. A path that
			// isRegularUrl rejects is appended to the file host root, and a value it accepts is
			// loaded as given.
			if (relationChateeChatGroup.getLookupChatGroup().getIconFilePath() != null && !relationChateeChatGroup.getLookupChatGroup().getIconFilePath().trim().isEmpty()) {
				String imageUrl = relationChateeChatGroup.getLookupChatGroup().getIconFilePath();
				
				if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
					imageUrl = alchemy.getFileHostRoot() + imageUrl;
				}
				imageLoader.DisplayImage(imageUrl, viewHolder.imageViewProfilePicture, R.drawable.group_logo_2);
			} else {
				viewHolder.imageViewProfilePicture.setImageResource(R.drawable.group_logo_2);
			}
			
			if (relationChateeChatGroup.getLookupChatGroup().getIsVerified()) {
				viewHolder.imageViewIsVerified.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imageViewIsVerified.setVisibility(View.GONE);
			}
			
		} else {
			viewHolder.textViewName.setText("");
			viewHolder.textViewDefinition.setText("");
			viewHolder.imageViewProfilePicture.setImageResource(R.drawable.group_logo_2);
			viewHolder.imageViewIsVerified.setVisibility(View.GONE);
		}
				
		if(relationChateeChatGroup.getId() == null) { //r_type isaretlenmemis chat group		
			viewHolder.linearLayoutFollowInfo.setVisibility(View.GONE);
			viewHolder.textViewFollowLookUpChatGroup.setVisibility(View.VISIBLE);
		} else {
			viewHolder.linearLayoutFollowInfo.setVisibility(View.VISIBLE);
			viewHolder.textViewFollowLookUpChatGroup.setVisibility(View.GONE);
			// The date is formatted with the adapter's single Calendar instance, which every row
			// shares.
			viewHolder.textViewRelationCreateTime.setText(tellMeStringUtils.convertToDateFormat(this.calendar, relationChateeChatGroup.getCreateTime()));
		}
		
		return workingView;
	}
	
	private View getWorkingView(View convertView) {
		View workingView = null;
		// A row is inflated only when there is no view to recycle. Passing null as the parent
		// means the XML root's layout params are not applied.
		if(null == convertView) { 
		    Context context = getContext();
		    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    workingView = inflater.inflate(defaultLayoutResource, null);
		} else {
		    workingView = convertView;
		}
	    return workingView;	
	}
	
	private ViewHolder getViewHolder(View workingView) {
	    Object tag = workingView.getTag();
	    ViewHolder viewHolder = null;
	    // A recycled view may carry some other tag. Any tag that is not a ViewHolder triggers the
	    // lookups again, and the new holder replaces that tag.
	    if (null == tag || !(tag instanceof ViewHolder)) {
	        viewHolder = new ViewHolder();
	        
	        viewHolder.linearLayoutFollowInfo = (LinearLayout)workingView.findViewById(R.id.linearLayoutFollowInfo);
	        viewHolder.textViewName = (TextView) workingView.findViewById(R.id.textViewLookupChatGroupName);
	        viewHolder.textViewDefinition = (TextView) workingView.findViewById(R.id.textViewLookupChatGroupDefinition);
	        
	        viewHolder.textViewFollowing = (TextView)workingView.findViewById(R.id.textViewFollowing);
	        viewHolder.textViewRelationCreateTime = (TextView)workingView.findViewById(R.id.textViewRelationCreateTime);
	        viewHolder.textViewFollowLookUpChatGroup = (TextView)workingView.findViewById(R.id.textViewFollowLookUpChatGroup);
	        viewHolder.imageViewProfilePicture = (ImageView)workingView.findViewById(R.id.imageViewLookupChatGroupProfilePicture);
	        viewHolder.imageViewIsVerified = (ImageView)workingView.findViewById(R.id.imageViewLookupChatGroupIsVerified);
	        
	        workingView.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder) tag;
	    }
	    return viewHolder;
	}

    @Override
    public Filter getFilter() {
        if (relationChateeChatGroupFilter == null) {
        	relationChateeChatGroupFilter = new RelationChateeChatGroupFilter();
        }
        return relationChateeChatGroupFilter;
    }
    
	/**
	 * Count and items come from the filtered list, so the ListView sees the filter result and not
	 * ArrayAdapter's unchanged storage.
	 */
	@Override
	public int getCount() {
		return this.listRelationChateeChatGroup.size();
	}

	@Override
	public RelationChateeChatGroup getItem(int position) {
		return this.listRelationChateeChatGroup.get(position);
	}
	
	/**
	 * Holds the child views of one row after a single findViewById pass. It is stored as that
	 * row's tag.
	 */
	private static class ViewHolder 
	{
		public ImageView imageViewProfilePicture;
		public ImageView imageViewIsVerified;
		public TextView textViewName;
		public TextView textViewDefinition;
		
		public LinearLayout linearLayoutFollowInfo;
		public TextView textViewFollowing;
		public TextView textViewRelationCreateTime;
		public TextView textViewFollowLookUpChatGroup;
		
	}
	
	private class RelationChateeChatGroupFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults= new FilterResults();
            if(constraint != null && constraint.length() > 0) {
                List<RelationChateeChatGroup> tempList = new ArrayList<RelationChateeChatGroup>();

                // match group name
                for(RelationChateeChatGroup relationChateeChatGroup : listFilteredRelationChateeChatGroup) {
                	// The match is a case-insensitive substring test on the group's pname, so "ES"
                	// finds "Chess". Groups with a null pname never match.
                	String constraintStr = constraint.toString().toLowerCase();
                	if(relationChateeChatGroup.getLookupChatGroup().getPname() != null && relationChateeChatGroup.getLookupChatGroup().getPname().toLowerCase().contains(constraintStr)) {
                		tempList.add(relationChateeChatGroup);
                	}
                }

                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                filterResults.count = listFilteredRelationChateeChatGroup.size();
                // With no constraint, the full list itself is returned, not a copy, so the
                // displayed list becomes the constructor's list again.
                filterResults.values = listFilteredRelationChateeChatGroup;
            }

            return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			 // Runs on the UI thread. Swapping the reference and notifying is enough, because
			 // getView, getCount and getItem all read this field.
			 listRelationChateeChatGroup = (List<RelationChateeChatGroup>)results.values;
			 notifyDataSetChanged();
		}
	}

}

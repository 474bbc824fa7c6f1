/*
 * Builds one row per feed post. Every row takes its icon and name from the single group set
 * through setLookupChatGroup, and its date, text and attachment from its own RelationConversation.
 * Rows are recycled, so getView first resets every attachment widget and listener, then turns on
 * only what the current item needs. Download state and click handling work only when the adapter's
 * context is FeedGroupProfileActivity; with any other context, attachments show as not downloaded
 * and cannot be tapped. Group icons load through the ImageLoader passed in, while previews use the
 * adapter's own ImageLoaderForPreview.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.FeedGroupProfileActivity;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderForPreview;
import tr.com.zalviro.R;

/**
 * Posts of a feed group: the group's icon and name, the date, the text and the attachment preview.
 * A tap on the preview and a long press on the row go to FeedGroupProfileActivity.
 */
public class FeedRelationConversationAdapter extends ArrayAdapter<RelationConversation> {

	private final AlchemyApplication alchemy;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	private final ImageLoaderForPreview imageLoaderForPreview;
	private final TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();
	/**
	 * Null until setLookupChatGroup is called; until then every row shows the default group icon
	 * and no name.
	 */
	private LookupChatGroup lookupChatGroup;

	public FeedRelationConversationAdapter(Context context, List<RelationConversation> relationConversations, ImageLoader imageLoader) {
		// Resource 0 is passed because getView inflates its own layout and never uses the
		// ArrayAdapter default.
		super(context, 0, relationConversations);
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.imageLoaderForPreview = new ImageLoaderForPreview(context);
	}

	public void setLookupChatGroup(LookupChatGroup lookupChatGroup) {
		this.lookupChatGroup = lookupChatGroup;
		// Every row shows the group, so all rows are redrawn when it changes.
		notifyDataSetChanged();
	}

	public ImageLoaderForPreview getImageLoaderForPreview() {
		return imageLoaderForPreview;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view = convertView != null ? convertView : inflater.inflate(R.layout.row_feed_relation_conversation, parent, false);
		final RelationConversation rc = getItem(position);

		ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewRowFeedIcon);
		TextView textViewName = (TextView) view.findViewById(R.id.textViewRowFeedName);
		String iconFilePath = lookupChatGroup != null ? lookupChatGroup.getIconFilePath() : null;
		if (iconFilePath != null && !iconFilePath.trim().isEmpty()) {
			// relative icon paths are resolved against the file host root
			if (!tellMeStringUtils.isRegularFileUrl(iconFilePath)) {
				iconFilePath = alchemy.getFileHostRoot() + iconFilePath;
			}
			imageLoader.DisplayImage(iconFilePath, imageViewIcon, R.drawable.group_logo_2);
		} else {
			imageViewIcon.setImageResource(R.drawable.group_logo_2);
		}
		// Setting null clears any name left in a recycled row when no group is set.
		textViewName.setText(lookupChatGroup != null ? lookupChatGroup.getPname() : null);

		// Stays null when the post has no create time, so a recycled row's old date is cleared.
		String date = null;
		if (rc.getCreateTime() != null) {
			// The time part is characters 11 to 15 of the create time's string form, which assumes
			// at least 16 characters; a form like "YYYY-MM-DD 14:05:00.0" gives "14:05".
			date = tellMeStringUtils.convertToDateFormat(Calendar.getInstance(), rc.getCreateTime()) + " " + rc.getCreateTime().toString().substring(11, 16);
		}
		((TextView) view.findViewById(R.id.textViewRowFeedDate)).setText(date);

		TextView textViewMessageText = (TextView) view.findViewById(R.id.textViewRowFeedMessageText);
		textViewMessageText.setText(rc.getMessageText());
		// The text view is hidden when the text is null or empty, so the row does not keep a blank
		// gap.
		textViewMessageText.setVisibility(rc.getMessageText() == null || rc.getMessageText().isEmpty() ? View.GONE : View.VISIBLE);

		ImageView imageViewThumb = (ImageView) view.findViewById(R.id.list_item_upload_thumb);
		ImageView imageViewVideoPlay = (ImageView) view.findViewById(R.id.list_item_image_view_video_play);
		ImageView imageViewDownloadImage = (ImageView) view.findViewById(R.id.list_item_image_view_download_image);
		TextView textViewFileName = (TextView) view.findViewById(R.id.textViewRowFeedFileName);
		// Every attachment widget is hidden and its listeners cleared, because a recycled row may
		// still show the previous post's attachment.
		view.findViewById(R.id.progressBarConversationDownloadState).setVisibility(View.GONE);
		imageViewVideoPlay.setVisibility(View.GONE);
		imageViewDownloadImage.setVisibility(View.GONE);
		imageViewThumb.setVisibility(View.GONE);
		textViewFileName.setVisibility(View.GONE);
		imageViewThumb.setOnClickListener(null);
		textViewFileName.setOnClickListener(null);

		String mimeType = rc.getFileMimeType();
		// only messages with a file in the cache storages have an attachment
		if (mimeType != null && rc.getFilePath() != null && alchemy.determineStorageForMimeType(mimeType) != null) {
			// When the context is not FeedGroupProfileActivity, this stays false, so the download
			// icon shows.
			boolean isDownloaded = getContext() instanceof FeedGroupProfileActivity && ((FeedGroupProfileActivity) getContext()).fileExistsAndAvailable(rc);
			if (isDownloaded) {
				// Marks the model item itself as downloaded and available, so the flags remain set
				// after this row is drawn.
				rc.setIsDownloaded(true);
				rc.setIsAvailable(true);
			}
			View clickView;
			if (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.equals("application/vnd.alchemy.link.map")) {
				// Video maps to attach_video, image to attach_image, and only the map-link type
				// can reach the third choice, attach_location.
				int placeholder = mimeType.startsWith("video/") ? R.drawable.attach_video : (mimeType.startsWith("image/") ? R.drawable.attach_image : R.drawable.attach_location);
				imageViewThumb.setVisibility(View.VISIBLE);
				imageLoaderForPreview.DisplayImage(rc.getFilePath(), imageViewThumb, placeholder);
				// The play overlay shows only for a video file that is already downloaded.
				if (isDownloaded && mimeType.startsWith("video/")) {
					imageViewVideoPlay.setVisibility(View.VISIBLE);
				}
				clickView = imageViewThumb;
			} else {
				// Any other type shows its file name in place of a thumbnail.
				textViewFileName.setText(rc.getFileName());
				textViewFileName.setVisibility(View.VISIBLE);
				clickView = textViewFileName;
			}
			if (!isDownloaded) {
				imageViewDownloadImage.setVisibility(View.VISIBLE);
			}
			if (getContext() instanceof FeedGroupProfileActivity) {
				clickView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the row view, because the activity finds the progress views in it
						((FeedGroupProfileActivity) getContext()).onClickMessage(view, rc, position);
					}
				});
			}
		}

		// Cleared first, so a recycled row does not keep the long press of a post that had text.
		view.setOnLongClickListener(null);
		if (getContext() instanceof FeedGroupProfileActivity && rc.getMessageText() != null && !rc.getMessageText().isEmpty()) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((FeedGroupProfileActivity) getContext()).onLongClickMessage(v, rc.getMessageText());
					// Returning true consumes the long press, so no normal click fires after it.
					return true;
				}
			});
		}
		return view;
	}
}

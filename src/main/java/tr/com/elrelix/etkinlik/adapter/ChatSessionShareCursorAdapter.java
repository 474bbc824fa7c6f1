/*
 * Renders the rows of a chat-session share list from a database cursor. Each row is turned into a
 * ChatSessionExtended and filled with a title, a status line, a selection tick and an avatar. A
 * section header appears on the first row and wherever the row's visibility flag differs from the
 * row before. The caller owns the map of selected sessions, keyed by session id, and the adapter
 * only reads it while binding. Typing a filter swaps in a new cursor from TellMeChatSessionData,
 * matched on display name.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;
import tr.com.elrelix.etkinlik.helper.HelperCursorToChatSessionConverter;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ChatSessionShareCursorAdapter extends SimpleCursorAdapter {

    /**
     * Storage name handed to the group-image ImageLoader when it is built in the constructor.
     */
    private static final String STORAGE_CHAT_SESSION = "chat-session";
    private TellMeStringUtils tellMeStringUtils = new TellMeStringUtils();
    private final int rowLayout;
    private final LayoutInflater layoutInflater;
    private final AlchemyBaseActivity activity;
    private final AlchemyApplication alchemy;
    private final TellMeChatSessionData tellMeChatSessionData;
    /**
     * Shared with the caller and only read here: a row shows its tick when this map contains its
     * session id, so changes appear once the list redraws.
     */
    private LinkedHashMap<String, ChatSessionExtended> hashMapSelectedChatSessions;
    /**
     * When false, every section header stays hidden whatever the visibility flags are.
     */
    private boolean arrangeSectionVisibilities;
    private final HelperCursorToChatSessionConverter
            helperCursorToChatSessionConverter;
    /**
     * Resolved once in the constructor so binding does not look the colour up for every row.
     */
    private final int colorChateeUnknownContact;
    private ImageLoader imageLoader;
    private ImageLoaderChatee imageLoaderChatee;

    /**
     * Binds one row; the previous row is read first because its flag decides whether this row
     * carries a section header.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View workingView = getWorkingView(convertView);
        final ViewHolder viewHolder = getViewHolder(workingView);

        //<editor-fold desc="Display the section row by conditions !!">
        Cursor previousCursor = null;
        if (position > 0) {
            // CursorAdapter.getItem moves the single shared cursor and returns it, so
            // previousCursor and dataCursor are the same object; the previous row's flag must be
            // read before getItem(position) moves the cursor on.
            previousCursor = (Cursor) getItem(position - 1);
        }

        // Null means there is no previous row, which happens only at position 0.
        Boolean previousIsVisible;
        if (previousCursor != null)
            previousIsVisible = previousCursor.getInt(TellMeChatSessionData.C_ALL_INDEX_IS_VISIBLE) > 0;
        else
            previousIsVisible = null;

        Cursor dataCursor = (Cursor) getItem(position);

        ChatSessionExtended chatSession = helperCursorToChatSessionConverter
                .convertToChatSession(dataCursor);
        // Stored under a key, separate from the plain tag that holds the ViewHolder, so both live
        // on the same view.
        workingView.setTag(ChatSessionExtended.TAG, chatSession);

        // A section header is shown on the first row and wherever visibility changes
        boolean sectionIsVisible = false;
        // Example: flags 1,1,0,0 give headers on rows 0 and 2 only; row 0 reads last conversations
        // and row 2 reads other contacts.
        if (previousIsVisible == null) {
            sectionIsVisible = true;
        } else if (previousIsVisible.booleanValue() != chatSession.isVisible()) {
            sectionIsVisible = true;
        }
        // A first row whose flag is 0 still gets a header, but forcing previousIsVisible to false
        // makes the text below pick other contacts instead of last conversations.
        if (position == 0 && !chatSession.isVisible()) {
            previousIsVisible = false;
            sectionIsVisible = true;
        }
        viewHolder.textViewSection
                .setVisibility(arrangeSectionVisibilities && sectionIsVisible ? View.VISIBLE : View.GONE);
        final Resources resources = getContext().getResources();
        // Text is set even when the header is hidden: no previous row gives last conversations, a
        // flag change gives other contacts, and an unchanged flag falls back to last
        // conversations.
        viewHolder.textViewSection.setText(previousIsVisible == null
                ? resources.getText(R.string.chat_session_share_last_conversations)
                : sectionIsVisible ? resources.getText(R.string.chat_session_share_other_contacts)
                : resources.getText(R.string.chat_session_share_last_conversations));
        viewHolder.textViewSection.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                System.out.println();
            }
        });
        // </editor-fold>

        String displayName, chateeStatus, imageUrl = "", otherChateeId;
        final LookupChatGroup lookupChatGroup = chatSession.getLookupChatGroup();
        otherChateeId = chatSession.getOtherChateeId();
        displayName = chatSession.getDisplayName();
        chateeStatus = "";

        // One branch sets the status line: the chatee status for one-on-one sessions, the
        // definition for feed groups and the member names for closed groups; any other kind keeps
        // an empty line.
        if (chatSession.isOneOnOne()) {

            // A contact id of null, "0" or "null" marks someone without a contact entry; the name
            // gets a single "~" prefix, so Ali becomes ~Ali while ~Ali stays as it is.
            if (chatSession.getContactId() == null || chatSession.getContactId().equals("0")
                    || chatSession.getContactId().equals("null"))
                if (!displayName.startsWith("~"))
                    displayName = "~" + displayName;
            // The title colour is set on every bind because recycled rows keep the colour from
            // their last use.
            if (chatSession.getContactId() == null || chatSession.getContactId().equals("0")
                    || chatSession.getContactId().equals("null"))
                viewHolder.textViewRowChatSessionTitle.setTextColor(colorChateeUnknownContact);
            else
                viewHolder.textViewRowChatSessionTitle.setTextColor(Color.BLACK);

            chateeStatus = chatSession.getChateeStatus();
        } else if (chatSession.isFeedGroup()) {
            viewHolder.textViewRowChatSessionTitle.setTextColor(Color.BLACK);

            chateeStatus = chatSession.getDefinition();
        } else if (chatSession.isClosedGroup()) {
            viewHolder.textViewRowChatSessionTitle.setTextColor(Color.BLACK);
            chateeStatus = chatSession.getGroupMemberNames();
        }

        viewHolder.textViewRowChatSessionDefinition.setText(chateeStatus);
        viewHolder.textViewRowChatSessionTitle.setText(displayName);
        // INVISIBLE rather than GONE keeps the tick's space, so the row layout does not shift when
        // the selection changes.
        if (hashMapSelectedChatSessions.containsKey(chatSession.getId())) {
            viewHolder.imageViewTick.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageViewTick.setVisibility(View.INVISIBLE);
        }

        //imageview
        if (lookupChatGroup != null) {
            // Rows with a lookup group use their stored group image; a missing or blank url shows
            // the built-in group logo without starting a load.
            imageUrl = chatSession.getImageUrl();
            if (imageUrl == null || imageUrl.trim().isEmpty()) {
                viewHolder.imageViewRowChatSessionImage.setImageResource(R.drawable.group_logo_2);
            } else {
                // A url that is not a regular url is treated as a relative path and appended
                // directly after getFileHostRoot().
                if (!tellMeStringUtils.isRegularUrl(imageUrl)) {
                    imageUrl = alchemy.getFileHostRoot() + imageUrl;
                }

                //<editor-fold desc="group image loader">
                int defaultResource = R.drawable.group_logo_2;
                imageLoader.DisplayImage(imageUrl,
                        viewHolder.imageViewRowChatSessionImage, defaultResource);
                //</editor-fold>
            }
        } else {
            // Rows without a lookup group show the other chatee's profile thumbnail, with the
            // chatee logo as the fallback.
            imageUrl = alchemy.getChateeProfileThumbImageUrl(otherChateeId);

            //<editor-fold desc="chatee image loader">
            int defaultResource = R.drawable.chatee_logo_2;
            imageLoaderChatee
                    .DisplayImage(imageUrl, viewHolder.imageViewRowChatSessionImage, defaultResource);
            //</editor-fold>
        }

        return workingView;
    }

    /**
     * Reuses the recycled row when the list supplies one, otherwise inflates rowLayout with no
     * parent.
     */
    private View getWorkingView(View convertView) {

        // The workingView is basically just the convertView re-used if possible
        // or inflated new if not possible
        View workingView = null;

        if (null == convertView) {
            workingView = layoutInflater.inflate(rowLayout, null);

        } else {
            workingView = convertView;
        }

        return workingView;
    }

    private Context getContext() {
        return this.activity;
    }

    /**
     * Note that each Row View has its own instance of the ViewHolder class created,
     * populated and set as the Row View's tag
     */
    private ViewHolder getViewHolder(View aWorkingView) {

        // instanceof also rejects a null tag, so a freshly inflated view gets its holder built
        // once and then cached for later binds.
        Object viewHolder = aWorkingView.getTag();

        if (!(viewHolder instanceof ViewHolder)) {
            viewHolder = new ViewHolder();

            ((ViewHolder) viewHolder).textViewSection = (TextView) aWorkingView
                    .findViewById(R.id.textViewChatSessionShareSection);

            ((ViewHolder) viewHolder).textViewRowChatSessionTitle = (TextView) aWorkingView
                    .findViewById(R.id.textViewRowChatSessionTitle);

            ((ViewHolder) viewHolder).textViewRowChatSessionDefinition = (TextView) aWorkingView
                    .findViewById(R.id.textViewRowChatSessionDefinition);

            ((ViewHolder) viewHolder).imageViewRowChatSessionImage = (ImageView) aWorkingView
                    .findViewById(R.id.imageViewRowChatSessionImage);

            ((ViewHolder) viewHolder).imageViewTick = (ImageView) aWorkingView
                    .findViewById(R.id.imageViewChatSessionShareIsSelected);

            aWorkingView.setTag(viewHolder);
        }

        return (ViewHolder) viewHolder;
    }

    /**
     * from and to go to SimpleCursorAdapter, but getView here fills every view itself.
     */
    public ChatSessionShareCursorAdapter(AlchemyBaseActivity activity,
                                         int rowLayout, TellMeChatSessionData tellMeChatSessionData, Cursor cursor,
                                         String[] from, int[] to,
                                         LinkedHashMap<String, ChatSessionExtended> hashMapSelectedChatSessions,
                                         boolean arrangeSectionVisibilities, int flags) {
        super(activity, rowLayout, cursor, from, to, flags);

        this.rowLayout = rowLayout;
        this.activity = activity;
        // The activity's application must be an AlchemyApplication, or this cast throws.
        this.alchemy = ((AlchemyApplication) activity.getApplication());
        this.tellMeChatSessionData = tellMeChatSessionData;
        this.hashMapSelectedChatSessions = hashMapSelectedChatSessions;
        this.arrangeSectionVisibilities = arrangeSectionVisibilities;
        helperCursorToChatSessionConverter = new HelperCursorToChatSessionConverter(
                this.alchemy);
        colorChateeUnknownContact = ContextCompat
                .getColor(activity, R.color.color_chatee_unknown_contact);
        // SimpleCursorAdapter's filter calls runQuery off the UI thread and then swaps the
        // returned cursor in.
        setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(CharSequence constraint) {

                return getFilteredDataCursor(constraint);
            }
        });

        //<editor-fold desc="init image loaders">
        imageLoader = new ImageLoader(activity, STORAGE_CHAT_SESSION);
        imageLoaderChatee = new ImageLoaderChatee(activity);
        layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //</editor-fold>
    }

    private Cursor getFilteredDataCursor(CharSequence constraint) {
        // The typed text is normalised with getSearchableText before it reaches the query.
        Cursor cursor = tellMeChatSessionData
                .getChatSessionShareFilterByDisplayName(TellMeStringUtils
                        .getSearchableText(constraint.toString()));

        // A non-empty result is moved to its first row; an empty or null cursor is returned as it
        // is.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToNext();
        }

        return cursor;
    }

    /**
     * This class contains all subviews in our Row View.
     */

    private static class ViewHolder {
        public TextView textViewSection;
        public TextView textViewRowChatSessionTitle;
        public TextView textViewRowChatSessionDefinition;
        public ImageView imageViewRowChatSessionImage;
        public ImageView imageViewTick;
    }

    /**
     * An IllegalStateException from the cursor is logged and reported as zero rows, so the list
     * shows empty instead of crashing.
     */
    @Override
    public int getCount() {
        try {
            return super.getCount();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Give code outside the adapter access to the two image loaders built in the constructor.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageLoaderChatee getImageLoaderChatee() {
        return imageLoaderChatee;
    }

}

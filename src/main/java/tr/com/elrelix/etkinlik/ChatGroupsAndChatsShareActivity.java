/*
 * Lets the user pick one or more chat sessions as receivers, either for content another app shares
 * in through ACTION_SEND or ACTION_SEND_MULTIPLE or for messages being forwarded from a
 * conversation. onCreate stores any incoming files or text on the shared alchemy object and builds
 * two cursor-backed lists: favorites, shown as a header above the recent-session list, and recent
 * sessions with the favorites left out. Both adapters share one insertion-ordered selection map. A
 * row click toggles that map, the row's tick, the receiver-name strip and the send controls.
 * Sending hands the receivers to alchemy, then either returns to the conversation or moves on to a
 * text-share, upload or welcome screen. Shared state on alchemy is cleared on back, after a
 * successful multi-receiver send, or on destroy when no send was started.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;
import tr.com.elrelix.etkinlik.adapter.ChatSessionShareCursorAdapter;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.zalviro.R;

public class ChatGroupsAndChatsShareActivity extends AlchemyBaseActivity
{

    /**
     * Each request or result code is the absolute hash of the class's simple name joined with the
     * constant's name, so the value is fixed for a given string and does not depend on declaration
     * order.
     */
    public static int REQUEST_CODE_SHARE_SINGLE_FILES = Math.abs((ChatGroupsAndChatsShareActivity.class.getSimpleName() + ".REQUEST_CODE_SHARE_SINGLE_FILES").hashCode());
    public static int RESULT_SEND = Math.abs((ChatGroupsAndChatsShareActivity.class.getSimpleName() + ".RESULT_SEND").hashCode());
    public static int REQUEST_CODE_SHARE_MULTIPLE_TEXT = Math.abs((ChatGroupsAndChatsShareActivity.class.getSimpleName() + ".REQUEST_CODE_SHARE_MULTIPLE_TEXT").hashCode());
    public static int REQUEST_CODE_SHARE_MULTIPLE_FILES = Math.abs((ChatGroupsAndChatsShareActivity.class.getSimpleName() + ".REQUEST_CODE_SHARE_MULTIPLE_FILES").hashCode());

    /**
     * Matched by position with TO: image URL to the image view, display name to the title, and
     * member names to the definition text.
     */
    private static final String[] FROM = new String[]{"chat_session_image_url", "chat_session_display_name", "group_member_names"};
    private static final int[] TO = new int[]{R.id.imageViewRowChatSessionImage, R.id.textViewRowChatSessionTitle, R.id.textViewRowChatSessionDefinition};
    private TellMeChatSessionData tellMeChatSessionData;
    private ChatSessionShareCursorAdapter chatSessionFavoritesShareCursorAdapter,
            chatSessionShareCursorAdapter;
    /**
     * Keyed by chat session id, so one session can be selected only once. Insertion order keeps
     * the receiver names in the order they were picked. The same instance is passed to both
     * adapters, so a selection made in either list is seen by both.
     */
    private LinkedHashMap<String, ChatSessionExtended> hashMapSelectedChatSessions;
    /**
     * isSharingStarted tells onDestroy whether to keep the shared data on alchemy. A send sets it,
     * and a cancelled child screen resets it.
     */
    private boolean onSearchMode, isSharingStarted;
    private String queryText;
    /**
     * Ids of favorite sessions, collected once in onCreate. They keep favorites out of the
     * recent-session query and decide whether the favorites panel is shown.
     */
    private List<String> listExceptChatSessionIds;
    private ListView listViewChatSession, listViewChatSessionFavorites;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_session_share_screen);

        // finish only schedules the close, so the rest of onCreate still runs after the toast.
        if (alchemy.getApplicationState() != TypeApplicationState.Ready)
        {
            Toast toast = alchemy.getToastBody(this, Toast.LENGTH_LONG);
            toast.setText(getString(R.string.general_firstly_activate_account));
            toast.show();
            finish();
        }

        // Forwarding from a conversation comes without a share intent. Only the other entry paths
        // read intent content and switch sharing mode on.
        if (getRequestCode() != RelationConversationActivity.REQUEST_CODE_FORWARD_MESSAGES)
        {
            prepareSharedFiles();
            alchemy.setSharingMode(true);
        }
        final LinearLayout linearLayoutFavoritesParent = (LinearLayout) findViewById(R.id.linearLayoutChatSessionShareFavorites);
        final LinearLayout linearLayoutShareReceiverNames = (LinearLayout) findViewById(R.id.linearLayoutShareReceiverNames);
        final ImageView imageViewShareMessagesButton = (ImageView) findViewById(R.id.imageButtonConversationSendSharedMessages);
        final TextView textViewReceiverNames = (TextView) findViewById(R.id.textViewShareReceiverNames);
        final TextView textViewSend = (TextView) findViewById(R.id.textViewSend);
        TextView textViewFavorites = (TextView) findViewById(R.id.textViewFavorites);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewChatSessionShare);
        listViewChatSession = (ListView) findViewById(R.id.listViewChatSession);
        listViewChatSessionFavorites = (ListView) findViewById(R.id.listViewChatSessionFavorites);

        tellMeChatSessionData = alchemy.getTellMeChatSessionData();

        listExceptChatSessionIds = new ArrayList<>();
        // Walks the whole favorites cursor to collect column 1 for the exclusion list, then
        // rewinds it so it is not left past the last row when the adapter receives it.
        Cursor cursorFavoriteChatSession = tellMeChatSessionData.getShareFavoriteChatSessionCursor();
        while (cursorFavoriteChatSession.moveToNext())
            listExceptChatSessionIds.add(cursorFavoriteChatSession.getString(1));
        cursorFavoriteChatSession.moveToFirst();

        Cursor cursorLastChatSession = tellMeChatSessionData.getShareLastChatSessionCursor(listExceptChatSessionIds);

        hashMapSelectedChatSessions = new LinkedHashMap<>();

        // The two adapters differ only in their cursor and boolean flag. They share FROM/TO, the
        // row layout and the selection map.
        chatSessionFavoritesShareCursorAdapter = new ChatSessionShareCursorAdapter(this, R.layout.row_chat_session_share, tellMeChatSessionData, cursorFavoriteChatSession, FROM, TO, hashMapSelectedChatSessions, false, 2);
        chatSessionShareCursorAdapter = new ChatSessionShareCursorAdapter(this, R.layout.row_chat_session_share, tellMeChatSessionData, cursorLastChatSession, FROM, TO, hashMapSelectedChatSessions, true, 2);

        listViewChatSessionFavorites.setAdapter(chatSessionFavoritesShareCursorAdapter);
        listViewChatSession.setAdapter(chatSessionShareCursorAdapter);

        // The favorites panel is detached from its layout parent because a view that still has a
        // parent cannot be added as a list header.
        LinearLayout linearLayoutParent = (LinearLayout) linearLayoutFavoritesParent.getParent();
        linearLayoutParent.removeView(linearLayoutFavoritesParent);

        // Gives the nested favorites list a fixed height of up to three rows plus dividers. For
        // example, with a divider of 1 px, rows of 60 px and 5 favorites: 1+60+1+60+1+60 = 183 px,
        // and the rest scroll. Row 0 always exists here because the id list came from the same
        // cursor.
        if (!listExceptChatSessionIds.isEmpty())
        {
            //Favorite Chat Panes
            int count = chatSessionFavoritesShareCursorAdapter.getCount();
            int totalHeight = listViewChatSessionFavorites.getDividerHeight();
            listViewChatSessionFavorites.requestLayout();
            totalHeight += getItemMeasuredHeight(0);
            if (1 < count)
                totalHeight += listViewChatSessionFavorites.getDividerHeight() + getItemMeasuredHeight(1);
            if (2 < count)
                totalHeight += listViewChatSessionFavorites.getDividerHeight() + getItemMeasuredHeight(2);
            listViewChatSessionFavorites.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
        } else
        {
            textViewFavorites.setVisibility(View.GONE);
            listViewChatSessionFavorites.setVisibility(View.GONE);
        }
        // The header is added in both branches. With no favorites, its title and list are GONE, so
        // it takes no visible space.
        listViewChatSession.addHeaderView(linearLayoutFavoritesParent);

        // Same handling as the recent list: toggle the session in the map, flip the row's tick,
        // then show or hide the send controls from the map's new size. The session comes from the
        // row's tag set under ChatSessionExtended.TAG.
        listViewChatSessionFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                arrangeReceiverNames((ChatSessionExtended) view.getTag(ChatSessionExtended.TAG), textViewReceiverNames, horizontalScrollView);
                updateRowDisplay(view);
                updateSendMessageComponentDisplay(imageViewShareMessagesButton, linearLayoutShareReceiverNames);
            }
        });
        listViewChatSession.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                arrangeReceiverNames((ChatSessionExtended) view.getTag(ChatSessionExtended.TAG), textViewReceiverNames, horizontalScrollView);
                updateRowDisplay(view);
                updateSendMessageComponentDisplay(imageViewShareMessagesButton, linearLayoutShareReceiverNames);
            }
        });
        SearchView searchViewChatSession = (SearchView) findViewById(R.id.searchViewChatSession);
        // Opening search hides the send label, and closing it restores the label. onClose returns
        // false so SearchView still does its default collapse.
        searchViewChatSession.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSearchMode = true;
                textViewSend.setVisibility(View.GONE);
            }
        });
        searchViewChatSession.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                onSearchMode = false;
                textViewSend.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchViewChatSession.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // A blank query restores the full screen. The header is removed before being
                // re-added so it is never added twice, and updateDisplay clears filters and
                // reloads both cursors. A non-blank query drops the favorites header and filters
                // only the recent list.
                if (newText.trim().isEmpty())
                {
                    listViewChatSession.removeHeaderView(linearLayoutFavoritesParent);
                    listViewChatSession.addHeaderView(linearLayoutFavoritesParent);
                    queryText = newText;
                    updateDisplay();
                } else
                {
                    listViewChatSession.removeHeaderView(linearLayoutFavoritesParent);
                    chatSessionShareCursorAdapter.notifyDataSetChanged();
                    chatSessionShareCursorAdapter.getFilter().filter(newText);
                    queryText = newText;
                }
                // Returning false leaves the query event to SearchView's default handling.
                return false;
            }
        });
        updateDisplay();
    }

    private void prepareSharedFiles()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null)
        {
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))
            {
                // One item when the intent carries data, otherwise the ClipData item count. The
                // file loop below always reads URIs from ClipData, even in the one-item case.
                int sharedFileCount = 0;
                if (intent.getData() != null) sharedFileCount = 1;
                else sharedFileCount = intent.getClipData().getItemCount();
                List<Uri> listFiles = new ArrayList<>();
                // Any MIME type other than text/plain is treated as files, and their URIs are
                // handed to alchemy as one list.
                if (!type.equals("text/plain"))
                {
                    for (int i = 0; sharedFileCount > i; ++i)
                        listFiles.add(intent.getClipData().getItemAt(i).getUri());
                    alchemy.addSharedFiles(listFiles);
                } else
                //Set Shared Text
                {
                    // Text comes from the first clip item. If that item has no text and the extras
                    // bundle is not empty, EXTRA_TEXT is used instead.
                    if (intent.getClipData().getItemAt(0) != null)
                    {
                        CharSequence charSequence = intent.getClipData().getItemAt(0).getText();
                        if (charSequence != null)
                            alchemy.setSharedText(charSequence.toString());
                        else if (!intent.getExtras().isEmpty())
                            alchemy.setSharedText(intent.getExtras().getString(Intent.EXTRA_TEXT));
                    } else
                    {
                        // With no first clip item, subject and text are joined with a space. For
                        // example, subject "Hi" and text "there" give "Hi there", text alone gives
                        // "there", and neither gives null.
                        String textSharedText = null;
                        if (intent.getExtras().getString(Intent.EXTRA_SUBJECT) != null)
                            textSharedText = intent.getExtras().getString(Intent.EXTRA_SUBJECT);
                        if (intent.getExtras().getString(Intent.EXTRA_TEXT) != null)
                            textSharedText = textSharedText != null
                                    ? textSharedText + " " + intent.getExtras().getString(Intent.EXTRA_TEXT)
                                    : intent.getExtras().getString(Intent.EXTRA_TEXT);
                        alchemy.setSharedText(textSharedText);
                    }
                }
            }
        }
    }

    /**
     * Toggles the session by id: a first click adds it and a second removes it. The name strip is
     * then redrawn, and a scroll to its right end is posted 100 ms later so the most recently
     * added name can be seen after the new text is laid out.
     */
    private void arrangeReceiverNames(ChatSessionExtended chatSession, final TextView textView, final HorizontalScrollView horizontalScrollView)
    {
        String id = chatSession.getId();
        if (!hashMapSelectedChatSessions.containsKey(id))
            hashMapSelectedChatSessions.put(id, chatSession);
        else
            hashMapSelectedChatSessions.remove(id);
        textView.setText(getReceiverNames(hashMapSelectedChatSessions.values()));
        horizontalScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Prefixes every name with ", " and then drops the first two characters. For example, [Ann,
     * Bob] gives ", Ann, Bob" and then "Ann, Bob". An empty collection returns null, which
     * TextView shows as empty text.
     */
    private String getReceiverNames(Collection<ChatSessionExtended> allValues)
    {
        StringBuilder builder = new StringBuilder();
        for (ChatSessionExtended chatSession : allValues)
        {
            builder.append(", ");
            builder.append(chatSession.getDisplayName());
        }
        return !builder.toString().isEmpty() ? builder.substring(2) : null;
    }

    /**
     * The send button and receiver strip are visible exactly while at least one session is
     * selected.
     */
    private void updateSendMessageComponentDisplay(ImageView imageViewShareMessagesButton, LinearLayout linearLayoutShareReceiverNames)
    {
        if (!hashMapSelectedChatSessions.isEmpty())
        {
            imageViewShareMessagesButton.setVisibility(View.VISIBLE);
            linearLayoutShareReceiverNames.setVisibility(View.VISIBLE);
        } else
        {
            imageViewShareMessagesButton.setVisibility(View.GONE);
            linearLayoutShareReceiverNames.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the tick between INVISIBLE and VISIBLE without reading the map. VISIBLE or GONE both
     * become INVISIBLE, so the row must start in a state that matches its selection.
     */
    private void updateRowDisplay(View view)
    {
        ImageView imageViewChatSessionShareIsSelected = (ImageView) view.findViewById(R.id.imageViewChatSessionShareIsSelected);
        if (imageViewChatSessionShareIsSelected.getVisibility() == View.INVISIBLE)
            imageViewChatSessionShareIsSelected.setVisibility(View.VISIBLE);
        else
            imageViewChatSessionShareIsSelected.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a fresh row for the position and measures it at the exact screen width with unbounded
     * height, giving the row's natural height before the list is laid out.
     */
    private int getItemMeasuredHeight(int position)
    {
        View childView = chatSessionFavoritesShareCursorAdapter.getView(position, null, null);
        childView.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return childView.getMeasuredHeight();
    }

    /**
     * Clears any filter on both adapters, then swaps in freshly queried cursors. changeCursor
     * closes the cursor it replaces. The exclusion ids are reused as collected in onCreate.
     */
    private void updateDisplay()
    {
        chatSessionShareCursorAdapter.notifyDataSetChanged();
        chatSessionShareCursorAdapter.getFilter().filter("");
        chatSessionShareCursorAdapter.changeCursor(tellMeChatSessionData.getShareLastChatSessionCursor(listExceptChatSessionIds));

        chatSessionFavoritesShareCursorAdapter.notifyDataSetChanged();
        chatSessionFavoritesShareCursorAdapter.getFilter().filter("");
        chatSessionFavoritesShareCursorAdapter.changeCursor(tellMeChatSessionData.getShareFavoriteChatSessionCursor());
    }

    /**
     * Returns the live map itself, so changes made by callers affect this screen's selection.
     */
    public LinkedHashMap<String, ChatSessionExtended> getHashMapSelectedChatSessions()
    {
        return hashMapSelectedChatSessions;
    }

    /**
     * Stores the receivers in selection order and marks the send as started so onDestroy keeps
     * alchemy's data. The view argument is not read, which lets the permission callback call this
     * with null.
     */
    public void onConversationSendMessages(View view)
    {
        ArrayList<ChatSessionExtended> arrayListReceivers = new ArrayList<>(hashMapSelectedChatSessions.values());
        alchemy.setListReceiverChatSessions(arrayListReceivers);
        isSharingStarted = true;
        //If sending happens in conversations
        if (getRequestCode() == RelationConversationActivity.REQUEST_CODE_FORWARD_MESSAGES)
        {
            setResult(RESULT_OK);
            finish();
        } else
        {
            // With no files, the content is text. Several receivers go through the multi-text
            // screen for a result. A single receiver ends sharing mode and opens the welcome
            // screen, with the receiver list still set on alchemy.
            if (alchemy.getListSharedFiles() == null || alchemy.getListSharedFiles().isEmpty())
            {
                if (arrayListReceivers.size() > 1)
                {
                    startActivityForResult(new Intent(this, MultiChatSessionTextShareActivity.class), REQUEST_CODE_SHARE_MULTIPLE_TEXT);
                } else
                {
                    alchemy.setListSharedFiles(null);
                    alchemy.setSharingMode(false);
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else
            {
                // Files need storage permission. When it is granted later,
                // updateScreenAfterPermission re-enters this method. Both upload paths open the
                // same uploader and differ only in request code.
                if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_STORAGE))
                {
                    if (arrayListReceivers.size() > 1)
                        startActivityForResult(new Intent(this, UploaderActivity.class), REQUEST_CODE_SHARE_MULTIPLE_FILES);
                    else
                        startActivityForResult(new Intent(this, UploaderActivity.class), REQUEST_CODE_SHARE_SINGLE_FILES);
                }
            }
        }
    }

    @Override
    public void updateScreenAfterPermission(int requestCode, String[] permissions, int grantResult)
    {
        super.updateScreenAfterPermission(requestCode, permissions, grantResult);
        // A grant re-runs the send with the current selection, passing a null view.
        if (grantResult == PackageManager.PERMISSION_GRANTED)
            onConversationSendMessages(null);
    }

    @Override
    protected void onDestroy()
    {
        // The shared files, receivers and sharing mode are cleared only if no send was started, so
        // a send handed to another screen keeps its data. Both cursors are released either way.
        if (!isSharingStarted)
            clearDataAboutSharing();
        chatSessionShareCursorAdapter.changeCursor(null);
        chatSessionFavoritesShareCursorAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only collapses an open search. Back with no open search clears the
        // sharing data and leaves.
        if (closeSearchArea())
            return;
        clearDataAboutSharing();
        super.onBackPressed();
    }

    public boolean closeSearchArea()
    {
        SearchView searchViewChatSession = (SearchView) findViewById(R.id.searchViewChatSession);

        if (!searchViewChatSession.isIconified())
        {
            // Submitting an empty query fires onQueryTextChange with blank text, which restores
            // the favorites header and both unfiltered lists before the view collapses.
            searchViewChatSession.setQuery("", true);
            searchViewChatSession.setIconified(true);
            return true;
        }
        return false;
    }

    /**
     * Resets the shared files, receivers and sharing mode together on the shared alchemy object.
     */
    private void clearDataAboutSharing()
    {
        alchemy.setListSharedFiles(null);
        alchemy.setListReceiverChatSessions(null);
        alchemy.setSharingMode(false);
    }

    /**
     * Back button from the layout, taking the same path as the system back key, including
     * collapsing an open search first.
     */
    public void onClickBack(View view)
    {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful multi-text or multi-file send clears the sharing data and returns to the
        // caller after a toast. Any other successful request, such as a single-file upload, keeps
        // the receivers, ends sharing mode and opens the welcome screen. A cancel resets
        // isSharingStarted so that leaving later clears the data. Other result codes change
        // nothing.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_SHARE_MULTIPLE_TEXT || requestCode == REQUEST_CODE_SHARE_MULTIPLE_FILES)
            {
                clearDataAboutSharing();
                Toast toast = alchemy.getToastBody(this, Toast.LENGTH_LONG);
                toast.setText(R.string.general_messages_sending);
                toast.show();
                finish();
            } else
            {
                alchemy.setListSharedFiles(null);
                alchemy.setSharingMode(false);
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (resultCode == RESULT_CANCELED)
            isSharingStarted = false;
    }

}

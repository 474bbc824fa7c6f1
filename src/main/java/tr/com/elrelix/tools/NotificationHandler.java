/*
 * Builds and posts the app's new-message status-bar notification, and keeps chat-session data in
 * step with incoming conversations. addNotifications takes a batch of conversations and refreshes
 * each session from the server. It then files the conversations in the application's per-session
 * lists and repaints whichever chat screen is in front. addNotification and updateNotification
 * instead rebuild the notification from the unread-session cursor through getAllNewRecords.
 * buildNotification must run before the builder is used, because it replaces the shared
 * notificationBuilder and registers the loud or silent channel. Every post uses id 1, so each one
 * replaces the last.
 */
package tr.com.elrelix.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.zalviro.R;

public class NotificationHandler {

    public static final String KEY_CHAT_SESSION_ID = "chat_session_id";
    public static final String KEY_FROM_NOTIFICATION = "from_notification";
    /**
     * Ids of the two channels that buildNotification registers on Android O and later: the default
     * one alerts, the silent one does not.
     */
    private static final String TELLME_DEFAULT_CHANNEL_ID = "TELLME_DEFAULT_CHANNEL_ID";
    private static final String TELLME_SILENT_CHANNEL_ID = "TELLME_SILENT_CHANNEL_ID";
    public static final int NOTIFICATION_ID_NEW_MESSAGES = 1;
    private static final String TAG = NotificationHandler.class.getName();
    /**
     * Replaced by each buildNotification call; addSingleNotification and createSingleNotification
     * reuse whatever builder was built last.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Null until the first run of addNotifications, or of addNotification with unread records
     * present; after that it holds whether that call decided to post.
     */
    private Boolean isNotificationReady;
    /**
     * Timestamped lines collected by addTestRelatedNotification, wrapped as a synchronized list in
     * the constructor.
     */
    private List<String> listTestMessages;
    /**
     * Recreated at the start of each notification build, so lines from an earlier post do not
     * carry over.
     */
    private NotificationCompat.InboxStyle inboxStyle;
    AlchemyApplication alchemy;

    public NotificationHandler(AlchemyApplication alchemy) {
        this.alchemy = alchemy;
        listTestMessages = Collections.synchronizedList(new ArrayList<String>());
        // Fetched once and shared by every post, cancel and channel registration below.
        notificationManager = (NotificationManager) alchemy.getSystemService(alchemy.NOTIFICATION_SERVICE);
    }

    /**
     * Reuses the inbox style and builder left by the last build, so both fields must already be
     * set. It appends its fixed lines to that shared style, which keeps growing across calls, and
     * posts a notification that opens ChatGroupsAndChatsActivity.
     */
    public void addSingleNotification(final String chatSessionId, final String userName) {
        String [] strings = {"Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1"};
        for (String string : strings) {
            inboxStyle.addLine(string);
        }
        notificationBuilder.setNumber(strings.length);
        notificationBuilder.setAutoCancel(true);
        Intent intent = new Intent(alchemy, ChatGroupsAndChatsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(alchemy);
        stackBuilder.addParentStack(ChatGroupsAndChatsActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Same as addSingleNotification, except that the launched intent carries the action
     * "notification".
     */
    public void createSingleNotification(final String chatSessionId, final String userName) {
        String [] strings = {"Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1","Test 1"};
        for (String string : strings) {
            inboxStyle.addLine(string);
        }
        notificationBuilder.setNumber(strings.length);
        notificationBuilder.setAutoCancel(true);
        Intent intent = new Intent(alchemy, ChatGroupsAndChatsActivity.class);
        intent.setAction("notification");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(alchemy);
        stackBuilder.addParentStack(ChatGroupsAndChatsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * For each conversation it makes sure the sender is a known contact and adds an inbox line
     * when the message qualifies. It then refreshes the session from the server, files the
     * conversation in the session's list and persists it. updateChatSession blocks on an HTTP
     * request for each conversation, so this method must not run on Android's main thread.
     */
    public void addNotifications(final List<RelationConversation> listRelationConversation) {
        // Reset so that only lines added in this batch decide whether to post.
        isNotificationReady = false;
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(alchemy.getResources().getString(R.string.app_name));
        // Id of the open session, or null when none is open; used below to route new items to the
        // conversation screen.
        String currentChatSessionId = null;
        if(alchemy.getChatSession() != null)
            currentChatSessionId = alchemy.getChatSession().getId();
        List<RelationConversation> listNewRelationConversation = new ArrayList<>();

        Activity activityStarted = alchemy.getActivityStarted();
        boolean currentSessionUpdated = false;

        for(RelationConversation relationConversation: listRelationConversation){
            // the notification line and the session's last entry name the sender, who must be known here (as for a pushed message)
            String senderId = relationConversation.getMessage().getSenderChateeId();
            if(alchemy.getChatee(senderId) == null) alchemy.addUnknownContact(alchemy.reachOutAndTouchChatee(senderId));
            // A line is added only when the conversation belongs to a session other than the open
            // one (or none is open) and the sender is not the user. For example, a contact's reply
            // in the chat already on screen adds no line.
            if((alchemy.getChatSession() == null || !alchemy.getChatSession().equals(relationConversation.getChatSession())) && !relationConversation.getMessage().getSenderChatee().equals(alchemy.getChatee())){
                inboxStyle.addLine(alchemy.createNotificationContext(relationConversation));
                isNotificationReady = true;
            }
            //chatSession entry update
            updateChatSession(relationConversation.getChatSession());

            //listeye yaz
            NewRecordsAwareHashSet<RelationConversation> listChatSessionRelation = alchemy.getChatSessionConversationList(relationConversation.getChatSessionId());

            // Only conversations of the open session are queued for the conversation screen.
            if(relationConversation.getChatSession().getId().equals(currentChatSessionId)) listNewRelationConversation.add(relationConversation);
            listChatSessionRelation.add(relationConversation);

            // Decides, after the loop, whether the open conversation screen gets refreshed.
            if(currentChatSessionId != null && currentChatSessionId.equals(relationConversation.getChatSessionId())) currentSessionUpdated = true;

            alchemy.updateDisc(relationConversation);
        }
        // Posted once per batch, only if at least one line qualified. The count shown is the whole
        // batch size, including conversations that added no line.
        if(isNotificationReady) {
            buildNotification(alchemy.getString(R.string.notification_ticker), inboxStyle, false);
            notificationBuilder.setNumber(listRelationConversation.size());
            notificationBuilder.setAutoCancel(true);
            // WelcomeActivity is launched with the action "notification" and a custom MIME type,
            // while the back stack is built from ChatGroupsAndChatsActivity's parents.
            Intent intent = new Intent(alchemy, WelcomeActivity.class);
            intent.setAction("notification");
            intent.setType("application/vnd-alchemy-notification");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(alchemy);
            stackBuilder.addParentStack(ChatGroupsAndChatsActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
            notificationManager.notify(1, notificationBuilder.build());
        }

        // Refreshes the screen in front: the chat list is updated on the calling thread, and the
        // conversation screen only when the open session received items.
        if(activityStarted instanceof ChatGroupsAndChatsActivity){
            ((ChatGroupsAndChatsActivity)activityStarted).update();
        }else if(activityStarted instanceof RelationConversationActivity){
            if(currentSessionUpdated){
                RelationConversationActivity relationConversationActivity = (RelationConversationActivity) activityStarted;
                // Posted to the UI thread because it touches views; the runnable uses the queue
                // built in the loop.
                relationConversationActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(RelationConversation newRelationConversation : listNewRelationConversation)
                            relationConversationActivity.update(newRelationConversation, true);

                            // Runs once after the loop, despite its indentation, and empties the
                            // queue after every item has been shown.
                            listNewRelationConversation.clear();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the notification from every unread session in the database; the given message only
     * decides whether to alert. Nothing is posted when there are no unread records.
     */
    public void addNotification(RelationConversation messageNotification) {
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(alchemy.getResources().getString(R.string.app_name));

        List<String> listNewRecords = getAllNewRecords();
        int allNewRecordsSize = listNewRecords.size();

        if(allNewRecordsSize > 0){
            int total = 0;
            // Sums column 11 over the unread-session rows, the same column getAllNewRecords shows
            // as each session's count; for example, rows holding 2 and 3 give a total of 5.
            Cursor cursorAllUnreadMessage = alchemy.getTellMeChatSessionData().getNewMessagesChatSessionCursor();
            if(cursorAllUnreadMessage != null) {
                while (cursorAllUnreadMessage.moveToNext()) total = total + cursorAllUnreadMessage.getInt(11);
                cursorAllUnreadMessage.close();
            }

            for (String newRecord : listNewRecords) inboxStyle.addLine(newRecord);

            // With a total above one, the summary string gets the session count and the total,
            // e.g. 2 and 5. With a total of 0 or 1, the first session's line is used as is.
            String notificationText = 1 < total ? alchemy.getString(R.string.notification_text, allNewRecordsSize, total) : listNewRecords.get(0);

            buildNotification(notificationText, inboxStyle, false);

            // Suppressed only when the conversation screen is in front and the message is for the
            // open session or was sent by the user; on any other screen the notification is
            // posted.
            isNotificationReady = !(alchemy.getActivityStarted() instanceof RelationConversationActivity) || !(messageNotification.getChatSessionId().equals(alchemy.getChatSessionId()) || messageNotification.getMessage().getSenderChateeId().equals(alchemy.getChatee().getId()));

            if (isNotificationReady) {
                // The badge shows the same total as the notification count.
                alchemy.setBadgeCount(total);
                notificationBuilder.setAutoCancel(true);
                Intent intent = new Intent(alchemy, WelcomeActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(alchemy);
                stackBuilder.addParentStack(WelcomeActivity.class);
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(resultPendingIntent);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(defaultSoundUri);
                // Vibration pattern: off for 500 ms, then on for 500 ms.
                notificationBuilder.setVibrate(new long[]{500, 500});
                notificationBuilder.setNumber(total);
                notificationManager.notify(1, notificationBuilder.build());
            }
        }
    }

    /**
     * Only appends a timestamped message to the test list; nothing is posted, though the shared
     * inbox style is still replaced.
     */
    public void addTestRelatedNotification(String message) {
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(alchemy.getResources().getString(R.string.app_name));
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        String stampStr = stamp.toString();
        // Timestamp.toString drops trailing fractional zeros, so 500 ms prints as ".5", which the
        // loop below widens to ".500" to make 23 characters in all.
        String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        // pad the fractional seconds with zeros up to the full format length
        while(stampStr.length() < dateFormat.length()) stampStr = stampStr + "0";

        // The stamp and the message are joined by a space, a newline and a space.
        listTestMessages.add(stampStr + " \n " + message);
    }
    /**
     * Returns the live synchronized list, so a caller iterating it must hold the list's lock.
     */
    public List<String> getListTestMessages() {
        return listTestMessages;
    }

    /**
     * Clears the app's notifications and reposts the current unread summary silently; if nothing
     * is unread, no notification remains.
     */
    public synchronized void rearrangeNotification() {
        notificationManager.cancelAll();
        updateNotification();
    }

    /**
     * Same steps as addNotification, but on the silent channel, with no sound or vibration and no
     * check of which screen is in front.
     */
    private synchronized void updateNotification() {
        inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(alchemy.getResources().getString(R.string.app_name));

        List<String> listNewRecords = getAllNewRecords();
        int allNewRecordsSize = listNewRecords.size();

        if(allNewRecordsSize > 0){
            int total = 0;
            Cursor cursorAllUnreadMessage = alchemy.getTellMeChatSessionData().getNewMessagesChatSessionCursor();
            if(cursorAllUnreadMessage != null) {
                while (cursorAllUnreadMessage.moveToNext()) total = total + cursorAllUnreadMessage.getInt(11);
                cursorAllUnreadMessage.close();
            }

            for (String newRecord : listNewRecords) inboxStyle.addLine(newRecord);

            String notificationText = 1 < total ? alchemy.getString(R.string.notification_text, allNewRecordsSize, total) : listNewRecords.get(0);

            buildNotification(notificationText, inboxStyle, true);

            alchemy.setBadgeCount(total);
            notificationBuilder.setAutoCancel(true);
            Intent intent = new Intent(alchemy, WelcomeActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(alchemy);
            stackBuilder.addParentStack(WelcomeActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setSound(null);
            // A single zero entry gives no vibration.
            notificationBuilder.setVibrate(new long[] {0});
            notificationBuilder.setNumber(total);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Creates a new builder on the silent or the default channel and sets the title, text, icons,
     * inbox style and blue light; callers then add the intent, sound and count before posting. On
     * Android O and later the matching channel is registered on every call. The silent channel has
     * low importance without sound or vibration; the default channel has high importance with
     * lights and vibration.
     */
    private void buildNotification(final String text, NotificationCompat.InboxStyle inboxStyle, boolean isSilent) {
        notificationBuilder = new NotificationCompat.Builder(alchemy, isSilent ? TELLME_SILENT_CHANNEL_ID : TELLME_DEFAULT_CHANNEL_ID);
        notificationBuilder.setContentTitle(alchemy.getString(R.string.notification_title));
        notificationBuilder.setContentText(text);
        notificationBuilder.setTicker(alchemy.getString(R.string.notification_ticker));
        notificationBuilder.setSmallIcon(R.drawable.alchemy_logo_small_silhoutte);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(alchemy.getResources(), R.drawable.alchemy_app_logo));
        notificationBuilder.setStyle(inboxStyle);
        notificationBuilder.setLights(Color.BLUE ,500, 500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(isSilent){
                NotificationChannel notificationChannel = new NotificationChannel(
                        TELLME_SILENT_CHANNEL_ID,
                        alchemy.getResources().getString(R.string.silent_notification_channel_title),
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }else{
                    NotificationChannel notificationChannel = new NotificationChannel(
                        TELLME_DEFAULT_CHANNEL_ID,
                        alchemy.getResources().getString(R.string.default_notification_channel_title),
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * POSTs the session id as a query parameter, with the app cookie, and stores the converted
     * session returned by the server. A reply starting with "Fail" is thrown and caught. A blank
     * reply, or a result of another type, changes nothing. Every failure is only printed, so
     * callers cannot tell whether the refresh happened.
     */
    public void updateChatSession(ChatSessionExtended chatSessionExtended) {
        String requestUrl = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/" + "get-chat-session.jsp?chatSessionId=" + chatSessionExtended.getId();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", alchemy.getCookie());
            InputStream inputStream = connection.getInputStream();
            String jsonData = new StreamUtils().convertStreamToString(inputStream);
            Log.d(TAG, "jsonData = " + jsonData);
            if (jsonData.startsWith("Fail")) throw new RemoteSystemFailureException("Incorrect Request");
            else if(! jsonData.trim().isEmpty()){
                GsonBuilder gsonBuilder = new GsonBuilder();
                // registers its type adapters on the builder
                GsonGeneralDeserializer gsonAlchemyEntryDeserializer = new GsonGeneralDeserializer(gsonBuilder);
                Gson gson = gsonBuilder.create();

                UpdaterService.JSONResponseChatSession jsonResponse = gson.fromJson(jsonData, UpdaterService.JSONResponseChatSession.class);
                // Only a reply whose type is "ChatSession" is applied.
                if("ChatSession".equals(jsonResponse.getType())){
                    Log.d(TAG, "ChatSession = " + jsonResponse.getResult());
                    ChatSession chatSession = jsonResponse.getResult();
                    ChatSessionExtended chatSessionExtendedProcessed = alchemy.getTellMeChatSessionData().chatSessionConverter(chatSession);
                    // The last entry is set to what alchemy.getCacheMessageText returns for the
                    // converted session before it is stored.
                    chatSessionExtendedProcessed.setLastEntry(alchemy.getCacheMessageText(chatSessionExtendedProcessed));
                    alchemy.getTellMeChatSessionData().updateChatSession(chatSessionExtendedProcessed);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteSystemFailureException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes the message-type texts by the ordinal of the type that alchemy.getMessageType
     * returns for the given string.
     */
    private String getEntryTypeText(String entryType){
        return alchemy.getMessageTypeRelatedTexts()[alchemy.getMessageType(entryType).ordinal()];
    }

    private String generateNotificationMessage(String chateeName, int unReadMessageCount, String lastEntryText){
        return alchemy.getString(R.string.notification_message, chateeName, unReadMessageCount, lastEntryText);
    }

    /**
     * Builds one inbox line per unread-session row, in cursor order: the name from column 2, the
     * count from column 11, and the last entry from columns 6, 7 and 54. Returns an empty list
     * when the cursor is null or has no rows.
     */
    public synchronized List<String> getAllNewRecords(){
        List<String> oldAtTop = new ArrayList<>();

        Cursor cursorAllUnreadMessage = alchemy.getTellMeChatSessionData().getNewMessagesChatSessionCursor();
        if(cursorAllUnreadMessage != null) {
            while (cursorAllUnreadMessage.moveToNext()) {
                String chateeName = cursorAllUnreadMessage.getString(2);
                Integer messageCount = cursorAllUnreadMessage.getInt(11);
                String entryText = cursorAllUnreadMessage.getString(6);
                String entryId = cursorAllUnreadMessage.getString(7);
                // Column 54 indexes AlchemyApplication.aMessageType to give the entry type label.
                String entryType = AlchemyApplication.aMessageType[cursorAllUnreadMessage.getInt(54)];
                // Empty entry text is replaced through getEntryTypeText only when the type label
                // is non-empty.
                if((entryText == null || entryText.isEmpty()) && entryType.length() > 0)
                    entryText = getEntryTypeText(entryId);

                // A label L and text T give "L T"; a null text leaves just the label.
                String lastMessage = entryType + (entryText == null ? "" : " " + entryText);
                // When column 20 holds zero, the column 5 string and a colon are put in front.
                if(cursorAllUnreadMessage.getInt(20) == 0) lastMessage = cursorAllUnreadMessage.getString(5) + ": " + lastMessage;
                oldAtTop.add(generateNotificationMessage(chateeName, messageCount, lastMessage));
            }
            cursorAllUnreadMessage.close();
        }
        return oldAtTop;
    }
}

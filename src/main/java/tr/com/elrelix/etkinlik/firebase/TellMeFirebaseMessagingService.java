/*
 * Receives Firebase Cloud Messaging pushes and applies them to the application's message store.
 * The JSON in the data map's body entry is parsed into a PushMessage keyed by the Firebase message
 * id, then dispatched. Call messages go to the incoming-call path; new, delivery, notify, delete
 * and heartbeat types go to the IAlchemyPushMessageListener callbacks, which this service
 * implements by converting the push into a RelationConversation and updating the application. Two
 * last-seen ids suppress immediate repeats. On creation it stores itself on the application
 * object, where MyJobService reads its listener.
 */
package tr.com.elrelix.etkinlik.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.IncomingCallActivity;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.telnet.client.helper.EnumTypeData;
import tr.com.elrelix.telnet.client.helper.EnumTypeMessage;
import tr.com.elrelix.telnet.client.json.GsonPushMessageDeserializer;
import tr.com.elrelix.telnet.client.model.PushMessage;
import tr.com.elrelix.telnet.client.observer.IAlchemyPushMessageListener;
import tr.com.elrelix.tools.helper.AMSConverter;
import tr.com.zalviro.R;

public class TellMeFirebaseMessagingService extends FirebaseMessagingService
        implements IAlchemyPushMessageListener {

    private static final String TAG = "TellMeFirebaseMessagingService";

    /**
     * Static, so one client serves every instance for the life of the process; created on the
     * first onCreate.
     */
    private static TelnetClient telnetClient;

    /**
     * Last id dispatched for the new, delivery, notify and heartbeat types alike. A message is
     * skipped only when its id equals the most recent of these.
     */
    private String lastNewMessageId;
    /**
     * Deletes keep their own last id, so they neither block nor are blocked by the id shared by
     * the other types.
     */
    private String lastDeletedMessageId;

    private AlchemyApplication alchemy;
    /**
     * Set to this in onCreate, so every dispatch in handleNow lands on this class's own listener
     * methods.
     */
    private IAlchemyPushMessageListener pushMessageListener;

    @Override
    public void onCreate() {
        super.onCreate();

        alchemy = (AlchemyApplication)getApplication();

        // MyJobService looks up its listener through this application field.
        alchemy.setTellMeFirebaseMessagingService(this);

        pushMessageListener = this;

        if (telnetClient == null) {
            telnetClient = new TelnetClient();
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Parsing and dispatch run synchronously inside this callback.
        handleNow(remoteMessage);
    }

    /**
     * Defers a message to MyJobService by putting it in the job extras under "remoteMessage". The
     * Firebase message id serves as the job tag.
     */
    private void scheduleJob(RemoteMessage remoteMessage) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        Bundle extras = new Bundle();
        extras.putParcelable("remoteMessage", remoteMessage);

        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag(remoteMessage.getMessageId())
                .setExtras(extras)
                .build();

        dispatcher.schedule(myJob);
    }


    /**
     * Parses the push message body and dispatches it by its type.
     */
    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(TAG, "Handling received message");
        // Unlike MyJobService, this path needs no notification payload; a missing body entry ends
        // handling.
        if (remoteMessage.getData() != null) {
            // Push Message is STRING
            String notificationMessage = remoteMessage.getData().get("body");
            Log.d(TAG, "Message Notification Body: " + notificationMessage);
            if (notificationMessage == null) {
                return;
            }

            GsonBuilder builder = new GsonBuilder();
            GsonPushMessageDeserializer deserializer = new GsonPushMessageDeserializer(builder);
            Gson gson = builder.create();
            PushMessage pushMessage = gson.fromJson(notificationMessage, PushMessage.class);
            // The Firebase message id overrides any id from the JSON, so the duplicate checks
            // compare delivery ids.
            pushMessage.setId(remoteMessage.getMessageId());
            // The call check comes first and tests the message type, not the data type, so calls
            // bypass every duplicate check.
            if (pushMessage.getTypeMessage() == EnumTypeMessage.Call.getOrdinal()) {
                onIncomingCall(pushMessage);
            }
            else if (pushMessage.getTypeData() == EnumTypeData.New.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastNewMessageId)) {
                    pushMessageListener.onNewMessage(pushMessage);
                    // Because these four types share lastNewMessageId, id m1 arriving as new and
                    // then again as heartbeat dispatches only the first.
                    lastNewMessageId = pushMessage.getId();
                }
            }
            // Notification of Delivery
            else if (pushMessage.getTypeData() == EnumTypeData.NotificationOfDelivery.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastNewMessageId)) {
                    pushMessageListener.onNotificationOfDelivery(pushMessage);
                    lastNewMessageId = pushMessage.getId();
                }
            }
            // Notification of Notify
            else if (pushMessage.getTypeData() == EnumTypeData.NotificationOfNotify.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastNewMessageId)) {
                    pushMessageListener.onNotificationOfNotify(pushMessage);
                    lastNewMessageId = pushMessage.getId();
                }
            }
            // Delete message
            else if (pushMessage.getTypeData() == EnumTypeData.Delete.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastDeletedMessageId)) {
                    // Only an immediate repeat of the same delete id is skipped.
                    pushMessageListener.onDeleteMessage(pushMessage);
                    lastDeletedMessageId = pushMessage.getId();
                }

            }
            // Heart Beat
            else if (pushMessage.getTypeData() == EnumTypeData.HeartBeat.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastNewMessageId)) {
                    pushMessageListener.onHeartBeat(pushMessage);
                    lastNewMessageId = pushMessage.getId();
                }

            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Builds a tap-to-open notification for MainActivity. FLAG_ONE_SHOT lets the PendingIntent
        // fire once, and notification id 0 makes each call replace the previous one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setCategory(channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /*
     * IAlchemyPushMessageListener
     */
    @Override
    public void onNewMessage(PushMessage pushMessage) {
        // Each listener callback converts the push into a RelationConversation and passes it to
        // the matching application method.
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        alchemy.addReceivedMessage(relationConversation);
    }

    @Override
    public void onUpdateMessage(PushMessage pushMessage) {
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        alchemy.updateExistingMessage(relationConversation);
    }

    @Override
    public void onNotificationOfDelivery(PushMessage pushMessage) {
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        alchemy.updateMessageDeliveryTime(relationConversation);
    }

    @Override
    public void onNotificationOfNotify(PushMessage pushMessage) {
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        alchemy.updateMessageNotifiedTime(relationConversation);
    }

    @Override
    public void onHeartBeat(PushMessage pushMessage) {

    }

    @Override
    public void onDeleteMessage(PushMessage pushMessage) {
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        alchemy.deleteMessage(relationConversation);
    }

    @Override
    public void onIncomingCall(PushMessage pushMessage) {
        RelationConversation relationConversation = AMSConverter.convertPushMessageToRelationConversation(pushMessage);
        // The caller is stored first, so it is already on the application when
        // IncomingCallActivity starts.
        alchemy.setActiveCallerMessage(relationConversation);
        // If the phone is already in a call, no call screen is shown; the call is only added to
        // the chat as a received message.
        if (!isCallActive(alchemy)) {
            Intent caller = new Intent(alchemy, IncomingCallActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP
            // reuses the call screen if it is already on top.
            caller.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            caller.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            alchemy.startActivity(caller);
        }
        else {
            // Add message to chat anyway
            alchemy.addReceivedMessage(relationConversation);
        }
    }

    @Override
    public void onCloseOrFail() {
        // Asks the application to set an alarm that restarts this service at the application's
        // interval.
        alchemy.createAlarmToStartServicePeriodically(TellMeFirebaseMessagingService.this, alchemy.getInterval());
    }

    /**
     * Whether the phone is currently in a call.
     */
    public boolean isCallActive(Context context){
        // Only MODE_IN_CALL counts, so a phone in MODE_RINGTONE or MODE_IN_COMMUNICATION reads as
        // not in a call. A missing AudioManager also gives false.
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.getMode() == AudioManager.MODE_IN_CALL;
    }

}

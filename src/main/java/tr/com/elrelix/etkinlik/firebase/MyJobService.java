/*
 * Firebase JobDispatcher job that takes a RemoteMessage from the job extras and routes it to the
 * push-message listener stored on the application object. The body entry of the message data is
 * parsed with Gson into a PushMessage, its id is replaced by the Firebase message id, and it goes
 * to one of four listener callbacks by data type. Other types, including deletes and calls, are
 * ignored here. lastMessageId suppresses an immediate repeat of the same id. All work runs
 * synchronously inside onStartJob.
 */
package tr.com.elrelix.etkinlik.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.telnet.client.helper.EnumTypeData;
import tr.com.elrelix.telnet.client.json.GsonPushMessageDeserializer;
import tr.com.elrelix.telnet.client.model.PushMessage;
import tr.com.elrelix.telnet.client.observer.IAlchemyPushMessageListener;

public class MyJobService extends JobService {

    /**
     * Id of the last dispatched message, shared by all four types. Only a repeat of that single id
     * is dropped, so ids A, B, A dispatch A twice.
     */
    private String lastMessageId;

    private static final String TAG = "MyJobService";

    private AlchemyApplication alchemy;

    @Override
    public void onCreate() {
        super.onCreate();

        alchemy = (AlchemyApplication)getApplication();
    }

    /**
     * Reads the listener the application currently holds. With none stored, handleMessage logs an
     * error and drops the message.
     */
    private IAlchemyPushMessageListener getPushMessageListener() {
        return alchemy.getTellMeFirebaseMessagingService();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");

        // Expects the message under the "remoteMessage" extra, the key that scheduleJob in
        // TellMeFirebaseMessagingService uses.
        RemoteMessage remoteMessage = (RemoteMessage)jobParameters.getExtras().get("remoteMessage");

        handleMessage(remoteMessage);

        // false tells the dispatcher the work is already finished, so no jobFinished call is
        // needed.
        return false;
    }

    private void handleMessage(RemoteMessage remoteMessage) {
        IAlchemyPushMessageListener pushMessageListener = getPushMessageListener();
        if (pushMessageListener == null) {
            Log.e(TAG, "No Push Message Listener Service");
            return;
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Push Message is STRING
            String notificationMessage = remoteMessage.getData().get("body");
            Log.d(TAG, "Message Notification Body: " + notificationMessage);
            // Parsing happens only when a notification payload exists, yet the JSON itself is read
            // from the body entry of the data map.
            GsonBuilder builder = new GsonBuilder();
            // Built from the builder before create(), so anything it registers on the builder is
            // part of the resulting Gson.
            GsonPushMessageDeserializer deserializer = new GsonPushMessageDeserializer(builder);
            Gson gson = builder.create();
            PushMessage pushMessage = gson.fromJson(notificationMessage, PushMessage.class);
            // The Firebase message id overrides any id from the JSON, so duplicate checks compare
            // delivery ids.
            pushMessage.setId(remoteMessage.getMessageId());
            // New Data Type
            if (pushMessage.getTypeData() == EnumTypeData.New.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastMessageId)) {
                    pushMessageListener.onNewMessage(pushMessage);
                    lastMessageId = pushMessage.getId();
                }
            }
            // Notification of Delivery
            else if (pushMessage.getTypeData() == EnumTypeData.NotificationOfDelivery.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastMessageId)) {
                    pushMessageListener.onNotificationOfDelivery(pushMessage);
                    lastMessageId = pushMessage.getId();
                }
            }
            // Notification of Notify
            else if (pushMessage.getTypeData() == EnumTypeData.NotificationOfNotify.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastMessageId)) {
                    pushMessageListener.onNotificationOfNotify(pushMessage);
                    lastMessageId = pushMessage.getId();
                }
            }
            // Heart Beat
            else if (pushMessage.getTypeData() == EnumTypeData.HeartBeat.getOrdinal()) {
                // No duplicates
                if (!pushMessage.getId().equals(lastMessageId)) {
                    pushMessageListener.onHeartBeat(pushMessage);
                    lastMessageId = pushMessage.getId();
                }

            }


        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the dispatcher not to reschedule a job that is stopped early.
        return false;
    }

}

/*
 * Firebase instance-id service that stores itself on the application object when created. On
 * Android O and later it also runs as a foreground service with a minimal notification. When
 * Firebase reports a new or refreshed token, the token is passed on a background thread to the
 * application's UpdaterService through onRegister, if such a service is present.
 */
package tr.com.elrelix.etkinlik.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.service.UpdaterService;

public class TellMeFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    private AlchemyApplication alchemy;

    @Override
    public void onCreate() {
        super.onCreate();

        alchemy = (AlchemyApplication)getApplication();

        startServiceOreoCondition();

        alchemy.setTellMeFirebaseInstanceIDService(this);
    }

    // On Android O and later, runs as a foreground service on a silent notification channel
    private void startServiceOreoCondition() {
        // From API 26 a foreground service must show a notification. A channel with
        // IMPORTANCE_NONE plus PRIORITY_MIN keeps that notification as unobtrusive as the platform
        // allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_service";
            String channelName = "My Background Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so repeated
            // onCreate calls keep a single channel.
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            int NOTIFICATION_ID = 101;
            startForeground(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Called if InstanceID token is updated, including when it is first generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }
    /**
     * Hands the token to the updater service, if one is running.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        // Runs on a pool thread. If no UpdaterService is registered when the task runs, the token
        // is dropped without retry.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UpdaterService updaterService = alchemy.getUpdaterService();
                if (updaterService != null) {
                    updaterService.onRegister(token);
                }
            }
        });
    }
}

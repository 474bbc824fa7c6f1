/*
 * Base service that caches the application as AlchemyApplication in onCreate. It also offers a
 * helper that, on Android 8.0 (API 26) and later, registers a silent notification channel and
 * moves the service to the foreground with a minimal notification. On older versions the helper
 * does nothing.
 */
package tr.com.elrelix.base.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import tr.com.elrelix.base.AlchemyApplication;

public abstract class AlchemyBaseService extends Service {
    protected AlchemyApplication alchemy;

    @Override
    public void onCreate() {
        // Subclasses that override onCreate must call super first, or alchemy stays null.
        this.alchemy = (AlchemyApplication) getApplication();
    }

    protected void startServiceOreoCondition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "my_service";
            // IMPORTANCE_NONE keeps the channel from making sound or showing the notification as a
            // popup.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "My Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            // startForeground needs a non-zero notification id, and 101 is used for every
            // subclass.
            startForeground(101, notification);
        }
    }
}

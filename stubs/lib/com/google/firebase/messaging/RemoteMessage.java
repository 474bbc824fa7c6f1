// Stand-in for Firebase Cloud Messaging's RemoteMessage: a pushed message that carries the
// sender, id, data map and notification it was made with. Parcelable, so it can travel in a Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {

    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The constructor is public here, while in Firebase the library builds messages. getData there
     * never gives null, but here it returns whatever map was passed in, null included.
     */
    public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {

        /**
         * There are no getters here, unlike Firebase's Notification, which offers getTitle and
         * getBody.
         */
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(from);
        out.writeString(messageId);
        Bundle bundle = null;
        if (data != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        out.writeBundle(bundle);
        out.writeInt(notification == null ? 0 : 1);
        if (notification != null) {
            out.writeString(notification.title);
            out.writeString(notification.body);
        }
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            String from = in.readString();
            String messageId = in.readString();
            Bundle bundle = in.readBundle(RemoteMessage.class.getClassLoader());
            Map<String, String> data = null;
            if (bundle != null) {
                data = new HashMap<String, String>();
                for (String key : bundle.keySet()) {
                    data.put(key, bundle.getString(key));
                }
            }
            Notification notification = null;
            if (in.readInt() == 1) {
                notification = new Notification(in.readString(), in.readString());
            }
            return new RemoteMessage(from, messageId, data, notification);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}

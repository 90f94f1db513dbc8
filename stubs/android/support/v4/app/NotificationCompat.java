/* Stand-in for the support library's NotificationCompat: a plain local replacement, not the real library. */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds notifications with the framework's Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {
        /** The channel used on Android 8.0 and later, where a notification needs one. */
        static final String DEFAULT_CHANNEL_ID = "default";
        private static final String DEFAULT_CHANNEL_NAME = "Default";

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // Unlike the support library's Builder(Context), which sets no channel, this builder
            // creates a "default" channel on Android 8.0 and later and builds every notification
            // on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // Creating a channel that already exists does nothing.
                    manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
                }
                builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}

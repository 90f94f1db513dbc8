/*
 * Shows a short toast and an ongoing status-bar notification when cobrowsing becomes active, and
 * an ending toast plus removal of that notification when it becomes inactive. Every text and the
 * icon are looked up by resource name through ResourceHelper, so the host app's resources must
 * define them. The cobrowseActive flag makes onCobrowseInactive act only after an earlier
 * onCobrowseActive, so repeated inactive calls show nothing more.
 */
package com.mivotor.assist.sdk.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistCobrowseListenerDefaultImpl implements AssistCobrowseListener {

    private static final String TAG = AssistCobrowseListenerDefaultImpl.class.getSimpleName();
    private static final String NOTIFICATION_ICON_NAME = "assist64";
    /**
     * The same id is used to post and to cancel, so a repeated onCobrowseActive replaces the
     * notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 1000;
    private static final String COBROWSE_STARTED_TEXT_KEY = "cobrowse_started_text";
    private static final String COBROWSE_ENDED_TEXT_KEY = "cobrowse_ended_text";

    private static final String COBROWSE_NOTIFICATION_TITLE_KEY = "cobrowse_notifcation_title";
    private static final String COBROWSE_NOTIFICATION_TEXT_KEY = "cobrowse_notifcation_text";

    private Context context;
    /**
     * Resolved once in the constructor, so the drawable must exist when this listener is created.
     */
    private final int notificationIconId; 
    /**
     * Set by onCobrowseActive and cleared only by onCobrowseInactive.
     */
    private boolean cobrowseActive;

    public AssistCobrowseListenerDefaultImpl(Context context) {
        this.context = context;
        this.notificationIconId = ResourceHelper.getDrawableId(context, NOTIFICATION_ICON_NAME);
    }

    @Override
    public void onCobrowseActive() {
        Log.i(TAG, "onCobrowseStarted fired");
        this.cobrowseActive = true;
        showCobrowseActiveToast();
        showCobrowseNotification();
    }

    private void showCobrowseNotification() {
        String notificationTitle = context.getResources().getString(ResourceHelper.getStringId(context,
                COBROWSE_NOTIFICATION_TITLE_KEY));
        String notificationText = context.getResources().getString(ResourceHelper.getStringId(context,
                COBROWSE_NOTIFICATION_TEXT_KEY));

        // The ongoing flag keeps the user from swiping it away, so cancelCobrowseNotification is
        // how it is removed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(this.notificationIconId)
                .setOngoing(true)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      
        Notification notif = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notif);
    }

    private void showCobrowseActiveToast() {
        String toastActiveString = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_STARTED_TEXT_KEY));
        Toast toast = Toast.makeText(context,
                toastActiveString, Toast.LENGTH_SHORT);
        toast.show();
    }


    @Override
    public void onCobrowseInactive() {
        Log.i(TAG, "onCobrowseStopped fired, cobrowseActive=" + cobrowseActive);
        // With no prior active call this does nothing, so neither the ending toast nor the cancel
        // happens.
        if (cobrowseActive) {
            this.cobrowseActive = false;
            showCobrowseInactiveToast();
            cancelCobrowseNotification();
        }
    }

    private void showCobrowseInactiveToast() {
        String cobrowseInactive = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_ENDED_TEXT_KEY));
        Toast toast = Toast.makeText(context,
                cobrowseInactive, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void cancelCobrowseNotification() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}

/*
 * Handles incoming push messages on top of the GCM listener base class. For every message it sends
 * an app-wide broadcast with the message's site and worker ids. Only when the payload also carries
 * an auto_checkout entry does it post a notification that opens MainActivity. sendNotification is
 * reached only from onMessageReceived, and it sets the notification manager field just before
 * using it.
 */
package com.meltevel.lokitime;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import co.mobiwise.fastgcm.GCMListenerService;

import android.util.Log;

public class GcmReceiverService extends GCMListenerService {
    /**
     * Every notification is posted under this single id, so a new auto-checkout notice replaces
     * the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    final String TAG = "GcmBroadcastReceiver";
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The base class handling runs before this class adds the broadcast and notification.
        super.onMessageReceived(from, data);
        Log.i("Notification", "Got Notification");
        Intent mIntent = new Intent(Constants.ACTION_NOTIFICATION);
        // Bundle.getString returns null for a missing key, so receivers of the broadcast can get
        // null ids.
        String site_id = data.getString("site_id");
        String worker_id = data.getString("worker_id");
        mIntent.putExtra("site_id", site_id);
        mIntent.putExtra("worker_id", worker_id);
        // Sent through the application context, so any receiver registered for ACTION_NOTIFICATION
        // gets it, whatever screen is open.
        getApplicationContext().sendBroadcast(mIntent);
        Log.d(TAG, "Notification Received");
        // Messages without auto_checkout stop after the broadcast and show nothing to the user.
        if (data.getString("auto_checkout") != null) {
            sendNotification(getApplicationContext(), data.getString("auto_checkout"));
        }
    }

    private void sendNotification(Context context, String msg) {
        mNotificationManager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);

        // Launches MainActivity
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);


        // The collapsed view shows the title and the first description. The expanded big-text view
        // shows that same text with the second description as its summary line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setContentTitle(context.getString(R.string.auto_checkout_push_title))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(context.getString(R.string.auto_checkout_push_description1))
                                .setSummaryText(context.getString(R.string.auto_checkout_push_description2)))
                        .setContentText(context.getString(R.string.auto_checkout_push_description1))
                        .setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


    }
}

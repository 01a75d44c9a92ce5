/*
 * Turns an incoming broadcast's "alert" string extra into a status-bar notification that, when
 * tapped, opens the Kiosk activity in a fresh task. onReceive reads the extra, passes it to
 * showNotification, then reports RESULT_OK back to the broadcast sender.
 */
package com.allalin.kiosk.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.R;

public class PushBroadcastReceiver extends BroadcastReceiver {

    final static String TAG = "com.allalin.kiosk.push.PushBroadcastReceiver";
    Context ctx;

    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        TMLog.i(getClass(), "onReceive message ");

        // The extra may be absent, giving null, which showNotification replaces with a fixed
        // title.
        String alert = intent.getStringExtra("alert");

        showNotification(context, alert);

        setResultCode(Activity.RESULT_OK);
    }

    private void showNotification(Context context, String alert) {

        Intent kiosk = new Intent(context, Kiosk.class);
        // A receiver context has no activity task, so NEW_TASK is required; CLEAR_TASK also
        // discards any activities already in that task before Kiosk starts.
        kiosk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // prepare intent which is triggered if the
        // notification is selected
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, kiosk, 0);

        mBuilder = new NotificationCompat.Builder(context);
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if(alert == null || alert.equals("")) {
            mBuilder.setContentTitle("Received notification");
        } else {
            mBuilder.setContentTitle(alert);
        }
        // Alternating off/on durations in milliseconds: wait 500, vibrate 200, pause 200, vibrate
        // 500.
        long[] pattern = { 500, 200, 200, 500 };
        mBuilder.setVibrate(pattern);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setSubText("");
        // A fixed ID means each new alert replaces the previous notification instead of stacking.
        int NOTIFICATION_ID = 0;
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }
}

package com.allalin.kiosk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.allalin.kiosk.Kiosk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.allalin.androidreader.ReaderTestSupport.resetReader;
import static com.allalin.androidreader.ReaderTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

    /** A push message (as the push service sends it) gives a notification titled by its alert that opens the kiosk. */
    @Test
    public void aPushMessageNotifiesAndItsTapOpensTheKiosk() {
        resetReader();
        assertEquals("A new issue is out", push("A new issue is out"));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Kiosk.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // without an alert, or with an empty one, the notification has a generic title, and replaces the previous one
        assertEquals("Received notification", push(null));
        assertEquals("Received notification", push(""));
        int pushes = 0;
        for (StatusBarNotification shown : manager().getActiveNotifications()) if (shown.getId() == 0) pushes++;
        assertEquals(1, pushes);
    }

    private static String push(String alert) {
        Context context = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        if (alert != null) message.putExtra("alert", alert);
        context.sendOrderedBroadcast(message, null);
        settle();
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Notification notification() {
        List<Notification> all = shadowOf(manager()).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

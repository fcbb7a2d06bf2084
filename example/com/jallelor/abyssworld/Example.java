/*
 * Runs the whole notification round trip once under Robolectric and prints each stage: the key
 * hash of a made-up signing certificate, the alarms AbyssLib schedules from one record string, the
 * notification posted when the first alarm fires, and the counts left after the game resumes. All
 * stages share one activity and its alarm and notification services. They must run in this order,
 * because firing needs the scheduled alarms and resuming cancels what the earlier stages created.
 */
package com.jallelor.abyssworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Log;

import com.jallelor.absw.Native;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the engine's part and the game scripts' part under Robolectric.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // Sends android.util.Log output, including the stub's UnitySendMessage lines, to the
        // console next to the println results.
        ShadowLog.stream = System.out;

        // The engine starts its activity; the host's signing certificate is given here.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Puts this certificate into Robolectric's package info for the app, so printHashKey has
        // these bytes to hash.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("example signing certificate".getBytes())};
        System.out.println("key hash: " + Native.printHashKey(activity));

        // The game goes to the background and schedules its notifications.
        long now = System.currentTimeMillis() / 1000;
        // A fired alarm posts only when IsRunning has been stored as false; the tests show nothing
        // is posted while it is unset or true.
        AbyssLib.instance().SetRunning(false);
        // Records are joined by '&' and each reads code,fireSeconds,title,body; the tests show a
        // record with fire time 0 gets no alarm, so only codes 1 and 2 are printed.
        AbyssLib.instance().addNotification("1," + (now + 60) + ",Come back,Your crew is rested&2," + (now + 3600)
                + ",Chest ready,Open your chest&3,0,Never,Not scheduled");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved extras carry fireDate, alertAction, alertBody and requestCode.
            System.out.println("scheduled at " + alarm.triggerAtTime + ": " + shadowOf(alarm.operation).getSavedIntent().getExtras());
        }

        // The first alarm fires while another process is in the foreground.
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.example.other", 1, null);
        // Posting is also skipped when the app's own package is the foreground process, so another
        // package must be in front.
        other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        // Fires the earliest alarm, code 1. Idling the main looper then delivers the broadcast, so
        // the notification exists before it is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        // The game resumes.
        AbyssLib.instance().SetRunning(true);
        // Cancels the alarms for codes 1 and 2; Resume then clears every shown notification.
        AbyssLib.instance().ClearPendingIntents(new int[] {1, 2});
        AbyssLib.instance().Resume();
        System.out.println("after resume: " + alarms.getScheduledAlarms().size() + " scheduled, "
                + shadowOf(notifications).size() + " shown");
    }
}

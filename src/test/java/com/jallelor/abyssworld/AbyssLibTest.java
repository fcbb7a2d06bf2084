/*
 * Checks how AbyssLib schedules alarms from record strings, when a fired alarm becomes a
 * notification and where its tap leads, and what Native.printHashKey returns. Each test starts
 * from a fresh singleton and a new UnityPlayerActivity. It schedules through addNotification or
 * SetAlarm, drives the alarms with Robolectric's shadow alarm manager, and inspects the shadow
 * notification manager. The helpers set the foreground process, fire the earliest alarm and drain
 * the main looper, and pull the tap intent of the single posted notification.
 */
package com.jallelor.abyssworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;

import com.jallelor.absw.Native;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AbyssLibTest {
    /**
     * Fire time in seconds, above Integer.MAX_VALUE, so the trigger assertions pass only if
     * AbyssLib reads the time as a long.
     */
    private static final long LATER = 4_000_000_000L;

    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Without this reset, instance() would keep the activity from an earlier test, and
        // instanceBindsToTheUnityActivity would fail.
        AbyssLib._instance = null;
        // setup() runs onCreate, which makes this activity UnityPlayer.currentActivity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Replaces the whole process list with one foreground entry; passing the app's package name
     * makes the app count as in front.
     */
    private void inForeground(String processName) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(processName, 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void fireNext() {
        // fireAlarm sends the alarm's PendingIntent, but the receiver runs only when the main
        // looper is idled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tapIntent() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must remain, so any notification posted before the alarm must
        // be gone by then.
        assertEquals(1, posted.size());
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void instanceBindsToTheUnityActivity() {
        assertSame(activity, AbyssLib.instance().getActivity());
    }

    @Test
    public void addNotificationSchedulesOneExactAlarmPerRecordWithItsExtras() {
        // Three records, but code 9 has fire time 0 and must not be scheduled, which leaves 2
        // alarms.
        AbyssLib.instance().addNotification("7," + LATER + ",Open,Hello&8," + (LATER + 60) + ",Go,There&9,0,Never,Skipped");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The earliest alarm is code 7 at LATER.
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        // Seconds become milliseconds: 4_000_000_000 gives 4_000_000_000_000.
        assertEquals(LATER * 1000, first.triggerAtTime);
        Intent intent = shadowOf(first.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // fireDate holds the seconds as text, not the millisecond trigger.
        assertEquals(String.valueOf(LATER), intent.getStringExtra("fireDate"));
        assertEquals("Open", intent.getStringExtra("alertAction"));
        assertEquals("Hello", intent.getStringExtra("alertBody"));
        assertEquals(7, intent.getIntExtra("requestCode", 0));
    }

    @Test
    public void aLaterRecordWithTheSameCodeReplacesTheAlarm() {
        // Both calls use request code 7, so the second must replace the first and not add a second
        // alarm.
        AbyssLib.instance().SetAlarm(activity, "7," + LATER + ",Open,Hello");
        AbyssLib.instance().SetAlarm(activity, "7," + (LATER + 60) + ",Open,Again");

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The surviving alarm is the later one, at (LATER + 60) * 1000.
        assertEquals((LATER + 60) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void setRunningStoresIsRunning() {
        // IsRunning is stored in the private preferences file named "Running".
        SharedPreferences prefs = activity.getSharedPreferences("Running", Context.MODE_PRIVATE);
        AbyssLib.instance().SetRunning(false);
        assertFalse(prefs.getBoolean("IsRunning", true));
        AbyssLib.instance().SetRunning(true);
        assertTrue(prefs.getBoolean("IsRunning", false));
    }

    @Test
    public void firedAlarmInTheBackgroundPostsOneNotificationThatOpensTheActivity() {
        // This notification, id 99, is showing beforehand; tapIntent's single-notification check
        // proves the receiver removed it.
        notifications.notify(99, new Notification());
        AbyssLib.instance().SetRunning(false);
        AbyssLib.instance().addNotification("7," + LATER + ",Open,Hello");
        inForeground("com.example.other");

        fireNext();

        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Open", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_local_notification, n.getSmallIcon().getResId());
        assertEquals("channel", n.getChannelId());
        Intent tap = tapIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
        // FLAG_NO_CREATE gives null when no matching PendingIntent exists, so firing must also
        // cancel the alarm's own broadcast intent for code 7.
        assertNull(PendingIntent.getBroadcast(activity, 7, new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void withNoLiveActivityTheTapOpensTheLaunchIntent() {
        AbyssLib.instance().SetRunning(false);
        AbyssLib.instance().addNotification("7," + LATER + ",Open,Hello");
        inForeground("com.example.other");
        // No live engine activity, so the tap must fall back to the app's launch intent, which
        // carries the LAUNCHER category.
        UnityPlayer.currentActivity = null;

        fireNext();

        Intent tap = tapIntent();
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedInTheForegroundWhileRunningOrBeforeSetRunning() {
        // Three alarms that fire in order LATER, +1, +2, one for each case below.
        AbyssLib.instance().addNotification("1," + LATER + ",A,a&2," + (LATER + 1) + ",B,b&3," + (LATER + 2) + ",C,c");
        inForeground("com.example.other");
        // Unset IsRunning counts as running here, so nothing may be posted.
        fireNext(); // IsRunning never set
        AbyssLib.instance().SetRunning(true);
        fireNext();
        AbyssLib.instance().SetRunning(false);
        // The app's own package is now in front, so posting is suppressed even though IsRunning is
        // false.
        inForeground(activity.getPackageName());
        fireNext();

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void resumeCancelsTheNamedAlarmsAndClearsNotifications() {
        AbyssLib.instance().addNotification("1," + LATER + ",A,a&2," + (LATER + 1) + ",B,b&3," + (LATER + 2) + ",C,c");
        notifications.notify(99, new Notification());

        // Only codes 1 and 2 are cancelled; code 3 stays scheduled.
        AbyssLib.instance().ClearPendingIntents(new int[] {1, 2});
        // Resume clears every notification, including id 99, which AbyssLib never posted.
        AbyssLib.instance().Resume();

        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("requestCode", 0));
    }

    @Test
    public void printHashKeyGivesTheBase64OfTheCertificatesSha1OrEmptyWhenLookupFails() throws Exception {
        byte[] certificate = "test certificate".getBytes();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        // The expected key hash is the standard Base64 of the certificate's SHA-1, followed by a
        // newline.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n";
        assertEquals(expected, Native.printHashKey(activity));

        // With the package gone, the lookup fails, and printHashKey must return "" instead of
        // throwing.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertEquals("", Native.printHashKey(activity));
    }
}

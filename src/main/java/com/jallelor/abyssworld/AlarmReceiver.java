/*
 * Receives the broadcasts that AbyssLib.SetAlarm schedules and turns them into notifications. On
 * Android O and later, onReceive registers the high-importance channel, then reads the extras and
 * cancels the alarm's PendingIntent. It then hands the action and body to ShowNotify. ShowNotify
 * posts only when the package is not the foreground process and the "Running" preference is false.
 * Its tap target reopens the activity class AbyssLib reports, or the package's launch activity
 * when there is none.
 */
package com.jallelor.abyssworld;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Assigned in onReceive, so calling ShowNotify before onReceive throws NullPointerException.
     */
    NotificationManager mNotiManager;
    /**
     * Built only on API 26 and later, so it stays null below; each use sits behind the same SDK
     * check.
     */
    NotificationChannel mChannel;

    /**
     * Used by both the channel and the notification builders, so they must match for notifications
     * to appear on Android O and later.
     */
    String channelID = "channel";
    String channelName = "Channel Name";

    public AlarmReceiver()
    {
        super();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            // In the pattern, the first value is the wait before vibrating and the second is how
            // long it vibrates, both in milliseconds.
            mChannel.setVibrationPattern(new long[]{1000, 1000});
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // This compares object identity, not IDs. Recreating a channel whose ID already exists
            // does not reset its importance or vibration.
            if(mNotiManager.getNotificationChannel(channelID)!=mChannel)

                mNotiManager.createNotificationChannel(mChannel);
        }

        String[] extras = new String[3];
        extras[0] = intent.getStringExtra("fireDate");
        extras[1] = intent.getStringExtra("alertAction");
        extras[2] = intent.getStringExtra("alertBody");
        // The default of 0 applies when the intent carries no request code.
        int requestCode = intent.getIntExtra("requestCode", 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Flags 0 returns the PendingIntent matching this code and intent, so the alarm SetAlarm
        // registered is removed. After this, Resume's probe for the code reports false.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        am.cancel(pi);
        pi.cancel();

        // A missing extra makes the message null, and Log.d throws on a null message.
        Log.d("Abyss" , extras[0]);
        Log.d("Abyss" , extras[1]);
        Log.d("Abyss" , extras[2]);
                        
        // The alertAction extra becomes the title and alertBody the text.
        ShowNotify(requestCode, extras[1], extras[2], context);
    }

    /**
     * The request code is reused as notification ID and PendingIntent request code.
     */
    public void ShowNotify(int requestCode, String title, String msg, Context ctx) {

        String a_strCurrentProcess = "";
        SharedPreferences prefs = ctx.getSharedPreferences("Running", Context.MODE_PRIVATE);

        Log.d("prefs2 value", (ctx.getSharedPreferences("Running", Context.MODE_PRIVATE)).toString());

        // Defaults to true, so nothing is posted until SetRunning(false) has stored the key.
        boolean IsRunning = prefs.getBoolean("IsRunning", true);

        Log.d(" IsRunning", String.valueOf(IsRunning));

        ActivityManager actMgr    = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The loop assumes a non-null list; the first foreground entry found wins.
        List<RunningAppProcessInfo> procs   = actMgr.getRunningAppProcesses();

        for(RunningAppProcessInfo proc : procs)
        {
            if (proc.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                a_strCurrentProcess = proc.processName;
                break;
            }
        }
        Log.d("LocalNotification" , a_strCurrentProcess);
        Log.d("LocalNotification" , ctx.getPackageName());
        // Nothing is posted while the app's own process is in the foreground, whatever the
        // preference says.
        if(a_strCurrentProcess.equals(ctx.getPackageName()))
        {
            Log.d("LocalNotification" , "Active Application");
            return;
        }

        Log.d("LocalNotification" , "PackageName : " + ctx.getPackageName());

        if( !IsRunning )
        {
            boolean isAppOn = false;

            // instance() creates the singleton when absent and never returns null, so this test
            // turns only on whether getActivity finds an activity.
            if(AbyssLib.instance()!=null && AbyssLib.instance().getActivity()!=null)
            	isAppOn=true;
            
            
            String pack = ctx.getPackageName();
            Resources res = ctx.getResources();

            // getIdentifier returns 0 when the resource is missing, giving a URI that ends in
            // "/0".
            Uri soundUri = Uri.parse("android.resource://" + pack + "/" + res.getIdentifier("push_sound", "raw",pack));
            int appIcon = res.getIdentifier("app_icon", "mipmap",pack);


            if( isAppOn == true ) 
            {
                // SINGLE_TOP lets an existing top instance of that activity receive the intent
                // instead of starting another copy.
                Intent startApplication    = new Intent("android.intent.action.MAIN");
                startApplication.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startApplication.setClass(ctx.getApplicationContext(), AbyssLib.instance().getActivity().getClass() );
                startApplication.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Each request code gets its own content intent, so taps on different alarms are
                // not merged.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestCode, startApplication, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification n  = new NotificationCompat.Builder(ctx,channelID)
                        .setSmallIcon(R.drawable.ic_local_notification)
                        .setDefaults( Notification.DEFAULT_ALL )
                        .setAutoCancel( true )

                        .setLargeIcon(BitmapFactory.decodeResource(res, appIcon))

                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{1000,1000})
                        .setSound(soundUri)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build();

                mNotiManager.cancelAll(); //알람 4개 생성해도 하나씩 띄우기 위한 코드
                mNotiManager.notify(requestCode, n);
            }
            else
            {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and the next line then throws NullPointerException.
                Intent launchIntent = ctx.getApplicationContext().getPackageManager().getLaunchIntentForPackage(ctx.getApplicationInfo().packageName);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestCode, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification n = new NotificationCompat.Builder(ctx,channelID) 
                        .setDefaults( Notification.DEFAULT_ALL ) 
                        .setAutoCancel( true ) 
                        .setSmallIcon(R.drawable.ic_local_notification) 
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_local_notification)) 
                        .setContentTitle(title)
                        .setContentText(msg) 
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{1000,1000}) 
                        .setSound(soundUri) 
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT) 
                        .build(); 

                mNotiManager.cancelAll(); //알람 4개 생성해도 하나씩 띄우기 위한 코드
                mNotiManager.notify(requestCode, n);
            }
        }        
    }
}

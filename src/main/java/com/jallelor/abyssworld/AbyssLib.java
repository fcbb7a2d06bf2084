/*
 * Bridges a Unity player to Android alarms and notifications. A lazily created singleton finds
 * UnityPlayer.currentActivity by reflection and falls back to the _activity field. addNotification
 * splits a '&'-separated list, and SetAlarm turns each comma-separated entry into one RTC wakeup
 * broadcast to AlarmReceiver, keyed by its request code. ClearPendingIntents records which codes
 * Resume later cancels, and Resume also clears every posted notification. SetRunning stores the
 * "Running" preference that AlarmReceiver reads before posting.
 */
package com.jallelor.abyssworld;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AbyssLib {	
	public static AbyssLib _instance = null;	
	/**
	 * Fallback for getActivity; this class never assigns it, so it stays null unless other code
	 * sets it.
	 */
	public Activity _activity;
	
	private Field _unityPlayerActivityField;
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	
	/**
	 * Only ClearPendingIntents fills this list, and only Resume reads it; SetAlarm does not add
	 * the codes it schedules.
	 */
	private List<Integer> alarmRequestCodes;
	
	public static AbyssLib instance() 
	{
		if(_instance == null) 
		{
			_instance = new AbyssLib();
		}
		return _instance;
	}
		
	public AbyssLib()
	{	
		try 
		{
			// Each lookup depends on the previous one, so an early failure leaves the later
			// reflection fields null and getActivity uses _activity.
			_unityPlayerClass = Class.forName ("com.unity3d.player.UnityPlayer");		
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} 
		catch (ClassNotFoundException e)
		{
			Log.i(TAG(),"could not find UnityPlayer class: " + e.getMessage());			
	    }
		catch (NoSuchFieldException e)
		{
			Log.i(TAG(),"could not find currentActivity field: " + e.getMessage());			
	    }
		catch (Exception e)
		{
			Log.i(TAG(),"unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());			
	    }
		// Placed after the try so the list exists even when the Unity classes are absent.
		alarmRequestCodes = new ArrayList<Integer>();
	}
	
	public Activity getActivity() 
	{
		if(_unityPlayerActivityField != null) 
		{
			try 
			{
				// currentActivity is static, so the object passed to get is ignored.
				return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
			}
			catch(Exception e)
			{
				Log.i(TAG(),"error getting currentActivity" + e.getMessage());
				Log.i(TAG(),"error getting currentActivity" + e.getStackTrace());				
			}	
		}		
		// Reached when the field was never found or reading it threw.
		return _activity;
	}	
	
	public void Resume()
	{
		//기존 Notification 제거한다.
		NotificationManager notificationManager = (NotificationManager)AbyssLib.instance().getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();
	    
	    AlarmManager alarmManager = (AlarmManager)AbyssLib.instance().getActivity().getSystemService(Context.ALARM_SERVICE);

	    //AlarmManager 제거한다.
            int a_nIndex = 0;
            boolean a_bExistFlag = false;
            // An empty list, for example before any ClearPendingIntents call, cancels no alarms.
            if(alarmRequestCodes.size() != 0)
            {
            for (a_nIndex = 0; a_nIndex < alarmRequestCodes.size( ); a_nIndex++) {
            	int requestCode = alarmRequestCodes.get(a_nIndex);

                // FLAG_NO_CREATE only probes and returns null if no match exists. Matching uses
                // the request code and the target component but not extras, so this bare intent
                // finds the one SetAlarm built.
                a_bExistFlag = null != PendingIntent.getBroadcast(getActivity(), requestCode, new Intent(getActivity(),  AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
                Log.d("BeforeCancle AM", requestCode + "   " + a_bExistFlag);
                if(!a_bExistFlag) {
                    continue;
                }

                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.putExtra("requestCode", requestCode);

                // The new PendingIntent has the same identity as the scheduled one, which is what
                // alarmManager.cancel matches. pendingIntent.cancel then makes the probe below
                // report false.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
            
           
            // This second pass only logs, after cancelling, whether each code still has a
            // PendingIntent.
            for(int i=0; i < alarmRequestCodes.size(); i++){	
        		a_bExistFlag = null != PendingIntent.getBroadcast(getActivity(), alarmRequestCodes.get(i), new Intent(getActivity(),  AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        		
        		Log.d("AfterCancle AM", alarmRequestCodes.get(i) +   "   " + a_bExistFlag);
            }
            }
	}
	
	
	public void addNotification(String str)
	{
		Log.d(TAG(),	str);
		// For example, "3,90,Go,Hi&4,180,Go,Bye" gives two SetAlarm calls. A trailing '&' is
		// dropped by split, but an empty middle segment reaches SetAlarm and throws there.
		String[] strArr = str.split("&");
		
		for(int i = 0; i<strArr.length; i++){	
			  SetAlarm(getActivity(), strArr[i] );
		  }
	}
	
	
	public void  SetAlarm(Context context, String str) {
		// Expects the fields request code, fire time in epoch seconds, action and body. Fewer than
		// four throw ArrayIndexOutOfBoundsException at the logs, and extra commas push the rest of
		// the body into ignored fields.
		String[] strArr = str.split(",");
		
		Log.d(TAG(),strArr[0]);
		Log.d(TAG(),strArr[1]);
		Log.d(TAG(),strArr[2]);
		Log.d(TAG(),strArr[3]);
		
		long p_currentTime = System.currentTimeMillis();
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(p_currentTime);//Current Time
		
		long fireTime;
		
		// Seconds become milliseconds: "90" gives 90000. A non-number throws
		// NumberFormatException, and 0 skips scheduling entirely.
		fireTime = Long.valueOf(strArr[1])*1000;
		
		if(fireTime!=0) {			
			
			int requestCode = Integer.valueOf(strArr[0]);
		    calendar.setTimeInMillis(fireTime);
		    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    Intent notificationIntent = new Intent(context, AlarmReceiver.class);
		    Log.d("fireTime", String.valueOf(fireTime));
		    notificationIntent.putExtra("fireDate", strArr[1]); 
		    notificationIntent.putExtra("alertAction", strArr[2]);
		    notificationIntent.putExtra("alertBody", strArr[3]);
		    
		    notificationIntent.putExtra("requestCode", requestCode);
		    
		    // FLAG_CANCEL_CURRENT replaces an earlier intent with the same request code, so
		    // re-adding code 3 reschedules rather than duplicates.
		    PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		    // From KitKat, set may be deferred and batched, so setExact is used there to keep the
		    // given time.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){  
				am.setExact(AlarmManager.RTC_WAKEUP, fireTime , pi);
			}
		    else {
		        am.set(AlarmManager.RTC_WAKEUP, fireTime , pi);      
		    }
		}
	}
	
	
	public void SetRunning(boolean isRunning){
		
		Log.d(TAG(),"SetRunning = "+String.valueOf(isRunning));
		if(!isRunning) {
            // commit writes synchronously, so the flag is stored before this returns.
            instance().getActivity().getSharedPreferences("Running", Context.MODE_PRIVATE).edit().putBoolean("IsRunning", false).commit();
        }
        else {
            instance().getActivity().getSharedPreferences("Running", Context.MODE_PRIVATE).edit().putBoolean("IsRunning", true).commit();
        }
	}
	
	
	public void ClearPendingIntents(int[] pendingIntentIds)
	{
		if(alarmRequestCodes != null)
		{
			alarmRequestCodes.clear();
		}

		// Codes are kept in array order, duplicates included; a null array throws at the length
		// check.
		alarmRequestCodes = new ArrayList<Integer>();   

		for(int i=0; i<pendingIntentIds.length; i++){	
			alarmRequestCodes.add(pendingIntentIds[i]);
		}
	}
	
	
	private String TAG()
	{
		return "com.jallelor.abyssworld.AbyssLib";
	}
}

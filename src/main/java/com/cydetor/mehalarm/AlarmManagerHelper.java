/*
 * Schedules a one-shot wake-up at 12:01 AM US/Eastern that starts either the popup service or the
 * notification service, and cancels it again. The mode is read from the shared preferences file
 * that MainActivity also writes. setAlarm and cancelAlarm build matching PendingIntents (request
 * code 0, same service class), so a cancel finds the alarm that a set created. On any broadcast
 * the receiver cancels both possible alarms and, unless the saved mode is disabled, schedules the
 * next one.
 */
package com.cydetor.mehalarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AlarmManagerHelper extends BroadcastReceiver{
    /**
     * Extra key under which setAlarm passes the chosen mode to NotiService.
     */
    final public static String NOTI_MODE = "notimode";
    final public static String MAIN = "main";
    final public static String DETAIL = "detail";
    /**
     * When true, setAlarm fires five seconds from now instead of at the next 12:01 AM.
     */
    private static boolean debug = false;
    private SharedPreferences sharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive","receive broadcast");
        // Cancelling first means a mode change never leaves an alarm for the other service
        // pending.
        cancelAlarm(context);

        sharedPref = context.getSharedPreferences("com.cydetor.mehalarm.pref_file_key",Context.MODE_PRIVATE);
        // A missing preference counts as disabled, so nothing is scheduled until a mode has been
        // saved.
        int savedStat = sharedPref.getInt(MainActivity.SAVED_STAT,MainActivity.SET_DISABLED);

        Log.d("onReceive",savedStat+"");

        if(savedStat!=MainActivity.SET_DISABLED){
            setAlarm(context,savedStat);
        }
    }

    @SuppressLint("NewApi")
    public static void setAlarm(Context mContext, int mode) {
        Log.d("setAlarm",mode+"");

        AlarmManager am =(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        Intent intent;
        // Only SET_POPUP goes to PopupService; SET_NOTI, SET_ONLYNOTI and any other value go to
        // NotiService, which gets the mode as an extra.
        if(mode==MainActivity.SET_POPUP){
            intent = new Intent(mContext, PopupService.class);
            Log.d("AlarmManager","popup alarm");
        }else{
            intent = new Intent(mContext, NotiService.class);
            intent.putExtra(NOTI_MODE,mode);
            Log.d("AlarmManager", "noti alarm");
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // latest mode is the one delivered.
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the alarm to 12:01 AM US/Eastern
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        //for test
        if(debug)
        {
            calendar.add(Calendar.SECOND, 5);
        }
        else {
            // Changing the zone keeps the instant but recomputes the fields, so the hour and
            // minute read below are Eastern wall-clock values.
            calendar.setTimeZone(TimeZone.getTimeZone("US/Eastern"));

            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = calendar.get(Calendar.MINUTE);

            Log.d("current hour",""+nowHour);
            Log.d("current minute",""+nowMinute);

            // Moves the calendar to 12:01:00 AM of the current Eastern day.
            calendar.set(Calendar.AM_PM, Calendar.AM);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);

            if(nowHour<0){
                Log.d("check time","before 12AM");
            }
            else if(nowHour==0&&nowMinute<1){
                Log.d("check time","before 1Min");
            }
            else{
                // Otherwise today's 12:01 AM has passed, so 23:30 becomes 12:01 AM on the next
                // day.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                Log.d("check time", "See you tomorrow");
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa (z)");
        Log.d("alarm time",sdf.format(calendar.getTime()));

        // From API 19 set() may be deferred and batched, so setExact keeps the exact time;
        // RTC_WAKEUP wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("set alarm","alarm 4.4");

            am.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pIntent);
        }else{
            Log.d("set alarm","alarm 4.4 under");
            am.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    pIntent);
        }

    }

    public static void cancelAlarm(Context mContext)
    {
        Log.d("","disabled!!");
        AlarmManager am =(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // Both services are cancelled because the caller need not know which one the current alarm
        // targets; extras take no part in matching, so a NotiService intent matches whatever mode
        // it carries.
        Intent intent = new Intent(mContext, PopupService.class);
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);

        intent = new Intent(mContext, NotiService.class);
        pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);
    }
}

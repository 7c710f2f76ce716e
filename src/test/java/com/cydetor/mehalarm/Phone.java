/*
 * Gathers the pieces of phone behaviour that Launcher and the tests share: the current
 * application, the app's preference file, the main looper, the alarm shadow, firing alarms and
 * going offline. All the methods are static and act on Robolectric's current application, so each
 * test sees a fresh phone.
 */
package com.cydetor.mehalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the phone does around the app, for the launcher and the tests: alarms, networks, the main looper. */
final class Phone {
    /**
     * Only static helpers, so no instances.
     */
    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences the app saves its mode in. */
    static SharedPreferences prefs() {
        // The file name must match the one the app saves its mode to, or tests would read an empty
        // file.
        return app().getSharedPreferences("com.cydetor.mehalarm.pref_file_key", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs everything posted to the main looper so far, including AsyncTask results and queued
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarms() {
        // Looked up on each call, so it always wraps the current application's alarm manager.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next scheduled alarm: starts the service its PendingIntent names, with that intent. */
    @SuppressWarnings("unchecked")
    static boolean fireNextAlarm() throws ClassNotFoundException {
        // Returns false on no scheduled alarm, letting callers report it instead of failing.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        if (next == null) {
            return false;
        }
        alarms().fireAlarm(next);
        Intent intent = shadowOf(next.operation).getSavedIntent();
        // Starts the service by hand from the saved intent, passing onStartCommand flags 0 and
        // start id 1.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Idles, so the service's posted work has finished when this method returns true.
        idle();
        return true;
    }

    /** Every network stays known but disconnected; the last one stays the active one. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both entries are marked disconnected, WiFi first and then mobile.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }
}

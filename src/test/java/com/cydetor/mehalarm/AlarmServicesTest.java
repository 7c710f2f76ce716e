/*
 * Drives the app's alarm path end to end: it arms alarms through AlarmManagerHelper, fires them
 * with Phone, and checks the scheduled alarm, posted notifications, toasts and started activities.
 * DealServer supplies the deal the services fetch, and Phone.offline stands in for a phone with no
 * connection. Each test depends on background work running inline, and on Phone.idle draining the
 * main looper before anything is asserted.
 */
package com.cydetor.mehalarm;

import static com.cydetor.mehalarm.MainActivityTest.onlyAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
    /**
     * Set once per test instance, so it wraps the notification manager of that test's application.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void runBackgroundWorkInline() {
        // Runs the background part of each AsyncTask at once on the calling thread, so only the
        // main looper is left to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static long eastern(String time) {
        // Reads a local date-time as US/Eastern wall-clock time and returns epoch millis, so the
        // daylight-saving offset follows the given date.
        return LocalDateTime.parse(time).atZone(ZoneId.of("US/Eastern")).toInstant().toEpochMilli();
    }

    /** The app's clock is the test's only where AlarmManagerHelper is instrumented. */
    @Test
    @Config(instrumentedPackages = "com.cydetor.mehalarm.AlarmManagerHelper")
    public void alarmIsAtTheNext0001Eastern() {
        // Thirty seconds after midnight, the next 00:01 is later the same day.
        SystemClock.setCurrentTimeMillis(eastern("2025-12-16T00:00:30"));
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_POPUP);
        assertEquals(eastern("2025-12-16T00:01:00"), Phone.alarms().peekNextScheduledAlarm().triggerAtTime);

        // Thirty seconds before midnight, the 00:01 of the same day has passed, so the trigger
        // moves to the next day's 00:01.
        SystemClock.setCurrentTimeMillis(eastern("2025-12-16T23:59:30"));
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_POPUP);
        assertEquals(eastern("2025-12-17T00:01:00"), Phone.alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    private static void boot() {
        // The broadcast is only queued, and its receiver runs when the main looper is idled.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
    }

    @Test
    public void bootRearmsTheSavedMode() {
        // commit writes synchronously, so the boot receiver reads this mode.
        Phone.prefs().edit().putInt(MainActivity.SAVED_STAT, MainActivity.SET_ONLYNOTI).commit();
        boot();

        assertEquals(NotiService.class.getName(), onlyAlarm().getComponent().getClassName());
        assertEquals(4, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
    }

    @Test
    public void bootArmsNothingWhenUnsetOrDisabled() {
        // With no mode saved yet, boot schedules nothing.
        boot();
        assertTrue(Phone.alarms().getScheduledAlarms().isEmpty());

        // A popup alarm is already armed here, so the empty check after this boot shows that a
        // saved disabled mode clears an existing alarm.
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_POPUP);
        Phone.prefs().edit().putInt(MainActivity.SAVED_STAT, MainActivity.SET_DISABLED).commit();
        boot();
        assertTrue(Phone.alarms().getScheduledAlarms().isEmpty());
    }

    /** Arms the mode's alarm as the app does, then fires it while the deal API serves a deal. */
    private static void armAndFireWithADeal(int mode) throws Exception {
        AlarmManagerHelper.setAlarm(Phone.app(), mode);
        // The alarm fires inside the try, while the server is up and deal.api.url points at it;
        // close clears both afterwards.
        try (DealServer server = new DealServer("light", false, "24")) {
            assertTrue(Phone.fireNextAlarm());
        }
    }

    @Test
    public void popupAlarmRearmsAlertsAndOpensThePopupWithTheDeal() throws Exception {
        armAndFireWithADeal(MainActivity.SET_POPUP);

        assertEquals(PopupService.class.getName(), onlyAlarm().getComponent().getClassName());
        // The popup alarm also posts an alert under notification id 99 that carries the app icon.
        assertEquals(R.drawable.icon, notifications.getNotification(99).getSmallIcon().getResId());
        Intent popup = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Desk Lamp", popup.getStringExtra(NotiService.TITLE));
    }

    private static String toastText() {
        // Joins the custom toast's title and contents with one space, so "Desk Lamp" and "$24"
        // give "Desk Lamp $24".
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastContentsTitle)).getText() + " "
                + ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastContents)).getText();
    }

    @Test
    public void notificationAlarmRearmsNotifiesAndToastsTheDeal() throws Exception {
        armAndFireWithADeal(MainActivity.SET_NOTI);

        assertEquals(2, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
        Notification posted = notifications.getNotification(NotiService.NOTI_ID);
        assertEquals("Desk Lamp", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("$24 at Meh.", posted.extras.getString(Notification.EXTRA_TEXT));
        // The content intent can hold several intents, and the last one is the activity that ends
        // up shown.
        Intent[] tapped = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(PopupActivity.class.getName(), tapped[tapped.length - 1].getComponent().getClassName());
        assertEquals("$24", tapped[tapped.length - 1].getStringExtra(NotiService.PRICE));
        assertEquals("Desk Lamp $24", toastText());
    }

    @Test
    public void onlyMode2ShowsTheToast() throws Exception {
        armAndFireWithADeal(MainActivity.SET_ONLYNOTI);

        assertEquals(4, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
        assertNotNull(notifications.getNotification(NotiService.NOTI_ID));
        // In SET_ONLYNOTI mode a notification is still posted, but no toast is counted.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationAlarmWorksWithoutAMobileRadio() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the mobile network entirely and leaves only a connected WiFi network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        armAndFireWithADeal(MainActivity.SET_ONLYNOTI);

        assertEquals("Desk Lamp", notifications.getNotification(NotiService.NOTI_ID).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutNetworkTheAlarmsSayNoConnection() throws Exception {
        // Both networks become known but disconnected before the alarm fires.
        Phone.offline();
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_POPUP);
        assertTrue(Phone.fireNextAlarm());
        // The default is true, so the assertion passes only if the service put false in the extra.
        assertFalse(shadowOf(Phone.app()).getNextStartedActivity().getBooleanExtra(NotiService.IS_WIFI, true));

        // Cancelling first leaves the notification alarm as the next and only one to fire.
        AlarmManagerHelper.cancelAlarm(Phone.app());
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_NOTI);
        assertTrue(Phone.fireNextAlarm());
        assertEquals("No WiFi Connection",
                notifications.getNotification(NotiService.NOTI_ID).extras.getString(Notification.EXTRA_TITLE));
        // With no deal, the toast's contents are empty, which leaves a trailing space after the
        // no_wifi text.
        assertEquals(Phone.app().getString(R.string.no_wifi) + " ", toastText());
    }
}

/*
 * Checks the main screen of the app: what launch shows, how each radio button arms or cancels the
 * alarm and saves the mode, and what the right-now, about and report buttons start. The shared
 * helpers onlyAlarm, launch and click are also used by the other test classes. Clicks idle the
 * main looper, and AsyncTask work runs inline, so everything a click causes has happened before
 * the next assertion.
 */
package com.cydetor.mehalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void runBackgroundWorkInline() {
        // Runs AsyncTask background work inline, so a click's network fetch completes within
        // Phone.idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The intent of the one alarm left scheduled. */
    static Intent onlyAlarm() {
        // Fails unless exactly one alarm is scheduled, and returns the intent that its
        // PendingIntent would deliver.
        assertEquals(1, Phone.alarms().getScheduledAlarms().size());
        return shadowOf(Phone.alarms().peekNextScheduledAlarm().operation).getSavedIntent();
    }

    static MainActivity launch() {
        // Uses the package's launcher intent, so the activity sees the same intent a home screen
        // launch would give it.
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static void click(Activity activity, int id) {
        // Idles after the click, so any posted work and AsyncTask results are handled before it
        // returns.
        activity.findViewById(id).performClick();
        Phone.idle();
    }

    @Test
    public void launcherShowsTheModesAndRearmsTheSavedOne() {
        // The mode is saved before launch, so this shows the launched screen reading it back.
        Phone.prefs().edit().putInt(MainActivity.SAVED_STAT, MainActivity.SET_ONLYNOTI).commit();
        MainActivity activity = launch();

        for (int id : new int[] {R.id.choose_notimode, R.id.setpopup, R.id.setnoti, R.id.setonlynoti, R.id.disable,
                R.id.rightnow, R.id.about, R.id.sendError}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.choose_notimode),
                ((TextView) activity.findViewById(R.id.choose_notimode)).getText().toString());
        // The saved SET_ONLYNOTI mode checks its radio button and re-arms its alarm with mode
        // extra 4.
        assertTrue(((RadioButton) activity.findViewById(R.id.setonlynoti)).isChecked());
        assertEquals(4, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void popupRadioArmsPopupServiceAndSavesMode1() {
        click(launch(), R.id.setpopup);

        assertEquals(PopupService.class.getName(), onlyAlarm().getComponent().getClassName());
        assertEquals(MainActivity.SET_POPUP, Phone.prefs().getInt(MainActivity.SAVED_STAT, -1));
    }

    @Test
    public void notificationRadiosLeaveOnlyTheirOwnAlarmWithTheirMode() {
        MainActivity activity = launch();
        // A popup alarm is armed first, so the checks after it show that each notification radio
        // replaces the earlier alarm, not adds to it.
        click(activity, R.id.setpopup);

        click(activity, R.id.setnoti);
        assertEquals(NotiService.class.getName(), onlyAlarm().getComponent().getClassName());
        // SET_NOTI puts 2 in the mode extra, and SET_ONLYNOTI puts 4.
        assertEquals(2, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
        assertEquals(MainActivity.SET_NOTI, Phone.prefs().getInt(MainActivity.SAVED_STAT, -1));

        click(activity, R.id.setonlynoti);
        assertEquals(4, onlyAlarm().getIntExtra(AlarmManagerHelper.NOTI_MODE, -1));
        assertEquals(MainActivity.SET_ONLYNOTI, Phone.prefs().getInt(MainActivity.SAVED_STAT, -1));
    }

    @Test
    public void disableCancelsEitherAlarmAndSavesMode3() {
        MainActivity activity = launch();
        // Disable is checked after each kind of alarm, since each arms a different service.
        for (int mode : new int[] {R.id.setpopup, R.id.setnoti}) {
            click(activity, mode);
            click(activity, R.id.disable);
            assertTrue(Phone.alarms().getScheduledAlarms().isEmpty());
            assertEquals(MainActivity.SET_DISABLED, Phone.prefs().getInt(MainActivity.SAVED_STAT, -1));
        }
    }

    @Test
    public void rightNowOpensThePopupWithTheCurrentDeal() throws Exception {
        MainActivity activity = launch();
        try (DealServer server = new DealServer("light", false, "24.99")) {
            // The server is closed right after the click, because the click's fetch has already
            // finished inline by then.
            click(activity, R.id.rightnow);
        }

        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // A successful fetch marks the popup intent as connected.
        assertTrue(popup.getBooleanExtra(NotiService.IS_WIFI, false));
        assertEquals("Desk Lamp", popup.getStringExtra(NotiService.TITLE));
        assertEquals("$24.99", popup.getStringExtra(NotiService.PRICE));
        // A progress dialog was created for the fetch and is no longer showing once the popup has
        // started.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rightNowWithoutNetworkOpensTheNoNetworkPopup() {
        MainActivity activity = launch();
        // The phone goes offline after launch, so only the click sees no network.
        Phone.offline();
        click(activity, R.id.rightnow);

        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertFalse(popup.getBooleanExtra(NotiService.IS_WIFI, true));
        PopupActivity shown = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        assertEquals("No network connection", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        // With no deal, the popup hides the buy button.
        assertFalse(shown.findViewById(R.id.buyIt).isShown());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainActivity activity = launch();
        click(activity, R.id.about);

        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about intent is built into the real activity to check that it resolves and inflates
        // the about title.
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(shown.getString(R.string.about_this_app_title),
                ((TextView) shown.findViewById(R.id.about_title)).getText().toString());
    }

    @Test
    public void sendReportOffersTheFeedbackAddressOrSaysNoClient() {
        MainActivity activity = launch();
        click(activity, R.id.sendError);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped as the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With activity checking on, starting an intent that nothing resolves throws, so the
        // second click takes the app's no-client path and shows a toast.
        shadowOf(Phone.app()).checkActivities(true);
        click(activity, R.id.sendError);
        assertEquals("No E-mail client found", ShadowToast.getTextOfLatestToast());
    }
}

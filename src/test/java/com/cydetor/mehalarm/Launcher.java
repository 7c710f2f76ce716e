/*
 * Runs the app inside Robolectric as a scripted phone session: it opens the launcher activity,
 * then performs each word of the steps property and prints a report after each one. It keeps its
 * own stack of activity controllers, pushing activities the app starts and popping those that
 * finish. The report shows the top screen's visible views, the saved mode, the next alarm, and any
 * notifications and toasts that are new since the last report. A word that is not a known command
 * clicks a visible view whose id name or text matches it.
 */
package com.cydetor.mehalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: Robolectric stands in for the phone. Not a test (surefire's default
 * includes skip it); run it as the README says, with -Dsteps="word word ...".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The application object of this Robolectric run, which every step uses.
     */
    private final Application app = Phone.app();
    /**
     * The activity stack; the last entry is the screen on top, and it must be non-empty before
     * screen() is called.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The last Notification object printed for each id, so a report prints only notifications that
     * are new or re-posted.
     */
    private final Map<Integer, Notification> notifications = new HashMap<>();
    /**
     * The content intent of the most recently printed notification, which the tap step sends.
     */
    private PendingIntent newestTap;
    /**
     * How many shown toasts have already been printed, so every toast is printed exactly once.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        // Background work runs as it is handed over; the main looper is then idled after each step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starts from the package's launcher intent, the same entry the phone's home screen would
        // use.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        report();
        // An unset or blank property splits into one empty word, which the isEmpty check skips.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                System.out.println("== " + step);
                perform(step);
                report();
            }
        }
    }

    private void perform(String step) throws Exception {
        if (step.equals("alarm")) {
            if (!Phone.fireNextAlarm()) {
                System.out.println("no alarm to fire");
            }
        } else if (step.equals("boot")) {
            // The broadcast is only queued here, and the report after this step idles the looper,
            // which delivers it.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (step.equals("tap")) {
            if (newestTap == null) {
                System.out.println("no notification to tap");
                return;
            }
            newestTap.send();
        } else if (step.equals("back")) {
            // Back only marks the activity as finishing; idle() then pops it and resumes the
            // screen below.
            screen().onBackPressed();
        } else if (step.equals("offline")) {
            Phone.offline();
        } else {
            // Searches from the decor view, so views in the window's frame can match too.
            View view = find(screen().getWindow().getDecorView(), step);
            if (view == null) {
                System.out.println("nothing to click on this screen: " + step);
                return;
            }
            view.performClick();
        }
    }

    /** A shown view whose id name or text is the word. */
    private View find(View view, String word) {
        // A hidden view is skipped along with its whole subtree; the search is depth-first, and
        // the first match in child order wins.
        if (!view.isShown()) {
            return null;
        }
        if (word.equals(idName(view)) || (view instanceof TextView && word.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void report() {
        // Idles first, so the report shows the state after all the step's work and activity
        // changes.
        idle();
        System.out.println("screen: " + (screens.isEmpty() ? "none" : screen().getClass().getSimpleName()));
        if (!screens.isEmpty()) {
            printViews(screen().getWindow().getDecorView());
        }
        // -1 stands for no saved mode, because getInt returns it only when the key is absent.
        int mode = Phone.prefs().getInt(MainActivity.SAVED_STAT, -1);
        System.out.println("mode: " + (mode == -1 ? "none" : mode));
        ShadowAlarmManager.ScheduledAlarm alarm = Phone.alarms().peekNextScheduledAlarm();
        if (alarm == null) {
            System.out.println("alarm: none");
        } else {
            // Trigger times are printed in US/Eastern, the zone the app's alarm times are computed
            // in.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm: " + format.format(alarm.triggerAtTime) + " -> "
                    + intent.getComponent().getShortClassName().replace(".", "")
                    + (intent.hasExtra("notimode") ? " notimode=" + intent.getIntExtra("notimode", 0) : ""));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(nm).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // put returns the previous value, and the identity check prints a notification only
            // when a new object appears under its id; that object then becomes the one to tap.
            if (notifications.put(posted.getId(), n) != n) {
                System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                newestTap = n.contentIntent;
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Starts at the count already printed and ends at the current list size.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View view = toasts.get(toastsSeen).getView();
            // A toast with no custom view is printed using the shadow's latest toast text.
            System.out.println("toast: " + (view == null ? ShadowToast.getTextOfLatestToast() : texts(view)));
        }
    }

    /** Lets the app's work finish, moving to each activity of the app that was started. */
    private void idle() {
        // Repeats until nothing new is started, because opening an activity can finish screens or
        // start further activities.
        while (true) {
            Phone.idle();
            while (!screens.isEmpty() && screen().isFinishing()) {
                // Drives the finished controller through pause, stop and destroy, then restarts
                // and resumes the screen that is uncovered.
                screens.remove(screens.size() - 1).pause().stop().destroy();
                if (!screens.isEmpty()) {
                    screens.get(screens.size() - 1).restart().resume();
                }
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                return;
            }
            // Implicit intents, such as a chooser or a browser view, have no component, so they
            // are printed rather than opened.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                open(started);
            } else {
                System.out.println("started: " + started.getAction() + " " + started.getData() + " " + extras(started.getExtras()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!screens.isEmpty()) {
                screens.get(screens.size() - 1).pause().stop();
            }
            screens.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            // A component outside the test classpath leaves the stack unchanged and ends the run.
            throw new IllegalStateException(e);
        }
    }

    private Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    private void printViews(View view) {
        if (!view.isShown()) {
            return;
        }
        // Computed once, because it is used both in text lines and for plain views.
        String colour = colour(view.getBackground());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + idName(view) + ": " + text.getText().toString().replace("\n", "\\n")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [x]" : "")
                    + links(text.getText())
                    + " (text " + hex(text.getCurrentTextColor()) + (colour.isEmpty() ? "" : " on " + colour) + ")");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            System.out.println("  " + idName(view) + ": image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight());
        } else if (!colour.isEmpty() && view.getId() != View.NO_ID) {
            System.out.println("  " + idName(view) + ": " + colour);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The colour a background shows: a plain colour, or the tint of a tinted drawable. */
    private static String colour(Drawable background) {
        if (background instanceof ColorDrawable) {
            return hex(((ColorDrawable) background).getColor());
        }
        // A tinted background is reported by its filter colour, with " tint" added to the text.
        if (background != null && background.getColorFilter() instanceof PorterDuffColorFilter) {
            return hex(((PorterDuffColorFilter) background.getColorFilter()).getColor()) + " tint";
        }
        return "";
    }

    private static String links(CharSequence text) {
        StringBuilder all = new StringBuilder();
        if (text instanceof Spanned) {
            for (URLSpan link : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) {
                all.append(" [link ").append(link.getURL()).append("]");
            }
        }
        return all.toString();
    }

    private static String hex(int colour) {
        // Masks off the alpha byte and pads to six digits, so 0xff1f3a4d prints as "#1f3a4d" and
        // 0xff000000 prints as "#000000".
        return String.format("#%06x", colour & 0xffffff);
    }

    private String idName(View view) {
        // Views without an id print as "-".
        return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
    }

    /**
     * Collects the text views of a tree depth-first, each followed by a space, so a title and
     * contents give "Desk Lamp $24 ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String extras(Bundle extras) {
        StringBuilder all = new StringBuilder("{");
        // A null bundle iterates nothing and prints "{}"; the keys are copied into a list before
        // iterating.
        for (String key : extras == null ? new ArrayList<String>() : new ArrayList<>(extras.keySet())) {
            Object value = extras.get(key);
            if (value instanceof String[]) {
                value = String.join(",", (String[]) value);
            } else if (value instanceof Intent) {
                Intent inner = (Intent) value;
                value = inner.getAction() + " " + inner.getType() + " " + extras(inner.getExtras());
            }
            // The builder holds only "{" before the first entry, so the comma separator starts
            // with the second entry.
            all.append(all.length() > 1 ? ", " : "").append(key).append("=").append(value);
        }
        return all.append("}").toString();
    }
}

/*
 * Checks the deal popup on each of the three routes that open it: the right-now button, the popup
 * alarm, and a tap on the notification alarm's notification. popupIntents starts a DealServer with
 * the chosen theme, sold-out state and price, drives all three routes, and returns their popup
 * intents in that order. The tests build PopupActivity from those intents and check the text, the
 * colours, the links and the buttons. The server is kept up until the test ends, because the
 * popups load the deal photo from it.
 */
package com.cydetor.mehalarm;

import static com.cydetor.mehalarm.MainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    /**
     * The current test's deal server; popupIntents replaces it and stopServer closes it.
     */
    private DealServer server;

    @Before
    public void runBackgroundWorkInline() {
        // Runs AsyncTask background work inline, so both the deal fetches and the photo loads
        // finish within an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Every test starts a server through popupIntents, and it is stopped here after the test.
        server.close();
    }

    /**
     * The popup intents of the three ways to the deal: right now, the popup alarm, the notification alarm's tap.
     * The deal's server stays up for the popups' images.
     */
    private List<Intent> popupIntents(String foreground, boolean soldOut, String price) throws Exception {
        List<Intent> intents = new ArrayList<>();
        // A second call in the same test closes the first server before starting one with a new
        // deal and port.
        if (server != null) {
            server.close();
        }
        server = new DealServer(foreground, soldOut, price);
        // The right-now route is taken from a freshly launched main screen.
        click(MainActivityTest.launch(), R.id.rightnow);
        intents.add(shadowOf(Phone.app()).getNextStartedActivity());

        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_POPUP);
        Phone.fireNextAlarm();
        intents.add(shadowOf(Phone.app()).getNextStartedActivity());

        // The popup alarm is cancelled, so the next fired alarm is the notification alarm.
        AlarmManagerHelper.cancelAlarm(Phone.app());
        AlarmManagerHelper.setAlarm(Phone.app(), MainActivity.SET_ONLYNOTI);
        Phone.fireNextAlarm();
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] tapped = shadowOf(shadowOf(nm).getNotification(NotiService.NOTI_ID).contentIntent).getSavedIntents();
        // The last saved intent of the notification's content intent is the popup that a tap would
        // show.
        intents.add(tapped[tapped.length - 1]);
        return intents;
    }

    private static PopupActivity open(Intent intent) {
        // setup builds the activity and takes it through create, start and resume with the given
        // intent.
        return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
    }

    private static String text(PopupActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static int tint(View view) {
        // Precondition: the view's background carries a PorterDuffColorFilter; the popup's buttons
        // are tinted this way.
        return ((PorterDuffColorFilter) view.getBackground().getColorFilter()).getColor();
    }

    @Test
    public void popupShowsTheDealInItsThemeColours() throws Exception {
        PopupActivity popup = open(popupIntents("light", false, "24.99").get(0));

        assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.productImage)).getDrawable()).getBitmap());
        assertEquals("Desk Lamp", text(popup, R.id.title));
        assertEquals("Bright and small.", text(popup, R.id.spec));
        // The buy button shows its label and the price on two lines.
        assertEquals("Buy it.\n$24.99", text(popup, R.id.buyIt));
        assertEquals("More specs.", text(popup, R.id.moreSpec));
        assertEquals(Color.parseColor("#1f3a4d"), ((ColorDrawable) popup.findViewById(R.id.background).getBackground()).getColor());
        // With a light foreground, the title text is white.
        assertEquals(Color.WHITE, ((TextView) popup.findViewById(R.id.title)).getCurrentTextColor());
        for (int id : new int[] {R.id.buyIt, R.id.moreSpec}) {
            assertTrue(popup.findViewById(id).isShown());
            // Both buttons are tinted with the accent colour and use the background colour for
            // their text.
            assertEquals(Color.parseColor("#e6a100"), tint(popup.findViewById(id)));
            assertEquals(Color.parseColor("#1f3a4d"), ((Button) popup.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void moreSpecTogglesLinkedSpecificationsAndFeatures() throws Exception {
        PopupActivity popup = open(popupIntents("light", false, "24.99").get(0));
        // The first click switches to the specifications, and the second switches back to the
        // features.
        click(popup, R.id.moreSpec);

        TextView spec = (TextView) popup.findViewById(R.id.spec);
        // The bold and italic markers are dropped, and the bracketed text not followed by a link
        // stays literal, so "[2026]" remains in the text.
        assertEquals("Specs\nModel: L-1 [2026]\nManual", spec.getText().toString());
        URLSpan[] links = ((Spanned) spec.getText()).getSpans(0, spec.length(), URLSpan.class);
        assertEquals("https://example.com/$/manual", links[0].getURL());
        // The link movement method makes the Manual link clickable.
        assertTrue(spec.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("Features.", text(popup, R.id.moreSpec));

        click(popup, R.id.moreSpec);
        assertEquals("Bright and small.", text(popup, R.id.spec));
        assertEquals("More specs.", text(popup, R.id.moreSpec));
    }

    @Test
    public void buyItOpensTheSiteAndCloseFinishes() throws Exception {
        PopupActivity popup = open(popupIntents("light", false, "24.99").get(0));
        click(popup, R.id.buyIt);

        Intent site = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://meh.com", site.getDataString());

        LinearLayout screen = (LinearLayout) popup.findViewById(R.id.background);
        // The last child of the background layout acts as the close control.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void everyWayPassesThePriceWithCentsAndTheSpecificationsAsHtml() throws Exception {
        for (Intent intent : popupIntents("light", false, "24.99")) {
            assertEquals("$24.99", intent.getStringExtra(NotiService.PRICE));
            // The specifications reach the popup already converted to HTML, whichever route opened
            // it.
            assertEquals("<b>Specs</b><br /><i>Model:</i> L-1 [2026]<br /><a href=\"https://example.com/$/manual\">Manual</a>",
                    intent.getStringExtra(NotiService.SPEC_URL));
        }
    }

    @Test
    public void everyWayShowsNoNetworkWhenTheDealCannotBeRead() throws Exception {
        // "null" makes the price a JSON null, so every route treats the deal as unreadable and
        // marks no connection.
        for (Intent intent : popupIntents("light", false, "null")) {
            assertFalse(intent.getBooleanExtra(NotiService.IS_WIFI, true));
            assertEquals("No network connection", text(open(intent), R.id.title));
        }
    }

    @Test
    public void everyWayShowsASoldOutDealAsSoldOut() throws Exception {
        for (Intent intent : popupIntents("light", true, "24.99")) {
            // A sold-out deal replaces the price with "Sold out." on every route.
            assertEquals("Sold out.", intent.getStringExtra(NotiService.PRICE));
            assertEquals("Sold out.", text(open(intent), R.id.buyIt));
        }
    }

    @Test
    public void everyWayGivesBlackTextOnlyForADarkForeground() throws Exception {
        for (Intent intent : popupIntents("dark", false, "24.99")) {
            // "dark" gives "#000000" and black title text.
            assertEquals("#000000", intent.getStringExtra(NotiService.FONT_COLOR));
            assertEquals(Color.BLACK, ((TextView) open(intent).findViewById(R.id.title)).getCurrentTextColor());
        }
        // Any other foreground, such as "bright", gives "#ffffff".
        for (Intent intent : popupIntents("bright", false, "24.99")) {
            assertEquals("#ffffff", intent.getStringExtra(NotiService.FONT_COLOR));
        }
    }
}

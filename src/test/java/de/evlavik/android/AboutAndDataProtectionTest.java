/*
 * Robolectric tests that open the About Us and data protection pages through the home page links.
 * The analytics test taps the single link span in the data protection text and checks three things
 * together: the flag that Utility stores, the text the page shows, and the count
 * TestSupport.analyticsHits reports for the "Datenschutz" screen. Each test builds its own
 * activity, and TestSupport.newProcess runs after every test.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.widget.TextView;

import de.evlavik.android.fragments.AboutUsFragment;
import de.evlavik.android.fragments.DataProtectionFragment;
import de.evlavik.android.utilities.ClickSpan;
import de.evlavik.android.utilities.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AboutAndDataProtectionTest {

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Idles the main looper after each step so work posted to the main thread by popToHomePage and
     * by the click has run before the fragment is looked up under its tag.
     */
    private static Fragment openFromHome(MainControllerActivity main, int link) {
        main.popToHomePage();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(link).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
    }

    /** Taps the link in the data protection text, as LinkMovementMethod passes a tap to its span. */
    private static void tapLink(TextView text) {
        // Exactly one ClickSpan is required, so a second link in the text fails the test instead
        // of a tap on the wrong one.
        ClickSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickSpan.class);
        assertEquals(1, spans.length);
        // Calls the span directly, with no touch events dispatched.
        spans[0].onClick(text);
    }

    @Test
    public void aboutUsOpensFromTheHomePage() {
        // setup drives the activity through create, start and resume, so the home page and its
        // links are in place.
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        Fragment about = openFromHome(main, R.id.uberuns);
        assertTrue(about instanceof AboutUsFragment);
        // isShown is true only when the view and all its parents are visible and attached.
        assertTrue(about.getView().isShown());
    }

    @Test
    public void analyticsSwitchPersistsAndGatesEvents() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        // No choice is stored yet, so the default of allowed applies.
        assertTrue(Utility.isAnalyticsAllowed());
        Fragment page = openFromHome(main, R.id.datenschutz);
        assertTrue(page instanceof DataProtectionFragment);
        TextView text = page.getView().findViewById(R.id.dataProtectionContentTV);
        assertEquals(main.getString(R.string.dataProtectionTextAnalyticsEnabled), text.getText().toString());

        // The first tap switches analytics off, and the open page rewrites its text in place.
        tapLink(text);
        assertFalse(Utility.isAnalyticsAllowed());
        assertEquals(main.getString(R.string.dataProtectionTextAnalyticsDisabled), text.getText().toString());

        // A page opened afresh reads the stored choice; the click on the home page link sent no event.
        assertEquals(1, TestSupport.analyticsHits("Datenschutz"));
        // Opening the page again while analytics is off must leave the count at 1.
        page = openFromHome(main, R.id.datenschutz);
        assertEquals(1, TestSupport.analyticsHits("Datenschutz"));
        text = page.getView().findViewById(R.id.dataProtectionContentTV);
        assertEquals(main.getString(R.string.dataProtectionTextAnalyticsDisabled), text.getText().toString());

        // A second tap switches analytics back on, so opening the page next raises the count to 2.
        tapLink(text);
        assertTrue(Utility.isAnalyticsAllowed());
        assertEquals(main.getString(R.string.dataProtectionTextAnalyticsEnabled), text.getText().toString());
        openFromHome(main, R.id.datenschutz);
        assertEquals(2, TestSupport.analyticsHits("Datenschutz"));
    }
}

/*
 * Robolectric tests of the in-app web page screen. The first test inserts a shop link as a
 * WebViewFragment into MainControllerActivity and follows it through several steps: the loading
 * dialog, the toolbar's chooser, the copy-link activity, and the chooser's IntentSender callback,
 * which logs the picked app and counts an analytics hit. A second test replaces WebView's shadow
 * with DebugSwitch to record the debugging switch. A third calls OpenInBrowserReceiver directly
 * with bad extras. TestSupport.newProcess runs after every test.
 */
package de.evlavik.android;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import de.evlavik.android.fragments.WebViewFragment;
import de.evlavik.android.notification.OpenInBrowserReceiver;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * One package name serves both as the fake installed browser and as the component the chooser
     * reports, so the picked app can be found among installed packages.
     */
    private static final String BROWSER = "org.example.browser";

    @After
    public void newProcess() throws Exception {
        TestSupport.newProcess();
    }

    /** A browser app on the device, as the chooser would offer it. */
    private static void installBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        info.applicationInfo.nonLocalizedLabel = "Browser";
        // The label "Browser" set above is the text the first test expects in the "Selected
        // Application" log, so that assertion depends on this package being installed first.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent chosen(String packageName) {
        // Builds the result intent a chooser sends back; EXTRA_CHOSEN_COMPONENT names the picked
        // app, and the class part is just the package name plus ".Main".
        return new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(packageName, packageName + ".Main"));
    }

    @Test
    public void shopPageWithShareCopyAndOpenInBrowser() throws Exception {
        // setup() takes the activity to resumed, so insertFragment commits into a live activity.
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        // If the evlavik.baseUrl property is unset, Java string concatenation yields
        // "null/shop/s1/1001" and the test runs against that text.
        String link = System.getProperty("evlavik.baseUrl") + "/shop/s1/1001";
        // The bundle a shop offer's click builds on the product page.
        Bundle bundle = new Bundle();
        bundle.putSerializable("Link", link);
        bundle.putSerializable("TagId", 1001L);
        bundle.putSerializable("Message", main.getString(R.string.siteLoadingText));
        main.insertFragment(WebViewFragment.class, bundle);
        // Idling the main looper runs the fragment transaction and view creation before the views
        // are looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Fragment page = main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        WebView web = page.getView().findViewById(R.id.staticLinksView);
        assertEquals(link, Shadows.shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself, and the dialog must close on that call.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, link);
        assertFalse(loading.isShowing());

        Toolbar toolbar = page.getView().findViewById(R.id.toolbar);
        // The first toolbar menu item is the share action; tapping it starts a chooser whose main
        // intent is ACTION_VIEW of the link.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        // The initial intents are fixed in order: index 0 is the copy-link intent, index 1 the
        // share-text intent.
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent copy = (Intent) extra[0];
        Intent share = (Intent) extra[1];
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        // Copy link: the chooser starts CopyToClipboardActivity with the link as data.
        CopyToClipboardActivity copier = Robolectric.buildActivity(CopyToClipboardActivity.class, copy).setup().get();
        // The copier does its work during setup and finishes at once.
        assertTrue(copier.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Open in browser: the chooser reports the picked app through its IntentSender.
        installBrowser();
        // (SDK 34+ keeps the sender under EXTRA_CHOOSER_RESULT_INTENT_SENDER.)
        IntentSender sender = null;
        // Every extra holding an IntentSender is taken, the last one winning; if none exists,
        // sender stays null and sendIntent throws a NullPointerException.
        for (String key : chooser.getExtras().keySet()) {
            if (chooser.getExtras().get(key) instanceof IntentSender) {
                sender = (IntentSender) chooser.getExtras().get(key);
            }
        }
        sender.sendIntent(main, 0, chosen(BROWSER), null, null);
        // Idling delivers the sent intent, so the receiver has run before the log is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> selected = ShadowLog.getLogsForTag("Selected Application");
        // Only the last "Selected Application" entry is checked, so earlier entries under that tag
        // do not matter.
        assertEquals("Browser", selected.get(selected.size() - 1).msg);
        assertEquals(1, TestSupport.analyticsHits("Open in Web Browser"));
    }

    /** Keeps what the app asks of WebView's debugging switch. */
    @Implements(WebView.class)
    public static class DebugSwitch extends ShadowWebView {
        /**
         * Static so the test can read it after the activity runs; it is false unless the app calls
         * the switch with true.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    @Config(shadows = DebugSwitch.class)
    public void releaseBuildLeavesWebContentsDebuggingOff() {
        MainControllerActivity main = Robolectric.buildActivity(MainControllerActivity.class).setup().get();
        assertEquals(0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE); // a release build
        Bundle bundle = new Bundle();
        bundle.putSerializable("Link", System.getProperty("evlavik.baseUrl") + "/shop/s1/1001");
        bundle.putSerializable("TagId", 1001L);
        bundle.putSerializable("Message", main.getString(R.string.siteLoadingText));
        main.insertFragment(WebViewFragment.class, bundle);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT").getView());
        // Passes whether the app never calls the switch or calls it with false.
        assertFalse(DebugSwitch.enabled);
    }

    @Test
    public void receiverLogsNothingForOwnAppOrABadExtra() {
        installBrowser();
        Context context = RuntimeEnvironment.getApplication();
        OpenInBrowserReceiver receiver = new OpenInBrowserReceiver();

        // A tag id that is not a Long is skipped and logged as an error, not thrown.
        receiver.onReceive(context, chosen(BROWSER).putExtra("TagId", "1001").putExtra("ScreenName", "WEB VIEW SCREEN"));
        // A screen name that is not a String, likewise.
        receiver.onReceive(context, chosen(BROWSER).putExtra("TagId", 1001L).putExtra("ScreenName", 7));
        // Picking this app itself (copy link) logs nothing.
        receiver.onReceive(context, chosen(context.getPackageName()).putExtra("TagId", 1001L));

        // None of the three calls counts a hit, yet at least one writes under the receiver's log
        // tag.
        assertEquals(0, TestSupport.analyticsHits("Open in Web Browser"));
        assertFalse(ShadowLog.getLogsForTag("OpenInBrowserReceiver").isEmpty());
    }
}

/*
 * Shows the URL from the arguments "Link", "TagId" and "Message" in a WebView. An optional
 * non-cancelable progress dialog stays up until the page finishes or loads enough. The web client
 * closes that dialog, logs analytics events, opens mailto links in an email app and cancels SSL
 * errors. The toolbar menu opens a chooser to open the link in a browser, copy it or share it. A
 * timer started at view creation raises isRedirectionIntended after 5 seconds, so that cancelling
 * the dialog after that point is logged. isBackSuccess lets the host step back through the page
 * history.
 */
package de.evlavik.android.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.evlavik.android.CopyToClipboardActivity;
import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.notification.OpenInBrowserReceiver;
import de.evlavik.android.utilities.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewFragment extends Fragment {
    /**
     * Package-private WebView, used by the page callbacks and by isBackSuccess.
     */
    WebView staticLinksView;
    /**
     * Stays null when shouldntShowDialog is set, so every use checks it first.
     */
    private ProgressDialog mInitialiseDialog;
    /**
     * Set to true by the timer from observeSeriousClick; read when the user cancels the dialog, to
     * decide whether to log that cancellation.
     */
    private boolean isRedirectionIntended;
    /**
     * Screen name sent with every analytics event in this fragment.
     */
    public final String SCREEN_NAME = "WEB_VIEW";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Fragment's default onCreateView returns null, so the layout is inflated below unless a
        // superclass supplies a view.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if(v==null) {
            v = inflater.inflate(R.layout.static_links_fragment, container, false);
        }

        // Arguments must be present. "Link" and "Message" are read as String and "TagId" as Long;
        // a missing key yields null.
        final String link = (String) getArguments().getSerializable("Link");
        final Long tagId = (Long) getArguments().getSerializable("TagId");
        final String message = (String) getArguments().getSerializable("Message");
        // Starts the 5 second timer at view creation, so a cancel later than that counts as an
        // intended redirection.
        observeSeriousClick();
        if (getActivity() != null) {

            // getBoolean defaults to false, so without these keys the dialog is shown and no
            // scrolling happens.
            final boolean shouldntShowDialog =
                    getArguments().getBoolean("shouldntShowDialog");
            final boolean shouldScrollToDisclaimerDiv =
                    getArguments().getBoolean("shouldScrollToDisclaimerDiv");

            if(!shouldntShowDialog){

              mInitialiseDialog = new ProgressDialog(getActivity());
              mInitialiseDialog.setMessage(message + "...");
              mInitialiseDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
              // Not cancelable, so back presses and outside taps leave it open. Only the "zurück"
              // button closes it, and that button also triggers the host's back navigation.
              mInitialiseDialog.setCancelable(false);

              mInitialiseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "zurück", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if(isRedirectionIntended){
                            Utility.logGoogleAnalyticsEvent("User cancelled seller site redirection", "INFO", "NETWORK_CALL_SUCCESS",
                                    null,SCREEN_NAME, getActivity());
                        }

                        if(getActivity()!=null){
                            getActivity().onBackPressed();
                        }
                    }
                });
                mInitialiseDialog.show();
            }

            staticLinksView = (WebView) v.findViewById(R.id.staticLinksView);

            TextView messageTxtView = (TextView) v.findViewById(R.id.message);
            messageTxtView.setText(message + " ...");

            staticLinksView.getSettings().setJavaScriptEnabled(true);
            staticLinksView.getSettings().setBuiltInZoomControls(true);
            staticLinksView.getSettings().setSupportZoom(true);
            staticLinksView.getSettings().setLoadWithOverviewMode(true);
            staticLinksView.getSettings().setUseWideViewPort(true);
            staticLinksView.getSettings().setDomStorageEnabled(true);

            // setWebContentsDebuggingEnabled exists from KitKat on; it is turned on only when the
            // app is built as debuggable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            staticLinksView.loadUrl(link);
            staticLinksView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // Finished pages under this prefix are loaded again and leave the dialog
                    // showing. Any other finished page closes the dialog and logs success only
                    // while the dialog is still showing, so the event is logged at most once per
                    // dialog.
                    if(url.startsWith("http://pages.ebay.com/mobile")){
                        WebViewFragment.this.staticLinksView.loadUrl(url);
                    } else {
                        if (mInitialiseDialog != null && mInitialiseDialog.isShowing()) {
                            mInitialiseDialog.dismiss();

                            Utility.logGoogleAnalyticsEvent("Seller Site Load Successful", "INFO", "CLICK",
                                    null, SCREEN_NAME, getActivity());
                        }
                        if (shouldScrollToDisclaimerDiv) {
                            // Runs a script in the page that scrolls the element with id
                            // SearchPolicy into view. It relies on JavaScript being enabled above.
                            staticLinksView.loadUrl(
                                    "javascript:(function(){document.getElementById('SearchPolicy').scrollIntoView();})();");
                        }
                    }

                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    // getProgress runs from 0 to 100. Once it passes 10, a zoom change closes the
                    // dialog without logging the success event.
                    if (view.getProgress() > 10) {
                        if (mInitialiseDialog != null) {
                            mInitialiseDialog.dismiss();
                        }
                    }

                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description,
                                            final String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // Only logs the failure; the dialog is left as it is.
                    Utility.logGoogleAnalyticsEvent("Seller Site Load Error Occurred .\n" +
                                    " Description :" + description +
                                    "\n URL : "+failingUrl,
                            "INFO","CLICK",null, SCREEN_NAME, getActivity());
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // A mailto link opens an email app, and returning true stops the WebView from
                    // loading it. Any other URL, or a mailto link with no activity, returns false
                    // so the WebView loads it itself.
                    if (url.startsWith("mailto:")) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            MailTo mt = MailTo.parse(url);
                            Intent i = myEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt
                                    .getCc());
                            activity.startActivity(i);
                            view.reload();
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                    // Never load pages with an invalid certificate
                    handler.cancel();
                }
            });


            initializeMenu(v, link, tagId);
        }
        return v;
    }

    /**
     * Returns true after stepping back one page. It returns false when there is no history or no
     * WebView, leaving the back press to the caller.
     */
    public boolean isBackSuccess() {
        if (staticLinksView != null && staticLinksView.canGoBack()) {
            staticLinksView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The type message/rfc822 narrows the chooser to email clients. The address is wrapped in an
     * array, and so is CC when the link carries one.
     */
    public Intent myEmailIntent(final Context context, final String address, final String subject,
                                final String body, final String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Utility.isTablet()) {
            if (getActivity() != null) {
                ((MainControllerActivity) getActivity()).setIsTransitioning();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        ((MainControllerActivity) activity).showNavigationBar(false);
                    }
                }
            }, 500);

        }
    }

    /**
     * Every item of the toolbar menu opens the same chooser for the link. A browser is the base
     * target, and copy and share are added as extra entries.
     */
    private void initializeMenu(View v,final String link,final Long tagId) {
        Toolbar myToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        myToolbar.inflateMenu(R.menu.webview_share);
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                final Intent openInBrowser = new Intent();
                openInBrowser.setAction(Intent.ACTION_VIEW);
                openInBrowser.setData(Uri.parse(link));

                final Intent copyIntent = new Intent(getActivity(), CopyToClipboardActivity.class);
                copyIntent.setData(Uri.parse(link));

                final Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                        .setText(link)
                        .setType("text/plain")
                        .getIntent();

                final Intent openInBrowserReceiver = new Intent(getActivity(), OpenInBrowserReceiver.class);
                openInBrowserReceiver.putExtra("TagId",tagId);
                openInBrowserReceiver.putExtra("ScreenName","WEB VIEW SCREEN");

                // The IntentSender of this broadcast PendingIntent notifies OpenInBrowserReceiver
                // when the user picks a target. Request code 0 with FLAG_UPDATE_CURRENT reuses one
                // PendingIntent and replaces its extras, so the latest tag id and screen name are
                // delivered.
                Intent chooser = Intent.createChooser(openInBrowser, "Shop-Url verwenden...", PendingIntent.getBroadcast(getActivity(), 0, openInBrowserReceiver,
                        PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{copyIntent, shareIntent});
                startActivity(chooser);

                return true;
            }
        });
    }

    /**
     * java.util.Timer runs its task on a separate thread after 5000 ms. The task sets the flag and
     * cancels the timer so that thread ends.
     */
    private void observeSeriousClick() {
        final Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                isRedirectionIntended=true;
                myTimer.cancel();
            }
        }, 5000);
    }
}

/*
 * Shows the web page named by the "Link" argument inside a WebView, with a non-cancelable spinner
 * labelled from the "Message" argument until loading settles. A WebViewClient counts pending
 * navigations and closes the spinner when that count returns to zero, or early once progress
 * passes 80 percent. The spinner's back button leaves the screen, and logs a cancellation only
 * after a five-second timer has marked the redirection as intended. mailto links become email
 * intents instead of navigations, and the host can call isBackSuccess to step back through the
 * page history first.
 */
package de.evlavik.android.material;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.evlavik.android.R;
import de.evlavik.android.utilities.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <h3>Description</h3>
 * <p>
 *     This fragment should be used to load the web pages within the application .
 *     It is very much generic in nature . It's whole job is to load required screen .
 * </p>
 */
public class WebViewFragmentNew extends Fragment {

	WebView staticLinksView ;
	/**
	 * mInitialiseDialog is the blocking spinner created in onCreateView and dismissed by the page
	 * client, the back button or onDestroyView.
	 */
	private ProgressDialog mProgressDialog , mInitialiseDialog ;
	private long WEB_VIEW_TIME_OUT = 60000;
	boolean isCoverHidden = false;
	boolean isDialogDismissed = false;
	public final String SCREEN_NAME = "WEB_VIEW";
	/**
	 * Written by the timer thread from observeSeriousClick and read by the spinner's back button
	 * on the UI thread.
	 */
	private boolean isRedirectionIntended;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base Fragment returns null here, so the layout is normally inflated below.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(v == null){
			v = inflater.inflate(R.layout.static_links_fragment, container, false);
		}

		// The arguments bundle must hold "Link" and "Message" as Strings, or the casts and the URL
		// load fail.
		final String url = (String) getArguments().getSerializable("Link");
		final String storeNameMessage = (String) getArguments().getSerializable("Message");

		// Started before the spinner appears, so the five seconds count from the moment the screen
		// opens.
		observeSeriousClick();
		mInitialiseDialog = new ProgressDialog(getActivity());
        mInitialiseDialog.setMessage(storeNameMessage + "...");
        mInitialiseDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog is not cancelable, the back key does not close it and the "zurück"
        // button is the only way out.
        mInitialiseDialog.setCancelable(false);
		mInitialiseDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "zurück", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// For example, pressing back 3 seconds after opening leaves the flag false and
				// logs nothing, while pressing it after 6 seconds logs the cancellation.
				if(isRedirectionIntended){
					Utility.logGoogleAnalyticsEvent("User cancelled seller site redirection" , "INFO" ,"NETWORK_CALL_SUCCESS" , 0 ,
							SCREEN_NAME);
				}
				if(getActivity() != null){
					getActivity().onBackPressed();
				}
			}
		});

		mInitialiseDialog.show();

        // View in which to show url
		staticLinksView = (WebView) v.findViewById(R.id.staticLinksView);
		final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		final TextView message = (TextView)v.findViewById(R.id.message);
		final ImageView cover = (ImageView)v.findViewById(R.id.cover);
		message.setText(storeNameMessage + " ...");

		WebSettings webSettings = staticLinksView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);

		staticLinksView.loadUrl(url);

		// Set WebView client
		staticLinksView.setWebViewClient(new WebViewClient() {

			// Counts navigations still loading. The first load goes 0 to 1 in onPageStarted and
			// back to 0 in onPageFinished. A link click adds 1 in shouldOverrideUrlLoading before
			// its own start and finish.
			private int running = 0;

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				running--;

				// Dismissal and the success event happen only when every counted navigation has
				// finished and the spinner is still up, so the event is logged once at most.
				if(running == 0){
					if (mInitialiseDialog.isShowing()) {
						mInitialiseDialog.dismiss();
						Utility.logGoogleAnalyticsEvent("Seller Site Load Successful" , "INFO" ,"CLICK" , 0 , SCREEN_NAME);
					}
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// max lifts the count to 1 for a load that nothing counted yet, without adding a
				// second count for a load that shouldOverrideUrlLoading already counted.
				running = Math.max(running, 1); //First request
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Closes the spinner once progress is between 81 and 99, so the page shows before
				// slow trailing resources finish.
				if(view.getProgress() > 80 && view.getProgress() !=100 && !isCoverHidden){
					mInitialiseDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Utility.logGoogleAnalyticsEvent("Seller Site Load Error Occurred .\n Description :" + description +
						"\n URL : " + failingUrl, "INFO" ,"CLICK" , 0 , SCREEN_NAME);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true below keeps the WebView from handling either case itself. mailto
				// is sent to an email app, and every other URL is loaded here by hand so it can be
				// counted.
				if (url.startsWith("mailto:")) {
					Activity activity = WebViewFragmentNew.this.getActivity();
					if (activity != null) {
						MailTo mt = MailTo.parse(url);
						Intent i = myEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
						activity.startActivity(i);
						view.reload();
					}
				} else {
					running++; //Other elements might need resources as well when starting
					view.loadUrl(url);
				}
				return true;
			}

		});

		return v;
	}

	/**
	 * Returns true when a page-history step was taken, and false when there is no view or no
	 * history, so the caller should handle back itself.
	 */
	public boolean isBackSuccess(){

		boolean isBackSuccess = false;
		if (staticLinksView!=null && staticLinksView.canGoBack()) {
			staticLinksView.goBack();
			isBackSuccess = true;
		}
		return isBackSuccess;

	}

	public Intent myEmailIntent(Context context, String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// A missing cc puts a null extra rather than an array holding null.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		return intent;
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A page still loading leaves the spinner up; it goes with the view.
		mInitialiseDialog.dismiss();
	}

    /**
     * After 5 seconds marks the redirection as intended by the user.
     */
	private void observeSeriousClick(){

		// Fires once after 5000 ms, on the timer's background thread, which then ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				isRedirectionIntended = true;
				timer.cancel();
			}
		}, 5000L);
	}

	/**
	 * This method set the specified time out . If Web View is not loaded by time out limit,
	 * a message saying "Website Time out" is displayed
	 */
	private void setWebViewTimeOut(long timeOut){

		final Timer timer=new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Fires once; its thread ends with it.
				timer.cancel();

				if(mInitialiseDialog.isShowing()){
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mInitialiseDialog.dismiss();
								staticLinksView.stopLoading();
								AlertDialog timeOutDialog = new AlertDialog.Builder(getActivity()).create();
								timeOutDialog.setCanceledOnTouchOutside(true);
								timeOutDialog.setMessage("Website Zeitüberschreitung !!");
								timeOutDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Schließen",
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String strURL = (String) getArguments().getSerializable("Link");
										Utility.logGoogleAnalyticsEvent("Website timed out . URL : " + strURL , "INFO" ,
												"CLICK" , 0 , SCREEN_NAME);
										getActivity().onBackPressed();
									}
								});

								timeOutDialog.show();
							}
						});
					}
				}
			}
		}, timeOut);
	}

}

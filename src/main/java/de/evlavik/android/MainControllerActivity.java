/*
 * Hosts the app's main screen: a navigation bar fragment, a category menu fragment and a main view
 * where pages are stacked on the home page through the fragment back stack, each under the shared
 * tag "MY_FRAGMENT". Deep links, barcode scans and watch-list notifications push pages through
 * insertFragment. Back presses, error dialogs and a barcode home result pop the stack back toward
 * the home page. The activity also animates the sliding category menu, the dimming cover and the
 * navigation bar height. It builds the filter and sort panel from copies of the lists a search
 * page passes in and hands those copies back when results are requested, while two
 * shared-preference flags decide which tutorial overlays appear.
 */
package de.evlavik.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import de.evlavik.android.dispatcher.NotificationReceivedDispatcher;
import de.evlavik.android.fragments.CategoryListFragment;
import de.evlavik.android.fragments.HomePageFragment;
import de.evlavik.android.fragments.ProductPageFragment;
import de.evlavik.android.fragments.SearchPageFragment;
import de.evlavik.android.fragments.SearchPageFragmentTablet;
import de.evlavik.android.fragments.WatchListFragment;
import de.evlavik.android.fragments.WebViewFragment;
import de.evlavik.android.interfaces.ReceivedNotificationObservable;
import de.evlavik.android.interfaces.SearchPageFragmentListener;
import de.evlavik.android.models.Category;
import de.evlavik.android.models.Nla;
import de.evlavik.android.models.NlaItem;
import de.evlavik.android.models.WatchList;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.AnimationUtility;
import de.evlavik.android.utilities.DataFetchUtility;
import de.evlavik.android.utilities.Utility;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainControllerActivity extends FragmentActivity implements SearchPageFragmentListener, ReceivedNotificationObservable {

    /**
     * Root content layout. On tablets, the one-shot pre-draw listener in onCreate sets its margins
     * to clear the translucent system bars.
     */
    private RelativeLayout mainLayout;
    /**
     * The centre container that toggleHamburgerMenu slides sideways. A nonzero left margin on it
     * is how the open state of the category menu is read back.
     */
    private View navigationBarView;
    /**
     * Request code that onActivityResult matches to handle speech recognizer results.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    /**
     * Static, so one dialog is shared by every instance of this activity. alertDialogBox creates
     * it once and reuses it, the voice result replaces it, and onDestroy dismisses it if it is
     * showing and clears it, since a dialog of a destroyed activity cannot be shown again.
     */
    private static AlertDialog alertDialog = null;
    /**
     * On a fresh start this instance is added in onCreate. On recreation it is replaced by the
     * fragment the manager restored under "NAVIGATION_BAR_FRAGMENT", so later calls reach the
     * attached instance.
     */
    private NavigationBar navigationBar = new NavigationBar();
    /**
     * Swapped in onCreate, like navigationBar, for the fragment restored under "CATEGORY_FRAGMENT"
     * when the activity is recreated.
     */
    private Fragment hamburgerMenuFragment = new CategoryListFragment();
    /**
     * Request code passed with the barcode scanner intent in barcodeClick and matched in
     * onActivityResult.
     */
    private final int BARCODE_ACTIVITY_IDENTIFIER = 1;


    //Analytics Screen name
    private final String SCREEN_NAME = "NAVIGATION BAR " ;


    /**
     * Last deep link URI handled by handleIntent. It is compared on each start to avoid acting on
     * the same link twice, and onStop uses it to end the app indexing view.
     */
    private Uri appUri;
    /**
     * App indexing client. It is built in onCreate, connected in handleIntent on every start and
     * disconnected in onStop.
     */
    private GoogleApiClient mClient;
    public boolean versionPopupShown = false;

    /**
     * The sort or filter section currently expanded in the filter panel, together with its
     * header's plus or minus icon. Opening another section collapses this one first, so at most
     * one is open at a time.
     */
    ViewGroup prevExpandedView;
    ImageView prevExpandedViewIcon;
    /**
     * Working copies made in setFilterAndSortData. The panel's radio buttons and chips change only
     * these copies, and the view-results button passes them to the search page.
     */
    List<Nla> tempNlaList;
    Nla tempSortNla;

    /**
     * While true, onBackPressed returns at once. setIsTransitioning raises it, and
     * showNavigationBar lowers it when its height animation ends or when no animation is needed.
     */
    private boolean isTransitioning;


    /**
     * Set last in onDestroy. popCurrentFragment checks it so that an error dialog dismissed after
     * destruction does not touch the fragment manager. Being volatile, a write is seen by any
     * thread that reads it.
     */
    private volatile boolean isActivityDestroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        // print the intent extra data
        if (getIntent().getExtras() != null) {
            // Every extra key and value is logged at debug level. The extras are read again by
            // getProductIdFromIntent further down.
            Set<String> keys = getIntent().getExtras().keySet();
            for(String key: keys) {
                Object value = getIntent().getExtras().get(key);
                Log.d(getClass().getName(), "Key: " + key + " Value: " + value) ;
            }
        }


        setContentView(R.layout.activity_main_controller);


        // Only built here. It is connected in handleIntent, which runs from onStart, so it exists
        // before the first connect.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();


        // Tablets keep a tinted translucent status bar and may rotate. Phones go fullscreen and
        // are locked to portrait.
        if (Utility.isTablet()){
            showStatusBar(true);
        } else {
            showStatusBar(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        navigationBarView = findViewById(R.id.centreContainer);

        if(Utility.isTablet()) {
            // Measured heights exist only after the first layout pass, so the margin fix waits for
            // the first pre-draw callback.
            getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed first so the adjustment runs once rather than before every
                            // frame.
                            getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                            // If the decor view is taller than the main layout, the window already
                            // keeps the layout clear of the system bars, so the top margin is set
                            // to zero. If both heights match, the layout spans the whole window
                            // under the translucent bars and needs explicit margins.
                            if (getWindow().getDecorView().getMeasuredHeight() != mainLayout.getMeasuredHeight()) {
                                ((FrameLayout.LayoutParams) mainLayout.getLayoutParams()).topMargin = 0;
                            } else {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
                                // The bottom margin is the navigation bar height only when the two
                                // bar heights differ and isFullHeightUsable is false. For example,
                                // a 48 px status bar and a 96 px navigation bar with an unlisted
                                // screen height give a 96 px bottom margin; any other case gives
                                // 0.
                                int bottomMargin = (getStatusBarHeight() != getNavigationBarHeight()) && (!isFullHeightUsable()) ? getNavigationBarHeight() : 0;
                                params.setMargins(0, getNewStatusBarHeight(), 0, bottomMargin);
                                mainLayout.setLayoutParams(params);
                            }

                            // Returning false cancels this draw, and the view tree is traversed
                            // again with the new margins in place.
                            return false;
                        }
                    });
        }




        // These are three separate asynchronous commits. The "HOME_PAGE_FRAGMENT" tag is looked up
        // again in onConfigurationChanged. The home page is not added to the back stack, so
        // popping the whole stack returns to it. A recreated activity gets them back from the saved
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.navigationBar, navigationBar, "NAVIGATION_BAR_FRAGMENT").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.hamburgerMenu, hamburgerMenuFragment, "CATEGORY_FRAGMENT").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.mainView, new HomePageFragment(), "HOME_PAGE_FRAGMENT").commit();
        } else {
            // After recreation the restored fragments are looked up by the same tags used in the
            // add transactions above.
            navigationBar = (NavigationBar) getSupportFragmentManager().findFragmentByTag("NAVIGATION_BAR_FRAGMENT");
            hamburgerMenuFragment = getSupportFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
        }


        // The home tutorial overlay shows until it is dismissed once. If both tutorials are done,
        // the whole tutorial container is taken out of the layout. If only the home one is done,
        // the container stays so insertFragment can show the search page overlay.
        if (!Utility.getSharedPreference().getBoolean("home_page_tutorial_done",false))
            findViewById(R.id.tutorialHomePageContainer).setVisibility(View.VISIBLE);
        else if (Utility.getSharedPreference().getBoolean("search_page_tutorial_done",false)) {
            View tutorialContainerView = findViewById(R.id.tutorialContainer);
            ViewGroup parent = (ViewGroup) tutorialContainerView.getParent();
            parent.removeView(tutorialContainerView);
        }

        // With at least one page stacked above home, the back icon shows, and on phones the search
        // icon too. When the stack empties, phones restore the full search bar through
        // adjustSearchBar(true) and hide the search icon.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    if (Utility.isPhone())
                        navigationBar.showSearchIcon(true);
                    navigationBar.showBackIcon(true);
                } else {
                    if (Utility.isPhone()) {
                        navigationBar.adjustSearchBar(true);
                        navigationBar.showSearchIcon(false);
                    }
                    navigationBar.showBackIcon(false);
                }
            }
        });


        // Wires the panel's close and view-results buttons once. The panel's content is rebuilt
        // for each search in setFilterAndSortData.
        prepareForFilterNSort();


        // Posted so it runs after onCreate returns, because the navigation bar fragment added
        // above is attached only when its asynchronous commit executes.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                MainControllerActivity.this.setWatchListIcon();
                MainControllerActivity.this.showWatchListIcon(true);
            }
        });

        // Registers for watch-list notifications delivered to receivedProductIdWithMessage.
        // onDestroy unregisters.
        NotificationReceivedDispatcher.getInstance().addObserver(this);

        // A launch whose extras carry the id of a watched product opens that product's page on top
        // of the home page.
        Long productId = getProductIdFromIntent();
        if(productId != null) {
            openProductDetailForProductId(productId);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the category menu. A repeat count of 0 ignores auto-repeat
        // while the key is held, and returning true keeps the key from the default handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
            navigationBar.hamburgerVisible = !navigationBar.hamburgerVisible;
            toggleHamburgerMenu(navigationBar.hamburgerVisible);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showWatchListIcon(boolean show) {
        navigationBar.showWatchListIcon(show);
    }

    public void setWatchListIcon() {
        navigationBar.setWatchListIcon();
    }

    /**
     * Checks run in this order. Nothing happens during a transition. The first back on a search
     * page with the tutorial pending only retires the tutorial. A web view may consume the press.
     * An expanded search field is collapsed, an open menu is closed, and a visible tablet search
     * page may pop to home. Otherwise the default back handling pops one page.
     */
    @Override
    public void onBackPressed() {

        if (isTransitioning)
            return;


        // Every page pushed by insertFragment carries this tag, so this is the current page. With
        // only the home page showing it is null, and every instanceof test below then fails.
        final Fragment fragmentAtMainView = getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        if (!Utility.getSharedPreference().getBoolean("search_page_tutorial_done",false) && (fragmentAtMainView instanceof SearchPageFragment || fragmentAtMainView instanceof SearchPageFragmentTablet)) {
            Utility.getSharedPreference().edit().putBoolean("search_page_tutorial_done", true).commit();
            findViewById(R.id.tutorialSearchPageContainerPhone).setVisibility(View.GONE);
            findViewById(R.id.tutorialSearchPageContainerTablet).setVisibility(View.GONE);
            return;
        }

        if (fragmentAtMainView instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) fragmentAtMainView;
            // When the web view fragment reports that it handled the back step, nothing else
            // happens.
            if (webViewFragment.isBackSuccess())
                return;
        } else if (fragmentAtMainView instanceof WatchListFragment) {
            // Leaving the watch list brings the watch-list icon back. The press then continues and
            // pops the page.
            showWatchListIcon(true);
        }

        if (navigationBar.searchView.isIconified()) {
            if (navigationBar.hamburgerVisible) {
                navigationBar.hamburgerVisible = false;
                toggleHamburgerMenu(false);
            } else if (fragmentAtMainView instanceof SearchPageFragmentTablet && fragmentAtMainView.isVisible()) {
                if (((SearchPageFragmentTablet) fragmentAtMainView).removeSearchPageOnBackPressed())
                    popToHomePage();

            } else {
                // The default back handling pops the fragment back stack. It can throw
                // IllegalStateException once the activity's state has been saved, and the
                // exception is swallowed so the press is ignored.
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {}
            }
        } else {
            // The query is cleared first because an iconify request on a SearchView with text only
            // empties the text instead of collapsing it. After collapsing, the last submitted
            // query is shown again in place of whatever was typed.
            navigationBar.searchView.setQuery("", false);
            navigationBar.searchView.setIconified(true);
            navigationBar.searchView.setQuery(navigationBar.lastSubmittedQuery, false);
        }
    }

    /**
     * Shows the search tutorial overlay when it is still pending, then pushes a new page of the
     * given class with the bundle as its arguments, using the same slide animations and back-stack
     * entry as insertFragment.
     */
    public void insertFragmentSlowAnim(Class<?> fragmentToInsert, Bundle data) {
        try {

            // On tablets, data must not be null here, because getBoolean is called on it. A
            // product page shown through the tablet search page (isProductPage true) gets no
            // overlay.
            if (!Utility.getSharedPreference().getBoolean("search_page_tutorial_done",false)
                    && (fragmentToInsert == SearchPageFragment.class || fragmentToInsert == SearchPageFragmentTablet.class)) {
                if (Utility.isTablet()) {
                    if (!data.getBoolean("isProductPage"))
                        findViewById(R.id.tutorialSearchPageContainerTablet).setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.tutorialSearchPageContainerPhone).setVisibility(View.VISIBLE);
            }


            // newInstance needs a public no-argument constructor. If it fails, the stack trace is
            // printed and no page is pushed.
            Fragment newFragment = (Fragment) fragmentToInsert.newInstance();
            newFragment.setArguments(data);

            // The four animations are enter and exit for the push, then enter and exit for the
            // matching pop. commitAllowingStateLoss lets this run after the state is saved, for
            // example from a dialog button, at the price of the page possibly being missing after
            // a recreation.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.an_slide_in_right, R.anim.an_slide_out_left, R.anim.an_slide_in_left, R.anim.an_slide_out_right)
                    .replace(R.id.mainView, newFragment, "MY_FRAGMENT")
                    .addToBackStack(null).commitAllowingStateLoss();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a new page of the given class into the main view under "MY_FRAGMENT" as one
     * back-stack step. Deep links, barcode results and watch-list notifications use it.
     * Beforehand, as in insertFragmentSlowAnim, the pending search tutorial overlay is shown for
     * search pages.
     */
    public void insertFragment(Class<?> fragmentToInsert, Bundle data) {
        try {

            if (!Utility.getSharedPreference().getBoolean("search_page_tutorial_done",false)
                    && (fragmentToInsert == SearchPageFragment.class || fragmentToInsert == SearchPageFragmentTablet.class)) {
                if (Utility.isTablet()) {
                    if (!data.getBoolean("isProductPage"))
                        findViewById(R.id.tutorialSearchPageContainerTablet).setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.tutorialSearchPageContainerPhone).setVisibility(View.VISIBLE);
            }


                // Arguments are attached before the commit so the new fragment can read them
                // during its own lifecycle. Each push is one back step, and popToHomePage removes
                // them all at once.
                Fragment newFragment = (Fragment) fragmentToInsert.newInstance();
                newFragment.setArguments(data);

                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.an_slide_in_right, R.anim.an_slide_out_left, R.anim.an_slide_in_left, R.anim.an_slide_out_right)
                        .replace(R.id.mainView, newFragment, "MY_FRAGMENT")
                        .addToBackStack(null).commitAllowingStateLoss();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * TargetApi only silences lint for the KitKat translucent flags; no version check is made
     * here. Showing clears fullscreen and tints a colored view behind the translucent status bar
     * with the theme's bg_color_1. Hiding sets fullscreen.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showStatusBar(boolean show){



            if (show) {
                // FLAG_FULLSCREEN is cleared on this attributes object, which is then written back
                // with setAttributes after the translucent flags are set.
                WindowManager.LayoutParams winParams = getWindow().getAttributes();
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                SystemBarTintManager systemBar = new SystemBarTintManager(this);
                systemBar.setStatusBarTintColor(Utility.getColorFromAttribute(this, R.attr.bg_color_1));

                systemBar.setStatusBarTintEnabled(true);

                getWindow().setAttributes(winParams);

            } else {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
            }
    }

    /**
     * Logs an analytics event when opening and collapses an expanded search field. It then returns
     * early if the menu is already in the requested state; otherwise it dims the content and
     * slides the centre container over 300 ms.
     */
    public void toggleHamburgerMenu(boolean show) {
        if (show)
            Utility.logGoogleAnalyticsEvent("Opened category listing", "CATEGORIES", "TOGGLE_BUTTON", null, SCREEN_NAME, this);

        navigationBar.hamburgerVisible = show;
        if (!navigationBar.searchView.isIconified()) {
            navigationBar.searchView.setIconified(true);
        }
        final int initialMeasuredWidth = navigationBarView.getMeasuredWidth();
        // The open state is read from the layout rather than from hamburgerVisible: a nonzero left
        // margin means the menu is open. For example, a request to show while the left margin is
        // -930 returns without animating.
        if (show == (((ViewGroup.MarginLayoutParams) navigationBarView.getLayoutParams()).leftMargin != 0))
            return;
        toggleCover(show,1);
        // ratio is the share of the screen width to move. For a 1080 px wide screen at density 3,
        // 50 dp is 150 px, so the ratio is 930/1080. With a measured width of 1080, the fully open
        // bar moves 930 px and leaves 50 dp of it visible.
        final float rawMoveAmount =  getResources().getDisplayMetrics().widthPixels-Utility.dpToPixel(50);
        final float ratio = rawMoveAmount/ getResources().getDisplayMetrics().widthPixels;
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // moveAmount grows from 0 to its full value with interpolatedTime when opening and
                // shrinks back to 0 when closing.
                int moveAmount = (int) (ratio * (show ? interpolatedTime : (1.0F - interpolatedTime)) * initialMeasuredWidth);
                if (Utility.isTablet())
                    moveAmount = (int) (ratio * (show ? interpolatedTime : (1.0F - interpolatedTime)) * initialMeasuredWidth);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationBarView.getLayoutParams();
                // A negative left margin paired with an equal positive right margin shifts the
                // view without changing its width.
                params.leftMargin = -moveAmount;
                params.rightMargin = moveAmount;

                // On the last frame of opening, the bar is anchored to the left of the menu with a
                // right margin of minus 50 dp. Every other frame clears that rule, because a
                // LEFT_OF anchor of 0 removes it.
                if (show && interpolatedTime == 1.0F) {
                    params.leftMargin = -moveAmount;
                    params.rightMargin = -Utility.dpToPixel(50);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.hamburgerMenu);
                }
                else {
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                }
                // Margins change the layout, not just the drawing, so each frame requests a
                // layout. willChangeBounds returns true to match.
                navigationBarView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration(300);
        navigationBarView.startAnimation(anim);
    }

    public void toggleCover(final boolean show, int position) {
        final View cover = findViewById(R.id.controllerCover);
        // The cover's top edge sits at position rows of 50 dp, less 1 dp to overlap. For position
        // 1 at density 3 that is 150 - 3 = 147 px.
        float heightOfNavigationBar = Utility.dpToPixel(50);
        ((ViewGroup.MarginLayoutParams) cover.getLayoutParams()).topMargin = (int) (position * heightOfNavigationBar) - Utility.dpToPixel(1);
        if (show)
            cover.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // When hiding, the cover becomes GONE only on the final frame, so it stays
                    // visible while it fades and after that no longer takes clicks.
                    if (interpolatedTime == 1 && !show)
                        cover.setVisibility(View.GONE);
                    // Alpha runs from 0 up to 0.8 when showing and from 0.8 down to 0 when hiding.
                    cover.setAlpha((show ? interpolatedTime : (1 - interpolatedTime)) * 0.8F);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            anim.setDuration(300);
            cover.startAnimation(anim);
        } else {
            // Before Honeycomb there is no View.setAlpha, so the background alpha is set to 200 of
            // 255 without a fade, and hiding is immediate.
            if (show)
                cover.getBackground().setAlpha(200);
            else
                cover.setVisibility(View.GONE);
        }
    }


    /**
     * Only tablets relayout here. A visible tablet search page adapts to the new orientation, and
     * the home page found under its onCreate tag always gets rotationReLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Utility.isTablet()) {
            Fragment myFragment = getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (myFragment instanceof SearchPageFragmentTablet) {
                SearchPageFragmentTablet searchPageFragmentTablet = (SearchPageFragmentTablet) myFragment;
                if (myFragment.isVisible()) {
                    searchPageFragmentTablet.setPortraitLandscapeLayout(newConfig);
                }
            }

            HomePageFragment homePageFragment = (HomePageFragment) getSupportFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
            homePageFragment.rotationReLayout(newConfig);
        }
    }

    /**
     * Voice results offer the recognized phrases in a list dialog, and the chosen one is submitted
     * as a search. Barcode results either pop to home or open a search for the scanned code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case VOICE_RECOGNITION_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    // The recognizer returns its candidate phrases in the EXTRA_RESULTS list. They
                    // are copied into an array so the click listener can index them by list
                    // position.
                    final ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    final String[] results = new String[thingsYouSaid.size()];
                    thingsYouSaid.toArray(results);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Suggestions");
                    ListView listView = new ListView(this);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1, results);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // alertDialog here is the static field set below, so the suggestions
                            // dialog is closed before the query runs.
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                            alertDialog = null;
                            navigationBar.onQueryTextSubmit(results[position]);
                        }
                    });
                    builder.setView(listView);
                    // Kept in the static field so the list's click listener can dismiss it before
                    // the chosen phrase is submitted as a query; it lets go of it there, so an
                    // error of that search gets a dialog of its own.
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)
                    showToastMessage("Audio Error");
                else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)
                    showToastMessage("Client Error");
                else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR)
                    showToastMessage("Network Error");
                else if (resultCode == RecognizerIntent.RESULT_NO_MATCH)
                    showToastMessage("No Match");
                else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR)
                    showToastMessage("Server Error");

                break;
            }
            case BARCODE_ACTIVITY_IDENTIFIER: {
                // The scanner can answer with the app's HOME_PAGE_FLAG result code to return to
                // the home page. RESULT_OK carries the scanned code in the "barcode" extra.
                if (resultCode == getResources().getInteger(R.integer.HOME_PAGE_FLAG))
                    popToHomePage();
                else if (resultCode == Activity.RESULT_OK) {
                    // The code becomes a category whose query is "search=" plus the code. For
                    // example, 12345 gives "search=12345", and a search page for it is pushed, the
                    // tablet variant on tablets.
                    String barCode = data.getStringExtra("barcode");
                    String searchQuery = "search=" + barCode;
                    Category barcodeCategory = new Category("key", 0L, barCode, true, searchQuery);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("category", barcodeCategory);
                    if (Utility.isTablet()){
                        insertFragment(SearchPageFragmentTablet.class, bundle);

                    } else {
                        insertFragment(SearchPageFragment.class, bundle);
                    }
                }
                break;
            }
        }
    }


    /**
     * Takes a View so it can serve as a click handler. It collapses an expanded search field, logs
     * the event and starts the scanner for a result under BARCODE_ACTIVITY_IDENTIFIER.
     */
    public void barcodeClick(View v) {
        if (!navigationBar.searchView.isIconified())
            navigationBar.searchView.setIconified(true);

        Utility.logGoogleAnalyticsEvent("Opened barcode scanner activity", "BAR_CODE", "CLICK", null, SCREEN_NAME, this);

        Intent intent = new Intent(MainControllerActivity.this, BarCodeScannerActivity.class);
        startActivityForResult(intent, BARCODE_ACTIVITY_IDENTIFIER);

    }

    /**
     * A tap on the dimming cover closes the menu and collapses the search field, restoring the
     * last submitted query. The navigation bar's allowModification flag is false only while these
     * calls run.
     */
    public void coverClick(View v) {
        navigationBar.hamburgerVisible = false;
        navigationBar.allowModification = false;
        toggleHamburgerMenu(false);
        if (!navigationBar.searchView.isIconified()) {
            navigationBar.searchView.setIconified(true);
            navigationBar.searchView.setQuery(navigationBar.lastSubmittedQuery,false);
        }
        navigationBar.allowModification = true;

    }

    /**
     * The tapped overlay's id decides which tutorial flag is persisted. commit writes the
     * preference synchronously, so the next onCreate or insertFragment sees it.
     */
    public void tutorialCoverClick(View v) {
        if (v.getId() == R.id.tutorialHomePageContainer) {
            Utility.getSharedPreference().edit().putBoolean("home_page_tutorial_done", true).commit();
            v.setVisibility(View.GONE);
        }
        if (v.getId() == R.id.tutorialSearchPageContainerPhone || v.getId() == R.id.tutorialSearchPageContainerTablet) {
            Utility.getSharedPreference().edit().putBoolean("search_page_tutorial_done", true).commit();
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Popping with a null name and the inclusive flag removes every back-stack entry. The home
     * page was added outside the back stack, so it remains. The pop itself is asynchronous.
     */
    public void popToHomePage() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
    /**
     * A showing static dialog is dismissed and the field cleared before the activity goes away.
     * The notification observer is removed last, and then the destroyed flag is set.
     */
    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
        super.onDestroy();
        NotificationReceivedDispatcher.getInstance().removeObserver(this);

        isActivityDestroyed = true;
    }

    /**
     * May be called from any thread; the work runs on the UI thread. Only four error kinds show a
     * dialog, and dismissing it in any way returns the user to the home page.
     */
    public void alertDialogBox(final ERROR_CODES errorCode) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared dialog is created only when none exists and the activity is not
                // finishing. When finishing, nothing is shown.
                if (alertDialog == null) {
                    if (!isFinishing())
                        alertDialog = new AlertDialog.Builder(MainControllerActivity.this).create();
                    else
                        return;
                }
                String title = "oops !";
                String message;
                switch (errorCode) {
                    case NO_PRODUCTS_FOUND:
                        title = "Keine Produkte gefunden.";
                        message = "Ändere Deine Suche und probiere es erneut";
                        break;
                    case NO_INTERNET_CONNECTION:
                        message = "Keine Internetverbindung";
                        break;
                    case NO_DATA_RECEIVED:
                    case INVALID_URL:
                    case INVALID_FORMAT:
                    case PARSE_ERROR:
                        message = "Es scheint, als gäbe es ein Problem, bitte versuche es später noch einmal!";
                        break;
                    // Any other error code returns before anything is set on the dialog or shown.
                    default:
                        return;
                }
                alertDialog.setTitle(title);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Schließen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // A close button, a tap outside or back all dismiss the dialog, and each way ends
                // in popCurrentFragment. An IllegalStateException from the fragment manager is
                // logged instead of crashing.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            popCurrentFragment();
                        } catch (IllegalStateException e) {
                            Log.e("INTERNAL", "Illegal state occured", e);
                        }
                    }
                });

                // Exceptions from show, such as a window token that is no longer valid, are
                // ignored.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Pops every back-stack entry, not only the top one, so the home page is shown. Before that, a
     * pending search tutorial on a search page is marked done and both overlays are hidden.
     */
    public void popCurrentFragment() {
        if (!Utility.getSharedPreference().getBoolean("search_page_tutorial_done",false)) {
            Fragment fragmentAtMainView = getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (fragmentAtMainView instanceof SearchPageFragment || fragmentAtMainView instanceof SearchPageFragmentTablet) {
                Utility.getSharedPreference().edit().putBoolean("search_page_tutorial_done", true).commit();
                findViewById(R.id.tutorialSearchPageContainerPhone).setVisibility(View.GONE);
                findViewById(R.id.tutorialSearchPageContainerTablet).setVisibility(View.GONE);
            }
        }
        // Skipped once onDestroy has run, so a late dismiss leaves the fragment manager alone.
        if (!isActivityDestroyed)
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Reads the platform's "status_bar_height" dimension by name. getIdentifier returns 0 when
     * there is no such resource, and the height is then 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Top margin for the tablet layout: the status bar height, except when it equals the
     * navigation bar height and isFullHeightUsable is false. For example, both at 72 px with a
     * listed screen height gives 72, and an unlisted one gives 0.
     */
    public int getNewStatusBarHeight() {
        if (getStatusBarHeight() == getNavigationBarHeight())
            if (isFullHeightUsable())
                return getStatusBarHeight();
            else
                return 0;
        else
            return getStatusBarHeight();

    }

    /**
     * Reads the display height in pixels, using getSize from API 13 and getHeight before. It
     * returns true only when that height exactly matches one of the listed values.
     */
    public boolean isFullHeightUsable() {
        Point size = new Point();
        int screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            screenHeight = size.y;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            screenHeight = display.getHeight();
        }

        // Only an exact match counts; a height one pixel off any entry gives false.
        int[] standardScreenHeights = new int[]{768, 800, 900, 960, 1024, 1200, 1280, 1366, 1536, 1600, 1920, 2048, 2560};
        for (int standardScreenHeight : standardScreenHeights) {
            if (screenHeight == standardScreenHeight)
                return true;
        }

        return false;

    }

    public View getSearchHistoryTable() {
        return findViewById(R.id.searchHistoryTable);
    }

    /**
     * Same lookup as getStatusBarHeight for the platform's "navigation_bar_height" dimension,
     * giving 0 when it is missing.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties and unfocuses the search field, forgets the last submitted query and collapses the
     * field. The hint label then shows the placeholder text again. Forgetting the query matters
     * because back presses and cover taps write lastSubmittedQuery back into the field.
     */
    public void resetHintText() {
        navigationBar.searchView.setQuery("", false);
        navigationBar.searchView.clearFocus();
        navigationBar.lastSubmittedQuery = "";
        navigationBar.searchView.setIconified(true);
        navigationBar.searchHintText.setText(getResources().getString(R.string.search_bar_placeholder_text));
    }

    /**
     * Animates the navigation bar container over 200 ms, toward 100 dp when showing and toward 50
     * dp when hiding. The local navigationBar is the container view and hides the fragment field,
     * so the end listener reaches the fragment through MainControllerActivity.this.
     */
    public void showNavigationBar(final boolean show) {
        int maxStateHeight = Utility.dpToPixel(100);
        int minStateHeight = Utility.dpToPixel(50);
        final int finalHeight = show ? maxStateHeight : minStateHeight ;

        final View navigationBar = findViewById(R.id.navigationBar);
        final int currentHeight = navigationBar.getHeight();

        // Within 15 px of the target nothing animates. For example, 148 px against a 150 px target
        // returns at once, and the transition flag is cleared.
        if (Math.abs(currentHeight-finalHeight) < 15) {
            isTransitioning = false;
            return;
        }

        Animation animationHeight  ;


        if(!show) {

            animationHeight = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    ViewGroup.LayoutParams layoutParams = navigationBar.getLayoutParams();
                    // Shrinking subtracts finalHeight scaled by time. At density 3, a 300 px bar
                    // ends at 300 - 150 = 150 px, which is 50 dp only when it started at 100 dp.
                    layoutParams.height = (int) (currentHeight - finalHeight*interpolatedTime);
                    navigationBar.requestLayout();
                }

                @Override
                public void initialize(int width, int height, int parentWidth, int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

        }
        else {

            // Growing adds a fixed 50 dp, so a 150 px bar at density 3 ends at 300 px.
            final int heightIncrease = Utility.dpToPixel(50) ;

            animationHeight = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    ViewGroup.LayoutParams layoutParams = navigationBar.getLayoutParams();
                    layoutParams.height = (int) (currentHeight + heightIncrease*interpolatedTime);
                    navigationBar.requestLayout();
                }

                @Override
                public void initialize(int width, int height, int parentWidth, int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

        }

        if(!show) {
            // Height
            animationHeight.setDuration(200);

            animationHeight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag re-enables back presses. After a collapse, the fragment
                    // also adjusts its search bar for the short state.
                    isTransitioning = false;
                    if (!show)
                        MainControllerActivity.this.navigationBar.adjustSearchBar(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {

            animationHeight.setDuration(200);

            animationHeight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isTransitioning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        }

        navigationBar.startAnimation(animationHeight);
    }

    /**
     * Blocks onBackPressed until showNavigationBar clears the flag again.
     */
    public void setIsTransitioning() {
        isTransitioning = true;
    }

    /**
     * Ends the app indexing view started by handleIntent, only when a deep link was handled. The
     * client connected in handleIntent is disconnected and the auth token invalidated on every
     * stop.
     */
    @Override
    protected void onStop() {

        if(appUri !=null) {
            Action viewAction =
                    Action.newAction("http://schema.org/ViewAction", "PriceApp", null, appUri);
            AppIndex.AppIndexApi.end(mClient, viewAction);
        }
        mClient.disconnect();

        super.onStop();
        DataFetchUtility.invalidateAuthToken();
    }

    /**
     * The deep link is examined on every start, after super.onStart.
     */
    @Override
    protected void onStart() {

        super.onStart();
        handleIntent();
    }
    /**
     * Runs on every onStart with the launch intent. Supported deep link hosts are "ptitle"
     * (product page), "search" (submits the last path segment as a query) and "category" (no
     * action). Example: a link with host ptitle and path /123 passes ptitleId "123". A link is
     * acted on at the first start only; later starts just begin its app indexing view again.
     */
    private void handleIntent() {
        mClient.connect();


        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        if(appLinkData == null)
            return;

        // appUri is updated before the early return for a repeat, so onStop can end the indexing
        // view for the link just started.
        boolean alreadyHandled = appLinkData.equals(appUri);
        appUri = appLinkData;

        Action viewAction =
                Action.newAction("http://schema.org/ViewAction", "PriceApp", null, appLinkData);
        // The indexing view starts on every start with a link, even when the link itself is not
        // acted on again.
        AppIndex.AppIndexApi.start(mClient, viewAction);

        if(alreadyHandled)
            return;

        if(appLinkData.getHost().equals("ptitle")) {
            Bundle bundle = new Bundle();
            bundle.putString(("ptitleId"),appLinkData.getLastPathSegment());
            if (Utility.isTablet()){
                // Tablets show a single product through the tablet search page, with a placeholder
                // category, selection 0 and an empty product list. isProductPage true also keeps
                // the search tutorial overlay hidden in insertFragment.
                Category category = new Category("cat", 0L, "Produkte", true, "");
                bundle.putSerializable("category", category);
                bundle.putInt("currentSelection", 0);
                bundle.putSerializable("productList", new ArrayList<>());
                bundle.putBoolean("isProductPage",true);
                insertFragment(SearchPageFragmentTablet.class, bundle);
            }else {
                insertFragment(ProductPageFragment.class, bundle);
            }
        }
        else if(appLinkData.getHost().equals("search")) {
            // The last path segment is submitted through the navigation bar as if it had been
            // typed. For example, a path of /shoes searches for "shoes".
            navigationBar.onQueryTextSubmit(appLinkData.getLastPathSegment());
        }
        else if(appLinkData.getHost().equals("category")) {
            Log.d("INTERNAL","Host is category - nothing special to do here");
        }
    }

    //Filter & sort
    public void showFilterAndSortView(boolean show) {
        // Showing makes the panel visible, then slides it up. Hiding slides it down and sets it to
        // GONE only when the animation ends, so it stays visible while moving.
        final View filterAndSortView = findViewById(R.id.filterAndSortView);

        if (show) {

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.an_slide_up_from_bottom);
            filterAndSortView.setVisibility(View.VISIBLE);
            filterAndSortView.startAnimation(anim);
        } else {
            // The end listener, not the slide itself, removes the panel from the layout.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.an_slide_down_from_top);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterAndSortView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            filterAndSortView.startAnimation(anim);
        }

    }

    /**
     * The back arrow and the title share one listener that closes the panel.
     */
    private void prepareForFilterNSort() {

        ImageView back = (ImageView) findViewById(R.id.filterBack);
        TextView title = (TextView) findViewById(R.id.filterNSortTitle);

        Utility.setImageTint(this, back, R.attr.bg_color_4);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterAndSortView(false);
            }
        };
        back.setOnClickListener(backListener);
        title.setOnClickListener(backListener);


        initialiseViewResultClick();

    }

    /**
     * Called by a search page through the listener interface. It clears the views of the previous
     * search, deep-copies the lists into tempNlaList and tempSortNla, and builds the chips and
     * sections from those copies, so the caller's lists stay unchanged until view results.
     */
    @Override
    public void setFilterAndSortData(List<Nla> nlaList, Nla sortNLA) {
        refreshSortAndFilterView();

        tempNlaList = new ArrayList<>();

        // Deepcopy the list items
        for (Nla nla : nlaList) {
            List<NlaItem> items = new ArrayList<>();
            for(NlaItem nlaItem : nla.getItems()) {
                items.add(new NlaItem(nlaItem.getName(), nlaItem.getQuery(), nlaItem.getSelected(), nlaItem.getAverageFairPrice(), nlaItem.getAverageFairPriceRaw(), nlaItem.getNumResults()));
            }
            tempNlaList.add(new Nla(nla.getName(),items));
        }

        List<NlaItem> items = new ArrayList<>();
        for(NlaItem nlaItem : sortNLA.getItems()) {
            items.add(new NlaItem(nlaItem.getName(), nlaItem.getQuery(), nlaItem.getSelected(), nlaItem.getAverageFairPrice(), nlaItem.getAverageFairPriceRaw(), nlaItem.getNumResults()));
        }
        tempSortNla = new Nla(sortNLA.getName(),items);

        initialiseActiveFilters(tempNlaList,tempSortNla);

        setSortData(tempSortNla);
        setFilterData(tempNlaList);
    }

    /**
     * Removes every active filter chip, keeping only the last child, in front of which chips are
     * inserted. It also removes the sort radio group and every filter section added after the
     * first five children of the content view.
     */
    public void refreshSortAndFilterView() {
        LinearLayout activeFiltersContent = (LinearLayout) findViewById(R.id.activeFilterContent);
        activeFiltersContent.removeViews(0,activeFiltersContent.getChildCount()-1);
        ViewGroup sortContent = (ViewGroup) findViewById(R.id.sortContent);
        sortContent.removeAllViews();
        ViewGroup filterNSortContentView = (ViewGroup) findViewById(R.id.filterNSortContentView);
        // getChildAt(5) is null when five or fewer children exist. Otherwise, for example, nine
        // children lose the four from index 5 on.
        if (filterNSortContentView.getChildAt(5) != null) {
            filterNSortContentView.removeViews(5, filterNSortContentView.getChildCount() - 5);
        }
    }

    /**
     * Index 0 of each list is treated as the default. A chip is built for each filter, and for the
     * sort, whose selection is elsewhere. Clear all resets every copy to index 0 and removes all
     * chips.
     */
    private void initialiseActiveFilters(final List<Nla> nlaList, final Nla sortNLA) {
        final LinearLayout activeFilterContent = (LinearLayout) findViewById(R.id.activeFilterContent);
        final RelativeLayout activeFilterHeader = (RelativeLayout) findViewById(R.id.activeFilterHeader);
        findViewById(R.id.clearAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activeFilterContent.removeViews(0, activeFilterContent.getChildCount() - 1);
                for (Nla nla : nlaList) {
                    nla.selectItemAtIndex(0);
                }
                sortNLA.selectItemAtIndex(0);
                setActiveFilterVisibility(activeFilterContent,activeFilterHeader);
            }
        });

        // Chips are inserted at index 0, so they stay in front of the fixed last child. The sort
        // chip, added after the filters, ends up first.
        for (final Nla nla : nlaList) {
            if (nla.getSelectedItemIndex() != 0) {
                final NlaItem nlaItem = nla.getSelectedItem();
                View view = getLayoutInflater().inflate(R.layout.active_filter_view, null);
                Utility.setImageTint(this, (ImageView) view.findViewById(R.id.close), R.attr.bg_color_7);
                ((TextView) view.findViewById(R.id.nla)).setText(nla.getName());
                ((TextView) view.findViewById(R.id.value)).setText(nlaItem.getName());
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nla.selectItemAtIndex(0);
                        // The close icon's parent is the whole chip, which is removed after its
                        // list is reset to the default.
                        activeFilterContent.removeView((View) view.getParent());
                        setActiveFilterVisibility(activeFilterContent,activeFilterHeader);
                    }
                });
                // Selections changed later in the sort and filter sections do not add or remove
                // chips here; chips are built only from the state at setup.
                activeFilterContent.addView(view, 0);
            }
        }

        if (sortNLA.getSelectedItemIndex() != 0) {
            final NlaItem nlaItem = sortNLA.getSelectedItem();
            View view = getLayoutInflater().inflate(R.layout.active_filter_view, null);
            Utility.setImageTint(this, (ImageView) view.findViewById(R.id.close), R.attr.bg_color_7);
            ((TextView) view.findViewById(R.id.nla)).setText(sortNLA.getName());
            ((TextView) view.findViewById(R.id.value)).setText(nlaItem.getName());
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sortNLA.selectItemAtIndex(0);
                    activeFilterContent.removeView((View) view.getParent());
                    setActiveFilterVisibility(activeFilterContent,activeFilterHeader);
                }
            });
            activeFilterContent.addView(view, 0);
        }
        setActiveFilterVisibility(activeFilterContent,activeFilterHeader);
    }

    /**
     * Works as an accordion section. The radio group is rebuilt on every expand and removed again
     * by collapseRemovingAllChildViews, so it always reflects the current selection of the copy.
     * The header's icon is its third child.
     */
    private void setSortData(final Nla sortNLA) {
        final LinearLayout sortContent = (LinearLayout) findViewById(R.id.sortContent);
        final TextView selectedSortTV = (TextView) findViewById(R.id.selectedSortTV);
        final RelativeLayout sortHeader = (RelativeLayout) findViewById(R.id.sortHeader);
        sortContent.setVisibility(View.GONE);

        sortHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A collapsed section expands after closing whichever other section is open. An
                // expanded one collapses.
                if (sortContent.getVisibility() == View.GONE) {
                    if (prevExpandedView != null && prevExpandedView.getVisibility() != View.GONE) {
                        AnimationUtility.collapseRemovingAllChildViews(prevExpandedView);
                        prevExpandedViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                    }
                    RadioGroup radioGroup = new RadioGroup(MainControllerActivity.this);
                    radioGroup.setPadding(Utility.dpToPixel(40), 0, 0, 0);
                    radioGroup.setOrientation(RadioGroup.VERTICAL);
                    for (NlaItem nlaItem : sortNLA.getItems()) {
                        RadioButton radioButton = new RadioButton(MainControllerActivity.this);
                        radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40)));
                        Drawable drawable = getResources().getDrawable(R.drawable.custom_btn_radio);
                        if (drawable != null) {
                            radioButton.setButtonDrawable(drawable);
                        }
                        radioButton.setText(nlaItem.getName());
                        radioButton.setTextSize(15);
                        radioButton.setTextColor(Utility.getColorFromAttribute(MainControllerActivity.this, R.attr.text_color_4));
                        radioGroup.addView(radioButton);
                    }

                    // RadioGroup gives id-less radio buttons generated ids as they are added, so
                    // the button at the selected index can be checked by id. This happens before
                    // the change listener is set, so it does not count as a user choice.
                    radioGroup.check(radioGroup.getChildAt(sortNLA.getSelectedItemIndex()).getId());


                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            View radioButton = group.findViewById(group.getCheckedRadioButtonId());
                            // Buttons were added in item order, so a child index is also the item
                            // index. For example, checking the third button selects item 2 and
                            // shows its name in the header.
                            NlaItem nlaItem = sortNLA.getItems().get(group.indexOfChild(radioButton));
                            selectedSortTV.setText(nlaItem.getName());
                            sortNLA.selectItem(nlaItem);
                        }
                    });

                    sortContent.addView(radioGroup);
                    AnimationUtility.expand(sortContent);
                    prevExpandedView = sortContent;
                    // Remembered so that expanding any other section collapses this one and resets
                    // its icon to plus.
                    prevExpandedViewIcon = (ImageView) sortHeader.getChildAt(2);
                    ((ImageView) sortHeader.getChildAt(2)).setImageDrawable(getResources().getDrawable(R.drawable.minus));
                }
                else {
                    ((ImageView) sortHeader.getChildAt(2)).setImageDrawable(getResources().getDrawable(R.drawable.plus));
                    AnimationUtility.collapseRemovingAllChildViews(sortContent);
                }
            }
        });
    }

    /**
     * Appends a header and a content container for each filter after the panel's fixed children;
     * refreshSortAndFilterView removes them again. Each section behaves like the sort section,
     * with its icon as the header's second child.
     */
    private void setFilterData(List<Nla> nlaList) {
        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.filterNSortContentView);
        for (final Nla nla : nlaList) {
            Log.d("asdfa",""+(new ArrayList<NlaItem>().size()));

            RelativeLayout filterHeader = (RelativeLayout) getLayoutInflater().inflate(R.layout.filter_header_view, null);
            ((TextView) filterHeader.findViewById(R.id.textView)).setText(nla.getName());
            final LinearLayout filterContent = new LinearLayout(this);
            filterContent.setVisibility(View.GONE);

            // The same expand and collapse rules as the sort header apply, with the same
            // single-open-section rule through prevExpandedView.
            filterHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (filterContent.getVisibility() == View.GONE) {
                        if (prevExpandedView != null && prevExpandedView.getVisibility() != View.GONE) {
                            AnimationUtility.collapseRemovingAllChildViews(prevExpandedView);
                            prevExpandedViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                        }
                        RadioGroup radioGroup = new RadioGroup(MainControllerActivity.this);
                        radioGroup.setPadding(Utility.dpToPixel(40), 0, 0, 0);
                        radioGroup.setOrientation(RadioGroup.VERTICAL);
                        for (NlaItem nlaItem : nla.getItems()) {
                            RadioButton radioButton = new RadioButton(MainControllerActivity.this);
                            radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, Utility.dpToPixel(40)));
                            Drawable drawable = getResources().getDrawable(R.drawable.custom_btn_radio);
                            if (drawable != null) {
                                radioButton.setButtonDrawable(drawable);
                            }
                            radioButton.setText(nlaItem.getName());
                            radioButton.setTextSize(15);
                            radioButton.setTextColor(Utility.getColorFromAttribute(MainControllerActivity.this, R.attr.text_color_4));
                            radioGroup.addView(radioButton);
                        }


                        radioGroup.check(radioGroup.getChildAt(nla.getSelectedItemIndex()).getId());

                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                View radioButton = group.findViewById(group.getCheckedRadioButtonId());
                                nla.selectItem(nla.getItems().get(group.indexOfChild(radioButton)));
                            }
                        });

                        filterContent.addView(radioGroup);
                        AnimationUtility.expand(filterContent);
                        prevExpandedView = filterContent;
                        // Each header's second child is its plus or minus icon.
                        prevExpandedViewIcon = (ImageView) filterHeader.getChildAt(1);
                        ((ImageView) filterHeader.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.minus));
                    }

                    else {
                        AnimationUtility.collapseRemovingAllChildViews(filterContent);
                        ((ImageView) filterHeader.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.plus));
                    }
                }
            });

            // Headers and containers alternate after the first five children.
            baseLayout.addView(filterHeader);
            baseLayout.addView(filterContent);
        }
    }

    /**
     * Only a phone SearchPageFragment receives the working copies, after the panel slides away.
     * For any other current page the button does nothing.
     */
    private void initialiseViewResultClick() {
        findViewById(R.id.viewResultsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
                if (fragment instanceof SearchPageFragment) {
                    showFilterAndSortView(false);
                    ((SearchPageFragment) fragment).viewResults(tempNlaList, tempSortNla);
                }

            }
        });
    }

    /**
     * A child count of 1 means only the fixed trailing child is left, with no chips, so both the
     * list and its header are hidden.
     */
    private void setActiveFilterVisibility(ViewGroup content, View header) {
        if (content.getChildCount() == 1) {
            content.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        }
        else {
            content.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Ignores a null id or an empty message. The watch-list lookup runs on the calling thread, and
     * the dialog is built on the UI thread.
     */
    @Override
    public void receivedProductIdWithMessage(final Long productId, final String message) {
        if(productId != null && message != null && message.length() >= 1) {
            final WatchedProduct watchedProduct = WatchList.getInstance(this).getWatchedProduct(productId);
            if (watchedProduct == null)
                Log.i(getClass().getName(), "No product for id " + productId + " in WatchList");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A local dialog, separate from the static alertDialog, so an error dialog and
                    // a notification can be shown independently.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainControllerActivity.this).create();

                    alertDialog.setTitle("Hinweis");
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Anzeigen",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Products missing from the watch list give no page; the
                                    // button then only closes the dialog.
                                    if (watchedProduct != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("product", watchedProduct.getCurrentProduct());
                                        insertFragment(ProductPageFragment.class, bundle);
                                    }
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ignorieren",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    try {
                        alertDialog.show();
                    } catch(Exception ex) {
                        Log.e(getClass().getName(), "Cannot show dialog");
                    }
                }
            });
        }
    }

    /**
     * Returns the launch intent's productId only when that product is in the watch list; otherwise
     * it returns null, logging a warning for an unknown id.
     */
    private Long getProductIdFromIntent() {
        if(getIntent().getExtras() != null) {
            // The cast means the extra must be stored as a long; any other type throws
            // ClassCastException.
            Long productId = (Long) getIntent().getExtras().get("productId");
            if(productId != null) {
                if(WatchList.getInstance(this).isProductInWatchList(productId)) {
                    return productId;
                }
                else {
                    Log.w(getClass().getName(), "Received productId is not in watchlist. ProductId: " + productId);
                }
            }

        }
        return null;
    }

    /**
     * Looks the product up again in the watch list and pushes a product page with its current
     * product snapshot as the "product" argument. Unknown ids are logged and ignored.
     */
    private void openProductDetailForProductId(Long productId) {
        if(productId  == null)
            return;

        WatchedProduct watchedProduct = WatchList.getInstance(this).getWatchedProduct(productId);
        if(watchedProduct == null) {
            Log.w(getClass().getName(), "No product for id " + productId + " in WatchList");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("product", watchedProduct.getCurrentProduct());
        insertFragment(ProductPageFragment.class, bundle);
    }
}

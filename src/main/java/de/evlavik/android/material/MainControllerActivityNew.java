/*
 * Main screen holding a drawer that shows CategoryListFragmentNew beside a HomePageFragmentNew
 * content area, with a toolbar wired to the drawer through ActionBarDrawerToggle. Both fragments
 * are added only on a fresh start and are found again by their tags. It implements
 * HomeFragmentCallbackListener, so fragments can open or close the drawer, as a leaf click in the
 * category list does. The menu offers search through ActionBarActionHandler and a barcode scanner
 * screen.
 */
package de.evlavik.android.material;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.evlavik.android.R;
import de.evlavik.android.utilities.Utility;

public class MainControllerActivityNew extends AppCompatActivity implements HomeFragmentCallbackListener {

    final String SCREEN_NAME = "NAVIGATION BAR";

    Toolbar toolbar;
    DrawerLayout nav_drawer;
    ActionBarDrawerToggle mDrawerToggle;

    /**
     * Added only by initialise; after recreation the drawer shows the fragment restored by the
     * fragment manager, not this instance.
     */
    Fragment hamburgerMenuFragment = new CategoryListFragmentNew();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_controller_activity_new);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        nav_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, nav_drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        nav_drawer.setDrawerListener(mDrawerToggle);
        // Brings the toolbar's drawer icon into line with the drawer's current open or closed
        // state.
        mDrawerToggle.syncState();

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            initialise();
        }
    }

    private void initialise() {
        // The drawer and main-area fragments use the tags "CATEGORY_FRAGMENT" and
        // "HOME_PAGE_FRAGMENT"; onConfigurationChanged looks the home page up by its tag.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.navigation_view, hamburgerMenuFragment, "CATEGORY_FRAGMENT")
                .commit();

        getFragmentManager()
                .beginTransaction()
                .add(R.id.mainView, new HomePageFragmentNew(), "HOME_PAGE_FRAGMENT")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_controller_page, menu);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Passes null where the other screens pass the toolbar's action_home view.
        new ActionBarActionHandler(this, findViewById(R.id.search_layout), searchView, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.action_bar_code:
                Intent intent = new Intent(this, BarCodeScannerActivityNew.class);
                startActivity(intent);
                break;
            default:
                // Items other than the barcode action fall through to the superclass, whose result
                // is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void openNavigationDrawer() {
        nav_drawer.openDrawer(Gravity.START);
    }

    @Override
    public void closeNavigationDrawer() {
        nav_drawer.closeDrawer(Gravity.START);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets only, the configuration change is forwarded to the home page fragment found
        // by tag, which is assumed to be a HomePageFragmentNew.
        if (Utility.isTablet()) {
            Fragment fragment = getFragmentManager().findFragmentByTag("HOME_PAGE_FRAGMENT");
            ((HomePageFragmentNew) fragment).rotationReLayout(newConfig);
        }
    }
}

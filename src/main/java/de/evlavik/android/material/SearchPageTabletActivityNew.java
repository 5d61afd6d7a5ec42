/*
 * Tablet search screen that hosts one SearchPageTabletFragmentNew under the tag "SEARCH_FRAGMENT",
 * giving it the starting intent's extras as arguments. The srchPagTabFrag field always points at
 * the fragment being shown, even after recreation, because onConfigurationChanged and
 * onBackPressed both call into it. The toolbar back icon and the menu work as on the phone search
 * screen.
 */
package de.evlavik.android.material;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.evlavik.android.R;

public class SearchPageTabletActivityNew extends AppCompatActivity implements SearchFragmentCallbackListener {
    Toolbar toolbar;
    SearchPageTabletFragmentNew srchPagTabFrag = new SearchPageTabletFragmentNew();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_page_new);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            initialise();
        } else {
            // Points the field at the fragment restored under the tag, since the instance created
            // at field initialisation is never added after recreation.
            srchPagTabFrag = (SearchPageTabletFragmentNew) getFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        }
    }

    private void initialise() {
        // set the args bundle for fragment.
        srchPagTabFrag.setArguments(getIntent().getExtras());
        getFragmentManager()
                .beginTransaction()
                .add(R.id.mainView, srchPagTabFrag, "SEARCH_FRAGMENT")
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_global, menu);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        // The toolbar's action_home view is handed over along with the search layout and
        // SearchView.
        new ActionBarActionHandler(this,
                this.findViewById(R.id.search_layout), searchView, toolbar.findViewById(R.id.action_home));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's home button calls the superclass back handling directly and
                // bypasses the fragment check in this class's onBackPressed.
                super.onBackPressed();
                break;
            case R.id.action_bar_code:
                Intent intent = new Intent(this, BarCodeScannerActivityNew.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Lets the fragment switch between its portrait and landscape layouts.
        srchPagTabFrag.setPortraitLandscapeLayout();
    }

    @Override
    public void onBackPressed() {
        // The fragment decides whether back leaves the screen; the activity closes only when it
        // returns true.
        if(srchPagTabFrag.removeSearchPageOnBackPressed())
            super.onBackPressed();
    }
}

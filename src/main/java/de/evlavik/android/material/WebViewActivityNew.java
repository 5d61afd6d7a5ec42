package de.evlavik.android.material;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.evlavik.android.R;

/**
 * Hosts WebViewFragmentNew. Unlike the other pages, it implements no fragment callback listener.
 */
public class WebViewActivityNew extends AppCompatActivity {
    private Toolbar toolbar;
    private WebViewFragmentNew webViewFragment = new WebViewFragmentNew();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_page_new);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The back arrow on the toolbar reports itself as android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            initialise();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void initialise() {
        // If the intent has no extras, the fragment gets null arguments.
        webViewFragment.setArguments(getIntent().getExtras());
        // Allowing state loss avoids an exception if state was already saved, but such a
        // transaction may be lost on restore.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.mainView, webViewFragment, "SEARCH_FRAGMENT")
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_global, menu);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        new ActionBarActionHandler(this,
                findViewById(R.id.search_layout), searchView, toolbar.findViewById(R.id.action_home));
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
            // The toolbar back arrow behaves like the back button.
            case android.R.id.home:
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
}

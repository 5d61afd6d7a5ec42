package de.evlavik.android.material;

import android.support.v7.widget.Toolbar;

/**
 * Gives SearchFragment access to the Toolbar by implementing this call back
 */
public interface SearchFragmentCallbackListener {

    public Toolbar getToolBar();
}

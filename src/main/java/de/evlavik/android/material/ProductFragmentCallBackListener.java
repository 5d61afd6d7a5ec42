package de.evlavik.android.material;

import android.support.v7.widget.Toolbar;

/**
 * Gives ProductFragment access to the Toolbar by implementing this call back
 */
public interface ProductFragmentCallBackListener {

    public Toolbar getToolBar();
}

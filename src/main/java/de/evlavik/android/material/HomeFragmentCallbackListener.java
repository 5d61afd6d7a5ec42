/*
 * Host callbacks that let a fragment open or close the navigation drawer and obtain a Context.
 */
package de.evlavik.android.material;

import android.content.Context;

public interface HomeFragmentCallbackListener {
    public void openNavigationDrawer();

    public void closeNavigationDrawer();

    public Context getContext();
}

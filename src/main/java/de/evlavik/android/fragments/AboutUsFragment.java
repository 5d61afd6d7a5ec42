/*
 * Shows the about page from a single view that is inflated once and then reused, and on phones
 * hides the navigation bar shortly after the fragment starts.
 */
package de.evlavik.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlavik.android.MainControllerActivity;
import de.evlavik.android.R;
import de.evlavik.android.utilities.Utility;

public class AboutUsFragment extends Fragment
{

    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A recreated view is reused, but it is first detached from its old parent, because a view
        // that still has a parent cannot be returned to a new container.
        if (fragmentView == null)
            fragmentView = inflater.inflate(R.layout.activity_about_us, container, false);
        else
        {
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        return fragmentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!Utility.isTablet())
        {
            if (getActivity() != null)
                ((MainControllerActivity) getActivity()).setIsTransitioning();

            // The activity is checked again inside the delayed runnable because the fragment may
            // have been detached during the 500 ms wait.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                        ((MainControllerActivity) getActivity()).showNavigationBar(false);
                }
            }, 500);
        }
    }

}

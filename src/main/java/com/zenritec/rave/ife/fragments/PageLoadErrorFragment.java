/*
 * Shows the page at the URL that PairingManager supplies, and on resume tells the host activity
 * through PageLoadListener when the device is not paired. The listener is captured in onAttach
 * only if the activity implements it; otherwise it stays null and the callback is skipped.
 */
package com.zenritec.rave.ife.fragments;

import android.app.Activity;

import com.zenritec.rave.ife.pairing.PairingManager;

import logging.core.AppLogger;

/**
 * Page Error Fragment
 */
public class PageLoadErrorFragment extends WebViewFragment2
{
    private PageLoadListener pageLoadListener;

    public interface PageLoadListener
    {
        /**
         * Called on resume while the page is not paired
         */
        void onPageUnavailable();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            this.pageLoadListener = (PageLoadListener) activity;
        }
        catch (ClassCastException e)
        {
            // A host that does not implement the listener is allowed; the fragment still works,
            // just without the callback.
            AppLogger.debug(activity.getClass().getSimpleName() + " is not implement interface");
        }
    }

    @Override
    protected String getUrl()
    {
        return PairingManager.getInstance().getVpcuUrl();
    }

    @Override
    protected String getErrorMessage()
    {
        return "Page '" + getUrl() + "' could not be loaded";
    }

    @Override
    public void onResume()
    {
        // Checked before super.onResume, so the host hears of the unpaired state before the base
        // fragment resumes.
        if (!PairingManager.getInstance().isPaired() && pageLoadListener != null)
        {
            this.pageLoadListener.onPageUnavailable();
        }

        super.onResume();
    }
}

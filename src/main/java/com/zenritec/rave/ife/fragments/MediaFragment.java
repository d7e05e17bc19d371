/*
 * Plays one media asset in a web view and reports player start and stop to analytics. newInstance
 * copies the asset's playUrl and assetId into the fragment, and the constructor sets the inherited
 * deferLoad flag.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;

import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.utils.AnalyticsTracker;

public class MediaFragment extends WebViewFragment {
    private String assetId;

    public MediaFragment() {
        deferLoad = true;
    }

    public static MediaFragment newInstance(MediaAsset asset) {
        MediaFragment fragment = new MediaFragment();
        // Only newInstance sets url and assetId; a fragment built with the bare constructor
        // reports a null assetId.
        fragment.url = asset.playUrl;
        fragment.assetId = asset.assetId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STARTED is sent from onCreate and STOPPED from onDestroy; the third argument is always 0
        // here.
        AnalyticsTracker.reportPlayerState(AnalyticsEvent.STARTED, assetId, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AnalyticsTracker.reportPlayerState(AnalyticsEvent.STOPPED, assetId, 0);
    }
}

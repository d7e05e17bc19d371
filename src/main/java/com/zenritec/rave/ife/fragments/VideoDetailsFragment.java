/*
 * Starts the media's movie asset each time the fragment starts, using the title stored on that
 * asset, and plays nothing when the asset is null.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;

/**
 * Plays the movie asset of the media. Leaving the host or starting the player first calls
 * getActivity().onBackPressed().
 */
public class VideoDetailsFragment extends MediaDetailsFragment {
    private Media videoMedia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rw_fragment_news_video_details, container, false);

        // onStart() depends on videoMedia being set here.
        videoMedia = (Media) this.media;
        return rootView;
    }

    @Override
    protected void startPlayer(final TokenModel model, final boolean isTrailer, final String title,
            final String movieId, final String episode, final String series) {
        // The activity's back press runs before the parent starts the player.
        getActivity().onBackPressed();

        super.startPlayer(model, isTrailer, title, movieId, episode, series);
    }
    
    @Override
    protected void finishHost() {
        getActivity().onBackPressed();
      
        super.finishHost();
    }

    private void playMovieAsset() {
        MediaAsset theMediaAsset = videoMedia.getMovieAsset();
        
        // Media without a movie asset shows the layout without starting playback.
        if (theMediaAsset != null) {
          playMediaAsset(theMediaAsset, theMediaAsset.title, null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView and again on every restart, so playback is started again
        // each time the fragment becomes visible.
        playMovieAsset();
    }
}

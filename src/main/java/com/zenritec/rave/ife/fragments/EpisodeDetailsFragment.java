/*
 * Lists a series' episodes and starts playback with a queue. onCreateView sorts the episodes into
 * the episodes field and builds the row labels from it. onItemClick indexes that same array, so a
 * row position maps straight to an episode. The tapped episode's movie asset plays, and the
 * episodes after it go into the shared media list held by AppEnvironment.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.utils.MediaTokenLoader;

import java.util.Arrays;

/**
 * Episodes of a series, one row each in episode order. A tapped episode plays its movie asset.
 */
public class EpisodeDetailsFragment extends MediaDetailsFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled in onCreateView; onItemClick relies on it matching the rows one to one.
     */
    private Media[] episodes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SeriesCollectionMedia series = (SeriesCollectionMedia) this.media;
        // A series without episodes yields an empty list instead of failing.
        episodes = series.episodes == null ? new Media[0] : Media.sortByEpisodeNumber(Arrays.asList(series.episodes));

        String[] names = new String[episodes.length];
        for (int i = 0; i < episodes.length; i++) {
            names[i] = MediaTokenLoader.formatTitle(getActivity(), episodes[i].episodeNumber, episodes[i].title);
        }
        return inflateDetailsList(inflater, container, names, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Valid because the rows were built from this array in the same order.
        Media episode = episodes[position];
        // The following episodes play on after this one.
        AppEnvironment.getInstance().getMediaList().clear();
        // With five episodes and row 1 tapped, subList(2, 5) queues the third to fifth episodes;
        // tapping the last row queues nothing.
        AppEnvironment.getInstance().setMediaList(Arrays.asList(episodes).subList(position + 1, episodes.length));
        // The episode title is formatted the same way as its row label.
        playMediaAsset(episode.getMovieAsset(), media.title,
                MediaTokenLoader.formatTitle(getActivity(), episode.episodeNumber, episode.title), null);
    }
}

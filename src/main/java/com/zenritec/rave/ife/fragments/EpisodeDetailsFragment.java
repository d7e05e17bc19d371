package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.utils.MediaTokenLoader;

import java.util.Arrays;

/**
 * Episodes of a series, one row each in episode order. A tapped episode plays its movie asset.
 */
public class EpisodeDetailsFragment extends MediaDetailsFragment implements AdapterView.OnItemClickListener {
    private Media[] episodes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_details_list, container, false);

        SeriesCollectionMedia series = (SeriesCollectionMedia) this.media;
        episodes = series.episodes == null ? new Media[0] : Media.sortByEpisodeNumber(Arrays.asList(series.episodes));

        TextView titleView = (TextView) view.findViewById(R.id.rw_details_title);
        if (series.title != null) {
            titleView.setText(Html.fromHtml(series.title));
        }

        String[] names = new String[episodes.length];
        for (int i = 0; i < episodes.length; i++) {
            names[i] = MediaTokenLoader.formatTitle(getActivity(), episodes[i].episodeNumber, episodes[i].title);
        }
        ListView listView = (ListView) view.findViewById(R.id.rw_details_list);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Media episode = episodes[position];
        playMediaAsset(episode.getMovieAsset(), media.title,
                MediaTokenLoader.formatTitle(getActivity(), episode.episodeNumber, episode.title), null);
    }
}

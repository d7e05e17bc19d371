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
import com.zenritec.rave.ife.models.MediaAsset;

/**
 * Tracks of an album, one row each in track order. A tapped track is handed to the listener,
 * which starts it in the audio service.
 */
public class AudioDetailsFragment extends MediaDetailsFragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_details_list, container, false);

        Media album = (Media) this.media;
        TextView titleView = (TextView) view.findViewById(R.id.rw_details_title);
        if (album.title != null) {
            titleView.setText(Html.fromHtml(album.title));
        }

        // getSortedTracks sorts the assets array itself, so a row position is also the track index
        // the playback state uses.
        MediaAsset[] tracks = album.getSortedTracks();
        String[] names = new String[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = tracks[i].title;
        }
        ListView listView = (ListView) view.findViewById(R.id.rw_details_list);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onMediaSelected((Media) this.media, position);
        }
    }
}

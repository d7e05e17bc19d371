package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;

/**
 * Tracks of an album, one row each in track order. A tapped track is handed to the listener,
 * which starts it in the audio service.
 */
public class AudioDetailsFragment extends MediaDetailsFragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Media album = (Media) this.media;
        // getSortedTracks sorts the assets array itself, so a row position is also the track index
        // the playback state uses.
        MediaAsset[] tracks = album.getSortedTracks();
        String[] names = new String[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = tracks[i].title;
        }
        return inflateDetailsList(inflater, container, names, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onMediaSelected((Media) this.media, position);
        }
    }
}

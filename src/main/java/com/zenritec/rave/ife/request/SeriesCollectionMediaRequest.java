/*
 * Fetches a series collection media object with caching disabled and returns it through
 * parseSeriesCollectionMedia. That identity hook can be overridden by a subclass to adjust the
 * decoded value.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;

public class SeriesCollectionMediaRequest extends ApiRequest<SeriesCollectionMedia> {

    public SeriesCollectionMediaRequest(String url, Response.Listener<SeriesCollectionMedia> callback, Response.ErrorListener errorListener) {
        super(url, SeriesCollectionMedia.class, callback, errorListener);
        this.setShouldCache(false);
    }

    protected SeriesCollectionMedia parseSeriesCollectionMedia(SeriesCollectionMedia collection) { return collection; };

    @Override
    protected Object convert(Object inData) {
        return parseSeriesCollectionMedia((SeriesCollectionMedia)inData);
    }
}

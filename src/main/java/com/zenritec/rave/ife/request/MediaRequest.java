/*
 * Fetches one Media item without caching and hands it through parseMedia, which returns it
 * unchanged unless a subclass overrides that hook.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Media;

public class MediaRequest extends ApiRequest<Media> {

    public MediaRequest(String url, Response.Listener<Media> callback, Response.ErrorListener errorListener) {
        super(url, Media.class, callback, errorListener);
        this.setShouldCache(false);
    }

    protected Media parseMedia(Media media) { return media; };

    @Override
    protected Object convert(Object inData) {
        return parseMedia((Media)inData);
    }
}

/*
 * Fetches a collection with caching turned off and passes the decoded Collection through
 * parseCollection unchanged, so a subclass can override that hook to reshape it.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Collection;

public class CollectionRequest extends ApiRequest<Collection> {

    public CollectionRequest(String url, Response.Listener<Collection> callback, Response.ErrorListener errorListener) {
        super(url, Collection.class, callback, errorListener);
        this.setShouldCache(false);
    }

    protected Collection parseCollection(Collection collection) { return collection; };

    @Override
    protected Object convert(Object inData) {
        return parseCollection((Collection)inData);
    }

}

/*
 * Fetches the decoded Server object for a URL and passes it through parseServer unchanged; unlike
 * several sibling requests, it leaves caching at its default.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Server;

public class ServerRequest extends ApiRequest<Server> {

    public ServerRequest(String url, Response.Listener<Server> callback, Response.ErrorListener errorListener) {
        super(url, Server.class, callback, errorListener);
    }

    protected Server parseServer(Server server) { return server; };

    @Override
    protected Object convert(Object inData) {
        return parseServer((Server)inData);
    }
}

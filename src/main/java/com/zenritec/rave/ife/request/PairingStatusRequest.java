/*
 * Polls the pairing status URI from the PairingManager singleton with a bodiless GET and JSON
 * headers, and returns the decoded PairingResponse unchanged.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.utils.HeaderUtils;

import java.util.Map;

public class PairingStatusRequest extends ApiRequest<PairingResponse> {

    public PairingStatusRequest(Response.Listener<PairingResponse> callback, Response.ErrorListener errorListener) {
        // The status URI is fixed when the request is built.
        super(Method.GET, PairingManager.getInstance().getStatusUri(), null, PairingResponse.class, callback, errorListener);
        // Unlike the fetch and submit pairing requests, this one sets the inherited statusRequest
        // flag.
        this.statusRequest = true;
    }

    protected PairingResponse parsePairingResponse(PairingResponse response) { return response; };

    @Override
    protected Object convert(Object inData) {
        return parsePairingResponse((PairingResponse)inData);
    }

    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getJsonHeaders();
    }
}

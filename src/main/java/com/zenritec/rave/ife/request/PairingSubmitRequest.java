/*
 * Submits a pairing code by POSTing a body built by RequestBodies.pairingBody to the pairings URL
 * with JSON headers. It returns the decoded PairingResponse unchanged through an overridable hook.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.utils.HeaderUtils;
import com.zenritec.rave.ife.utils.RequestBodies;

import java.util.Map;

public class PairingSubmitRequest extends ApiRequest<PairingResponse> {

    public PairingSubmitRequest(String pairingCode, Response.Listener<PairingResponse> callback, Response.ErrorListener errorListener) {
        // Both the URL and the body are computed once in the constructor, so the code cannot
        // change after construction.
        super(Method.POST, PairingManager.getPairingsUrl(), RequestBodies.pairingBody(pairingCode), PairingResponse.class, callback, errorListener);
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

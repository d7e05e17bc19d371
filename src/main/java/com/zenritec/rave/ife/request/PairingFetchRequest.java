/*
 * Issues a GET with no body to the seat URI held by the PairingManager singleton and yields the
 * decoded PairingResponse unchanged.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.utils.HeaderUtils;

import java.util.Map;

public class PairingFetchRequest extends ApiRequest<PairingResponse> {

    public PairingFetchRequest(Response.Listener<PairingResponse> callback, Response.ErrorListener errorListener) {
        // The seat URI is read once at construction, so a later change to it needs a new request.
        super(Method.GET, PairingManager.getInstance().getSeatUri(), null, PairingResponse.class, callback, errorListener);
    }

    protected PairingResponse parsePairingResponse(PairingResponse response) { return response; };

    @Override
    protected Object convert(Object inData) {
        return parsePairingResponse((PairingResponse)inData);
    }

    /**
     * Headers come only from HeaderUtils.getJsonHeaders.
     */
    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getJsonHeaders();
    }
}

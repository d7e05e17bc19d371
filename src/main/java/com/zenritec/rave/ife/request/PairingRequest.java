/*
 * Sends a POST with no body to the URL returned by PairingManager's getUnpairUrl, with JSON
 * headers, and hands the parsed PairingResponse to the listener unchanged. It also sets the
 * isPairingRequest flag inherited from ApiRequest.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.utils.HeaderUtils;

import java.util.Map;

public class PairingRequest extends ApiRequest<PairingResponse> {

    public PairingRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, PairingManager.getInstance().getUnpairUrl(), null, PairingResponse.class, listener, errorListener);
        isPairingRequest = true;
    }

    @Override
    protected PairingResponse processResponse(PairingResponse response) {
        return response;
    }

    @Override
    public Map<String, String> getHeaders() {
        return HeaderUtils.getJsonHeaders();
    }
}

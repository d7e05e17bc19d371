/*
 * Reads the pairing server's configuration URL and uses the reply as a reachability signal for
 * pairing.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.pairing.PairingManager;

public class PairingVersionRequest extends ApiRequest<PairingResponse> {

    public PairingVersionRequest(Response.Listener<PairingResponse> callback, Response.ErrorListener errorListener) {
        super(PairingManager.getConfigurationUrl(), PairingResponse.class, callback, errorListener);
    }

    protected PairingResponse handlePairingResponse(PairingResponse response) {
        logging.core.AppLogger.info("pairing server version: " + (response != null ? response.apiVersion : "unknown"));
        // A decoded response marks the pairing network ready and a null one marks it not ready; in
        // the null case the API version is logged as unknown.
        PairingManager.getInstance().setNetworkReady(response != null);
        return response;
    };

    @Override
    protected Object convert(Object inData) {
        return handlePairingResponse((PairingResponse)inData);
    }
}

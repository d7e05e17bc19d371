/*
 * Negotiates an API version. From the server's supportedVersions it picks the newest one not above
 * 2.1, stores it in usesVersion and the static ServerConfig.appVersion, and flags the response
 * when none qualifies.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.support.version.util.compare.VersionComparator;
import com.zenritec.rave.ife.models.VersionsModel;
import com.zenritec.rave.ife.server.ServerConfig;

import java.util.Collections;
import java.util.Map;

public class VersionsRequest extends ApiRequest<VersionsModel> {
    public VersionsRequest(String url, Response.Listener<VersionsModel> listener, Response.ErrorListener errorListener) {
        super(url, VersionsModel.class, listener, errorListener);
        setUsesVersion(false);
    }

    @Override
    protected VersionsModel processResponse(VersionsModel response) {
        // Starting from null, each candidate no higher than 2.1 replaces the current choice when
        // it is not older; for example, ["1.0","2.1","3.0"] yields "2.1".
        response.usesVersion = null;
        for (int i = 0; i < response.supportedVersions.length; i++) {
            final String version = response.supportedVersions[i];
            // newest version possible, up to 2.1
            if (VersionComparator.compare("2.1", version) >= 0
                    && VersionComparator.compare(version, response.usesVersion) >= 0) {
                response.usesVersion = version;
            }
        }
        // When no version qualifies, including an empty array, appVersion falls back to "1.0".
        response.versionIsNotSupported = (response.usesVersion == null);
        ServerConfig.appVersion = response.versionIsNotSupported ? "1.0" : response.usesVersion;
        return response;
    }

    @Override
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }
}

/*
 * Prefixes episode titles for display and fetches a playback token for a media asset.
 * requestLicense queues a TokenRequest for the asset's tokenUrl on the shared Volley queue. It
 * returns before the response arrives and reports back later through the optional success or
 * failure listener declared here.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.request.TokenRequest;
import timber.log.Timber;

/**
 * Retrieves token/license for media playback of given asset.
 */
public class MediaTokenLoader {

    public static String formatTitle(Context c, int episode, String title) {
        // Episode 0 or below returns the title unchanged. Otherwise the localized episode format
        // string receives the number, and ": " is appended before the title.
        String result = episode > 0 ? String.format(ThemeUtils.resolveString(c, UiResourceKey.STR_VIDEO_EPISODE), episode) + ": " : "";
        return result + title;
    }

    public static void requestLicense(MediaAsset assetToPlay, final MediaTokenSuccessListener success, final FailureCallback failure) {
        final String tokenUrl = assetToPlay.tokenUrl;

        TokenRequest getLicenseRequest = new TokenRequest(tokenUrl, new Response.Listener<TokenModel>() {
            @Override
            public void onResponse(TokenModel response) {
                // The log line reads response.links, which may be absent. The caught
                // NullPointerException only skips the logging; the success listener still runs.
                try {
                    Timber.i("GetLicenseRequest respond with token[" + response.token + "] and id[" + String.valueOf(response.links.get("self")) + "]");
                } catch (NullPointerException ignored) {

                }

                if (success != null) {
                    success.onToken(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handleAuthError sees every error first, before the logging and the failure
                // callback.
                AppEnvironment.getInstance().handleAuthError(error);
                Timber.i("GetLicenseRequest error: " + error.getMessage());
                if (failure != null)
                    failure.onError();
            }
        });

        AppEnvironment.getInstance().requestQueue.add(getLicenseRequest);
    }

    public interface MediaTokenSuccessListener {
        void onToken(TokenModel token);
    }

    public interface FailureCallback {
        void onError();
    }

}

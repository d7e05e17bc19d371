/*
 * Posts the chosen language as a one-field JSON object and reports true only when the server
 * answers 202 Accepted.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageRequest extends ApiRequest<Boolean> {


    public LanguageRequest(String url, String language, Response.Listener<Boolean> callback, Response.ErrorListener errorListener) {
        super(Method.POST, url, buildLanguageJson(language), Boolean.class, callback, errorListener);
    }

    /**
     * Produces a string such as {"language":"fr"}; a null language removes the key, so the body
     * becomes {}. A JSONException is logged and yields a null body.
     */
    private static String buildLanguageJson(String language){

        JSONObject languageJson = new JSONObject();
        String data = null;
        try {
            languageJson.put("language", language);
            data = languageJson.toString();

        } catch (JSONException e) {
            logging.core.AppLogger.error("Json Fail: " + e.getMessage());
        }
        return data;
    }


    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Any status other than 202, including 200, becomes an error that carries the status code.
        return response.statusCode == 202 ?
                Response.success(true, HttpHeaderParser.parseCacheHeaders(response))
                : Response.<Boolean>error(new VolleyError("response not accepted by server: false with status code: " + response.statusCode));
    }

    /**
     * Identity hook used by convert; a subclass may override it.
     */
    protected Boolean passThrough(Boolean result) {
        return result;
    }

    @Override
    protected Object convert(Object inData) {
        return passThrough((Boolean)inData);
    }
}

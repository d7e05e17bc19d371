/*
 * Fetches a token model from the given URL and returns it through parseToken, which passes it on
 * unchanged unless a subclass overrides it.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.TokenModel;

public class TokenRequest extends ApiRequest<TokenModel> {

    public TokenRequest(String url, Response.Listener<TokenModel> callback, Response.ErrorListener errorListener) {
        super(url, TokenModel.class, callback, errorListener);
    }

    protected TokenModel parseToken(TokenModel token) {
        return token;
    }

    @Override
    protected Object convert(Object inData) {
        return parseToken((TokenModel)inData);
    }
}

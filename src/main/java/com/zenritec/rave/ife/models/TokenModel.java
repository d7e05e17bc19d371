package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Play token of a media asset, with the links it unlocks.
 */
public class TokenModel {
    public String token;
    public String ticket;
    @JsonProperty("_links")
    public Map<String, Link> links;

    /**
     * The streaming server the token is for, or null when the server names none.
     */
    public String getServerUrl() {
        return links == null || links.get("server") == null ? null : links.get("server").href;
    }
}

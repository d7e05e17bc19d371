/*
 * Holds one asset as the server's JSON sends it: the annotated fields take the snake_case keys and
 * the rest match by name. MediaEncoding classifies the encode string.
 */
package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Playable or readable file of a media item.
 */
public class MediaAsset {
    @JsonProperty("asset_id")
    public String assetId;
    public String title;
    public String artists;
    public String encode;
    public boolean trailer;
    public boolean encrypted;
    public int track;
    @JsonProperty("play_url")
    public String playUrl;
    public String runtime;
    @JsonProperty("token_url")
    public String tokenUrl;
    @JsonProperty("publication_date")
    public String publicationDate;
}

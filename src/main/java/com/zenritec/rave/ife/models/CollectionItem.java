/*
 * Models a newspaper or magazine entry parsed from JSON, with helpers that pick its self link, its
 * poster and thumbnail image URLs, and whether it has a full video asset. Image lookups scan the
 * images array in order and take the first match.
 */
package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.enums.MediaEncoding;

/**
 * Holds data for newspaper or magazine
 */
public class CollectionItem extends HalModel {

    private static final String LINK_KEY = "self";

    @JsonProperty("media_id")
    public int mediaId;
    public String type;
    public String title;
    public String author;
    public String synopsis;
    public MediaGenre[] genres;
    public MediaImage[] images;
    public String publisher;
    public int runtimeSeconds;
    public MediaAsset[] assets;
    public String artists;
    @JsonProperty("display_date")
    public String displayDate;
    @JsonProperty("total_media_items")
    public int totalMediaItems;
    public MediaTag[] tags;

    @Override
    public Link getLink() {
        // Null when there is no links map or it has no self entry.
        return (links == null || !links.containsKey(LINK_KEY)) ? null : links.get(LINK_KEY);
    }

    @Override
    public String getLinkHref() {
        Link linkObj = getLink();
        return linkObj == null ? null : linkObj.href;
    }

    public String getPosterHref() {
        String href = null;
        if (images != null && images.length > 0) {
            for (MediaImage image : images) {
                // An image counts as a poster when its type is "poster" or "1110"; the first match
                // wins.
                if ("poster".equals(image.type)
                        || "1110".equals(image.type)) {
                    href = image.href;
                    break;
                }
            }
        }
        return href;
    }

    public String getThumbnailHref() {
        String href = null;
        if (images != null && images.length > 0) {
            for (MediaImage image : images) {
                if ("thumbnail".equals(image.type)
                        || "444".equals(image.type)) {
                    href = image.href;
                    break;
                }
            }
            // Falls back to the poster only when images exist but none is a thumbnail; with no
            // images the result stays null.
            if (href == null) {
                href = getPosterHref();
            }
        }
        return href;
    }

    public boolean hasMovieAsset() {
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                // Trailers are skipped, so an entry with only trailer videos yields false.
                if (!asset.trailer && MediaEncoding.isVideo(asset.encode)) {
                    return true;
                }
            }
        }
        return false;
    }
}

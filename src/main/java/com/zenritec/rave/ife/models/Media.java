/*
 * Models a media item parsed from JSON and offers lookups over its assets: the first HTML, PDF,
 * feature video or trailer asset, assets sorted by track, and lists of items ordered by episode.
 * Each lookup scans assets in order and stops at the first match. Some lookups also change the
 * asset they return, filling in a missing title from the media title or normalizing its play URL,
 * so calling them alters the stored asset objects.
 */
package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.enums.MediaEncoding;
import com.zenritec.rave.ife.utils.UrlUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Carries information about currently playing media item
 */
public class Media extends BaseMedia {

    /**
     * Wraps the self link read from the JSON _links object.
     */
    public class MediaLink {

        public Link self;
    }

    // Varies between types.
    public MediaAsset[] assets;

    @JsonProperty("media_id")
    public long mediaId;

    public String authors;

    @JsonProperty("display_date")
    public String displayDate;

    @JsonProperty("episode_number")
    public int episodeNumber;

    public String publisher;

    public String synopsis;

    @JsonProperty("release_date")
    public String releaseDate;

    @JsonProperty("publication_date")
    public String publicationDate;

    @JsonProperty("volume_number")
    public String volumeNumber;

    public int pages;

    @JsonProperty("_links")
    public MediaLink links;

    /**
     * Comparator TV show media by episode_number
     */
    private static Comparator<Media> COMPARE_BY_EPISODE_NUMBER = new Comparator<Media>() {
        @Override
        public int compare(Media item1, Media item2) {
            // Nulls sort before non-null items and two nulls are equal; otherwise episode numbers
            // compare ascending, e.g. episode 2 before episode 5.
            return ((item1 == null && item2 != null) ? -1 : ((item1 != null && item2 == null) ? 1 : ((item1 == null) ? 0 : Integer.valueOf(item1.episodeNumber).compareTo(item2.episodeNumber))));
        }
    };

    /**
     * Comparator Media by track
     */
    private Comparator<MediaAsset> COMPARE_BY_TRACK = new Comparator<MediaAsset>() {
        @Override
        public int compare(MediaAsset item1, MediaAsset item2) {
            // Same null ordering as the episode comparator, applied to asset track numbers.
            return ((item1 == null && item2 != null) ? -1 : ((item1 != null && item2 == null) ? 1 : ((item1 == null) ? 0 : Integer.valueOf(item1.track).compareTo(item2.track))));
        }
    };

    /**
     * Arrays.asList is backed by items, so sorting reorders the caller's array in place as well as
     * filling the new copy; a null input returns null.
     */
    private MediaAsset[] sort(MediaAsset[] items) {
        MediaAsset[] list = items == null ? null : new MediaAsset[items.length];
        if (list != null) {
            List<MediaAsset> sortableList = Arrays.asList(items);
            Collections.sort(sortableList, COMPARE_BY_TRACK);
            sortableList.toArray(list);
        }
        return list;
    }

    /**
     * Sorts the given list itself before copying it into an array, so the caller's list is
     * reordered too; a null list gives null.
     */
    public static Media[] sortByEpisodeNumber(List<Media> items) {
        Media[] list = items == null ? null : new Media[items.size()];
        if (list != null) {
            Collections.sort(items, COMPARE_BY_EPISODE_NUMBER);
            items.toArray(list);
        }
        return list;
    }

    public MediaAsset getHtmlContent() {
        MediaAsset ret = null;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (MediaEncoding.isHtml(asset.encode) && !TextUtils.isEmpty(asset.playUrl)) {
                    ret = asset;
                    break;
                }
            }
        }
        return ret;
    }

    public MediaAsset getMovieAsset() {
        MediaAsset ret = null;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (!asset.trailer && MediaEncoding.isVideo(asset.encode)) {
                    ret = asset;
                    // A missing asset title is replaced by the media title, written into the asset
                    // itself.
                    if (TextUtils.isEmpty(ret.title)) {
                        ret.title = title;
                    }
                    break;
                }
            }
        }
        return ret;
    }

    public MediaAsset getPDFAsset() {
        MediaAsset ret = null;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (!TextUtils.isEmpty(asset.playUrl) && MediaEncoding.isPdf(asset.encode)) {
                    ret = asset;
                    break;
                }
            }
        }
        return ret;
    }

    public MediaAsset getPublication() {
        MediaAsset ret = null;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (!TextUtils.isEmpty(asset.playUrl) && MediaEncoding.isHtml(asset.encode)) {
                    ret = asset;
                    // The normalized play URL is stored back on the returned asset, so the change
                    // persists after the call.
                    ret.playUrl = UrlUtils.normalizeUrl(ret.playUrl);
                    break;
                }
            }
        }
        return ret;
    }

    public String getSelfLink() {
        // Null when either the links wrapper or its self link is absent.
        return links != null && links.self != null ? links.self.href : null;
    }

    public MediaAsset[] getSortedTracks() {
        return sort(assets);
    }

    public MediaAsset getTrailerAsset() {
        MediaAsset ret = null;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                // Here the trailer flag must be set, the opposite of the test in getMovieAsset.
                if (asset.trailer && MediaEncoding.isVideo(asset.encode)) {
                    ret = asset;
                    if (TextUtils.isEmpty(ret.title)) {
                        ret.title = title;
                    }
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * True when a non-trailer video asset exists; the call may also fill that asset's title.
     */
    public boolean hasNewsMovie() {
        return getMovieAsset() != null;
    }

    public boolean hasNewsText() {
        return getHtmlContent() != null;
    }

    /**
     * Same test as getPDFAsset, but returns only whether a match exists.
     */
    public boolean isNativePdf() {
        boolean hasPdf = false;
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (MediaEncoding.isPdf(asset.encode) && !TextUtils.isEmpty(asset.playUrl)) {
                    hasPdf = true;
                    break;
                }
            }
        }
        return hasPdf;
    }
}

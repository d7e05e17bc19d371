package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Collection of media or of media collections, as the server embeds it.
 */
public class Collection {

    public static class Embedded {
        public CollectionItem[] medias;
        public CollectionItem[] mediacollections;
    }

    @JsonProperty("_embedded")
    public Embedded embedded;
}

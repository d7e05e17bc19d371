package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Base of the HAL models whose "_links" lead to their content.
 */
public class HalModel {

    private static final String LINK_KEY = "items";

    @JsonProperty("_links")
    public Map<String, Link> links;

    public Link getLink() {
        return links == null ? null : links.get(LINK_KEY);
    }

    public String getLinkHref() {
        Link linkObj = getLink();
        return linkObj == null ? null : linkObj.href;
    }
}

package com.zenritec.rave.ife.models;

/**
 * HAL link to another resource.
 */
public class Link {
    public String href;
    public boolean templated;
}

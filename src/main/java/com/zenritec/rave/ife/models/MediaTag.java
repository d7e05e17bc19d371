/*
 * One named tag of a media item.
 */
package com.zenritec.rave.ife.models;

public class MediaTag {
    public String name;
}

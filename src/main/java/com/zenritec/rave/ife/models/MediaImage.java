/*
 * Image of a media item; BaseMedia picks images by their type.
 */
package com.zenritec.rave.ife.models;

public class MediaImage {
    public String type;
    public String href;
    public String caption;
    public int height;
}

/*
 * Genre of a media item; BaseMedia joins these names with commas.
 */
package com.zenritec.rave.ife.models;

public class MediaGenre {
    public String name;
}

package com.zenritec.rave.ife.models;

/**
 * Body of a playback event.
 */
public class PostObject {
    public String asset_id;
    public int state;
    public int time;
    public String language;
}

package com.zenritec.rave.ife.models;

/**
 * A series with its episodes.
 */
public class SeriesCollectionMedia extends BaseMedia {
    public String synopsis;
    public Media[] episodes;
}

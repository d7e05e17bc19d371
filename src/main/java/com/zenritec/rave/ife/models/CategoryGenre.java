package com.zenritec.rave.ife.models;

/**
 * Genre under a menu item; its "items" link leads to the genre's collection.
 */
public class CategoryGenre extends HalModel {
    public String name;
    public int display_order;
}

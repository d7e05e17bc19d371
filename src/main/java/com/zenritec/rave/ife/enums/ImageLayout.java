package com.zenritec.rave.ife.enums;

/**
 * How the items of a category show their images.
 */
public enum ImageLayout {
    Portrait,
    Square,
    List
}

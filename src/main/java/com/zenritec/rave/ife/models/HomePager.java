package com.zenritec.rave.ife.models;

/**
 * Used for downloading home page json data from Ottomat
 */
public class HomePager {
    /**
     * The 5000 default stays when the downloaded json has no timer.
     */
    public int timer = 5000;
    public Page[] pages;
}

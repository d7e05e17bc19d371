package com.zenritec.rave.ife.models;

/**
 * Back-to-portal menu item, as the theme manifest gives it.
 */
public class BackToPortalButtonModel extends HomePageButtonModel {
    public String icon;

    public boolean shouldShowLinkButton() {
        return shouldShowLinkButton(this);
    }
}

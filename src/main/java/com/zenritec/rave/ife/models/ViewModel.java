package com.zenritec.rave.ife.models;

/**
 * Theme colours and images of one view, as the theme manifest gives them.
 */
public class ViewModel {
    public String background;
    public String guidePageBg;
    public String guidePagePrimaryTextColor;
    public String guidePageSecondaryTextColor;
    public String detailPageBg;
    public String detailPagePrimaryTextColor;
    public String detailPageSecondaryTextColor;
    public String iconNormal;
    public String iconSelected;
    public String headerIcon;
}

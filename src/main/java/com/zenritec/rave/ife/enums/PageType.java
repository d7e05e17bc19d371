/*
 * Pairs each IFE page type with a page name string that getPageName returns. The names are fixed
 * literals set once per constant, and UNKNOWN holds "UnknownCategoryType".
 */
package com.zenritec.rave.ife.enums;

/**
 * The IFE page types.
 */
public enum PageType {
    HOME_SCREEN("HomePage"),
    VIDEO("VideoGuidePage"),
    TV("TvVideoGuidePage"),
    AUDIO("AudioGuidePage"),
    MAP_WEB_VIEW("MapPage"),
    EREADER("PdfGuidePage"),
    SURVEY_WEB_VIEW("SurveyPage"),
    CONTROL_WEB_VIEW("DeviceControllingPage"),
    DEVICE_PAIRING("DevicePairingPage"),
    NEWS("NewsGuidePage"),
    PORTAL("BackToPortal"),
    UNKNOWN("UnknownCategoryType");

    private String pageName;

    PageType(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }
}

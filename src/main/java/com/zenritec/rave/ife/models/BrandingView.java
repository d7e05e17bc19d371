package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.siemens.m4x.airtransat.R;

/**
 * Determines the style and icons of current area.
 * Order of constructor parameters : key, guidePageBg, guidePagePrimaryColor,
 * guidePageSecondaryColor, detailPageBg, detailPagePrimaryColor, detailPageSecondaryColor, iconRaw, iconActive
 */
public class BrandingView {

    /**
     * String fields hold downloaded theme values and stay null until assigned. The int fields
     * below hold resource ids set by the constructor.
     */
    public String key;
    public String detailPageBg, guidePageBg;
    public String detailPagePrimaryColor, detailPageSecondaryColor;
    public String guidePagePrimaryColor, guidePageSecondaryColor;
    public String iconNormal, iconSelected, headerIcon;

    public int localDetailPageBg, localGuidePageBg;
    public int localDetailPagePrimaryColor, localDetailPageSecondaryColor;
    public int localGuidePagePrimaryColor, localGuidePageSecondaryColor;
    public int localIcon, localIconActive;

    /**
     * Create a copy of the given branding view under the given key.
     *
     * @param themeKey Key of the new view.
     * @param defaultView Branding view whose values are copied.
     * @return New branding view with the copied values.
     */
    public static BrandingView initBrandingViewWithDefault(String themeKey, BrandingView defaultView) {
        // The constructor fills defaults, then every field is overwritten from defaultView. The result
        // therefore depends only on themeKey and defaultView, and defaultView must be non-null.
        BrandingView brandingView = new BrandingView(themeKey);

        brandingView.key = themeKey;
        brandingView.localDetailPageBg = defaultView.localDetailPageBg;
        brandingView.localGuidePageBg = defaultView.localGuidePageBg;
        brandingView.localGuidePagePrimaryColor = defaultView.localGuidePagePrimaryColor;
        brandingView.localGuidePageSecondaryColor = defaultView.localGuidePageSecondaryColor;
        brandingView.localDetailPagePrimaryColor = defaultView.localDetailPagePrimaryColor;
        brandingView.localDetailPageSecondaryColor = defaultView.localDetailPageSecondaryColor;
        brandingView.localIcon = defaultView.localIcon;
        brandingView.localIconActive = defaultView.localIconActive;
        brandingView.guidePageBg = defaultView.guidePageBg;
        brandingView.guidePagePrimaryColor = defaultView.guidePagePrimaryColor;
        brandingView.guidePageSecondaryColor = defaultView.guidePageSecondaryColor;
        brandingView.detailPageBg = defaultView.detailPageBg;
        brandingView.detailPagePrimaryColor = defaultView.detailPagePrimaryColor;
        brandingView.detailPageSecondaryColor = defaultView.detailPageSecondaryColor;
        brandingView.iconNormal = defaultView.iconNormal;
        brandingView.iconSelected = defaultView.iconSelected;
        brandingView.headerIcon = defaultView.headerIcon;

        return brandingView;
    }

    /**
     * Contructor that sets default branding to elements, used for default menu items.
     *
     * @param key Name of the view.
     */
    public BrandingView(String key) {
        // Every resource falls back to the same default background, text colour and icon. The
        // downloaded string fields stay null.
        this(key, R.drawable.rw_movie_guide_bg, R.color.rw_text_view_main, R.color.rw_text_view_main,
                R.drawable.rw_movie_guide_bg, R.color.rw_text_view_main, R.color.rw_text_view_main,
                R.drawable.rw_default_normal, R.drawable.rw_default_normal);
    }

    /**
     * Creates new branding view using given resources
     *
     * @param key                         Name of the view
     * @param guidePageBackgroundRes      Background of guide page
     * @param guidePagePrimaryColorRes    Primary color of guide page
     * @param guidePageSecondaryColorRes  Secondary color of guide page
     * @param detailPageBackgroundRes     Background of detail page possible image or color
     * @param detailPagePrimaryColorRes   Primary color of detail page view possible image or color
     * @param detailPageSecondaryColorRes Secondary color of detail page view possible image or color
     * @param iconRaw                     Normal icon for app button
     * @param iconActive                  Active icon for app button
     */
    public BrandingView(String key, int guidePageBackgroundRes, int guidePagePrimaryColorRes, int guidePageSecondaryColorRes, int detailPageBackgroundRes,
                        int detailPagePrimaryColorRes, int detailPageSecondaryColorRes, int iconRaw, int iconActive) {
        this.key = key;

        localDetailPageBg = detailPageBackgroundRes;
        localGuidePageBg = guidePageBackgroundRes;

        localGuidePagePrimaryColor = guidePagePrimaryColorRes;
        localGuidePageSecondaryColor = guidePageSecondaryColorRes;

        localDetailPagePrimaryColor = detailPagePrimaryColorRes;
        localDetailPageSecondaryColor = detailPageSecondaryColorRes;

        localIcon = iconRaw;
        localIconActive = iconActive;
    }

    /**
     * True only for a non-empty value starting with "#", for example "#1A2B3C". A null or empty
     * background gives false.
     */
    public boolean hasBackgroundAsColor() {
        return !TextUtils.isEmpty(guidePageBg) && guidePageBg.startsWith("#");
    }
}

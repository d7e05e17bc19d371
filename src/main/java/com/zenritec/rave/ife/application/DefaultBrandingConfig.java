/*
 * Sets up the app's default branding: it writes the font file names into ServerConfig and fills
 * the branding map with a "default" view and one view per content page, and then the base class
 * adds its pairing-only view. initialize() creates the shared instance and runs init(), which
 * calls this overridden registerBrandingViews() as its last step. The views therefore exist only
 * once initialize() has returned.
 */
package com.zenritec.rave.ife.application;

import android.content.Context;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.server.ServerConfig;

public class DefaultBrandingConfig extends AppEnvironment {
    public DefaultBrandingConfig(Context context) {
        super(context);
    }

    /**
     * AppEnvironment.getInstance() returns null until this runs. Each call replaces the previous
     * instance and runs init() again on the new one.
     */
    public static void initialize(Context applicationContext) {
        instance = new DefaultBrandingConfig(applicationContext);
        instance.init();
    }

    @Override
    protected void registerBrandingViews() {
        // The font names are global ServerConfig state, set again every time the branding views
        // are registered.
        ServerConfig.regularFontFile = "OpenSans-Regular.ttf";
        ServerConfig.mediumFontFile = "OpenSans-Bold.ttf";
        ServerConfig.lightFontFile = "OpenSans-Light.ttf";

        // "default" must be present: updateBrandingView() copies it for new ids, and
        // getBrandingView() returns it for empty or unknown ones.
        this.brandingViews.put("default", new BrandingView("default", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_default_normal, R.drawable.rw_default_normal));
        this.brandingViews.put("home", new BrandingView("home", R.drawable.rw_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_home_normal, R.drawable.rw_home_selection));
        this.brandingViews.put("movie", new BrandingView("movie", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_movie_normal, R.drawable.rw_movie_selection));
        this.brandingViews.put("tv", new BrandingView("tv", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_tv_normal, R.drawable.rw_tv_selection));
        this.brandingViews.put("kids", new BrandingView("kids", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_kids_normal, R.drawable.rw_kids_selection));
        this.brandingViews.put("eReader", new BrandingView("eReader", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_pdf_normal, R.drawable.rw_pdf_selection));
        this.brandingViews.put("audio", new BrandingView("audio", R.drawable.rw_app_bg, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_audio_normal, R.drawable.rw_audio_selection));
        // "map" and "survey" pass -1 in the first resource slot, where the other pages pass a
        // drawable resource.
        this.brandingViews.put("map", new BrandingView("map", -1, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_map_normal, R.drawable.rw_map_selection));
        this.brandingViews.put("survey", new BrandingView("survey", -1, R.color.rw_text_view_main,
                R.color.rw_text_view_main, R.color.rw_default_background, R.color.rw_text_view_main,
                R.color.rw_text_secondary, R.drawable.rw_survey_normal, R.drawable.rw_survey_selection));

        // "news" passes its guide-background drawable in both the first and fourth slots, where
        // the other pages pass a color in the fourth.
        this.brandingViews.put("news", new BrandingView("news",
                R.drawable.rw_news_guide_bg,
                R.color.rw_text_view_main,
                R.color.rw_text_view_main,
                R.drawable.rw_news_guide_bg,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.drawable.rw_news_normal,
                R.drawable.rw_news_selection));
        // Called last, so the base class adds its pairing-only view after these entries.
        super.registerBrandingViews();
    }
}

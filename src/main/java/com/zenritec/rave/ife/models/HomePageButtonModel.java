package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import java.util.Map;

/**
 * Link button of the home page, as the theme manifest gives it.
 */
public class HomePageButtonModel {
    public String url;
    public String background;
    public String textColor;
    public String labelDefault;
    /**
     * Labels by api language.
     */
    public Map<String, String> translations;

    /**
     * The button is shown only when it has somewhere to go.
     */
    public static boolean shouldShowLinkButton(HomePageButtonModel model) {
        return model != null && !TextUtils.isEmpty(model.url);
    }

    /**
     * The label in the given language, else the default label.
     */
    public String getTranslationForLang(String apiLanguage) {
        String label = translations == null ? null : translations.get(apiLanguage);
        return TextUtils.isEmpty(label) ? labelDefault : label;
    }
}

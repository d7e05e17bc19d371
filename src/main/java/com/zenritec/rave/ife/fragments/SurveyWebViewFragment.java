/*
 * Supplies the survey page's web view with a URL taken from the category's additional data, adding
 * the API language as a query parameter when it can be read; there is no URL without a category.
 */
package com.zenritec.rave.ife.fragments;

import android.text.TextUtils;

import com.zenritec.rave.ife.application.AppEnvironment;

/**
 * Survey page fragment, extension of webview fragment.
 */
public class SurveyWebViewFragment extends WebViewFragment2 {

    @Override
    protected String getErrorMessage() {
        return "Survey could not be loaded.";
    }

    @Override
    protected String getUrl() {
        if (getCategory() == null) {
            return null;
        }
        String url = getCategory().additionalData;
        if (!TextUtils.isEmpty(url)) {
            try {
                // If reading the language throws, the URL is kept without the language parameter.
                url += "?language=" + AppEnvironment.getInstance().language.apiLanguage;
            } catch (Exception e) {
                // Just leave the url.
            }
        }
        return url;
    }
}

package com.zenritec.rave.ife.fragments;

import android.text.TextUtils;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;

public class MapFragment extends WebViewFragment2 {
    @Override
    protected String getUrl() {
        // Null without a category. Empty additionalData is returned as is; otherwise the map
        // language is appended as a query, e.g. "map.html" becomes "map.html?maplang=<lang>".
        String result = null;
        if (getCategory() != null) {
            result = getCategory().additionalData;
            if (!TextUtils.isEmpty(result)) {
                try {
                    result += "?maplang=" + AppEnvironment.getInstance()
                            .language.apiLanguage;
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    @Override
    protected String getErrorMessage() {
        String text = getString(R.string.rw_map_load_failed);
        // Fixed fallback used when the string resource resolves to empty.
        return TextUtils.isEmpty(text) ? "Map not available" : text;
    }
}

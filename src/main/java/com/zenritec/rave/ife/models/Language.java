package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Language the server offers: apiLanguage is sent to the server, guiLanguage is the ISO3 code of
 * the app's locale and title is shown to the user.
 */
public class Language {
    public String title;
    @JsonProperty("api_language")
    public String apiLanguage;
    @JsonProperty("gui_language")
    public String guiLanguage;

    @Override
    public boolean equals(Object o) {
        return o instanceof Language && apiLanguage != null && apiLanguage.equals(((Language) o).apiLanguage);
    }

    @Override
    public int hashCode() {
        return apiLanguage == null ? 0 : apiLanguage.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}

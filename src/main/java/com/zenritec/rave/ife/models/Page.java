package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.application.AppEnvironment;

import java.io.File;
import java.util.Map;

/**
 * Carries data about image that should be displayed
 * on user defined times with user defined methods.
 */
public class Page {

    /**
     * Relative path to the image in theme folder
     */
    public String image;

    @JsonProperty("image_overrides")
    public Map<String, String> translatedImages;

    /**
     * Get image that is currently loaded according to the language.
     * Uses the overriding image of the language if there is one, otherwise the default image.
     *
     * @param language given proper language to fetch image
     * @return File inside Theme folder download location
     */
    public File getImage(String language) {
        String imagePath = image;
        // The key lookup is exact on the language string. Without an override, the default image
        // is used.
        if (translatedImages != null && translatedImages.containsKey(language)) {
            imagePath = translatedImages.get(language);
        }

        // Paths are joined by plain concatenation, so a separator must come from the theme
        // directory or the image path.
        return new File(AppEnvironment.getInstance().getThemeDirectory() + imagePath);
    }
}

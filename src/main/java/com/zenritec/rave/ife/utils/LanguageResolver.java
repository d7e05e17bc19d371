/*
 * Maps three-letter ISO 639 language codes to Locale objects, built once from the platform's
 * available locales in a lazily created singleton. getLocale falls back to the default locale for
 * unknown codes. capitalizedLanguageName formats a locale's name in that locale's own language.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Utility for getting information corresponding to language
 */
public class LanguageResolver {
    private static LanguageResolver instance;

    private Map<String, Locale> localesByIso3;

    private LanguageResolver() {
        Locale[] locales = Locale.getAvailableLocales();
        localesByIso3 = new HashMap<String, Locale>(locales.length);
        // Several locales share a code, such as eng for en_US and en_GB; the one that comes later
        // in the platform list overwrites the earlier.
        for (Locale l : locales) {
            String iso3 = null;
            try {
                iso3 = l.getISO3Language();
            } catch (MissingResourceException ex) {
                // locales without an ISO3 language code are skipped
            }
            if (!TextUtils.isEmpty(iso3)) {
                localesByIso3.put(iso3, l);
            }
        }
    }

    public static LanguageResolver getInstance() {
        if (instance == null) {
            instance = new LanguageResolver();
        }
        return instance;
    }

    public static String capitalizedLanguageName(Locale locale) {
        // The name is in the locale's own language: French gives "français", which is returned as
        // "Français". toUpperCase uses the default locale.
        String originalName = locale.getDisplayLanguage(locale);
        StringBuilder sb = new StringBuilder(originalName);
        String firstSymbol = String.valueOf(sb.charAt(0)).toUpperCase();
        sb.replace(0, 1, firstSymbol);
        return sb.toString();
    }

    public Locale getLocale(String iso3lang) {
        // An unknown code, including null, returns Locale.getDefault().
        return !localesByIso3.containsKey(iso3lang) ? Locale.getDefault(): localesByIso3.get(iso3lang);
    }

}

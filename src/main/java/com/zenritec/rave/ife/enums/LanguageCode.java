package com.zenritec.rave.ife.enums;

import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.utils.LanguageResolver;

import java.util.Locale;

/**
 * The language ISO codes.
 */
public enum LanguageCode {
    spl("spa", "Español"),
    pbr("por", "Português"),
    fra("fra", "Français"),
    jpn("jpn", "日本語"),
    kaz("kaz", "Қазақша"),
    rus("rus", "Русский"),
    ger("deu", "Deutsch");

    public String isoCode3;
    public String nativeName;

    LanguageCode(String isoCode3, String nativeName) {
        this.isoCode3 = isoCode3;
        this.nativeName = nativeName;
    }

    /**
     * Find LanguageCode by ISO 639-2 code.
     *
     * @param isoCode2 language ISO 639-2 code
     * @return corresponding {@link LanguageCode} when it is present, null otherwise
     */
    public static LanguageCode findByIsoCode(String isoCode2) {
        // This compares against isoCode3, not the constant name: "deu" finds ger, while "ger"
        // finds nothing. A null argument matches no entry and yields null.
        for (LanguageCode code : LanguageCode.values()) {
            if (code.isoCode3.equals(isoCode2)) {
                return code;
            }
        }

        return null;
    }

    /**
     * Replace language parameters received from API ot native.
     * For those languages that are supported by app they are defined in LanguageCode enum, for those that are not
     * present in Languages enum system defined language title is obtained by searching languages codes assigned to system.
     * @param language language to resolve.
     * @return language object with correctly set parameters.
     */
    public static Language resolveLanguage(Language language) {
        // Retrieve language from defined languages
        for (LanguageCode code : LanguageCode.values()) {
            // The constant name is matched against apiLanguage, so "spl" sets title "Español" and
            // guiLanguage "spa". The passed object is changed in place and returned.
            if (code.name().equals(language.apiLanguage)) {
                language.title = code.nativeName;
                language.guiLanguage = code.isoCode3;
                return language;
            }
        }

        Locale locale = LanguageResolver.getInstance().getLocale(language.apiLanguage);
        if (locale != null) {
            // The locale is used only when its three-letter code equals apiLanguage exactly; any
            // other result falls through to the fallback below.
            if (language.apiLanguage.equals(locale.getISO3Language())) {
                // Language is not listed in the enum, but system supports it
                language.guiLanguage = language.apiLanguage;
                language.title = LanguageResolver.capitalizedLanguageName(locale);
                return language;
            }
        }
        // If not listed in any of two, replace title and guiLanguage with same as apiLanguage
        language.title = language.apiLanguage;
        language.guiLanguage = language.apiLanguage;
        return language;
    }
}

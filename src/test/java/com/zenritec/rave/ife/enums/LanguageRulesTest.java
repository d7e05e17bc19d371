/*
 * Checks how language codes become GUI codes and display names, and how a page picks its
 * translated image. resolve builds a Language with only its API code set and passes it through
 * LanguageCode.resolveLanguage; the first test reads back the GUI code and title for three codes:
 * one in the enum, one known only as a system locale, and one known to neither. The second test
 * builds a Page with one translated image and checks that the theme directory is prefixed to
 * whichever path is chosen.
 */
package com.zenritec.rave.ife.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Page;
import com.zenritec.rave.ife.utils.LanguageResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageRulesTest {

    /**
     * Every other field of the Language is left at its default, so the result depends on
     * apiLanguage alone.
     */
    private static Language resolve(String apiLanguage) {
        Language language = new Language();
        language.apiLanguage = apiLanguage;
        return LanguageCode.resolveLanguage(language);
    }

    @Test
    public void apiCodesResolveToTheirGuiCodeAndNativeName() {
        Language german = resolve("ger");
        assertEquals("deu", german.guiLanguage);
        assertEquals("Deutsch", german.title);
        // not in the enum, but a locale of the system
        Language english = resolve("eng");
        assertEquals("eng", english.guiLanguage);
        assertEquals("English", english.title);
        // neither: the code itself
        Language unknown = resolve("xqz");
        assertEquals("xqz", unknown.guiLanguage);
        assertEquals("xqz", unknown.title);

        // The lookup goes by the GUI ISO code, so "deu" finds the constant while its API code
        // "ger" gives null.
        assertSame(LanguageCode.ger, LanguageCode.findByIsoCode("deu"));
        assertNull(LanguageCode.findByIsoCode("ger"));
        assertEquals("Français", LanguageResolver.capitalizedLanguageName(Locale.FRENCH));
        // A code that matches no locale falls back to the device's default locale rather than
        // null.
        assertEquals(Locale.getDefault(), LanguageResolver.getInstance().getLocale("xqz"));
    }

    @Test
    public void homePageImageTakesTheLanguageOverrideElseTheDefault() {
        Page page = new Page();
        page.image = "pages/home1.png";
        page.translatedImages = Collections.singletonMap("fra", "pages/home1_fra.png");
        String theme = AppEnvironment.getInstance().getThemeDirectory();
        assertEquals(theme + "pages/home1_fra.png", page.getImage("fra").getPath());
        // The map has no "ger" key, so the base image is used, with the same theme prefix.
        assertEquals(theme + "pages/home1.png", page.getImage("ger").getPath());
    }
}

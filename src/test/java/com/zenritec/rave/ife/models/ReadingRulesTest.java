/*
 * Covers three rules for reading media: the e-mail format check, how a media item's assets choose
 * between native PDF reading and an HTML publication, and how asset URLs are made absolute against
 * the API host. The media helper builds assets from flat encode/URL pairs. The URL tests set
 * ServerConfig.apiHost first, because every expected absolute URL contains it.
 */
package com.zenritec.rave.ife.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenritec.rave.ife.dialogs.EmailRequestDialog;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    private static Media media(String... encodeAndUrl) {
        Media media = new Media();
        media.assets = new MediaAsset[encodeAndUrl.length / 2];
        for (int i = 0; i < media.assets.length; i++) {
            media.assets[i] = new MediaAsset();
            media.assets[i].encode = encodeAndUrl[2 * i];
            media.assets[i].playUrl = encodeAndUrl[2 * i + 1];
        }
        return media;
    }

    @Test
    public void onlyAnAddressPassesTheEmailCheck() {
        assertTrue(EmailRequestDialog.isValidEmail("ana@example.com"));
        // Null, empty, a missing @, nothing after the @, and a space before the @ must all fail.
        for (String wrong : new String[] {null, "", "ana", "ana@", "a b@example.com"}) {
            assertFalse(wrong, EmailRequestDialog.isValidEmail(wrong));
        }
    }

    @Test
    public void aPdfWithAUrlIsReadNativelyElseTheFirstHtmlAssetOnTheServer() {
        ServerConfig.apiHost = "10.0.0.1:8080/api";
        // The PDF asset need not come first. In htmlOnly the only pdf asset has an empty URL, and
        // no PDF asset is expected to be found there.
        assertTrue(media("html", "/p/a.html", "PDF", "http://h/a.pdf").isNativePdf());
        Media htmlOnly = media("pdf", "", "mp4", "http://h/v.mp4", "txt", "pub/b.html", "html", "/pub/c.html");
        assertFalse(htmlOnly.isNativePdf());
        assertNull(htmlOnly.getPDFAsset());
        assertEquals("http://10.0.0.1:8080/api/pub/b.html", htmlOnly.getPublication().playUrl);
        assertNull(media("mp4", "http://h/v.mp4").getPublication());
    }

    @Test
    public void urlsGetTheServerHostOrKeepTheirLastAbsolutePart() {
        ServerConfig.apiHost = "10.0.0.1:8080/api";
        // A relative path gets exactly one slash after the host, with or without a leading slash.
        // An absolute URL is kept, and when one absolute URL follows another, only the last one
        // survives.
        assertEquals("http://10.0.0.1:8080/api/a.html", UrlUtils.normalizeUrl("/a.html"));
        assertEquals("http://10.0.0.1:8080/api/a.html", UrlUtils.normalizeUrl("a.html"));
        assertEquals("http://h:1/a.html", UrlUtils.normalizeUrl("http://h:1/a.html"));
        assertEquals("http://h:1/a.html", UrlUtils.normalizeUrl("http://proxy/http://h:1/a.html"));
    }
}

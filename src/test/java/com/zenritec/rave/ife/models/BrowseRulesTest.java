/*
 * Checks three browsing rules: which image href an item shows as its thumbnail, which alphabetic
 * bucket a title falls in and how titles sort, and what the demo menu injection adds when the
 * e-reader flag is on. The item helper builds items from flat type/href pairs so each case fits on
 * one line. The e-reader test sets a static flag and restores it in finally, so the flag does not
 * stay set after the test.
 */
package com.zenritec.rave.ife.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.utils.AlphabeticIndex;
import com.zenritec.rave.ife.utils.CollectionNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    /** An item with images given as pairs of type and href. */
    private static CollectionItem item(String title, String... typeAndHref) {
        CollectionItem item = new CollectionItem();
        item.title = title;
        // Integer division drops an odd trailing element, so item(null, "x") gets no images, and
        // item(title) with no pairs gets an empty array rather than null.
        item.images = new MediaImage[typeAndHref.length / 2];
        for (int i = 0; i < item.images.length; i++) {
            item.images[i] = new MediaImage();
            // Even indices are types and odd indices are hrefs: ("poster","p","thumbnail","t")
            // gives images[0] poster/p and images[1] thumbnail/t.
            item.images[i].type = typeAndHref[2 * i];
            item.images[i].href = typeAndHref[2 * i + 1];
        }
        return item;
    }

    @Test
    public void thumbnailIsTheFirstThumbnailOr444ElseThePoster() {
        // The first image typed thumbnail or 444, in array order, beats any poster, so t1 wins
        // over the later t2. Failing that, a poster or 1110 image is used. Otherwise the result is
        // null, including for an item whose images were never set.
        assertEquals("t", item(null, "poster", "p", "thumbnail", "t").getThumbnailHref());
        assertEquals("t1", item(null, "1110", "p", "444", "t1", "thumbnail", "t2").getThumbnailHref());
        assertEquals("p", item(null, "article", "a", "poster", "p").getThumbnailHref());
        assertEquals("p", item(null, "1110", "p").getThumbnailHref());
        assertNull(item(null, "article", "a").getThumbnailHref());
        assertNull(new CollectionItem().getThumbnailHref());
    }

    @Test
    public void titlesFallInAlphabeticBuckets() {
        // Digits go to 0-9, and letters of either case go to letter ranges. An accented É and a
        // null title both go to the "-" bucket.
        assertEquals("0-9", AlphabeticIndex.bucketFor("12 Angry Men").label);
        assertEquals("A-C", AlphabeticIndex.bucketFor("apollo").label);
        assertEquals("P-S", AlphabeticIndex.bucketFor("Solaris").label);
        assertEquals("W-Z", AlphabeticIndex.bucketFor("Zorro").label);
        assertEquals("-", AlphabeticIndex.bucketFor("Été").label);
        assertEquals("-", AlphabeticIndex.bucketFor(null).label);
        List<String> sorted = new ArrayList<String>();
        // The expected order puts the digit title first, then the letter titles with Alien before
        // apollo, and the "-" bucket title Été last, even though it was listed second.
        for (CollectionItem item : AlphabeticIndex.sortItems(new CollectionItem[] {
                item("Zorro"), item("Été"), item("apollo"), item("12 Angry Men"), item("Alien")})) {
            sorted.add(item.title);
        }
        assertEquals(Arrays.asList("12 Angry Men", "Alien", "apollo", "Zorro", "Été"), sorted);
    }

    @Test
    public void theDemoEReaderPageJoinsTheMenuWithoutTheNewsPage() {
        // The flag is static, so finally clears it even when an assertion fails.
        CollectionNavigator.eReaderEnabled = true;
        try {
            ConfigurationModel configuration = new ConfigurationModel();
            Category movies = new Category();
            movies.type = PageType.VIDEO.getPageName();
            configuration.menuItems = new Category[] {movies};
            // Starting from a single video item, exactly one entry is expected, an e-reader page
            // after it. The length of 2 shows that no other page, such as a news page, is added.
            CollectionNavigator.injectDemoMenu(configuration);
            assertEquals(2, configuration.menuItems.length);
            assertEquals(PageType.EREADER, configuration.menuItems[1].getType());
        } finally {
            CollectionNavigator.eReaderEnabled = false;
        }
    }
}

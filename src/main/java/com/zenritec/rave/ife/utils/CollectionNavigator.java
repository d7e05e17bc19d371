/*
 * Injects demo content when the static switches newsEnabled and eReaderEnabled are on. It adds
 * eReader and News menu categories, overwrites articles with placeholder data, sets fixed text on
 * two views, and loads magazine collections from bundled JSON assets. injectDemoMenu must run
 * before loadEmbeddedCollection, because it is the only place that fills genreFiles, the map from
 * genre name to asset file that loading depends on. With both switches off, the text setters,
 * applyDemoMedia and loadEmbeddedCollection do nothing, and injectDemoMenu only turns a null menu
 * into an empty one.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.enums.ImageLayout;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.fragments.BaseListFragment;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.CategoryGenre;
import com.zenritec.rave.ife.models.Collection;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.Link;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.MediaImage;
import com.zenritec.rave.ife.server.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import timber.log.Timber;

public class CollectionNavigator {

    /**
     * Maps a genre name to a bundled asset file name. It stays null until injectDemoMenu runs with
     * eReaderEnabled, and its keys must equal CategoryGenre.name exactly.
     */
    private static HashMap<String, String> genreFiles;
    public static boolean newsEnabled = false;
    public static boolean eReaderEnabled = false;

    public static void loadEmbeddedCollection(Context context, CategoryGenre genre, Collection collection) {
        if (eReaderEnabled) {
            try {
                // Mapper settings: unknown JSON properties are ignored, empty strings become null
                // objects, JSON arrays bind to lists rather than Java arrays where the target type
                // allows it, and a single value is accepted where an array is expected.
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
                mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
                mapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
                // The file is looked up by exact genre name; for example "Lifestyle" opens
                // pdf_lifestyle_magazines.json.
                InputStream stream = context.getAssets().open(genreFiles.get(genre.name));
                // Only the embedded part of the parsed collection is copied in, and the caller's
                // other fields stay as they were. On a parse or IO error the collection is left
                // unchanged and the failure is only logged.
                collection.embedded = mapper.readValue(
                        stream,
                        Collection.class).embedded;
            } catch (UnsupportedEncodingException | JsonMappingException e) {
                Timber.d(e, "Error in parsing response: " + e.toString());
            } catch (IOException e) {
                Timber.d(e, "Error loading response: " + e.toString());
            }
        }
    }

    public static void setGearboxText(TextView tvGearboxName) {
        // Text is set only in news demo mode; otherwise the view keeps its current text.
        if (newsEnabled) {
            tvGearboxName.setText("The standard gearbox for the 316 and some 318i models is the Getrag 220 4-speed, these models had the option of the 5-speed Getrag 240. The Getrag 220 does not have synchromesh on reverse.");
        }
    }

    public static void applyDemoMedia(Category page, BaseMedia item) {
        // Overwrites the item's display fields with placeholders. The item must be a Media here,
        // or the cast throws.
        if (newsEnabled && page.getType().equals(PageType.NEWS)) {
            Media media = (Media) item;
            media.type = "ARTICLE";
            // Even ids get their assets replaced below by one text asset, while odd ids keep their
            // own. For example, id 4 ends with a single "txt" asset and id 5 keeps its original
            // assets.
            if (media.mediaId % 2 == 0) media.assets = null;

            media.title = "Title";
            media.authors = "Author";
            media.publisher = "Source";
            media.displayDate = "Date";
            media.synopsis = "At the launch of the E30 range, the 320i (2.0 L M20 with 92 kW (125 PS; 123 hp)) and 323i (2.3 L M20 with 105 kW (143 PS; 141 hp)) were available, both using Bosch L-Jetronic fuel injection. These models were not sold in North America, presumably for emissions reasons. In 1985, the 323i was replaced with a 2.5 L version of the M20, which produced 126 kW (169 hp) and used Bosch Motronic fuel injection.[10] This engine was available in the 325i variants (including the all-wheel drive 325iX). An economy version called the 325e (the e signifying efficiency) was released as a lower revving, more fuel efficient engine. To maximise low-rev torque, the engine was the largest available in the chassis (aside from the rare South African version which was available with the 3.2 L M30). The 2.7 L had a longer stroke than the 2.5 L, with a more restrictive head, four cam bearings instead of seven (less internal friction), and single valve springs where the 2.5l had doubled up springs. This resulted in 122 kW (166 PS; 164 hp) at 4250 rpm and, more importantly, 240 N·m (180 lb·ft) at 3250 rpm (peak torque for a 325i is 215 N·m (159 lb·ft) at 4000 rpm).";
            if (media.mediaId % 2 == 0) {
                MediaAsset asset = new MediaAsset();
                asset.publicationDate = "Date";
                asset.encode = "txt";
                media.assets = new MediaAsset[] {
                        asset
                };
            }
            // Appends one article image after the existing images by copying them into a list and
            // back into a new array.
            MediaImage[] images = media.images;
            List<MediaImage> imagesList = new ArrayList<>();
            Collections.addAll(imagesList, images);
            MediaImage img = new MediaImage();
            img.type = "article";
            img.caption = "Externally, the appearance is very similar to the E21 predecessor, however there are various detail changes in styling to the E30.";
            imagesList.add(img);
            MediaImage[] results = new MediaImage[imagesList.size()];
            imagesList.toArray(results);
            media.images = results;
        }
        // This check is independent of the news branch, so an eReader page only has its type
        // changed to PUBLICATION.
        if (eReaderEnabled && page.getType().equals(PageType.EREADER)) {
            item.type = "PUBLICATION";
        }
    }

    public static void toMediaCallback(CollectionItem item, BaseListFragment.CollectionListener callback) {
        // Builds a Media from the list item so the selection is handled like any other media.
        // Images and assets are the same array references, not copies, and with a null callback
        // nothing is delivered.
        Media media = new Media();
        media.images = item.images;
        media.title = item.title;
        media.synopsis = item.synopsis;
        media.publisher = item.publisher;
        media.authors = item.author;
        media.type = "PUBLICATION";
        media.assets = item.assets;
        if (callback != null) callback.onMediaSelected(media);
    }

    public static void injectDemoMenu(ConfigurationModel configuration) {
        // A null menu becomes empty so that addAll below has an array to copy.
        if (configuration.menuItems == null) {
            configuration.menuItems = new Category[0];
        }
        List<Category> results = new ArrayList<>();
        Collections.addAll(results, configuration.menuItems);
        if (eReaderEnabled) {
            Category eReaderCategory = null;
            Category eReaderCategoryItem = new Category();
            // If several EREADER categories exist, the loop keeps the last one, not the first.
            for (Category category : results) {
                eReaderCategory = category.getType().equals(PageType.EREADER) ? category : eReaderCategory;
            }
            // A new eReader entry goes at the end: with 3 existing items, displayOrder is 4 and
            // menuItemId is 504.
            if (eReaderCategory == null) {
                eReaderCategory = eReaderCategoryItem;
                eReaderCategory.type = PageType.EREADER.getPageName();
                eReaderCategory.text = "eReader";
                eReaderCategory.view = "eReader";
                eReaderCategory.displayOrder = results.size() + 1;
                eReaderCategory.menuItemId = eReaderCategory.displayOrder + 500;
                eReaderCategory.additionalData = "";

                results.add(eReaderCategory);
            }

            // All four genres point at the same items URL and differ only in name and
            // display_order. Their names must match the genreFiles keys below for
            // loadEmbeddedCollection to find an asset.
            CategoryGenre title1Genre = new CategoryGenre();
            title1Genre.name = "ALL";
            Link self1Link = new Link();
            self1Link.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO&tag=Movie";
            HashMap<String, Link> linkMap1 = new HashMap<>();
            linkMap1.put("items", self1Link);
            title1Genre.links = linkMap1;
            title1Genre.display_order = 1;

            CategoryGenre title2Genre = new CategoryGenre();
            title2Genre.name = "Foreign Affairs";
            Link self2Link = new Link();
            self2Link.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO&tag=Movie";
            HashMap<String, Link> linkMap2 = new HashMap<>();
            linkMap2.put("items", self2Link);
            title2Genre.links = linkMap2;
            title2Genre.display_order = 2;

            CategoryGenre title3Genre = new CategoryGenre();
            title3Genre.name = "Home Economics";
            Link self3Link = new Link();
            self3Link.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO&tag=Movie";
            HashMap<String, Link> linkMap3 = new HashMap<>();
            linkMap3.put("items", self3Link);
            title3Genre.links = linkMap3;
            title3Genre.display_order = 3;

            CategoryGenre title4Genre = new CategoryGenre();
            title4Genre.name = "Lifestyle";
            Link self4Link = new Link();
            self4Link.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO&tag=Movie";
            HashMap<String, Link> linkMap4 = new HashMap<>();
            linkMap4.put("items", self4Link);
            title4Genre.links = linkMap4;
            title4Genre.display_order = 4;

            // The map is rebuilt on every call with eReaderEnabled, replacing any earlier one.
            genreFiles = new HashMap<>();
            genreFiles.put("ALL", "pdf_all_magazines.json");
            genreFiles.put("Foreign Affairs", "pdf_foreign_affairs_magazines.json");
            genreFiles.put("Home Economics", "pdf_home_economics_magazines.json");
            genreFiles.put("Lifestyle", "pdf_lifestyle_magazines.json");

            // Genres are replaced even on an eReader category that came from the server, and the
            // category's own links reuse the ALL genre's map.
            eReaderCategory.genres = new CategoryGenre[]{
                    title1Genre, title2Genre, title3Genre, title4Genre
            };
            eReaderCategory.links = linkMap1;
        }
        if (newsEnabled) {
            Category newsCategory = null;
            Category newsCategoryItem = new Category();
            // As with eReader, the last NEWS category found wins.
            for (Category category : results) {
                newsCategory = category.getType().equals(PageType.NEWS) ? category : newsCategory;
            }
            // A created News entry uses the List image layout and is appended after any eReader
            // entry added above.
            if (newsCategory == null) {
                newsCategory = newsCategoryItem;
                newsCategory.type = PageType.NEWS.getPageName();
                newsCategory.imageLayout = ImageLayout.List;
                newsCategory.view = "news";
                newsCategory.text = "News";
                results.add(newsCategory);
            }

            CategoryGenre titleGenre = new CategoryGenre();
            titleGenre.name = "ALL";
            Link selfLink = new Link();
            selfLink.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO";
            HashMap<String, Link> linkMap = new HashMap<>();
            linkMap.put("items", selfLink);
            titleGenre.links = linkMap;
            titleGenre.display_order = 1;

            // The Magazines genre narrows the same media query with a genre filter; the two genres
            // take display orders 1 and 2.
            CategoryGenre subGenre = new CategoryGenre();
            subGenre.name = "Magazines";
            Link selfSubLink = new Link();
            selfSubLink.href = "http://" + ServerConfig.apiHost + "/media?language=eng&type=VIDEO&tag=Movie&genre=10057";
            HashMap<String, Link> linkSubMap = new HashMap<>();
            linkSubMap.put("items", selfSubLink);
            subGenre.links = linkSubMap;
            subGenre.display_order = 2;

            newsCategory.genres = new CategoryGenre[]{
                    titleGenre, subGenre
            };
            newsCategory.links = linkMap;
        }
        // Writes the merged list back as a new array, so code still holding the old menuItems
        // array does not see the added categories.
        configuration.menuItems = new Category[results.size()];
        results.toArray(configuration.menuItems);
    }

    public static boolean isOddMedia(CollectionItem item) {
        // Java's remainder keeps the sign, so negative odd ids give -1 and also count as odd: -3
        // returns true and 4 returns false.
        return item.mediaId % 2 != 0;
    }

    public static void setAfpText(TextView tvAccess) {
        if (newsEnabled) {
            tvAccess.setText("AFP Montreal");
        }
    }
}

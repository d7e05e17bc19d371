/*
 * Pairs a display title with an index and offers two orderings of such pairs: one that ranks the
 * three listed language names by their list position, and one that sorts by title alone.
 */
package com.zenritec.rave.ife.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VideoLangModel {

    private static final ArrayList<String> languageSort = new ArrayList<>(Arrays.asList("English", "Español", "Português"));

    public String title;
    public int index;

    public VideoLangModel(String title, int index) {
        this.title = title;
        this.index = index;
    }

    public static Comparator<VideoLangModel> SPECIAL_TITLE_COMPARATOR = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel lhs, VideoLangModel rhs) {
            // indexOf gives -1 for a title not in the list, so unlisted titles sort before listed
            // ones; for example "Deutsch" (-1) comes before "English" (0). Equal positions,
            // including any two unlisted titles, fall back to String.compareTo.
            return languageSort.indexOf(lhs.title) > languageSort.indexOf(rhs.title) ? 1
                    : (languageSort.indexOf(lhs.title) < languageSort.indexOf(rhs.title) ? -1 : lhs.title.compareTo(rhs.title));
        }
    };
    public static Comparator<VideoLangModel> TITLE_COMPARATOR = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel lhs, VideoLangModel rhs) {
            return lhs.title.compareTo(rhs.title);
        }
    };

}

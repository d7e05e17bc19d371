/*
 * Groups items into fixed letter ranges by the first character of their title, and sorts item
 * arrays by range order and then by title. bucketFor maps a title to one of the BUCKETS entries,
 * ITEM_ORDER compares two items through their buckets, and sortItems applies that comparator and
 * returns a new array.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.zenritec.rave.ife.models.CollectionItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlphabeticIndex {

    /**
     * Entries are tried in array order, and letters is a comma-separated list searched with
     * String.contains. The first entry matches no letter and is the fallback. Its order 9 puts
     * unmatched titles after W-Z (order 8), while 0-9 (order 0) sorts first.
     */
    private static IndexBucket[] BUCKETS = new IndexBucket[]{
            new IndexBucket("", 9, "-"),
            new IndexBucket("1,2,3,4,5,6,7,8,9,0", 0, "0-9"),
            new IndexBucket("a,b,c", 1, "A-C"),
            new IndexBucket("d,e,f", 2, "D-F"),
            new IndexBucket("g,h,i", 3, "G-I"),
            new IndexBucket("j,k,l", 4, "J-L"),
            new IndexBucket("m,n,o", 5, "M-O"),
            new IndexBucket("p,q,r,s", 6, "P-S"),
            new IndexBucket("t,u,v", 7, "T-V"),
            new IndexBucket("w,x,y,z", 8, "W-Z")
    };

    private static final Comparator<CollectionItem> ITEM_ORDER = new Comparator<CollectionItem>() {
        @Override
        public int compare(CollectionItem o1, CollectionItem o2) {
            // bucketFor returns BUCKETS[0] as a fallback rather than null.
            IndexBucket b1 = bucketFor(o1.title);
            IndexBucket b2 = bucketFor(o2.title);
            if (b1 == null && b2 != null) {
                return -1;
            } else if (b1 != null && b2 == null) {
                return 1;
            } else if (b1 == null) {
                return 0;
            }
            // Within one bucket this is plain String.compareTo, which is case-sensitive: "Cat"
            // sorts before "apple" because 'C' is 67 and 'a' is 97.
            if (b1.order.equals(b2.order)) {
                return o1.title.compareTo(o2.title);
            }
            return b1.order.compareTo(b2.order);
        }
    };

    public static IndexBucket bucketFor(String itemName) {
        IndexBucket bucket = null;
        if (!TextUtils.isEmpty(itemName)) {
            // Only the first character is lowercased, so "Matrix" and "matrix" both land in M-O,
            // and a leading "9" lands in 0-9.
            String firstLetter = itemName.substring(0, 1).toLowerCase();
            for (IndexBucket b : BUCKETS) {
                if (b.letters.contains(firstLetter)) {
                    bucket = b;
                    break;
                }
            }
        }
        if (bucket == null) {
            bucket = BUCKETS[0];
        }
        return bucket;
    }

    public static CollectionItem[] sortItems(CollectionItem[] source) {
        if (source == null) {
            return null;
        }
        CollectionItem[] result = new CollectionItem[source.length];
        // Arrays.asList is backed by source, so the sort also reorders the caller's array; result
        // then receives a copy of that sorted order.
        List<CollectionItem> list = Arrays.asList(source);
        Collections.sort(list, ITEM_ORDER);
        list.toArray(result);
        return result;
    }

    public static class IndexBucket {
        public String letters;
        public Integer order;
        public String label;

        public IndexBucket(String letters, int order, String label) {
            this.letters = letters;
            this.order = order;
            this.label = label;
        }
    }

}

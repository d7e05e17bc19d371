/*
 * Maps an encode string from the server to a known encoding and answers questions about its kind.
 * Each static check goes through find, which matches case-insensitively and yields null for
 * unknown or null input. So every check returns false for encodings outside this list.
 */
package com.zenritec.rave.ife.enums;

/**
 * Encodings of media assets, by the kind of content they hold.
 */
public enum MediaEncoding {
    MP4("mp4", true), DIVX("divx", true), HLS("m3u8", true),
    HTML("html", false), TXT("txt", false),
    PDF("pdf", false);

    private String encode;
    private boolean video;

    MediaEncoding(String encode, boolean video) {
        this.encode = encode;
        this.video = video;
    }

    private static MediaEncoding find(String encode) {
        for (MediaEncoding encoding : values()) {
            if (encoding.encode.equalsIgnoreCase(encode)) {
                return encoding;
            }
        }
        return null;
    }

    public static boolean isVideo(String encode) {
        MediaEncoding encoding = find(encode);
        // An unknown encoding is not video; for example, "M3U8" finds HLS and gives true.
        return encoding != null && encoding.video;
    }

    public static boolean isHtml(String encode) {
        MediaEncoding encoding = find(encode);
        // TXT counts as HTML here; for example, "Txt" finds TXT and gives true.
        return encoding == HTML || encoding == TXT;
    }

    public static boolean isDivx(String encode) {
        return find(encode) == DIVX;
    }

    public static boolean isPdf(String encode) {
        return find(encode) == PDF;
    }
}

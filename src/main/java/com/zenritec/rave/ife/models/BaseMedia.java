package com.zenritec.rave.ife.models;

/**
 * What every media item has, whatever its type.
 */
public class BaseMedia {
    public String type;
    public String title;
    public String artists;
    public MediaImage[] images;
    public MediaGenre[] genres;

    /**
     * Episodes of a series are opened through their series collection.
     */
    public static boolean isSeries(String type) {
        return "SingleEpisode".equals(type) || "BoxedEpisode".equals(type);
    }

    /**
     * Genre names separated by commas, or null without genres.
     */
    public String getGenresList() {
        if (genres == null) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for (MediaGenre genre : genres) {
            list.append(list.length() > 0 ? ", " : "").append(genre.name);
        }
        return list.toString();
    }

    /**
     * The first image of the given type, or null.
     */
    private MediaImage getImage(String type) {
        if (images != null) {
            for (MediaImage image : images) {
                if (type.equals(image.type)) {
                    return image;
                }
            }
        }
        return null;
    }

    public String getPosterUrl() {
        MediaImage image = getImage("poster");
        return image == null ? null : image.href;
    }

    public String getArticleImageUrl() {
        MediaImage image = getImage("article");
        return image == null ? null : image.href;
    }

    /**
     * Height of the article image in dp, 0 when unknown.
     */
    public int getArticleImageHeight() {
        MediaImage image = getImage("article");
        return image == null ? 0 : image.height;
    }

    public String getArticleImageCaption() {
        MediaImage image = getImage("article");
        return image == null ? null : image.caption;
    }
}

package com.zenritec.rave.ife.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.e_2;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.views.ArtworkTarget;

/**
 * Utility class for loading images with the Glide library.
 */
public class ImageLoader {

    /**
     * Unchecked generic cast. It only succeeds at runtime if ArtworkTarget is a
     * com.bumptech.glide.g.b.j; otherwise it throws ClassCastException.
     */
    private static <Z> com.bumptech.glide.g.b.j<Z> asTarget(ArtworkTarget artworkTarget) {
        return (com.bumptech.glide.g.b.j<Z>) artworkTarget;
    }

    /**
     * Loads without an error placeholder (-1) and without a callback.
     */
    public static ArtworkTarget loadImage(String url, ImageView container, ProgressBar progressBar) {
        return loadImage(url, container, progressBar, -1, null);
    }

    /**
     * An errorHolderType of -1 means no error resource is set; any other value is passed to
     * builder.b. A null callback leaves the target's callback unset. The target is returned so the
     * caller can keep hold of it.
     */
    public static ArtworkTarget loadImage(String url, ImageView container, ProgressBar progressBar, int errorHolderType, ArtworkTarget.ArtworkCallback artworkCallback) {
        ArtworkTarget target = new ArtworkTarget(container, progressBar);
        if (artworkCallback != null)
            target.setArtworkCallback(artworkCallback);
        com.bumptech.glide.g.b.j tmpTarget = asTarget(target);
        com.bumptech.glide.a_2 builder = e_2
                .b(AppEnvironment.getInstance().getContext())
                .a(url);
        builder.a(android.R.anim.fade_in);
        if (errorHolderType != -1) builder.b(errorHolderType);
        // Unlike loadImageDirect, this goes through builder.a() before the target is handed over.
        builder.a().a(tmpTarget);
        return target;
    }

    public static ArtworkTarget loadImage(String url, ImageView container, ProgressBar progressBar, ArtworkTarget.ArtworkCallback artworkCallback) {
        return loadImage(url, container, progressBar, -1, artworkCallback);
    }

    /**
     * Loads the ThemeUtils.homePageImage mapping straight into the view, with no progress bar,
     * fade or callback.
     */
    public static void loadResource(ImageView container, int resourceId) {
        e_2
                .b(AppEnvironment.getInstance().getContext())
                .a(ThemeUtils.homePageImage(resourceId))
                .a(container);
    }

    /**
     * Same as loadImage, except the target is given to the builder directly, with no intermediate
     * a() call.
     */
    public static ArtworkTarget loadImageDirect(String url, ImageView container, ProgressBar progressBar, int errorHolderType, ArtworkTarget.ArtworkCallback artworkCallback) {
        ArtworkTarget target = new ArtworkTarget(container, progressBar);
        if (artworkCallback != null)
            target.setArtworkCallback(artworkCallback);
        com.bumptech.glide.g.b.j tmpTarget = asTarget(target);
        com.bumptech.glide.a_2 builder = e_2
                .b(AppEnvironment.getInstance().getContext())
                .a(url);
        builder.a(android.R.anim.fade_in);
        if (errorHolderType != -1) builder.b(errorHolderType);
        builder.a(tmpTarget);
        return target;
    }

    public static ArtworkTarget loadImageDirect(String url, ImageView container, ProgressBar progressBar, ArtworkTarget.ArtworkCallback artworkCallback) {
        return loadImageDirect(url, container, progressBar, -1, artworkCallback);
    }
}

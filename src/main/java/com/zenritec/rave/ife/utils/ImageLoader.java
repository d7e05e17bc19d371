package com.zenritec.rave.ife.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.views.ArtworkTarget;

/**
 * Utility class for loading images with the Glide library.
 */
public class ImageLoader {

    /**
     * Unchecked generic cast. It succeeds at runtime because ArtworkTarget is a Glide Target.
     */
    private static <Z> Target<Z> asTarget(ArtworkTarget artworkTarget) {
        return (Target<Z>) artworkTarget;
    }

    /**
     * Loads without an error placeholder (-1) and without a callback.
     */
    public static ArtworkTarget loadImage(String url, ImageView container, ProgressBar progressBar) {
        return loadImage(url, container, progressBar, -1, null);
    }

    /**
     * An errorResourceId of -1 means no error resource is set; any other value is passed to
     * builder.error. A null callback leaves the target's callback unset. The target is returned so
     * the caller can keep hold of it.
     */
    public static ArtworkTarget loadImage(String url, ImageView container, ProgressBar progressBar, int errorResourceId, ArtworkTarget.ArtworkCallback artworkCallback) {
        ArtworkTarget target = new ArtworkTarget(container, progressBar);
        if (artworkCallback != null)
            target.setArtworkCallback(artworkCallback);
        Target tmpTarget = asTarget(target);
        DrawableRequestBuilder builder = Glide
                .with(AppEnvironment.getInstance().getContext())
                .load(url);
        builder.animate(android.R.anim.fade_in);
        if (errorResourceId != -1) builder.error(errorResourceId);
        // Unlike loadImageDirect, this goes through builder.centerCrop() before the target is handed
        // over.
        builder.centerCrop().into(tmpTarget);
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
        Glide
                .with(AppEnvironment.getInstance().getContext())
                .load(ThemeUtils.homePageImage(resourceId))
                .into(container);
    }

    /**
     * Same as loadImage, except the target is given to the builder directly, with no intermediate
     * centerCrop() call.
     */
    public static ArtworkTarget loadImageDirect(String url, ImageView container, ProgressBar progressBar, int errorResourceId, ArtworkTarget.ArtworkCallback artworkCallback) {
        ArtworkTarget target = new ArtworkTarget(container, progressBar);
        if (artworkCallback != null)
            target.setArtworkCallback(artworkCallback);
        Target tmpTarget = asTarget(target);
        DrawableRequestBuilder builder = Glide
                .with(AppEnvironment.getInstance().getContext())
                .load(url);
        builder.animate(android.R.anim.fade_in);
        if (errorResourceId != -1) builder.error(errorResourceId);
        builder.into(tmpTarget);
        return target;
    }

    public static ArtworkTarget loadImageDirect(String url, ImageView container, ProgressBar progressBar, ArtworkTarget.ArtworkCallback artworkCallback) {
        return loadImageDirect(url, container, progressBar, -1, artworkCallback);
    }
}

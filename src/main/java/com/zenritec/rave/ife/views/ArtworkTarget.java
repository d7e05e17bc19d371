package com.zenritec.rave.ife.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

/**
 * Glide target for artwork. The progress bar shows while the image loads, and the optional
 * callback hears when the load starts, fails or delivers the loaded drawable.
 */
public class ArtworkTarget extends GlideDrawableImageViewTarget {
	private ProgressBar progressBar;
	private ArtworkCallback artworkCallback;

	public ArtworkTarget(ImageView view, ProgressBar progressBar) {
		super(view);
		this.progressBar = progressBar;
	}

	public void setArtworkCallback(ArtworkCallback artworkCallback) {
		this.artworkCallback = artworkCallback;
	}

	@Override
	public void onLoadStarted(Drawable placeholder) {
		super.onLoadStarted(placeholder);
		progressBar.setVisibility(View.VISIBLE);
		if (artworkCallback != null) {
			artworkCallback.onArtworkLoadStarted();
		}
	}

	@Override
	public void onLoadFailed(Exception e, Drawable errorDrawable) {
		super.onLoadFailed(e, errorDrawable);
		progressBar.setVisibility(View.GONE);
		if (artworkCallback != null) {
			artworkCallback.onArtworkLoadFailed();
		}
	}

	/**
	 * The callback gets the resource as Glide delivered it (a GlideBitmapDrawable for a still
	 * image), not the drawable finally shown in the view.
	 */
	@Override
	public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
		super.onResourceReady(resource, animation);
		progressBar.setVisibility(View.GONE);
		if (artworkCallback != null) {
			artworkCallback.onArtworkLoaded(resource);
		}
	}

	public interface ArtworkCallback {
		void onArtworkLoadStarted();
		void onArtworkLoadFailed();
		void onArtworkLoaded(Drawable drawable);
	}
}

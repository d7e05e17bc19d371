/*
 * Slider page for the slider library whose view is inflated again on every getView call, with
 * ImageLoader filling it from pageIndex.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.utils.ImageLoader;

/**
 * Slider page showing one image. pageIndex must be set before getView is called.
 */
public class ImageSliderView extends BaseSliderView {
	public int pageIndex;

	public ImageSliderView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		// Inflated without a parent, so the layout's root layout parameters are not applied here.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.rw_custom_slider_view, null);
		// The layout's root must be an ImageView, as the cast requires.
		ImageView target = (ImageView) view;
		ImageLoader.loadResource(target, pageIndex);
		return view;
	}
}

/*
 * Shows the home screen as a slider with one ImageSliderView for each entry of
 * ThemeUtils.getHomePages(), plus an optional link button that opens a configured url. The slider
 * cycles automatically only when canAutoSlide() allows it: entertainment must be on, PaStatus must
 * report neither PA nor service activity, and the user must not have paused the slideshow. Callers
 * drive cycling through pauseSlideshow/resumeSlideshow and
 * updateSlideshowForAudio/updateSlideshowForVideo, and onResume() and onPause() start and stop it
 * with the lifecycle. With two or more pages, MainActivity's sliding is turned off at view
 * creation and turned back on in onDestroy().
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.views.ImageSliderView;

public class ScrollableHomeFragment extends CategoryFragment implements View.OnTouchListener,
        ViewPagerEx.OnPageChangeListener {

    private SliderLayout slider;
    private Button linkButton;
    /**
     * Link button rectangle in parent coordinates, recorded on ACTION_DOWN and tested on
     * ACTION_UP.
     */
    private Rect buttonBounds;
    /**
     * Set by pauseSlideshow and cleared by resumeSlideshow. While true, canAutoSlide is false, so
     * audio, video and onResume() never restart the slider.
     */
    private boolean userPaused;

    private void showLinkButton() {
        if (getView() != null) {
            linkButton = (Button) getView().findViewById(R.id.rw_link_button);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(AppEnvironment.getInstance().homePageButton
                    .getTranslationForLang(AppEnvironment.getInstance().language.apiLanguage));
            FontUtils.applyFont(linkButton, ServerConfig.regularFontFile);
            ThemeUtils.setupHomeLinkButton(linkButton);
            ThemeUtils.setTextColorOrDefault(getActivity(), linkButton, AppEnvironment
                    .getInstance().homePageButton.textColor, R.color.rw_home_page_link_button_text_color);
        }
    }

    private void openLink() {
        String url = AppEnvironment.getInstance().homePageButton.url;
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            timber.log.Timber.w("can't open url in browser, because it is empty or null");
        }
    }

    /**
     * slider is assigned only in onCreateView, so call this and resumeSlideshow only after the
     * view exists.
     */
    public void pauseSlideshow() {
        userPaused = true;
        slider.stopAutoCycle();
    }

    public void resumeSlideshow() {
        userPaused = false;
        // Clearing userPaused alone does not restart cycling, because the other canAutoSlide
        // conditions still apply.
        if (canAutoSlide()) {
            slider.startAutoCycle();
        }
    }

    /**
     * Rebuilds every slide from the current home page list and lifts the view by the action bar
     * height through a negative top margin. The cast requires the view's layout params to be
     * FrameLayout.LayoutParams.
     */
    public void setupSlides() {
        if (getView() != null) {
            ((FrameLayout.LayoutParams) getView().getLayoutParams()).setMargins(0, getResources()
                    .getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);

            slider.removeAllSliders();
            // pageIndex records each slide's position in the home page list.
            for (int i = 0; i < ThemeUtils.getHomePages().length; i++) {
                ImageSliderView pageItem = new ImageSliderView(getActivity());
                pageItem.pageIndex = i;
                pageItem.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                slider.addSlider(pageItem);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.rw_fragment_scrollable_home_screen,
                container, false);
        slider = (SliderLayout) rootView.findViewById(R.id.slider);
        slider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.rw_custom_slider_indicator));

        for (int i = 0; i < ThemeUtils.getHomePages().length; i++) {
            ImageSliderView pageItem = new ImageSliderView(getActivity());
            pageItem.pageIndex = i;
            pageItem.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
            slider.addSlider(pageItem);
        }

        slider.setPresetTransformer(SliderLayout.Transformer.Default);

        slider.setSliderTransformDuration(getResources().getInteger(R.integer
                .rw_home_page_sliding_animation_duration), null);
        // The auto-cycle interval comes from the theme in milliseconds, and the transition length
        // comes from a resource integer.
        slider.setDuration(ThemeUtils.getHomeTimerMs());

        slider.addOnPageChangeListener(this);

        // A single page never slides
        if (ThemeUtils.getHomePages().length < 2) {
            slider.stopAutoCycle();
        } else {
            ((MainActivity) getActivity()).setSlidingEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the audio player service is not running, the view gets the same negative top margin
        // that setupSlides applies, pulling it up into the action bar area.
        if (!AudioPlayerService.running) {
            ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(0, getResources()
                    .getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public boolean canAutoSlide() {
        return AppEnvironment.getInstance().entertainmentOn
                && !PaStatus.getInstance().isPaActive()
                && !PaStatus.getInstance().isServiceActive()
                && !userPaused;
    }

    public void updateSlideshowForAudio() {
        // slider is null before onCreateView, so updates that arrive before the view exists are
        // ignored.
        if (slider != null) {
            // Audio updates stop cycling only for PA activity. Otherwise they restart it when
            // canAutoSlide allows, and canAutoSlide also checks the service state.
            if (PaStatus.getInstance().isPaActive()) {
                slider.stopAutoCycle();
            } else if (canAutoSlide()) {
                slider.startAutoCycle();
            }
        }
    }

    public void updateSlideshowForVideo() {
        if (slider != null) {
            if (PaStatus.getInstance().isServiceActive()) {
                slider.stopAutoCycle();
            } else if (canAutoSlide()) {
                slider.startAutoCycle();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (HomePageButtonModel.shouldShowLinkButton(AppEnvironment.getInstance().homePageButton)) {
            showLinkButton();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.rw_link_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    buttonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    // The release point is moved into parent space by adding getLeft()/getTop()
                    // before it is tested against the recorded bounds.
                    if (buttonBounds.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v
                            .getTop())) {
                        openLink();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (linkButton != null) {
            linkButton.setOnTouchListener(this);
        }

        // On onResume() the slider restarts only when allowed. The listener registered here is removed
        // again in onPause().
        if (canAutoSlide()) {
            slider.startAutoCycle();
        }

        slider.addOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (linkButton != null) {
            linkButton.setOnTouchListener(null);
        }

        // Stopped without any condition, so leaving the screen always halts cycling whatever
        // userPaused holds.
        slider.stopAutoCycle();
        slider.removeOnPageChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Re-enables MainActivity sliding even with a single page, where onCreateView never
        // disabled it.
        slider.stopAutoCycle();
        ((MainActivity) getActivity()).setSlidingEnabled(true);
    }
}

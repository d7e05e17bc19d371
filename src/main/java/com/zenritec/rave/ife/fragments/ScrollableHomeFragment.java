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

/**
 * Home screen with an image slider, one slide per ThemeUtils.getHomePages() entry, plus the same
 * optional link button as HomeLinkFragment. Automatic sliding is gated by canAutoSlide.
 */
public class ScrollableHomeFragment extends CategoryFragment implements View.OnTouchListener,
        com.daimajia.slider.library.Tricks.c.f {

    private SliderLayout slider;
    private Button linkButton;
    private Rect buttonBounds;
    /**
     * Set by pauseSlideshow and cleared by resumeSlideshow. While true, canAutoSlide is false, so
     * audio, video and r() never restart the slider.
     */
    private boolean userPaused;

    private void showLinkButton() {
        if (q() != null) {
            linkButton = (Button) q().findViewById(R.id.rw_link_button);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(AppEnvironment.getInstance().homePageButton
                    .getTranslationForLang(AppEnvironment.getInstance().language.apiLanguage));
            FontUtils.applyFont(linkButton, ServerConfig.regularFontFile);
            ThemeUtils.setupHomeLinkButton(linkButton);
            ThemeUtils.applyTextColor(j(), linkButton, AppEnvironment
                    .getInstance().homePageButton.textColor, R.color.rw_home_page_link_button_text_color);
        }
    }

    private void openLink() {
        String url = AppEnvironment.getInstance().homePageButton.url;
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            a(intent);
        } else {
            b.a.a_2.d("can't open url in browser, because it is empty or null");
        }
    }

    public void pauseSlideshow() {
        slider.b = false;
        userPaused = true;
        slider.b();
    }

    public void resumeSlideshow() {
        userPaused = false;
        if (canAutoSlide()) {
            slider.b = true;
            slider.d();
        }
    }

    public void setupSlides() {
        if (q() != null) {
            ((FrameLayout.LayoutParams) q().getLayoutParams()).setMargins(0, k()
                    .getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);

            slider.e();
            for (int i = 0; i < ThemeUtils.getHomePages().length; i++) {
                ImageSliderView pageItem = new ImageSliderView(j());
                pageItem.b = i;
                pageItem.a(com.daimajia.slider.library.b.a_2.b_2.FitCenterCrop);
                slider.a(pageItem);
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.rw_fragment_scrollable_home_screen,
                container, false);
        slider = (SliderLayout) rootView.findViewById(R.id.slider);
        slider.setCustomIndicator((PagerIndicator) rootView.findViewById(R.id.rw_custom_slider_indicator));

        // Same slide construction as setupSlides, each slide given its page index; change both
        // loops together.
        for (int i = 0; i < ThemeUtils.getHomePages().length; i++) {
            ImageSliderView pageItem = new ImageSliderView(j());
            pageItem.b = i;
            pageItem.a(com.daimajia.slider.library.b.a_2.b_2.FitCenterCrop);
            slider.a(pageItem);
        }

        slider.setPresetTransformer(SliderLayout.b_2.Default);

        slider.a(k().getInteger(R.integer
                .rw_home_page_sliding_animation_duration), null);
        slider.setDuration(ThemeUtils.getHomeTimerMs());

        slider.a(this);

        // A single page never slides
        if (ThemeUtils.getHomePages().length < 2) {
            slider.c();
            slider.a = true;
        } else {
            ((MainActivity) j()).setSlidingEnabled(false);
        }

        return rootView;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // The action-bar margin is applied only while AudioPlayerService.running is false.
        if (!AudioPlayerService.running) {
            ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(0, k()
                    .getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);
        }
    }

    @Override
    public void a_(int position) {

    }

    @Override
    public void b(int state) {

    }

    /**
     * Any one of these blocks automatic sliding: cache use off, PA active, service active, or a
     * user pause.
     */
    public boolean canAutoSlide() {
        return AppEnvironment.getInstance().useCache
                && !PaStatus.getInstance().isPaActive()
                && !PaStatus.getInstance().isServiceActive()
                && !userPaused;
    }

    public void updateSlideshowForAudio() {
        if (slider != null) {
            // An active PA stops the slider regardless of userPaused. Once it ends, the slider
            // restarts only if canAutoSlide allows.
            if (PaStatus.getInstance().isPaActive()) {
                slider.b = false;
                slider.b();
            } else if (canAutoSlide()) {
                slider.b = true;
                slider.d();
            }
        }
    }

    public void updateSlideshowForVideo() {
        if (slider != null) {
            // An active service stops the slider. Once it ends, the slider restarts only if
            // canAutoSlide allows.
            if (PaStatus.getInstance().isServiceActive()) {
                slider.b = false;
                slider.b();
            } else if (canAutoSlide()) {
                slider.b = true;
                slider.d();
            }
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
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
    public void r() {
        super.r();
        if (linkButton != null) {
            linkButton.setOnTouchListener(this);
        }

        // On r() the slider restarts only when allowed. The listener registered here is removed
        // again in s().
        if (canAutoSlide()) {
            slider.d();
        }

        slider.a(this);
    }

    @Override
    public void s() {
        super.s();

        if (linkButton != null) {
            linkButton.setOnTouchListener(null);
        }

        slider.b();
        slider.b(this);
    }

    @Override
    public void t() {
        super.t();

        // Re-enables the activity sliding turned off for multi-page setups. This also runs for a
        // single page, where it was never disabled.
        slider.c();
        ((MainActivity) j()).setSlidingEnabled(true);
    }
}

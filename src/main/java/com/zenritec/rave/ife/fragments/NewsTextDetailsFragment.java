/*
 * Shows one news article: onCreateView fills the title, caption, author/publisher line and
 * date/genre line, stores each text view's normal pixel size with a 1.2x large size, and resolves
 * the light and dark colors. onViewCreated sizes the article image to keep its aspect ratio, loads
 * it after a delay, and applies the theme held in ServerConfig.newsLightTheme. onActivityCreated
 * queues a Volley request for the article HTML and shows it after the same delay. Touches on the
 * font, theme and play buttons toggle the text size, flip the theme or play the news movie. Both
 * toggles end by refreshing the font button's icon, which depends on theme and size together.
 */
package com.zenritec.rave.ife.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.siemens.m4x.airtransat.R;
import logging.core.AppLogger;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.request.TextRequest;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.views.ArtworkTarget;

/**
 * Shows a news article with a theme toggle and a font-size toggle. The chosen theme is kept in the
 * static ServerConfig.newsLightTheme, so it carries over to the next article.
 */
public class NewsTextDetailsFragment extends MediaDetailsFragment implements CompoundButton.OnCheckedChangeListener,
        ArtworkTarget.ArtworkCallback {
    /**
     * Normal sizes in pixels, read from the layout in onCreateView; toggleFontSize restores
     * exactly these values.
     */
    private double titleTextSize;
    private double imageCaptionTextSize;
    private double authorTextSize;
    private double dateTextSize;

    /**
     * Each large size is 1.2 times its normal size, so a 20 px title becomes 24 px.
     */
    private double titleTextSizeLarge;
    private double imageCaptionTextSizeLarge;
    private double authorTextSizeLarge;
    private double dateTextSizeLarge;
    private double bodyTextSizeLarge;

    private ImageView backgroundImage;
    private ImageView actionBarCover;
    private Button fontSizeButton;
    private Button colorThemeButton;
    private ImageView articleImage;
    private ProgressBar textProgress;
    private ProgressBar imageProgress;
    private TextView titleView;
    private TextView authorView;
    private TextView dateView;
    private TextView bodyTextView;
    private TextView imageDescriptionView;
    private ImageView playNewsButton;

    private Drawable backgroundDrawable;

    /**
     * In the light theme, applyTheme puts the primary color on the title and body, and the
     * secondary color on the caption, author and date.
     */
    protected int lightPrimaryColor;
    protected int lightSecondaryColor;
    private double bodyTextSize;
    private Drawable closeButtonDrawable;
    private Drawable darkCloseButtonDrawable;
    /**
     * The pressed view's rectangle in parent coordinates, taken on ACTION_DOWN; ACTION_UP acts
     * only if the release point is still inside it.
     */
    private Rect touchBounds;
    /**
     * Set in onViewCreated and read later by loadArticleImage, which runs from a delayed Runnable.
     */
    private String articleImageUrl;

    @Override
    public void onArtworkLoadStarted() {

    }

    @Override
    public void onArtworkLoadFailed() {
        AppLogger.debug("image[" + media.getPosterUrl() + "] loading failed.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_news_text_details, container, false);

        backgroundImage = (ImageView) view.findViewById(R.id.rw_details_background);
        // Read before the details' own background is loaded over the layout's (onViewCreated).
        // Kept so the dark theme can restore the layout's own background after the light theme
        // replaced it.
        backgroundDrawable = backgroundImage.getDrawable();
        actionBarCover = (ImageView) view.findViewById(R.id.rw_news_action_bar_cover);
        // Both close icons are resolved once; applyTheme shows the dark icon on the light theme
        // and the normal icon on the dark theme.
        closeButtonDrawable = ThemeUtils.resolveDrawable(getActivity(), UiResourceKey.DETAILS_CLOSE_BUTTON);
        darkCloseButtonDrawable = ThemeUtils.resolveDrawable(getActivity(), UiResourceKey.DETAILS_CLOSE_BUTTON_DARK);

        articleImage = (ImageView) view.findViewById(R.id.rw_details_image);
        imageProgress = (ProgressBar) view.findViewById(R.id.rw_details_image_progress);
        textProgress = (ProgressBar) view.findViewById(R.id.rw_details_text_progress);

        fontSizeButton = (Button) view.findViewById(R.id.rw_details_button_font_size);
        colorThemeButton = (Button) view.findViewById(R.id.rw_details_button_color_theme);
        playNewsButton = (ImageView) view.findViewById(R.id.rw_details_play_news_item);

        titleView = (TextView) view.findViewById(R.id.rw_details_title);
        FontUtils.applyFont(titleView, ServerConfig.regularFontFile);
        // getTextSize returns pixels, so every later setTextSize call here passes COMPLEX_UNIT_PX
        // to keep the same scale.
        titleTextSize = titleView.getTextSize();
        titleTextSizeLarge = titleTextSize * 1.2;

        authorView = (TextView) view.findViewById(R.id.rw_details_author_source);
        FontUtils.applyFont(authorView, ServerConfig.lightFontFile);
        authorTextSize = authorView.getTextSize();
        authorTextSizeLarge = authorTextSize * 1.2;

        dateView = (TextView) view.findViewById(R.id.rw_details_date_category);
        FontUtils.applyFont(dateView, ServerConfig.lightFontFile);
        dateTextSize = dateView.getTextSize();
        dateTextSizeLarge = dateTextSize * 1.2;

        bodyTextView = (TextView) view.findViewById(R.id.rw_details_text);
        FontUtils.applyFont(bodyTextView, ServerConfig.regularFontFile);
        bodyTextSize = bodyTextView.getTextSize();
        bodyTextSizeLarge = bodyTextSize * 1.2;

        imageDescriptionView = (TextView) view.findViewById(R.id.rw_details_image_description);
        FontUtils.applyFont(imageDescriptionView, ServerConfig.regularFontFile);
        imageCaptionTextSize = imageDescriptionView.getTextSize();
        imageCaptionTextSizeLarge = imageCaptionTextSize * 1.2;

        // The dark colors are used when newsLightTheme is false.
        darkPrimaryColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_NEWS_DETAILS_DARK_PRIMARY_COLOR);
        lightPrimaryColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_NEWS_DETAILS_LIGHT_PRIMARY_COLOR);
        darkSecondaryColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_NEWS_DETAILS_DARK_SECONDARY_COLOR);
        lightSecondaryColor = ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_NEWS_DETAILS_LIGHT_SECONDARY_COLOR);

        Media theMedia = (Media) this.media;

        // The title is parsed as HTML, so entities and inline tags render rather than show as raw
        // text.
        titleView.setText(Html.fromHtml(theMedia.title));

        // Wrapping the caption in i tags makes Html.fromHtml render it italic.
        imageDescriptionView.setText(Html
                .fromHtml("<i>" + theMedia.getArticleImageCaption() + "</i>"));

        // The separator is added only when both authors and publisher are present. For example,
        // authors "A" with no publisher gives "A" alone, and when both are empty the line is
        // hidden.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(TextUtils.isEmpty(theMedia.authors) ? "" : theMedia.authors);
        if (builder.length() > 0 && !TextUtils.isEmpty(theMedia.publisher)) {
            FontUtils.appendSeparator(builder);
        }
        builder.append(TextUtils.isEmpty(theMedia.publisher) ? "" : theMedia.publisher);
        authorView.setText(builder);
        authorView.setVisibility(builder.length() == 0 ? View.GONE : View.VISIBLE);

        // Built the same way as the author line: a separator only when both date and genres exist,
        // and the view is hidden when both are empty.
        builder = new SpannableStringBuilder();
        builder.append(TextUtils.isEmpty(theMedia.displayDate) ? "" : theMedia.displayDate);
        if (builder.length() > 0 && !TextUtils.isEmpty(theMedia.getGenresList())) {
            FontUtils.appendSeparator(builder);
        }
        builder.append(TextUtils.isEmpty(theMedia.getGenresList()) ? "" : theMedia.getGenresList());
        dateView.setText(builder);
        dateView.setVisibility(builder.length() == 0 ? View.GONE : View.VISIBLE);

        // The play button shows only when the media has a news movie; onTouch plays that movie
        // asset.
        playNewsButton.setVisibility(theMedia.hasNewsMovie() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onArtworkLoaded(Drawable drawable) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (media != null) {
            articleImageUrl = media.getArticleImageUrl();
            if (!TextUtils.isEmpty(articleImageUrl)) {
                // The density factor turns the raw height and width numbers into pixels before the
                // ratio is taken.
                final float density = getResources().getDisplayMetrics().density;
                // Scales the image to keep its aspect ratio. With image height 200 and density 2,
                // height is 400. With an integer width of 600, width is 1200. A 900 px tablet
                // dimension then gives 400 * 900 / 1200 = 300 px.
                int height = (int) (media.getArticleImageHeight() * density);
                int width = (int) (getResources().getInteger(R.integer.rw_news_details_image_width) * density);
                // On a tablet the target width is a fixed dimension. On a phone it is the screen
                // width minus the horizontal padding on both sides.
                if (AppEnvironment.getInstance().isTablet()) {
                    articleImage.getLayoutParams().height = (int) (height *
                            getResources().getDimension(R.dimen.rw_news_details_image_width) / width);
                } else {
                    // For example, a 1080 px screen with 40 px padding gives 1000 px, so height
                    // 400 and width 1200 give 400 * 1000 / 1200 = 333 px after integer division.
                    int availableWidth = getResources().getDisplayMetrics().widthPixels
                            - getResources().getDimensionPixelSize(R.dimen.rw_collection_horizontal_padding) * 2;
                    articleImage.getLayoutParams().height = height * availableWidth / width;
                }

                // The image load waits for the medium animation time plus 100 ms, posted on the
                // thread that created this Handler.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadArticleImage();
                    }
                }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
            }

            // Runs even when there is no article image, so every opened article takes the stored
            // theme and gets a font button icon.
            applyTheme(ServerConfig.newsLightTheme);
        }
    }

    private void loadArticleImage() {
        // Passing this as the ArtworkCallback routes the result to onArtworkLoaded or
        // onArtworkLoadFailed.
        ImageLoader.loadImage(articleImageUrl, articleImage, imageProgress, this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Media theMedia = (Media) this.media;

        // Without news text the spinner is hidden at once and the body stays empty.
        if (theMedia != null && theMedia.hasNewsText()) {
            final MediaAsset htmlContent = theMedia.getHtmlContent();
            // The asset id is captured for the STARTED analytics event sent when the HTML arrives.
            final String assetId = htmlContent.assetId;

            final TextRequest textRequest = new TextRequest(htmlContent.playUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(final String html) {
                    // An empty response hides the spinner without setting body text or reporting
                    // analytics.
                    if (bodyTextView != null && !TextUtils.isEmpty(html)) {
                        // Reported with position 0 as soon as non-empty HTML arrives, before the
                        // delayed display.
                        AnalyticsTracker.reportPlayerState(AnalyticsEvent.STARTED, assetId, 0);

                        // Uses the same medium animation time plus 100 ms delay as the image load;
                        // the spinner stays up until the text is set.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                bodyTextView.setText(Html.fromHtml(html));
                                textProgress.setVisibility(View.GONE);
                            }
                        }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
                    } else {
                        textProgress.setVisibility(View.GONE);
                    }
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the spinner is hidden, leaving the body empty.
                    AppLogger.debug("html content wasn't loaded correctly: " + error.getMessage());
                    textProgress.setVisibility(View.GONE);
                }
            });

            // The tag lets onDestroy() drop this request, so no response reaches a detached fragment.
            textRequest.setTag(this);
            AppEnvironment.getInstance().requestQueue.add(textRequest);
        } else {
            textProgress.setVisibility(View.GONE);
        }
    }

    private void applyTheme(final boolean lightTheme) {
        // The flag is written first because updateFontButton, called at the end, reads
        // ServerConfig.newsLightTheme to pick the icon.
        ServerConfig.newsLightTheme = lightTheme;

        if (lightTheme) {
            // The light theme uses a dark action bar cover; the dark theme makes it transparent.
            actionBarCover.setBackgroundColor(getResources().getColor(R.color.rw_news_detail_page_action_bar_dark));
            titleView.setTextColor(lightPrimaryColor);
            bodyTextView.setTextColor(lightPrimaryColor);
            imageDescriptionView.setTextColor(lightSecondaryColor);
            authorView.setTextColor(lightSecondaryColor);
            dateView.setTextColor(lightSecondaryColor);
            closeButton.setImageDrawable(darkCloseButtonDrawable);
            ThemeUtils.applyBackground(backgroundImage, UiResourceKey.COLOR_NEWS_DETAILS_LIGHT_BG);
            // the image would cover the light background
            backgroundImage.setImageDrawable(null);
            ThemeUtils.applyBackground(colorThemeButton, UiResourceKey.NEWS_ABC_BUTTON_LIGHT);
        } else {
            actionBarCover.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            titleView.setTextColor(darkPrimaryColor);
            bodyTextView.setTextColor(darkPrimaryColor);
            imageDescriptionView.setTextColor(darkSecondaryColor);
            authorView.setTextColor(darkSecondaryColor);
            dateView.setTextColor(darkSecondaryColor);
            closeButton.setImageDrawable(closeButtonDrawable);
            // Restores the layout drawable saved in onCreateView, which the light branch cleared.
            backgroundImage.setImageDrawable(backgroundDrawable);
            ThemeUtils.applyBackground(colorThemeButton, UiResourceKey.NEWS_ABC_BUTTON_DARK);
        }

        // The font icon has a light and a dark form, so it must change with the theme.
        updateFontButton();
    }

    private void updateFontButton() {
        // The button shows the non-big icon while the text is at its normal size
        boolean normalFontSize = bodyTextView.getTextSize() == bodyTextSize;
        // Four icons cover theme times size: light or dark, each normal or big.
        UiResourceKey key;

        if (normalFontSize) {
            // The equality test holds after toggling back because the float size passes through
            // the double field and back unchanged; any other size counts as big.
            key = ServerConfig.newsLightTheme ? UiResourceKey.NEWS_FONT_BUTTON_LIGHT
                    : UiResourceKey.NEWS_FONT_BUTTON_DARK;
        } else {
            key = ServerConfig.newsLightTheme ? UiResourceKey.NEWS_FONT_BUTTON_LIGHT_BIG
                    : UiResourceKey.NEWS_FONT_BUTTON_DARK_BIG;
        }

        ThemeUtils.applyBackground(fontSizeButton, key);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // A checked state selects the light theme, unchecked the dark one.
        applyTheme(isChecked);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners set here are cleared in onPause().
        fontSizeButton.setOnTouchListener(this);
        colorThemeButton.setOnTouchListener(this);
        playNewsButton.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the listeners pairs with onResume, so while paused none of the three buttons
        // reacts to touches.
        fontSizeButton.setOnTouchListener(null);
        colorThemeButton.setOnTouchListener(null);
        playNewsButton.setOnTouchListener(null);
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled before the parent's teardown, using the tag set in
        // onActivityCreated.
        AppEnvironment.getInstance().cancelRequests(this);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();

        // Returning true on ACTION_DOWN keeps the rest of the gesture on this listener, so the
        // matching ACTION_UP or ACTION_CANCEL arrives here.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (id == R.id.rw_details_button_color_theme || id == R.id.rw_details_button_font_size) {
                touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                return true;
            } else if (id == R.id.rw_details_play_news_item) {
                // Only the play button dims on press; the up and cancel branches reset alpha to 1
                // for all three buttons.
                view.setAlpha(0.5f);
                touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                return true;
            }

            break;
        case MotionEvent.ACTION_UP:
            if (id == R.id.rw_details_button_font_size) {
                view.setAlpha(1f);

                // Event coordinates are relative to the view, so adding its left and top moves
                // them into parent space. With left 100 and an 80 px width, a release at x 90 maps
                // to 190, outside 100..180, and nothing toggles.
                if (touchBounds == null || touchBounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                    toggleFontSize();
                }

                return true;
            } else if (id == R.id.rw_details_button_color_theme) {
                view.setAlpha(1f);

                if (touchBounds == null || touchBounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                    // Flips the stored theme, so the choice carries to the next article.
                    applyTheme(!ServerConfig.newsLightTheme);
                }

                return true;
            } else if (id == R.id.rw_details_play_news_item) {
                view.setAlpha(1.0f);

                if (touchBounds == null || touchBounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                    Media theMedia = (Media) this.media;
                    // Plays the movie asset under the article title; the play button is only
                    // visible when hasNewsMovie is true.
                    playMediaAsset(theMedia.getMovieAsset(), theMedia.title, null, null);
                }

                return true;
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture restores alpha and performs no action.
            if (id == R.id.rw_details_button_color_theme || id == R.id.rw_details_button_font_size
                    || id == R.id.rw_details_play_news_item) {
                view.setAlpha(1.0f);
                return true;
            }

            break;
        default:
            break;
        }

        // Other views and actions, including ACTION_MOVE, fall through to the parent's handler.
        return super.onTouch(view, event);
    }

    private void toggleFontSize() {
        // The direction is chosen by the body size alone, and all five views change together so
        // they stay in step.
        if (bodyTextView.getTextSize() == bodyTextSize) {
            // Small -> Large
            bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) bodyTextSizeLarge);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) titleTextSizeLarge);
            imageDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) imageCaptionTextSizeLarge);
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) authorTextSizeLarge);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dateTextSizeLarge);
        } else {
            // Large -> Small
            bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) bodyTextSize);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) titleTextSize);
            imageDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) imageCaptionTextSize);
            authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) authorTextSize);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dateTextSize);
        }

        // The icon changes between normal and big to match the new size.
        updateFontButton();
    }

}

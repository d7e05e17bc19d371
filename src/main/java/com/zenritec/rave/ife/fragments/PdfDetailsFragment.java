/*
 * Shows the details page of a publication and lets the user read it. onCreateView fills the cover,
 * title, author, volume and date, synopsis and page count from the media, coloured with the
 * branding colours. A press on the read button reaches onReadButtonPressed through onTouch,
 * possibly after the email dialog. It then goes to startReading, which takes one of two paths: a
 * native PDF is checked with a head request, downloaded through DownloadManager with a polled
 * progress snackbar, and opened in an external viewer from downloadReceiver; any other publication
 * is shown in a child MediaFragment. The fields downloading, pdfOpened, downloadId, snackbar and
 * progressUpdater carry that state between calls. The lifecycle sets things up in order:
 * onCreateView builds progressUpdater, onViewCreated gets the DownloadManager, and onResume
 * attaches the touch listener and receiver, which onPause detaches again.
 */
package com.zenritec.rave.ife.fragments;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import logging.core.AppLogger;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.common.prefs.core.util.SharedPrefs;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.enums.AnalyticsEvent;
import com.zenritec.rave.ife.dialogs.EmailRequestDialog;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.request.TimedHeadRequest;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.views.ArtworkTarget.ArtworkCallback;

import java.io.File;

/**
 * Fragment for PDF details
 */
public class PdfDetailsFragment extends MediaDetailsFragment implements View.OnClickListener,
        ArtworkCallback {

    /**
     * Serves as the log name and as the Volley request tag that cancelRequests matches.
     */
    private static final String TAG = PdfDetailsFragment.class.getSimpleName();

    private ImageView coverImage;
    private ProgressBar coverProgress;
    private Media media;
    private ImageView coverMirror;
    private ImageButton readButton;
    /**
     * Set by openPdf and cleared by onResume; while true, read presses are ignored.
     */
    private boolean pdfOpened;
    /**
     * True from the moment startReading adds the MediaFragment until hideWebView runs.
     */
    private boolean webViewShown;

    private Snackbar snackbar;
    /**
     * Bound to the looper of the thread that constructs the fragment; progressUpdater is posted
     * here.
     */
    private Handler handler = new Handler();
    private CoordinatorLayout snackbarLayout;
    /**
     * True from startReading until openPdf or cancelDownload clears it; read presses are ignored
     * meanwhile.
     */
    private boolean downloading;

    /**
     * Captured in startReading so that openPdf can report which asset started.
     */
    private String assetId;
    private Runnable progressUpdater;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue, shared by the receiver, the progress query and remove; it stays 0
     * until the first enqueue.
     */
    private long downloadId;
    /**
     * Frame of the read button in parent coordinates, recorded on ACTION_DOWN and tested on
     * ACTION_UP.
     */
    private Rect touchBounds;
    private int primaryColor, secondaryColor;

    /**
     * Reacts to every download-complete broadcast but looks up only the stored downloadId, so it
     * acts on the status of this fragment's current download. Statuses other than success and
     * failure are ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // No row (removed or never enqueued) means nothing happens.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Local file path of the download; openPdf opens it on success, while on failure
                // it only appears in the warning log.
                String localUrl = cursor.getString(cursor.getColumnIndex(DownloadManager
                        .COLUMN_LOCAL_FILENAME));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        openPdf(localUrl);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        showPdfError(localUrl);
                        break;
                }
            }
            cursor.close();
        }
    };

    /**
     * Presses are ignored while a download is running or after the PDF has been opened. The email
     * dialog appears only when the overlay is enabled and no valid email has been stored yet;
     * onOverlayClosed stores that flag and resumes reading.
     */
    private void onReadButtonPressed() {
        AppLogger.info("Read button pressed!");
        if (!downloading && !pdfOpened) {
            boolean emailRequestEnabled = getResources().getBoolean(R.bool
                    .rw_email_overlay_enabled);
            if (emailRequestEnabled && !SharedPrefs.getPrefs(getActivity())
                    .getBoolean("com.zenritec.rave.ife.email.request", false)) {
                new EmailRequestDialog().show(getActivity().getSupportFragmentManager(),
                        EmailRequestDialog.class.getSimpleName());
            } else {
                startReading();
            }
        }
    }

    /**
     * Called once a second by progressUpdater; it only rewrites the snackbar text and never stops
     * the polling itself.
     */
    private void updateDownloadProgress() {
        if (downloadManager != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                // Reads the byte counts of the current download through the same id filter the
                // receiver uses.
                long downloadedBytes = cursor.getInt(cursor.getColumnIndex
                        (DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalBytes = cursor.getInt(cursor.getColumnIndex
                        (DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Percentage rounded down. For example, 2,500,000 of 10,000,000 bytes gives
                // 2,500,000*100/10,000,000 = 25; an unknown or zero total gives 0.
                int progress = totalBytes > 0 ? (int)(downloadedBytes * 100 / totalBytes) : 0;
                // After dismissal the snackbar is null, so only the cursor is read and closed.
                if (snackbar != null) {
                    SpannableStringBuilder text = new SpannableStringBuilder();
                    text.append(getString(R.string.rw_download_snack_progress, progress));
                    int color = getResources().getColor(R.color.rw_snackbar_text);
                    text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                    snackbar.setText(text);
                }
            }
            cursor.close();
        }
    }

    /**
     * Native PDFs take the download path; anything else is shown inside this fragment as a
     * MediaFragment.
     */
    private void startReading() {
        if (media.isNativePdf()) {
            // Clears any earlier request, download and snackbar first, so only one downloadId is
            // ever tracked.
            cancelDownload(true);

            downloading = true;
            showDownloadSnackbar();

            MediaAsset pdfAsset = media.getPDFAsset();
            // A missing asset or empty playUrl goes straight to showPdfError, which cancels and
            // removes the snackbar shown just above.
            if (pdfAsset != null && !TextUtils.isEmpty(pdfAsset.playUrl)) {
                final String pdfUrl = pdfAsset.playUrl;
                assetId = pdfAsset.assetId;
                // The download starts only after this head request answers; onResponse starts it
                // whatever Boolean arrives, and any Volley error reports the URL as unloadable.
                TimedHeadRequest asyncRequest = new TimedHeadRequest(pdfUrl,
                        new Response.Listener<Boolean>() {

                    @Override
                    public void onResponse(Boolean response) {
                        startDownload(pdfUrl);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showPdfError(pdfUrl);
                    }
                });

                // The tag lets cancelDownload and onDestroy() drop this request through
                // cancelRequests(TAG).
                asyncRequest.setTag(TAG);
                AppEnvironment.getInstance().requestQueue.add(asyncRequest);
            } else {
                showPdfError(pdfAsset != null ? pdfAsset.playUrl : "");
            }
        } else {
            // The non-native path adds the publication viewer over the details; webViewShown tells
            // the host to call hideWebView later.
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top,
                    R.anim.rw_slide_out_from_top_to_bottom);
            fragmentTransaction.add(R.id.rw_details_web_view_holder,
                    MediaFragment.newInstance(media.getPublication())).commit();
            webViewShown = true;
        }
    }

    /**
     * Builds an indefinite snackbar whose action cancels the running download; the texts are
     * spanned so that the snackbar text colour applies.
     */
    private void showDownloadSnackbar() {
        final SpannableStringBuilder snackText = new SpannableStringBuilder();
        final SpannableStringBuilder buttonText = new SpannableStringBuilder();
        snackText.append(getString(R.string.rw_download_snack_started));
        buttonText.append(getString(R.string.rw_download_snack_cancelled));

        int color = getResources().getColor(R.color.rw_snackbar_text);
        snackText.setSpan(new ForegroundColorSpan(color), 0, snackText.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        buttonText.setSpan(new ForegroundColorSpan(color), 0, buttonText.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        snackbar = Snackbar.make(snackbarLayout, snackText, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.rw_download_snack_cancel_button), new View.OnClickListener
                        () {

                    @Override
                    public void onClick(View v) {
                        // Cancelling keeps the snackbar visible with the cancelled text and no
                        // action, because cancelDownload is called with dismiss false.
                        if (snackbar != null) {
                            snackbar.setAction("", null);
                            snackbar.setText(buttonText);
                            cancelDownload(false);
                        }
                    }
                });
        snackbar.setActionTextColor(color);
        snackbar.show();
    }

    /**
     * Stops both the snackbar and the progress polling; the null checks let it run repeatedly
     * without effect.
     */
    private void dismissDownloadSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = null;

        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Ends the download state and hands the file to whatever activity views application/pdf.
     */
    private void openPdf(String path) {
        AppLogger.info("Starting pdf with path: " + path);
        // Reported with position 0 because the PDF starts from the beginning.
        AnalyticsTracker.reportPlayerState(AnalyticsEvent.STARTED, assetId, 0);

        // pdfOpened blocks further read presses until onResume() resets it.
        downloading = false;
        pdfOpened = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        dismissDownloadSnackbar();

        // With no PDF viewer installed, the error is only logged and pdfOpened stays true until
        // the next onResume.
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(e, "Cannot open View activity");
        }
    }

    /**
     * Enqueues the URL with a visible system notification; the first progress poll comes after
     * 1000 ms, and progressUpdater then reposts itself.
     */
    private void startDownload(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        downloadId = downloadManager.enqueue(request);
        handler.postDelayed(progressUpdater, 1000);
    }

    private void showPdfError(String pdfUrl) {
        // Ends the attempt as a cancel does, so the snackbar and polling stop and reading can restart.
        cancelDownload(true);
        AppLogger.warn("pdfUrl[" + pdfUrl + "] could not be loaded.");
        // Shows the generic playback error; the URL appears only in the log.
        Toast.makeText(getActivity(), getResources().getText(R.string
                .rw_pdf_playback_error_dialog_message), Toast.LENGTH_LONG).show();
    }

    /**
     * @return if pdf was /have been opened by ereader
     */
    public synchronized boolean isPdfOpened() {
        return pdfOpened;
    }

    @Override
    public void onArtworkLoadStarted() {

    }

    @Override
    public void onArtworkLoadFailed() {
        // Logs the poster URL of the base class media that onViewCreated passed to ImageLoader.
        AppLogger.warn("image[" + super.media.getPosterUrl() + "] loading failed.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Keeps the views later changed by loading, touch and snackbar code; the text views stay
        // local.
        View v = inflater.inflate(R.layout.rw_fragment_ereader_details, container, false);
        coverImage = (ImageView)v.findViewById(R.id.rw_details_image);
        coverProgress = (ProgressBar)v.findViewById(R.id.rw_details_image_progress);
        readButton = (ImageButton)v.findViewById(R.id.rw_details_read_button);
        coverMirror = (ImageView)v.findViewById(R.id.rw_details_image_mirror);
        snackbarLayout = (CoordinatorLayout)v.findViewById(R.id.rw_details_snackbar_layout);

        TextView titleView = (TextView)v.findViewById(R.id.rw_details_title);
        FontUtils.applyFont(titleView, ServerConfig.regularFontFile);

        TextView authorView = (TextView)v.findViewById(R.id.rw_details_author);
        FontUtils.applyFont(authorView, ServerConfig.lightFontFile);

        TextView volumeView = (TextView)v.findViewById(R.id.rw_details_volume_nr_prod_year);
        FontUtils.applyFont(volumeView, ServerConfig.lightFontFile);

        TextView synopsisView = (TextView)v.findViewById(R.id.rw_details_synopsis);
        FontUtils.applyFont(synopsisView, ServerConfig.regularFontFile);

        TextView pagesView = (TextView)v.findViewById(R.id.rw_details_pages_count);
        FontUtils.applyFont(pagesView, ServerConfig.regularFontFile);

        // Each colour is parsed from the branding value with a local fallback; the primary colour
        // goes to the title and the secondary colour to all other text.
        BrandingView brandingView = AppEnvironment.getInstance().getBrandingView(getBackgroundUrl());
        primaryColor = ThemeUtils.parseColorOrResource(getActivity(),
                brandingView.detailPagePrimaryColor,
                brandingView.localDetailPagePrimaryColor);
        secondaryColor = ThemeUtils.parseColorOrResource(getActivity(),
                brandingView.detailPageSecondaryColor,
                brandingView.localDetailPageSecondaryColor);
        titleView.setTextColor(primaryColor);
        authorView.setTextColor(secondaryColor);
        volumeView.setTextColor(secondaryColor);
        synopsisView.setTextColor(secondaryColor);
        pagesView.setTextColor(secondaryColor);

        ThemeUtils.setImageThemed(readButton, UiResourceKey.DETAILS_READ_BUTTON);

        // A null media leaves the text views at their layout defaults and progressUpdater unset.
        media = (Media)super.media;
        if (media != null) {
            if (AppEnvironment.getInstance().isTablet()) {
                // show or hide separator line on tablet depending on the config
                v.findViewById(R.id.rw_details_separator_2).setVisibility(getResources()
                        .getBoolean(R.bool
                        .rw_show_details_separator) ? View.VISIBLE : View.GONE);
            }
            if (super.media.title != null) {
                titleView.setText(Html.fromHtml(super.media.title));
            }
            if (TextUtils.isEmpty(media.publisher)) {
                authorView.setVisibility(View.GONE);
            } else {
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(Html.fromHtml(media.publisher));
            }

            // The volume and date share one line. For volume "12" alone the line is "12"; with
            // both set it is volume, separator, date; with neither set the view is hidden.
            SpannableStringBuilder volumePublicationDate = new SpannableStringBuilder();

            if (!TextUtils.isEmpty(media.volumeNumber)) {
                volumePublicationDate.append(media.volumeNumber);
            }

            if (!TextUtils.isEmpty(media.publicationDate)) {
                if (!TextUtils.isEmpty(media.volumeNumber)) {
                    FontUtils.appendSeparator(volumePublicationDate);
                }
                volumePublicationDate.append(Html.fromHtml(media.publicationDate));
            }

            volumeView.setText(volumePublicationDate);
            volumeView.setVisibility(volumePublicationDate.length() == 0 ? View.GONE : View
                    .VISIBLE);

            if (TextUtils.isEmpty(media.synopsis)) {
                synopsisView.setVisibility(View.GONE);
            } else {
                synopsisView.setVisibility(View.VISIBLE);
                synopsisView.setText(Html.fromHtml(media.synopsis));
            }
            // The themed string serves as a String.format pattern with the page count as its only
            // argument; a count of 0 or less hides the view.
            if (media.pages > 0) {
                pagesView.setVisibility(View.VISIBLE);
                String pagesText = ThemeUtils.resolveString(getActivity(),
                        UiResourceKey.STR_DETAILS_PAGES_COUNT);
                pagesView.setText(String.format(pagesText, media.pages));
            } else {
                pagesView.setVisibility(View.GONE);
            }

            // Created only when media is non-null. It reschedules itself until
            // dismissDownloadSnackbar removes it from handler.
            progressUpdater = new Runnable() {

                @Override
                public void run() {
                    updateDownloadProgress();
                    handler.postDelayed(progressUpdater, 1000);
                }
            };
        }
        return v;
    }

    /**
     * A valid email stores the flag that onReadButtonPressed checks, so the dialog is skipped from
     * then on, and reading begins. An invalid one shows a toast and reopens the dialog, repeating
     * until a valid email is entered.
     */
    protected void onOverlayClosed() {
        if (EmailRequestDialog.isValidEmail(EmailRequestDialog.enteredEmail)) {
            SharedPrefs.putValue(getActivity(),
                    "com.zenritec.rave.ife.email.request", true);
            startReading();
        } else {
            Toast.makeText(getActivity(), getString(R.string.rw_email_request_invalid_email),
                    Toast.LENGTH_SHORT).show();
            new EmailRequestDialog().show(getActivity().getSupportFragmentManager(),
                    EmailRequestDialog.class.getSimpleName());
        }
    }

    @Override
    public void onArtworkLoaded(Drawable result) {
        // The mirror reflection is drawn only when a cover drawable actually loaded.
        if (result != null) {
            applyReflection(result, coverMirror);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (super.media != null) {
            String posterUrl = super.media.getPosterUrl();
            if (!TextUtils.isEmpty(posterUrl)) {
                ImageLoader.loadImage(posterUrl, coverImage, coverProgress, this);
            }

            // Fetched only when media exists; startDownload and cancelDownload depend on it.
            downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        }
    }

    /**
     * Cancel ereader assets fetching or downloading
     */
    public void cancelDownload(boolean dismiss) {
        downloading = false;
        AppEnvironment.getInstance().cancelRequests(TAG);
        if (downloadManager != null) {
            downloadManager.remove(downloadId);
        }
        if (dismiss) {
            dismissDownloadSnackbar();
        }
    }

    /**
     * Checks if the web view is visible
     */
    public boolean isWebViewShown() {
        return webViewShown;
    }

    /**
     * Hides the web view if shown
     */
    public void hideWebView() {
        // Removes the child viewer if one is attached, with the same animations used to add it;
        // webViewShown is cleared even when none was found.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment mediaFragment = fragmentManager.findFragmentById(R.id.rw_details_web_view_holder);
        if (mediaFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top,
                    R.anim.rw_slide_out_from_top_to_bottom);
            fragmentTransaction.remove(mediaFragment).commit();
        }
        webViewShown = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int viewId = view.getId();
        if (viewId == R.id.rw_details_read_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Dims the button while pressed and records its frame, so ACTION_UP can tell a
                    // release inside the button from one outside it.
                    view.setAlpha(.5f);
                    touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view
                            .getBottom());
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    // Event coordinates are relative to the view, so adding left and top moves
                    // them into the frame's parent coordinates. For a frame (100,50)-(180,90), a
                    // release at (30,10) tests (130,60), which is inside and counts as a press; a
                    // release at x=-20 tests 80, which is outside and is ignored.
                    if (touchBounds.contains(view.getLeft() + (int)event.getX(), view.getTop() +
                            (int)event.getY())) {
                        onReadButtonPressed();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    return true;
            }
        }

        return super.onTouch(view, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        readButton.setOnTouchListener(this);

        // Registered here and unregistered in onPause(), so the receiver is active only between these
        // two calls.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter
                (DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        pdfOpened = false;
    }

    @Override
    public void onPause() {
        // Mirrors onResume. While paused, a finishing download is not opened here, and the
        // snackbar and polling stop.
        super.onPause();
        readButton.setOnTouchListener(null);
        getActivity().unregisterReceiver(downloadReceiver);
        dismissDownloadSnackbar();
    }

    @Override
    public void onDestroy() {
        // Cancels the tagged request here before cancelDownload also removes the download and the
        // snackbar.
        AppEnvironment.getInstance().cancelRequests(TAG);
        // In-flight work is cancelled before super.onDestroy() runs.
        cancelDownload(true);
        super.onDestroy();
    }
}

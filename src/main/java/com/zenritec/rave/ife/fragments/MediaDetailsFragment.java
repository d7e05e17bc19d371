/*
 * Base for media details screens: it shows a background and a close button, builds optional detail
 * lists, and drives playback of a media asset. Playback flows from playMediaAsset through
 * MediaTokenLoader.requestLicense to startPlayer, which builds the player intent. It then reaches
 * launchPlayer, which waits until neither audio holder has a fragment before starting the player
 * activity. The isRequesting flag blocks a second request while one is pending. The static
 * pendingTitle, together with the asset stored in AppEnvironment, lets resumePendingPlayback start
 * a movie again later. The onDetails* hooks are empty here.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.activity.DivXPlayerActivity;
import com.zenritec.rave.ife.activity.MainActivity2;
import com.zenritec.rave.ife.activity.NativePlayerActivity;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.MediaEncoding;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.MediaTokenLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;

import timber.log.Timber;

/**
 * Base fragment for showing media details.
 */
public class MediaDetailsFragment extends Fragment implements
    View.OnClickListener, View.OnTouchListener
{
  /**
   * Callbacks from a details screen to its host; of these, this class itself only calls
   * onCloseRequested.
   */
  public static interface MediaDetailsListener
  {
    void onPlayRequested();

    void onMediaSelected(Media media, int position);

    void onCloseRequested();

    void onPauseRequested();

    void onStopRequested();

    void onInfoRequested();

    void onCancelRequested();

    void onPlaybackFinished();
  }

  /* Pending playback title - not null when pending */
  private static String pendingTitle;

  protected MediaDetailsListener listener;
  protected ImageButton closeButton;
  protected BaseMedia media;
  /**
   * True from the start of a license request until its success or failure callback runs.
   */
  protected boolean isRequesting;
  protected int darkPrimaryColor;
  protected int darkSecondaryColor;

  /**
   * The details list of an album or a series: the media's title over one row per text, whose taps
   * go to the given listener.
   */
  protected View inflateDetailsList(LayoutInflater inflater, ViewGroup container, String[] rows,
      AdapterView.OnItemClickListener onItemClick) {
    View view = inflater.inflate(R.layout.rw_fragment_details_list, container, false);
    if (media.title != null) {
      ((TextView) view.findViewById(R.id.rw_details_title)).setText(Html.fromHtml(media.title));
    }
    ListView listView = (ListView) view.findViewById(R.id.rw_details_list);
    // Each row uses the platform simple_list_item_1 layout, so it shows a single text; the click
    // position is the index into rows.
    listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    listView.setOnItemClickListener(onItemClick);
    return view;
  }

  private Rect closeButtonBounds;
  private String backgroundUrl;
  /**
   * A no-argument Handler runs on the looper of the thread that creates the fragment; here it only
   * re-posts launchRunnable.
   */
  private Handler handler = new Handler();
  private final Runnable launchRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      launchPlayer();
    }
  };
  
  
  protected int getMirrorHeight()
  {
    // Without an activity no resources can be read, so 0 is returned and applyReflection then
    // skips the reflection.
    if(getActivity() != null) {
      return getResources().getDimensionPixelSize(R.dimen.rw_details_image_mirror_height);
    }
    
    return 0;
  }
  
  
  /**
   * Draws a vertically flipped copy of the bottom of the image, faded out by a gradient.
   */
  protected void applyReflection(Drawable src, ImageView destination) {
    Matrix matrix = new Matrix();
    // Scaling y by -1 flips the cut strip vertically.
    matrix.preScale(1f, -1f);
    // The drawable must be a Glide GlideBitmapDrawable; any other drawable type fails this cast.
    final Bitmap original = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)src).getBitmap();

    final int originalWidth = original.getWidth();
    final int originalHeight = original.getHeight();
    final int mirrorHeight = getMirrorHeight();

    // The image must have a positive width, a positive mirror height and be at least as tall as
    // the mirror. A 300 px image with an 80 px mirror passes; a 60 px image fails and the
    // destination is left unchanged.
    if (!(originalWidth > 0 && mirrorHeight > 0 && originalHeight >= mirrorHeight)) {
      Timber.w("Image reflection creation ignored, because activity can't calculate reflection height");
      return;
    }

    // Cuts the bottom mirrorHeight rows. With height 300 and mirror 80 the strip starts at y 220,
    // and after the flip the image's bottom edge sits at the top of the reflection.
    final Bitmap mirrored = Bitmap.createBitmap(
        original, 
        0, originalHeight - mirrorHeight, 
        originalWidth, mirrorHeight, 
        matrix, false);

    // ARGB_8888 gives the result an alpha channel, which the fade below needs.
    final Bitmap result = Bitmap.createBitmap(originalWidth, mirrorHeight, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(result);

    canvas.drawBitmap(mirrored, 0, 0, null);

    final Paint paint = new Paint();
    final LinearGradient shader = new LinearGradient(0f, 0f, 0f, mirrorHeight, 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);

    paint.setShader(shader);
    // DST_IN keeps the mirrored pixels but multiplies their alpha by the gradient's alpha. The
    // gradient falls from the start colour's alpha at the top to zero at the bottom, so the
    // reflection fades out downwards.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    canvas.drawRect(0, 0, originalWidth, mirrorHeight, paint);

    destination.setImageBitmap(result);
  }


  public void onDetailsShown()
  {
  }
  
  public void onDetailsHidden()
  {
  }

  public void onDetailsReset()
  {
    
  }
  
  public void onDetailsCleared()
  {

  }

  protected void loadBackground(View root)
  {
    final ImageView background = (ImageView) root.findViewById(R.id.rw_details_background);
    // The background image is set only for a non-empty URL; otherwise the layout's default stays.
    if (!TextUtils.isEmpty(backgroundUrl))
      ThemeUtils.setDetailPageBg(background, backgroundUrl);

    // A clickable root consumes taps on itself instead of letting them reach views behind the
    // details screen.
    root.setClickable(true);

  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Background and close button are set up each time a view is created, because both belong to
    // the new view.
    loadBackground(view);
    closeButton = (ImageButton) view.findViewById(R.id.rw_details_close_button);
    updateCloseButton();
  }


  @Override
  public void onClick(View view)
  {

  }

  protected void updateCloseButton()
  {
    if (closeButton != null)
      closeButton.setImageDrawable(ThemeUtils.resolveDrawable(getActivity(), UiResourceKey.DETAILS_CLOSE_BUTTON));
  }

  /**
   * Dims the close button while pressed and closes only when the touch is
   * released inside the button bounds.
   */
  @Override
  public boolean onTouch(View v, MotionEvent evt)
  {
    // The same listener is also set on the root view in onResume; touches on any other view return
    // false and get normal handling.
    if (v.getId() == R.id.rw_details_close_button)
    {
      switch (evt.getAction())
      {
        case MotionEvent.ACTION_DOWN:
          closeButton.setAlpha(0.5f);
          // The button's bounds are recorded in its parent's coordinates at the moment of the
          // press.
          closeButtonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
          return true;
        case MotionEvent.ACTION_UP:
          closeButton.setAlpha(1.0f);
          if (closeButtonBounds != null)
          {
            // Event coordinates are relative to the button, so adding its left and top gives
            // parent coordinates. For a button at left 20, 40 px wide, a release at x 15 becomes
            // 35, which lies inside 20..60, so the screen closes.
            if (closeButtonBounds.contains(v.getLeft() + (int) evt.getX(), v.getTop() + (int) evt.getY()))
              onCloseClicked();
          } else
            onCloseClicked();
          return true;
      }
    }
    // Events other than the down and up of the close button are not consumed here.
    return false;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Touch listeners are attached only while the fragment is resumed; onPause detaches them.
    if (closeButton != null)
      closeButton.setOnTouchListener(this);

    if (getView() != null)
      getView().setOnTouchListener(this);

  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (closeButton != null)
      closeButton.setOnTouchListener(null);

    if (getView() != null)
      getView().setOnTouchListener(null);

  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // After this, onCloseClicked reports nothing, because it checks for a null listener.
    listener = null;
    // A launch retry still pending would run on the destroyed fragment.
    handler.removeCallbacks(launchRunnable);
  }

  protected void onCloseClicked()
  {
    if (listener != null)
      listener.onCloseRequested();
  }

  /**
   * @param listener
   *          the listener to set
   */
  public void setListener(MediaDetailsListener listener)
  {
    this.listener = listener;
  }

  /**
   * @param media
   *          the media to set
   */
  public void setMedia(BaseMedia media)
  {
    this.media = media;
  }
  
  protected void playMediaAsset(final MediaAsset asset, final String title, final String episode, final String series)
  {
    // A request already in flight makes further calls no-ops until its callback clears the flag.
    if (isRequesting)
      return;

    // A null asset sends no request; the playback error is shown at once.
    if (asset == null)
    {
      Timber.w("MediaAsset for MKV doesn't exist for the item");

      finishHost();

      return;
    }

    isRequesting = true;

    // startPlayer reads the encoding from this stored asset, and resumePendingPlayback reuses it
    // later.
    AppEnvironment.getInstance().setMediaAsset(asset);

    // Only playback without an episode is remembered for resumePendingPlayback; an episode clears
    // any earlier pending title.
    if(episode == null)
      pendingTitle = title;
    else
      pendingTitle = null;
    
    Timber.d(String.format("Trying to get URL for media asset: %s episode: %s series: %s", asset.assetId, episode, series));
    MediaTokenLoader.requestLicense(asset, new MediaTokenLoader.MediaTokenSuccessListener()
    {
      @Override
      public void onToken(final TokenModel model)
      {
        // The flag is cleared before startPlayer, so a new request is accepted from this point
        // even if the launch is still waiting.
        isRequesting = false;
        startPlayer(model, asset.trailer, title, asset.assetId, episode, series);
      }
    }, new MediaTokenLoader.FailureCallback()
    {
      @Override
      public void onError()
      {
        isRequesting = false;
        // Like startPlayer, a failure that arrives after the fragment has lost getActivity() is dropped.
        if (getActivity() != null)
          finishHost();
      }
    });
  }



  /**
   * Requires a MainActivity2 host: another activity fails the cast, and a null activity fails the
   * call.
   */
  protected void finishHost()
  {
    ((MainActivity2) getActivity()).showVideoPlaybackError();

  }

  /**
   * Starts the video player with the playback token of the media asset.
   */
  protected void startPlayer(TokenModel model, boolean isTrailer, String title, String movieId, String episode, String series)
  {
    // The token callback can arrive after the fragment has lost getActivity(); playback is then dropped
    // silently.
    if (getActivity() == null)
      return;

    // Audio playback is stopped before the video player starts.
    AudioPlayerService.stop(getActivity().getApplicationContext());

    // The player class depends on the encoding of the asset stored in AppEnvironment, not on a
    // parameter, so playMediaAsset must have stored the asset first.
    playerIntent = new Intent(getActivity(), MediaEncoding.isDivx(AppEnvironment.getInstance().getMediaAsset().encode) ? DivXPlayerActivity.class : NativePlayerActivity.class);
    playerIntent.putExtra("KEY_INTENT_MOVIE_ID", movieId);
    playerIntent.putExtra("KEY_INTENT_MOVIE_TOKEN", model.token);
    playerIntent.putExtra("KEY_INTENT_MOVIE_TICKET", model.ticket);

    // The server URL, title, episode and season extras are added only when they are present.
    if (model.getServerUrl() != null)
      playerIntent.putExtra("KEY_INTENT_MOVIE_SERVER", model.getServerUrl());

    if (!TextUtils.isEmpty(title))
      playerIntent.putExtra("KEY_INTENT_MOVIE_TITLE", title);

    if (!TextUtils.isEmpty(episode))
      playerIntent.putExtra("KEY_INTENT_MOVIE_EPISODE", episode);
    
    if(!TextUtils.isEmpty(series))
      playerIntent.putExtra("KEY_INTENT_MOVIE_SEASON", series);
    
    playerIntent.putExtra("KEY_INTENT_IS_TRAILER", isTrailer);
    // An empty but non-null episode sets IS_EPISODE to true, even though the EPISODE extra above
    // is skipped for it.
    playerIntent.putExtra("KEY_INTENT_IS_EPISODE", episode != null);
    
    launchPlayer();
  }

  /**
   * Set by startPlayer and read again by launchPlayer on each retry.
   */
  private Intent playerIntent;
  /**
   * Uses the intent built by startPlayer, so startPlayer must run first. While either audio holder
   * still has a fragment, retries every 100 ms with no limit until the fragment is destroyed.
   */
  protected void launchPlayer()
  {
    Fragment audioNormalFragment = null;
    Fragment nowPlayingFragment = null;

    // Without a fragment manager both lookups stay null, and the launch goes ahead.
    if(getFragmentManager() != null) {
      audioNormalFragment = getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder);
      nowPlayingFragment = getFragmentManager().findFragmentById(R.id.rw_now_playing_popup_fragment_holder);
    }

    if (audioNormalFragment == null && nowPlayingFragment == null)
    {
      // Only VideoDetailsFragment instances report a close and remove themselves before the player
      // starts; other subclasses stay shown.
      if (this instanceof VideoDetailsFragment)
      {
        listener.onCloseRequested();

        getFragmentManager().beginTransaction().remove(this).commit();
      }
      // Started from the activity with request code 5, so the result goes to the activity's
      // onActivityResult.
      getActivity().startActivityForResult(playerIntent, 5);
    }
    else          
      handler.postDelayed(launchRunnable, 100);
  }

  /**
   * @param backgroundUrl
   *          the backgroundUrl to set
   */
  public void setBackgroundUrl(String backgroundUrl)
  {
    this.backgroundUrl = backgroundUrl;
  }

  /**
   * @return the backgroundUrl
   */
  public String getBackgroundUrl()
  {
    return backgroundUrl;
  }

  public void resumePendingPlayback()
  {
    if(pendingTitle != null) {
      MediaAsset asset = AppEnvironment.getInstance().getMediaAsset();
      // Playback is retried only when the stored asset's runtime equals "99:99:99"; otherwise both
      // the stored asset and the pending title are cleared.
      if(asset != null && "99:99:99".equals(asset.runtime)) {
        // Retried as a playback without an episode, so playMediaAsset sets pendingTitle again to
        // the same title.
        playMediaAsset(asset, pendingTitle, null, null);
      } else {
        AppEnvironment.getInstance().setMediaAsset(null);
        pendingTitle = null;
      }
    } else {
      // With no pending title, the stored asset is simply cleared.
      AppEnvironment.getInstance().setMediaAsset(null);
    }
  }

}

/*
 * Runs the main screen: an action bar with menu button, language dropdown and optional flight
 * progress, plus holders for category content, media detail overlays, mini and full audio players
 * and a now-playing popup. Menu taps and child-fragment callbacks come in here and are turned into
 * fragment transactions on those holders. The shared state is the shown category index, a category
 * index to reselect on the next resume, and a flag for the mini player hidden over the home
 * slider. The host activity must implement MainFragmentListener, because onAttach casts it and
 * onCreate calls it straight away.
 */
package com.zenritec.rave.ife.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.KeyboardUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.views.DropDownSpinner;
import com.zenritec.rave.ife.views.LanguageDropDown;
import com.zenritec.rave.ife.views.TimeToDestinationView;

public class MainFragment extends EmptyFragment implements View.OnTouchListener, CategoryFragment.OnCategoryChangeListener,
		MediaDetailsFragment.MediaDetailsListener, 
		BaseListFragment.CollectionListener, TimeToDestinationView.OnTtdClickListener, LanguageDropDown.OnLanguageChosenListener {
	
	/**
	 * Host activity, assigned in onAttach; onCreate, onLanguageChosen and onTouch call it without
	 * a null check.
	 */
	private MainFragmentListener listener;
	
	/**
	 * Container view of the mini player, coloured whenever a mini player is shown.
	 */
	private View miniPlayerHolder;
	private ImageView backgroundImage;
	
	/**
	 * Menu index of the category whose content is shown; -1 until openCategory runs, and
	 * getCategory(-1) gives null.
	 */
	private int selectedIndex = -1;
	private FrameLayout menuButtonFrame;
	/**
	 * Menu button bounds in parent coordinates, captured on ACTION_DOWN and compared with the lift
	 * point.
	 */
	private Rect touchBounds;
	private LanguageDropDown languageSpinnerHelper;
	private TimeToDestinationView flightProgressView;
	/**
	 * Runs the delayed play after a track is picked; onDestroy clears it.
	 */
	private Handler handler;
	
	/**
	 * Category index to reselect on the next onResume, or -1 for none; openCategory sets it when
	 * it opens the portal or refuses to switch over an open PDF.
	 */
	private int pendingIndex;
	
	public MainFragment() {
		handler = new Handler();
		pendingIndex = -1;
	}
	
	/**
	 * Clears pendingIndex before selecting, so a later resume does not repeat it; selection goes
	 * by page type, so the first menu item of that type wins.
	 */
	private void applyPendingCategory() {
		if (pendingIndex != -1) {
			Category category = getCategory(pendingIndex);
			pendingIndex = -1;
			if (category != null) selectCategoryByType(category.getType());
		}
	}
	
	/**
	 * The paused flag set here is what onInfoRequested reads to toggle the popup.
	 */
	private void showNowPlayingPopup() {
		if (getActivity() != null) KeyboardUtils.hideKeyboard(getActivity());
		AppEnvironment.getInstance().paused = true;
		AudioStopPopupFragment fragment = new AudioStopPopupFragment();
		fragment.setListener(this);
		replaceFragment(fragment, R.id.rw_now_playing_popup_fragment_holder, true);
	}
	
	/**
	 * Clears paused even with no popup present; returns true only if a popup was removed.
	 */
	private boolean hideNowPlayingPopup() {
		AppEnvironment.getInstance().paused = false;
		return hideFragmentInHolder(R.id.rw_now_playing_popup_fragment_holder, true);
	}
	
	private void showContentFragment(Fragment fragment) {
		replaceFragment(fragment, R.id.rw_content_fragment_holder, false);
	}
	
	/**
	 * The optional slide animations apply both to the fragment coming in and to the one it
	 * replaces.
	 */
	private void replaceFragment(Fragment fragment, int holderId, boolean animate) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (animate) {
			transaction.setCustomAnimations(
					R.anim.rw_slide_in_from_bottom_to_top, 
					R.anim.rw_slide_out_from_top_to_bottom);
		}
		transaction.replace(holderId, fragment).commit();
	}
	
	/**
	 * Both variants are AudioPlayerFragment subclasses with this fragment as listener; the mini
	 * one goes in the bottom holder, the full one in the normal holder.
	 */
	private void showAudioFragment(boolean mini) {
		AudioPlayerFragment fragment = null;
		int audioHolder = 0;
		if (mini) {
			fragment = new AudioPlayerMiniFragment();
			audioHolder = R.id.rw_audio_mini_fragment_holder;
			miniPlayerHolder.setBackgroundColor(getResources().getColor(R.color.rw_details_background));
		}
		else {
			fragment = new AudioOverlayFragment();
			audioHolder = R.id.rw_audio_normal_fragment_holder;
		}
		fragment.setListener(this);
		replaceFragment(fragment, audioHolder, true);
	}
	
	// Set when the full audio player was opened over the home slider; the mini player is then only made invisible.
	private boolean miniHiddenForSlider;
	
	/**
	 * Returns true when the holder had a fragment, false when empty. For the mini holder over the
	 * home slider with miniHiddenForSlider set, the mini player is only made invisible and no
	 * transaction runs, so collapseAudio can show it again; otherwise the slideshow is paused and
	 * the fragment removed.
	 */
	private boolean hideFragmentInHolder(int id, boolean animate) {
		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentById(id);
		boolean removed = false;
		if (fragment != null) {
			if (id == R.id.rw_audio_mini_fragment_holder) {
				Fragment contentFragment = manager.findFragmentById(R.id.rw_content_fragment_holder);
				if (contentFragment instanceof ScrollableHomeFragment) {
					if (miniHiddenForSlider) {
						if (fragment.getView() != null) fragment.getView().setVisibility(View.INVISIBLE);
						return true;
					}
					else {
						((ScrollableHomeFragment) contentFragment).pauseSlideshow();
					}
				}
				if (contentFragment instanceof ScrollableHomeFragment) {
					((ScrollableHomeFragment) contentFragment).pauseSlideshow();
				}
			}
			FragmentTransaction transaction = manager.beginTransaction();
			if (animate) {
				transaction.setCustomAnimations(
					R.anim.rw_slide_in_from_bottom_to_top, 
					R.anim.rw_slide_out_from_top_to_bottom);
			}
			transaction.remove(fragment).commit();
			removed = true;
		}
		return removed;
	}
	
	/**
	 * Closes an open PDF web view but leaves the PdfDetailsFragment in place. Returns true only when a PDF
	 * web view was open.
	 */
	private boolean dismissPdfWebView() {
		Fragment overlayFragment = getFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
		boolean ret = false;
		if (overlayFragment != null && overlayFragment instanceof PdfDetailsFragment) {
			if (((PdfDetailsFragment) overlayFragment).isWebViewShown()) {
				((PdfDetailsFragment) overlayFragment).hideWebView();
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * The mini player does not count as an overlay; only the popup, the full player or anything in
	 * the overlay holder do.
	 */
	private boolean hasVisibleOverlay() {
		Fragment overlayFragment = getFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
		return isNowPlayingShown() || isAudioNormalShown() || (overlayFragment != null);
	}
	
	private boolean isAudioNormalShown() {
		return getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder) != null;
	}
	
	private boolean isNowPlayingShown() {
		return getFragmentManager().findFragmentById(R.id.rw_now_playing_popup_fragment_holder) != null;
	}

	private boolean hideOverlayFragment() {
		return hideFragmentInHolder(R.id.rw_overlay_fragment_holder, true);
	}
	
	/**
	 * Only list content is asked to refresh; other content is left as is.
	 */
	private void hideContentExtras() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
		if (fragment != null && fragment instanceof BaseListFragment) {
			((BaseListFragment) fragment).refresh();
		}
	}
	
	/**
	 * Closes one layer per call. Popup, full player and PDF web view are each tried (all three
	 * always run); only if none was open is the overlay holder cleared and list content refreshed.
	 * Example: with a PDF web view open, the first back hides the web view and a second back
	 * removes PdfDetailsFragment.
	 */
	private void dismissTopLayers() {
		boolean removedNpPopup = hideNowPlayingPopup();
		boolean removedAudio = collapseAudio();
		boolean closedOverlay = dismissPdfWebView();
		if (!removedAudio && !closedOverlay && !removedNpPopup) {
			hideOverlayFragment();
			hideContentExtras();
		}
	}

	/**
	 * With the full player open, the mini player is brought back (unhidden in the slider case,
	 * recreated otherwise) before the full player is removed. Returns false when no full player
	 * was shown.
	 */
	private boolean collapseAudio() {
		if (isAudioNormalShown()) {
			if (miniHiddenForSlider) {
				miniHiddenForSlider = false;
				Fragment miniPlayer = getFragmentManager().findFragmentById(R.id.rw_audio_mini_fragment_holder);
				if (miniPlayer != null && miniPlayer.getView() != null) miniPlayer.getView().setVisibility(View.VISIBLE);
			}
			else showAudioFragment(true);
		}
		return hideAudioPlayer(false);
	}
	
	/**
	 * Resets the mini player's alpha when one is present.
	 */
	public void notifyAudioFragment() {
		AudioPlayerMiniFragment fragment = ((AudioPlayerMiniFragment) getFragmentManager().findFragmentById(R.id.rw_audio_mini_fragment_holder));
		if (fragment != null) {
			fragment.resetAlpha();
		}
	}
	
	/**
	 * Maps the page type to a content fragment; any unlisted type, such as HOME_SCREEN, gets the
	 * home slider when the theme has home pages and the resource flag enables it, else
	 * HomeLinkFragment.
	 */
	private Fragment createContentFragment(Category category) {
        CategoryFragment fragment = null;
        switch (category.getType()) {
            case VIDEO:
            case TV:
                fragment = new CollectionDetailListFragment();
            	break;
            case AUDIO:
				fragment = new CollectionGridFragment();
            	break;
			case SURVEY_WEB_VIEW:
				fragment = new SurveyWebViewFragment();
				break;
			case MAP_WEB_VIEW:
				fragment = new MapFragment();
				break;
			case EREADER:
				fragment = new CollectionListFragment();
				break;
			case CONTROL_WEB_VIEW:
				fragment = new PageLoadErrorFragment();
				break;
            case DEVICE_PAIRING:
                fragment = PairDeviceFragment.newInstance();
                break;
			case NEWS:
				fragment = new CollectionListFragment2();
				break;
			default:
				if (ThemeUtils.hasHomePages() && getResources().getBoolean(R.bool.rw_home_page_slider_enabled)) {
					fragment = new ScrollableHomeFragment();
				}
				else {
					fragment = new HomeLinkFragment();
				}
				break;
        }
        // Only list fragments report collection events back here.
        if (fragment instanceof BaseListFragment) {
        	((BaseListFragment) fragment).setListener(this);
        }
        // Every content fragment gets its category and reports category changes here, which sets
        // the background.
        fragment.setCategory(category);
        fragment.setCategoryListener(this);
        return fragment;
    }
	
	/**
	 * Picks a detail fragment from the media type string; an unknown type gives null. Media and
	 * background are set only when selectedIndex names a category, and the background comes from
	 * that category's view.
	 */
	private MediaDetailsFragment createMediaFragment(BaseMedia media) {
		MediaDetailsFragment fragment = null;
		
		switch (media.type) {
			case "VIDEO": fragment = new VideoDetailsFragment(); break;
			case "SingleEpisode": //fallback
			case "BoxedEpisode": fragment = new EpisodeDetailsFragment(); break;
			case "AUDIO": fragment = new AudioDetailsFragment(); break;
			case "PUBLICATION": fragment = new PdfDetailsFragment(); break;
			case "ARTICLE": fragment = new NewsTextDetailsFragment(); break;
		}
		
		Category category = getCategory(selectedIndex);
		
		if (fragment != null && category != null) {
			// set media and background url
			fragment.setMedia(media);
			fragment.setBackgroundUrl(category.view);
			fragment.setListener(this);
		}
		
		return fragment;
	}

	private void showOverlayFragment(Fragment fragment) {
		replaceFragment(fragment, R.id.rw_overlay_fragment_holder, true);
	}
	
	// Removes the audio fragment from the mini or the normal holder.
	private boolean hideAudioPlayer(boolean mini) {
		return hideFragmentInHolder(mini ? R.id.rw_audio_mini_fragment_holder : R.id.rw_audio_normal_fragment_holder, true);
	}
	
	/**
	 * Range check on the menu array: with five items, indexes 0 to 4 return a category, while -1
	 * or 5 return null.
	 */
	private Category getCategory(int i) {
		Category[] categories = DefaultBrandingConfig.getInstance().getMenuItems();
		if (categories.length > i && i > -1) return categories[i];
		return null;
	}
	
	/**
	 * Tapping flight progress asks for the first map category, if the menu has one.
	 */
	@Override
	public void onTtdClicked() {
		selectCategoryByType(PageType.MAP_WEB_VIEW);
	}
	
	/**
	 * True when a layer was closed, so the activity should not handle the back press itself.
	 */
	public boolean handleBackPress() {
		boolean handled = false;
		if (hasVisibleOverlay()) {
			dismissTopLayers();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Passes host state to the full player and switches the home slider to audio mode.
	 */
	public void pauseContent() {
		
		AudioPlayerFragment audioNormal = ((AudioOverlayFragment) getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder));
		if (audioNormal != null) audioNormal.onDetailsShown();
		
		Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
		if (fragment instanceof ScrollableHomeFragment) ((ScrollableHomeFragment) fragment).updateSlideshowForAudio();
	}
	
	/**
	 * Passes host state to the full player and switches the home slider back to video mode.
	 */
	public void resumeContent() {
		
		AudioPlayerFragment audioNormal = ((AudioOverlayFragment) getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder));
		if (audioNormal != null) audioNormal.onDetailsShown();
		
		Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
		if (fragment instanceof ScrollableHomeFragment) ((ScrollableHomeFragment) fragment).updateSlideshowForVideo();
	}
	
	/**
	 * The full player is told details are hidden and the home slider is paused.
	 */
	public void stopContent() {
		AudioPlayerFragment audioNormal = ((AudioOverlayFragment) getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder));
		if (audioNormal != null) audioNormal.onDetailsHidden();
		
		Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
		if (fragment instanceof ScrollableHomeFragment) ((ScrollableHomeFragment) fragment).pauseSlideshow();
	}

	/**
	 * The full player is told details were reset and the home slider resumes.
	 */
	public void releaseContent() {
		AudioPlayerFragment audioNormal = ((AudioOverlayFragment) getFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder));
		if (audioNormal != null) audioNormal.onDetailsReset();
		
		Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
		if (fragment instanceof ScrollableHomeFragment) ((ScrollableHomeFragment) fragment).resumeSlideshow();
	}
	
	/**
	 * Lets the overlay's own close handler do the closing.
	 */
	public void closeOverlay() {
		MediaDetailsFragment fragment = ((MediaDetailsFragment) getFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder));
		if (fragment != null) fragment.onCloseClicked();
	}
	
	/**
	 * Only a PDF details overlay is told that it was closed.
	 */
	public void notifyOverlayClosed() {
		Fragment overlayFragment = getFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
		if (overlayFragment != null && overlayFragment instanceof PdfDetailsFragment) 
			((PdfDetailsFragment) overlayFragment).onOverlayClosed();
	}

	/**
	 * CONTROL_WEB_VIEW categories are built as PageLoadErrorFragment, so this checks whether that
	 * page is current.
	 */
	public boolean isControlWebViewShown() {
		return getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder) instanceof PageLoadErrorFragment;
	}

	/**
	 * miniPlayerHolder must be looked up before showAudioFragment(true), which colours it; a
	 * still-running audio service gets its mini player back.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rw_fragment_main, container, false);
		backgroundImage = (ImageView) view.findViewById(R.id.rw_main_background);
		miniPlayerHolder = view.findViewById(R.id.rw_audio_mini_fragment_holder);
        setupActionBar(view);
        if (AudioPlayerService.running) showAudioFragment(true);
        return view;
	}

	@Override
	public void onLoadFailed() {
		if (listener != null) {
			listener.onLoadFailed();
		}
	}
	
	public void onFlightProgress(int timeToDestination, int distanceToDestination, int cityPairDistance) {
		if (flightProgressView != null) {
			flightProgressView.setValues(timeToDestination, distanceToDestination, cityPairDistance);
		}
	}
	
	/**
	 * Wraps the cast failure with a readable message, so a host without the interface fails at
	 * attach time.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            listener = (MainFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement IMainFragmentListener.");
        }
	}
	
	/**
	 * setRetainInstance keeps this instance and its fields across configuration changes; listener
	 * is already set because onAttach runs first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		listener.onMainFragmentCreated();
	}
	
	/**
	 * Must run before onResume, which uses menuButtonFrame and languageSpinnerHelper without null
	 * checks.
	 */
	public void setupActionBar(View rootView) {
		View actionBarBackground = rootView.findViewById(R.id.rw_main_action_bar);
		actionBarBackground.setBackgroundColor(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_ACTION_BAR_BACKGROUND));

		ImageView menuButton = (ImageView) rootView.findViewById(R.id.rw_action_bar_menu_button);
		menuButtonFrame = (FrameLayout) rootView.findViewById(R.id.rw_action_bar_menu_button_fl);

		DropDownSpinner langSpinner = (DropDownSpinner) rootView.findViewById(R.id.rw_action_bar_lang_spinner);
		languageSpinnerHelper = new LanguageDropDown(getActivity(), langSpinner);
		languageSpinnerHelper.setDimOnPress(true);
		
		// Languages are loaded before hasSingleItem is checked, so that check sees the configured
		// list.
		if (AppEnvironment.getInstance().configuration != null) {
			languageSpinnerHelper.setItems(AppEnvironment.getInstance().configuration.availableLanguages, 
					AppEnvironment.getInstance().language);
		}

		// With a single language there is nothing to choose, so the spinner is hidden.
		if (languageSpinnerHelper.hasSingleItem()) {
			langSpinner.setVisibility(View.GONE);
		}
		else {
			// Icon mode narrows the spinner to the icon-only width resource.
			boolean iconMode = getResources().getBoolean(R.bool.rw_show_lang_as_icon);
			ViewGroup.LayoutParams params = langSpinner.getLayoutParams();
			if (iconMode) {
				params.width = getResources().getDimensionPixelSize(R.dimen.rw_action_bar_lang_width_icon_only);
			}
			else {
				params.width = getResources().getDimensionPixelSize(R.dimen.rw_action_bar_lang_width);
			}
			langSpinner.setLayoutParams(params);
			languageSpinnerHelper.setIconMode(iconMode);
			if (AppEnvironment.getInstance().configuration != null) {
				languageSpinnerHelper.setItems(AppEnvironment.getInstance().configuration.availableLanguages, AppEnvironment.getInstance().language);
			}
		}

		ImageView imageView = (ImageView) rootView.findViewById(R.id.rw_action_bar_logo);
		ThemeUtils.setImageThemed(imageView, UiResourceKey.ACTION_BAR_LOGO);
		ThemeUtils.setImageThemed(menuButton, UiResourceKey.NAV_ACTION_BAR_ICON);
		
		// Without flightInfoEnabled, flightProgressView stays null and onFlightProgress updates are
		// dropped.
		if (AppEnvironment.getInstance().flightInfoEnabled) {
			flightProgressView = new TimeToDestinationView(rootView.findViewById(R.id.rw_action_bar_flight_progress), getActivity());
		}
	}
	
	/**
	 * Linear scan that stops at the first matching type; the host decides what selecting index i
	 * does, and no match does nothing.
	 */
	public void selectCategoryByType(PageType type) {
		Category[] categories = DefaultBrandingConfig.getInstance().getMenuItems();
		for (int i = 0; i < categories.length; i++) {
			Category category = getCategory(i);
			if (category != null && type.equals(category.getType())) {
				if (listener != null) {
					listener.selectCategory(i);
				}
				break;
			}
		}
	}
	
	@Override
	public void onMediaSelected(BaseMedia media) {
		showOverlayFragment(createMediaFragment(media));
	}

	/**
	 * Pairing uses its own themed background, the home slider a plain colour, and other pages the
	 * guide background. A view containing "home_", such as "home_2", is rewritten to "home" on the
	 * shared Category, so later detail backgrounds also use "home".
	 */
	@Override
	public void onCategoryChanged(Category category) {
		if (category.getType() == PageType.DEVICE_PAIRING) {
			ThemeUtils.setImageThemed(backgroundImage, UiResourceKey.PAIR_GUIDE_BG);
		}
		else {
			if (category.getType() == PageType.HOME_SCREEN && 
					ThemeUtils.hasHomePages() && 
					getResources().getBoolean(R.bool.rw_home_page_slider_enabled)) {
				backgroundImage.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.rw_app_background)));
			}
			else {
				if (category.view.contains("home_")) {
					category.view = "home";
				}
				ThemeUtils.setGuidePageBg(backgroundImage, category);
			}
		}
	}
	
	/**
	 * Returns early only when the current language, the chosen one and its guiLanguage are all
	 * non-null and the guiLanguage matches. Any null or a different guiLanguage stores the choice
	 * and notifies the host.
	 */
	@Override
	public void onLanguageChosen(Language language) {
		if (!(AppEnvironment.getInstance().language == null || language == null || language.guiLanguage == null
				|| !language.guiLanguage.equals(AppEnvironment.getInstance().language.guiLanguage))) {
			return;
		}
		timber.log.Timber.d("New current language = " + language);
		AppEnvironment.getInstance().language = language;
		listener.onLanguageChanged();
	}

	/**
	 * The new track is loaded and its progress reset to zero, then the mini player slides in.
	 * Playback starts after the medium animation time plus 400 ms; if that time were 400 ms, play
	 * would start after 800 ms, once the slide-in has finished.
	 */
	@Override
	public void onMediaSelected(Media item, int index) {
		AudioPlaybackState state = AppEnvironment.getInstance().getAudioPlaybackState();
		state.setNewMedia(item, index);
		if (state.isPlaying()) AudioPlayerService.pause(getActivity().getApplicationContext());
		state.updateProgress(state.getCurrentTrack().assetId, 0, 0);
		showAudioFragment(true);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AudioPlayerService.play(getActivity().getApplicationContext());
			}
		}, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 400);
	}
	
	@Override
	public void onRefresh() {
		if (listener != null) {
			listener.onRefreshRequested();
		}
	}
	
	/**
	 * A portal stores the current index for reselection on resume and may open the portal URL,
	 * leaving selectedIndex unchanged. An open PDF blocks the switch the same way. Otherwise
	 * tapping the current category with nothing over it does nothing. For example, index 2 tapped
	 * again while an overlay is open clears all layers and rebuilds the content. An out-of-range
	 * index still becomes selectedIndex but shows no content.
	 */
	public void openCategory(int index) {
		Category category = getCategory(index);
		if (category != null && category.getType() == PageType.PORTAL) {
			timber.log.Timber.d("open portal");
			pendingIndex = selectedIndex;
			if (AppEnvironment.getInstance().backToPortalButton.shouldShowLinkButton()) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppEnvironment.getInstance().backToPortalButton.url)));
			}
		}
		else {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
			if (fragment != null && fragment instanceof PdfDetailsFragment && ((PdfDetailsFragment) fragment).isPdfOpened()) {
				pendingIndex = selectedIndex;
			}
			else {
				if (!(selectedIndex == index && !hasVisibleOverlay())) {
					hideNowPlayingPopup();
					collapseAudio();
					hideOverlayFragment();
					selectedIndex = index;
					if (category != null) {
						showContentFragment(createContentFragment(category));
					}
				}
			}
		}
	}

	@Override
	public void onPlayRequested() {
		// This must be recorded before hideAudioPlayer(true), which reads it to choose between
		// hiding and removing the mini player.
		miniHiddenForSlider = getFragmentManager().findFragmentById(R.id.rw_content_fragment_holder) instanceof ScrollableHomeFragment;
		// The full player replaces the mini one; collapseAudio reverses this later.
		hideNowPlayingPopup();
		hideAudioPlayer(true);
		showAudioFragment(false);
	}
	
	@Override
	public void onCloseRequested() {
		dismissTopLayers();
	}

	/**
	 * Removes the popup and both players.
	 */
	@Override
	public void onPlaybackFinished() {
		hideNowPlayingPopup();
		hideAudioPlayer(true);
		hideAudioPlayer(false);
	}

	@Override
	public void onPauseRequested() {
		if (listener != null) listener.onRefreshRequested();
	}

	/**
	 * Toggles the popup, using the paused flag that show and hide keep in step.
	 */
	@Override
	public void onInfoRequested() {
		if (AppEnvironment.getInstance().paused) hideNowPlayingPopup();
		else showNowPlayingPopup();
	}
	
	@Override
	public void onCancelRequested() {
		hideNowPlayingPopup();
	}
	
	/**
	 * Removes the popup and the mini player; a full player stays.
	 */
	@Override
	public void onStopRequested() {
		hideNowPlayingPopup();
		hideAudioPlayer(true);
	}
	
	/**
	 * Only the menu button frame is handled; other views return false. The button dims to 0.5 on
	 * press. On up or cancel it restores alpha and clicks if the lift point, made parent-relative
	 * by adding left and top, lies inside the pressed bounds. Example: bounds 100..148 by 0..48,
	 * lift at view x 20 and y 10 gives 120,10, which is inside, so the menu opens.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (v.getId() == R.id.rw_action_bar_menu_button_fl) {
					v.setAlpha(0.5f);
					touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (v.getId() == R.id.rw_action_bar_menu_button_fl) {
					v.setAlpha(1f);
					if (touchBounds == null || touchBounds.contains(v.getLeft() + (int) event.getX(), 
							v.getTop() + (int) event.getY())) {
						listener.onMenuButtonClicked();
					}
					return true;
				}
				break;
			}
			default: break;
		}
		return false;
	}
	
	/**
	 * Listeners attach only while resumed. When the audio service has stopped, any leftover popup
	 * or player is removed before a pending category is applied.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (flightProgressView != null) {
			flightProgressView.setListener(this);
			flightProgressView.refresh();
		}
		menuButtonFrame.setOnTouchListener(this);
		languageSpinnerHelper.setListener(this);
		
		if (!AudioPlayerService.running) {
			hideNowPlayingPopup();
			hideAudioPlayer(true);
			hideAudioPlayer(false);
		}
		applyPendingCategory();
	}
	
	/**
	 * Detaches listeners so the flight view, menu button and spinner send nothing while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (flightProgressView != null) {
			flightProgressView.setListener(null);
			flightProgressView.clearListener();
		}
		menuButtonFrame.setOnTouchListener(null);
		languageSpinnerHelper.clearListener();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A play still waiting for the mini player's slide-in goes with the fragment.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Contract the host activity must meet, enforced in onAttach.
	 */
	public interface MainFragmentListener {
		public void selectCategory(int i);
		public void onMenuButtonClicked();
		public void onLoadFailed();
		public void onRefreshRequested();
		public void onMainFragmentCreated();
		public void onLanguageChanged();
	}

}

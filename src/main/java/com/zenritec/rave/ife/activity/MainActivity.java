/*
 * Hosts the app's main screen: a sliding side menu, reached through slideMenuFragment, and a
 * content area, reached through mainFragment. Both fragments are looked up in onCreate, and most
 * later calls check them for null. Menu selections are forwarded to the main fragment by index.
 * Pairing changes rebuild the menu items. Public announcements, service messages and shown
 * messages pause or release the content, close an open menu and switch off swiping, then switch it
 * back on once the states clear. Leaving the screen takes two back presses within two seconds.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.dialogs.EmailRequestDialog;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.fragments.MainFragment;
import com.zenritec.rave.ife.fragments.PageLoadErrorFragment;
import com.zenritec.rave.ife.fragments.PairDeviceFragment;
import com.zenritec.rave.ife.fragments.SlideMenuFragment;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.pairing.PaStatus;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.KeyboardUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

import timber.log.Timber;

/**
 * @brief The Main Activity
 * 
 *        This is the main Activity which hosts the important Fragments.
 * 
 */
public class MainActivity extends MainActivity2 implements
    MainFragment.MainFragmentListener, SlideMenuFragment.Callbacks,
    PageLoadErrorFragment.PageLoadListener, PairDeviceFragment.PairListener {

  /**
   * Assigned in setupSlidingMenu and used for every menu operation: opening, closing, selecting
   * and changing touch mode.
   */
  private SlideMenuFragment slideMenuFragment;

  private MainFragment mainFragment;

  /**
   * Set by the first back press and cleared by resetBackPressRunnable 2000 ms later. A second
   * press while it is true exits.
   */
  private boolean backPressedOnce;

  private Runnable resetBackPressRunnable;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity.
   */
  private Handler backHandler = new Handler();

  /**
   * Initialize the sliding menu
   */
  private void setupSlidingMenu() {
    // The menu opens from the left and, with TOUCHMODE_MARGIN, responds to swipes starting at the
    // screen edge. Other methods switch this to TOUCHMODE_NONE to lock the menu.
    final SlidingMenu menu = new SlidingMenu(this);
    menu.setMode(SlidingMenu.LEFT);
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    menu.setShadowWidthRes(R.dimen.rw_slide_menu_shadow_width);
    menu.setShadowDrawable(R.drawable.rw_slide_menu_shadow);
    menu.setBehindWidthRes(R.dimen.rw_sliding_menu_width);
    menu.setFadeDegree(0.35f);

    // onCreate calls this after setContentView, so the content being wrapped for sliding already
    // exists.
    menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    menu.setMenu(R.layout.rw_view_sliding_menu);
    menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

      @Override
      public void onOpen() {
        if (mainFragment != null) {
          mainFragment.notifyAudioFragment();
        }
        KeyboardUtils.hideKeyboard(MainActivity.this);
      }
      
    });

    menu.setBackgroundColor(ThemeUtils.resolveColor(MainActivity.this,
        UiResourceKey.COLOR_MENU_ITEM_NORMAL));

    // Looked up only after setMenu has inflated the menu layout. The menu is then handed to the
    // fragment so the fragment can drive it.
    slideMenuFragment = (SlideMenuFragment) getSupportFragmentManager()
        .findFragmentById(R.id.rw_slide_menu_fragment_holder);
    slideMenuFragment.setSlidingMenu(menu);
  }

  @Override
  public void onMessageShown() {
    super.onMessageShown();
    if (mainFragment != null) {
      mainFragment.stopContent();
    }

    if (slideMenuFragment != null) {
      if (slideMenuFragment.isMenuOpen()) {
        slideMenuFragment.showContent();
      }
      slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
    }
  }

  @Override
  protected void onPairingStatusChanged() {
    onPairStateChanged(PairingManager.getInstance().isPaired());
  }

  @Override
  public void onMessageHidden() {
    super.onMessageHidden();
    if (mainFragment != null) {
      mainFragment.releaseContent();
    }
    if (slideMenuFragment != null) {
      // Swiping is restored only when entertainment is on and neither a public announcement nor a
      // service message is active.
      if (AppEnvironment.getInstance().entertainmentOn
          && !PaStatus.getInstance().isPaActive()
          && !PaStatus.getInstance().isServiceActive()) {
        slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
      }
    }
  }

  @Override
  public void selectCategory(int position) {
    if (slideMenuFragment != null) {
      slideMenuFragment.selectMenuItem(position, false);
    }
  }

  @Override
  protected void updateFlightInfo(int timeToDestination, int distanceToDestination, int cityPairDistance) {
    super.updateFlightInfo(timeToDestination, distanceToDestination, cityPairDistance);
    if (mainFragment != null) {
      mainFragment.onFlightProgress(timeToDestination, distanceToDestination, cityPairDistance);
    }
  }

  @Override
  public void onDialogPositive(DialogFragment dialog) {
    super.onDialogPositive(dialog);
    if ((dialog instanceof EmailRequestDialog) && (mainFragment != null)) {
      mainFragment.notifyOverlayClosed();
    }
  }

  public void setSlidingEnabled(Boolean enable) {
    if (slideMenuFragment != null) {
      slideMenuFragment.setSlidingEnabled(enable);
    }
  }

  @Override
  public void onMenuItemSelected(int position) {
    KeyboardUtils.hideKeyboard(this);
    Timber.d("onMenuItemSelected with index: " + position);
    if (mainFragment != null) {
      mainFragment.openCategory(position);
    }
  }

  @Override
  public void onPairStateChanged(boolean isPaired) {
    DefaultBrandingConfig.getInstance().refreshMenuItems();
    refreshSlideMenu();
    if (!isPaired && (mainFragment != null)
        && mainFragment.isControlWebViewShown()) {
      selectCategory(0);
    }
  }

  @Override
  public void updatePublicAnnouncementState(boolean animate) {
    super.updatePublicAnnouncementState(animate);
    if (mainFragment != null) {
      mainFragment.pauseContent();
    }
    if (PaStatus.getInstance().isPaActive()) {
      if (slideMenuFragment.isMenuOpen()) {
        slideMenuFragment.showContent();
      }
      slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
    } else {
      if (canExitApp()) {
        slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
      }
    }
  }

  @Override
  public void updateDecompressionState(boolean animate) {
    super.updateDecompressionState(animate);
    if (mainFragment != null) {
      mainFragment.resumeContent();
    }
    if (PaStatus.getInstance().isServiceActive()) {
      if (slideMenuFragment.isMenuOpen()) {
        slideMenuFragment.showContent();
      }
      slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
    } else {
      if (canExitApp()) {
        slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 5 with RESULT_OK closes the main fragment's overlay without calling the
    // superclass. Every other result is passed to the superclass.
    if (requestCode == 5 && resultCode == RESULT_OK) {
      if (mainFragment != null) {
        mainFragment.closeOverlay();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    if (canExitApp()) {
      if (mainFragment != null && mainFragment.handleBackPress()) {
        return;
      }
      if (!backPressedOnce) {
        FontUtils.showToast(ThemeUtils.resolveString(getApplicationContext(),
            UiResourceKey.STR_PRESS_BACK_AGAIN), getApplicationContext());
        backPressedOnce = true;
        backHandler.postDelayed(resetBackPressRunnable, 2000);
      } else {
        // On exit, audio is stopped, the session is cleared and the password is asked for again before
        // the activity finishes.
        AudioPlayerService.stop(getApplicationContext());
        AppEnvironment.getInstance().clearSession();
        AppEnvironment.getInstance().askForPassword = true;
        super.onBackPressed();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters: the layout first, then the menu that wraps it, then the main fragment lookup,
    // then the initial selection of category 0 and a menu refresh.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rw_activity_main);
    setupSlidingMenu();
    mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);

    selectCategory(0);

    refreshSlideMenu();

    // Built after the fields above. onBackPressed posts it, so it has to exist before the first
    // back press.
    resetBackPressRunnable = new Runnable() {

      @Override
      public void run() {
        backPressedOnce = false;
      }
    };
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public void refreshSlideMenu() {
    // No effect before setupSlidingMenu has run.
    if (slideMenuFragment != null) {
      slideMenuFragment.refreshMenu();
    }
  }

  /**
   * The menu toggles only with no announcement or service message active, entertainment on and a
   * configuration loaded.
   */
  @Override
  public void onMenuButtonClicked() {
    // Don't show the side menu if pa or ds message is active
    if (!PaStatus.getInstance().isPaActive()
        && !PaStatus.getInstance().isServiceActive()) {
      if (AppEnvironment.getInstance().entertainmentOn) {
        if (AppEnvironment.getInstance().configuration != null) {
          KeyboardUtils.hideKeyboard(this);
          // Toggles the menu: closes it if open, otherwise opens it.
          if (slideMenuFragment.isMenuOpen()) {
            slideMenuFragment.showContent();
          } else {
            slideMenuFragment.showMenu();
          }
        }
      }

    }
  }

  @Override
  public void onLoadFailed() {
    slideMenuFragment.selectMenuItem(0, false);
    showNewMessageDialog();
  }

  @Override
  public void onRefreshRequested() {
    showNewMessageDialog();
  }

  @Override
  public void onMainFragmentCreated() {
  }

  @Override
  public void onLanguageChanged() {
    resetApplication();
  }

  @Override
  public void onControlRequested() {
    // Linear search for the first menu item whose type equals the control web view's page name.
    // That index is selected. If no item matches, nothing happens.
    for (int i = 0; i < DefaultBrandingConfig.getInstance().getMenuItems().length; i++) {
      Category item = DefaultBrandingConfig.getInstance().getMenuItems()[i];
      // Calling equals on the page name keeps a null item.type from throwing.
      if (PageType.CONTROL_WEB_VIEW.getPageName().equals(item.type)) {
        selectCategory(i);
        break;
      }
    }
  }

  @Override
  public void onPageUnavailable() {
    onPairStateChanged(PairingManager.getInstance().isPaired());
  }
}

/*
 * Robolectric tests of the main screen, driven through the host's touch, drag and list-click
 * helpers against its local server. They cover the side menu and the page each row opens, the home
 * slider and the home-link page that replaces it, switching language, and the double back press.
 * They also cover the dialog shown while the network is gone. The helpers always read the current
 * activity from the host, because a language change replaces the activity. Before each test,
 * startApp resets ThemeUtils so that the theme is loaded again.
 */
package com.zenritec.rave.ife.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.daimajia.slider.library.SliderLayout;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.NoConnectionDialog;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.fragments.CollectionDetailListFragment;
import com.zenritec.rave.ife.fragments.CollectionGridFragment;
import com.zenritec.rave.ife.fragments.CollectionListFragment;
import com.zenritec.rave.ife.fragments.CollectionListFragment2;
import com.zenritec.rave.ife.fragments.HomeLinkFragment;
import com.zenritec.rave.ife.fragments.MapFragment;
import com.zenritec.rave.ife.fragments.ScrollableHomeFragment;
import com.zenritec.rave.ife.fragments.SlideMenuFragment;
import com.zenritec.rave.ife.fragments.SurveyWebViewFragment;
import com.zenritec.rave.ife.host.AppHost;
import com.zenritec.rave.ife.utils.ThemeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The main screen's jobs: side menu (J7), home page (J8), language (J9), back and connectivity (J18). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Upper bound in milliseconds for each runUntil wait.
     */
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        // The static flag is cleared by reflection, so ThemeUtils initializes again for each test
        // and does not keep theme data, such as the home pages or their language, from an earlier
        // test.
        Field initialized = ThemeUtils.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    private MainActivity main() {
        return (MainActivity) host.current;
    }

    private Fragment content() {
        return main().getSupportFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
    }

    private SlideMenuFragment menu() {
        return (SlideMenuFragment) main().getSupportFragmentManager().findFragmentById(R.id.rw_slide_menu_fragment_holder);
    }

    private SlidingMenu slidingMenu() {
        // The SlidingMenu is the first child of the activity's content root.
        return (SlidingMenu) ((ViewGroup) main().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void swipeFromLeftEdge() throws Exception {
        // The drag starts at the left edge, where the menu opens by swipe unless the current page
        // locks it.
        host.drag(slidingMenu(), 5, 300, 300);
    }

    private void pickRow(int row) throws Exception {
        host.clickItem((ListView) menu().getView(), row);
    }

    @Test
    public void sideMenuOpensClosesAndEachRowOpensItsPage() throws Exception {
        host.launchToMain(WAIT);
        host.tap(main().findViewById(R.id.rw_action_bar_menu_button_fl));
        assertTrue(menu().isMenuOpen());
        // This x lies 20 px beyond the menu's width, so the touch falls on the content beside the
        // open menu, which closes it.
        int besideTheMenu = main().getResources().getDimensionPixelSize(R.dimen.rw_sliding_menu_width) + 20;
        host.drag(slidingMenu(), besideTheMenu, besideTheMenu, 300);
        assertFalse(menu().isMenuOpen());

        // each row opens its page and closes the menu
        List<Class<?>> pages = Arrays.<Class<?>>asList(ScrollableHomeFragment.class, CollectionDetailListFragment.class,
                CollectionDetailListFragment.class, CollectionGridFragment.class, CollectionListFragment.class,
                CollectionListFragment2.class, MapFragment.class, SurveyWebViewFragment.class);
        // Rows are picked from last to first so that the loop ends on row 0. The home page is then
        // current when it is captured below.
        for (int row = pages.size() - 1; row >= 0; row--) {
            pickRow(row);
            assertTrue(pages.get(row).isInstance(content()));
            assertFalse(menu().isMenuOpen());
        }
        // the back-to-portal row opens the portal and the current page stays
        Fragment home = content();
        // Row 8, after the eight page rows, is back-to-portal. It sends an ACTION_VIEW intent for
        // the server's web client and leaves the content fragment unchanged.
        pickRow(8);
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("http://127.0.0.1:" + host.server.port() + "/webclient/", host.external.get(0).getDataString());
        assertSame(home, content());

        // away from the home slider the edge swipe opens the menu, and the menu button closes it
        pickRow(6);
        swipeFromLeftEdge();
        assertTrue(menu().isMenuOpen());
        // the picked row is the highlighted one
        ListView rows = (ListView) menu().getView();
        int active = ThemeUtils.resolveColor(main(), UiResourceKey.COLOR_MENU_ITEM_ACTIVE);
        // Only the picked row has the theme's active color as its background.
        assertEquals(active, ((ColorDrawable) rows.getChildAt(6).getBackground()).getColor());
        assertNotEquals(active, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        host.tap(main().findViewById(R.id.rw_action_bar_menu_button_fl));
        assertFalse(menu().isMenuOpen());
    }

    @Test
    public void homeSliderShowsTheThemePagesAndLocksTheEdgeSwipe() throws Exception {
        host.launchToMain(WAIT);
        ScrollableHomeFragment home = (ScrollableHomeFragment) content();
        SliderLayout slider = (SliderLayout) home.getView().findViewById(R.id.slider);
        // The theme supplies two home pages.
        assertEquals(2, ThemeUtils.getHomePages().length);
        assertEquals(0, slider.getCurrentPosition());
        // home.json's timer: 5 s
        host.runUntil(8000, () -> slider.getCurrentPosition() == 1);
        swipeFromLeftEdge();
        // On the home slider, the edge swipe does not open the menu.
        assertFalse(menu().isMenuOpen());

        host.tap(home.getView().findViewById(R.id.rw_link_button));
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("http://127.0.0.1:" + host.server.port() + "/webclient/", host.external.get(0).getDataString());
    }

    @Test
    public void withoutThemePagesTheHomeLinkPageShows() throws Exception {
        // With no home pages served, the home row shows the link page instead, and there the edge
        // swipe opens the menu.
        host.server.setHomePages(false);
        host.launchToMain(WAIT);
        assertTrue(content() instanceof HomeLinkFragment);
        assertTrue(host.texts().contains("Open the web client"));
        host.tap(content().getView().findViewById(R.id.rw_link_button));
        assertEquals("http://127.0.0.1:" + host.server.port() + "/webclient/", host.external.get(0).getDataString());
        swipeFromLeftEdge();
        assertTrue(menu().isMenuOpen());
    }

    @Test
    public void pickingAnotherLanguageRestartsTheAppInIt() throws Exception {
        host.launchToMain(WAIT);
        MainActivity english = main();
        Spinner languages = (Spinner) english.findViewById(R.id.rw_action_bar_lang_spinner);
        assertEquals("English", languages.getSelectedItem().toString());
        // a press that a parent takes over ends in a cancel: the next tap still opens the list
        languages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        languages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(1f, languages.getAlpha(), 0f);
        host.tapWhereDrawn(languages);
        // Item 0 is English, the current language, so after 500 ms the same activity is still
        // showing.
        host.clickItem(host.popupList(), 0);
        host.run(500);
        assertSame(english, host.current);

        host.tapWhereDrawn(languages);
        // Item 1 switches to French. A new main activity starts, the server and AppEnvironment
        // both report "fra", the home image file takes the "_fra" suffix, and the menu rows read
        // in French.
        host.clickItem(host.popupList(), 1);
        host.runUntil(WAIT, () -> host.current instanceof MainActivity && host.current != english);
        assertEquals("fra", host.server.currentLanguage());
        assertEquals("fra", AppEnvironment.getInstance().language.apiLanguage);
        assertEquals("home1_fra.png", ThemeUtils.homePageImage(0).getName());
        host.tap(main().findViewById(R.id.rw_action_bar_menu_button_fl));
        assertTrue(host.texts().containsAll(Arrays.asList("Accueil", "Films", "Télévision", "Retour au portail")));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        host.launchToMain(WAIT);
        String again = main().getString(R.string.rw_press_back_again);
        // The first back press shows the "press again" toast. The second comes after 2.2 s, beyond
        // the two-second window, so it counts as a first press again, giving 2 toasts in all. The
        // third, 0.5 s later, finishes the activity and sets askForPassword.
        main().onBackPressed();
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        host.run(2200);
        main().onBackPressed();
        assertFalse(main().isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        host.run(500);
        main().onBackPressed();
        assertTrue(main().isFinishing());
        assertTrue(AppEnvironment.getInstance().askForPassword);
    }

    @Test
    public void losingTheConnectionShowsTheDialogUntilItIsBack() throws Exception {
        host.launchToMain(WAIT);
        // The application's ConnectivityManager is the one changed and broadcast, so the test does
        // not depend on which activity is current.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(WAIT, () -> noConnectionDialog() != null && noConnectionDialog().getDialog().isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test passes once the dialog's fragment is gone, not merely hidden.
        host.runUntil(WAIT, () -> noConnectionDialog() == null);
    }

    private NoConnectionDialog noConnectionDialog() {
        // Looked up by the class-name tag on whichever activity is current.
        return (NoConnectionDialog) ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(NoConnectionDialog.class.getSimpleName());
    }
}

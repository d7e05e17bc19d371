/*
 * Drives the running app, through AppHost and its stub server, to browse catalogue pages: a movie
 * page filtered by genre, a series opened with its episodes, and a session that expires
 * mid-browse. Each test starts from the main screen. open taps a menu row and polls until the
 * content holder has a filled grid, so later asserts see loaded data. Fragments are found through
 * the current activity's support fragment manager, either by holder id or, for dialogs, by the
 * dialog class's simple name used as its tag. Every wait is a runUntil poll bounded by WAIT.
 */
package com.zenritec.rave.ife.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.dialog.MessageDialog;
import com.zenritec.rave.ife.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Browsing the catalogue (J10): guide pages, genres, items, series. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    /**
     * The bound passed to every runUntil poll in this class.
     */
    private static final long WAIT = 10000;
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void startApp() throws Exception {
        host.launchToMain(WAIT);
    }

    /**
     * Returns null when nothing is attached to that holder, which the back-navigation waits rely
     * on.
     */
    private Fragment in(int holder) {
        return ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentById(holder);
    }

    /**
     * This only finds dialogs that were added with their class's simple name as the tag.
     */
    private Fragment dialog(Class<?> type) {
        return ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Opens the menu row with this text and waits for its filled page. */
    private BaseListFragment open(String text) throws Exception {
        host.openPage(text);
        // Both parts are needed: checking the child count alone could pass on a fragment left over
        // from the previous page, or fail the cast.
        host.runUntil(WAIT, () -> in(R.id.rw_content_fragment_holder) instanceof BaseListFragment
                && ((BaseListFragment) in(R.id.rw_content_fragment_holder)).gridView.getChildCount() > 0);
        return (BaseListFragment) in(R.id.rw_content_fragment_holder);
    }

    @Test
    public void moviesByGenreThenAnItemAndBack() throws Exception {
        BaseListFragment page = open("Movies");
        assertTrue(page instanceof CollectionDetailListFragment);
        assertEquals(5, page.items.length);
        assertEquals(View.VISIBLE, page.filterMenu.getVisibility());
        assertTrue(host.texts().containsAll(Arrays.asList("Movies", "Harbour Lights", "102 min")));
        // the server's genres, Drama first, have display orders 20, 10, 30: the first in order loads
        assertEquals(0, host.server.requestCount("GET /api/collections/movies-drama"));
        // Waiting for the first cell's drawable shows that thumbnails actually load, not just the
        // text.
        ImageView thumbnail = (ImageView) page.gridView.getChildAt(0).findViewById(R.id.rw_collection_item_image);
        host.runUntil(WAIT, () -> thumbnail.getDrawable() != null);

        // The genres sort by display order 10, 20, 30, so Drama, with order 20, sits at spinner
        // position 1.
        page.filterMenu.setSelection(1);
        // The items array and the grid can update at different moments, so the wait checks both
        // for the two Drama items.
        host.runUntil(WAIT, () -> page.items != null && page.items.length == 2 && page.gridView.getChildCount() == 2);
        assertEquals("Drama", page.selectedGenre.name);

        page.gridView.performItemClick(page.gridView.getChildAt(1), 1, 1);
        // This flag is cleared as soon as the click is taken, before the details overlay arrives.
        assertFalse(page.itemClickEnabled);
        host.runUntil(WAIT, () -> in(R.id.rw_overlay_fragment_holder) instanceof VideoDetailsFragment);
        assertEquals("Northern Passage", ((MediaDetailsFragment) in(R.id.rw_overlay_fragment_holder)).media.title);

        // Back closes the overlay, after which the page takes clicks again and forgets the tapped
        // item.
        host.current.onBackPressed();
        host.runUntil(WAIT, () -> in(R.id.rw_overlay_fragment_holder) == null);
        assertTrue(page.itemClickEnabled);
        assertNull(page.selectedItem);
    }

    @Test
    public void aSeriesOpensByItsSeriesLinkWithItsEpisodesInOrder() throws Exception {
        BaseListFragment page = open("TV");
        // The first TV item is a boxed episode. Tapping it must go through its series link, which
        // the request count below checks.
        assertEquals("BoxedEpisode", page.items[0].type);
        assertTrue(host.texts().contains("3 episodes"));
        page.gridView.performItemClick(page.gridView.getChildAt(0), 0, 0);
        host.runUntil(WAIT, () -> in(R.id.rw_overlay_fragment_holder) instanceof EpisodeDetailsFragment);
        // There is exactly one series fetch for the tap, with no repeat.
        assertEquals(1, host.server.requestCount("GET /api/series/301"));
        ListView episodes = (ListView) in(R.id.rw_overlay_fragment_holder).getView().findViewById(R.id.rw_details_list);
        // The adapter count, not the drawn children, so all three episodes are counted even if
        // some are off screen.
        assertEquals(3, episodes.getCount());
        assertTrue(host.texts().containsAll(Arrays.asList("Coastlines", "Episode 1: The Cliffs", "Episode 3: The Delta")));
    }

    @Test
    public void anExpiredSessionRePostsTheConfigurationAndTheNextTryLoads() throws Exception {
        BaseListFragment page = open("Movies");
        // The id before expiry, compared later to prove a new session was set up.
        String before = AppEnvironment.getInstance().getOpaqueUserId();
        int posts = host.server.requestCount("POST /api/configuration");
        // After this the next server call fails, and the genre change at position 2 triggers that
        // call.
        host.server.expireSessions();
        page.filterMenu.setSelection(2);
        // the failed load: back to the first page, with a message
        host.runUntil(WAIT, () -> in(R.id.rw_content_fragment_holder) instanceof ScrollableHomeFragment
                && dialog(MessageDialog.class) != null);
        // The id can be null while the configuration is being posted again, so the test waits for
        // a value before comparing.
        host.runUntil(WAIT, () -> AppEnvironment.getInstance().getOpaqueUserId() != null);
        assertNotEquals(before, AppEnvironment.getInstance().getOpaqueUserId());
        // Exactly one extra configuration post: the expired session is renewed once, not on every
        // retry.
        assertEquals(posts + 1, host.server.requestCount("POST /api/configuration"));
        // With the new session, reopening Movies loads the full five items again.
        assertEquals(5, open("Movies").items.length);
    }
}

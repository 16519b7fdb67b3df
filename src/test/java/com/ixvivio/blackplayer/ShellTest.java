/*
 * Drives ViewPagerActivity under Robolectric on a tall, narrow screen and checks what the shell
 * shows: the page titles in the action-bar header, the sliding-menu rows, the fragment the pager
 * holds and the mini controller. Each test goes through start, which commits preferences, installs
 * a catalogue, builds the activity and waits with await until the menu and pager are ready. settle
 * then draws frames, because the pager only scrolls while drawn. The view helpers read the
 * activity field, so they work only after start has set it. Singletons such as MusicController and
 * ToplistSQLHandler outlive a test, so reset clears them.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.PlaylistActivity;
import com.ixvivio.blackplayer.player.activities.SearchActivity;
import com.ixvivio.blackplayer.player.activities.SettingsActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.fragments.*;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SlidingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The start and the sliding menu of the shell, through ViewPagerActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {
	/**
	 * Catalogue handed to Host.install; passing null to start keeps whatever library the test
	 * installed before.
	 */
	static final String LIBRARY = "stubs/media/library.txt";
	/**
	 * Set by start and finished in tearDown; a test that starts a second activity must finish the
	 * first one itself.
	 */
	ActivityController<ViewPagerActivity> shell;
	ViewPagerActivity activity;

	/** The player, the app's caches and the play counts outlive a test in this JVM: reset them. */
	@Before
	public void reset() {
		// Stops playback and empties the queue so that assertQueue and the mini-controller checks
		// see only what the current test plays.
		MusicController.getInstance().stopMusic();
		MusicController.getInstance().clearPlayQueue();
		// Drops cached songs, so a test that installs another catalogue, such as the empty one, is
		// not shown the last test's titles.
		MusicHelpers.clearAllCaches();
		// Clears the play history, so the MOST PLAYED list in quickListsPlayOnTap holds only the
		// plays that test adds.
		ToplistSQLHandler.getInstance(RuntimeEnvironment.getApplication()).clearHistory();
	}

	@After
	public void tearDown() {
		// shell is still null when a test fails before start builds the activity.
		if (shell != null) shell.pause().stop().destroy();
	}

	@Test
	public void startOpensLibraryWithTabsFilledAndMenuOnFirstStart() throws Exception {
		// No first_started preference is committed here, and the menu is expected out;
		// menuToggledFromHomeAndHeader commits it as true and the menu stays shut.
		start(LIBRARY, null);
		assertEquals("Library", ViewPagerActivity.currentPage);
		assertEquals(Arrays.asList("TRACKS", "ARTISTS", "ALBUMS", "GENRES", "SELECT BOOKMARK"), header().getPageList());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_minicontroller).getVisibility());
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		String[][] tabs = { { "Echo Request", "Blank Label", "Time To Live", "Harbour Lights" }, { "Ada Fenwick", "Nora Quay", "The Loopbacks", "Unlisted Duo" },
				{ "Localhost Nights", "Three-Way Handshake", "Tidewater", "Night Ferry", "Parlour Tunes" }, { "Indie Rock", "Electronic", "Folk", "Jazz" } };
		for (int tab = 0; tab < tabs.length; tab++) {
			pager().setCurrentItem(tab);
			List<String> shown = Arrays.asList(tabs[tab]);
			// Tab loaders run on background threads, hence await; containsAll only requires these
			// titles to appear, in any order, among other texts.
			assertTrue(shown.toString(), await(() -> texts(pageFragment().getView()).containsAll(shown)));
		}
		// the next start shows the cached TRACKS and GENRES with no spinner left over them
		shell.pause().stop().destroy();
		// A null catalogue reuses the library installed above, so this second start can be served
		// from what the first one cached.
		start(null, null);
		// Pairs of a tab index and the progress view checked on that tab: TRACKS, then GENRES.
		int[][] spinners = { { 0, R.id.progress_songlistloading }, { 3, R.id.progress_albumloading } };
		for (int[] spinner : spinners) {
			pager().setCurrentItem(spinner[0]);
			// The tab's fragment view exists and shows its settled state only after the pager has
			// scrolled, which needs drawn frames.
			settle();
			assertEquals(View.GONE, pageFragment().getView().findViewById(spinner[1]).getVisibility());
		}
	}

	@Test
	public void emptyLibraryStarts() throws Exception {
		// An empty temporary file gives a catalogue with no songs.
		File empty = File.createTempFile("library", ".txt");
		start(empty.getPath(), null);
		assertEquals(Arrays.asList("TRACKS", "ARTISTS", "ALBUMS", "GENRES", "SELECT BOOKMARK"), header().getPageList());
		assertTrue(texts(menu()).toString(), texts(menu()).containsAll(Arrays.asList("Now Playing", "Library", "Settings")));
		// Echo Request is the first track of the full catalogue, so its absence shows that no song
		// from an earlier test was shown.
		assertFalse(texts(pager()).contains("Echo Request"));
	}

	@Test
	public void menuSwitchesPages() throws Exception {
		start(LIBRARY, null);
		// Exact order, including the MENU heading, with the default preferences; compare the
		// longer list in zapAndSearchInMenuOnlyWhenSet.
		assertEquals(Arrays.asList("MENU", "Now Playing", "Library", "Playlists", "Equalizer", "Metadata", "Sync", "Settings"), texts(menu()));
		// Leaves the pager on ALBUMS, so that when the loop returns through Library the pager must
		// show AlbumGridFragment at index 2 again.
		pager().setCurrentItem(2);
		settle();
		// Library comes last so that the return to the library's saved tab is checked after
		// visiting every other page.
		Object[][] pages = { { "Now Playing", NowPlayingFragment.class }, { "Playlists", PlaylistsFragment.class },
				{ "Equalizer", EqualizerFragment.class }, { "Metadata", MetadataFragment.class }, { "Library", AlbumGridFragment.class } };
		for (Object[] page : pages) {
			click(page[0].toString());
			assertEquals(page[0], ViewPagerActivity.currentPage);
			assertEquals(page[1], pageFragment().getClass());
			assertFalse(activity.getSlidingMenu().isMenuShowing());
			View view = pageFragment().getView();
			// A positive width and height prove the page was laid out, not merely created.
			assertTrue(page[0] + " laid out", view.getWidth() > 0 && view.getHeight() > 0);
			AbsListView list = list(view);
			// A page with no list view passes; one with a list must show at least one row of
			// nonzero height.
			assertTrue(page[0] + " rows", list == null || await(() -> list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0));
		}
		assertEquals(2, header().getCurrentPosition());
		click("Settings");
		// Settings starts another activity instead of swapping the page, so currentPage stays
		// Library.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Library", ViewPagerActivity.currentPage);
		// Clicks the last adapter position by number with a null view rather than by title; that
		// row is expected to open AboutFragment.
		menu().performItemClick(null, menu().getCount() - 1, 0);
		settle();
		assertEquals(AboutFragment.class, pageFragment().getClass());
	}

	@Test
	public void zapAndSearchInMenuOnlyWhenSet() throws Exception {
		// With zap_preview on and the search button placed in the menu, Zap and Search rows are
		// added to the list checked in menuSwitchesPages.
		start(LIBRARY, prefs().putBoolean("zap_preview", true).putString("search_button_position", "Sliding Menu"));
		assertEquals(Arrays.asList("MENU", "Now Playing", "Library", "Playlists", "Zap", "Equalizer", "Metadata", "Search", "Sync", "Settings"), texts(menu()));
		click("Zap");
		assertEquals(ZapFragment.class, pageFragment().getClass());
		click("Search");
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Search, like Settings, starts an activity and leaves the current page as it was.
		assertEquals("Zap", ViewPagerActivity.currentPage);
	}

	@Test
	public void quickListsPlayOnTap() throws Exception {
		// The library must be installed before the playlist is built, since id looks titles up
		// through the content resolver.
		Host.install(LIBRARY);
		Context context = RuntimeEnvironment.getApplication();
		PlaylistHelpers.createNewPlaylist("Road Mix", new int[] { id("Lanterns"), id("Keepalive") }, context);
		PlaylistHelpers.addFavorite(id("Copper Kettle"), context);
		PlaylistHelpers.addFavorite(id("Port 8080"), context);
		ToplistSQLHandler top = ToplistSQLHandler.getInstance(context);
		// Handshake is played twice and every other title once, so Handshake heads MOST PLAYED
		// THIS WEEK.
		for (String title : new String[] { "Time To Live", "Handshake", "Handshake", "Salt And Rope" }) top.addPlayedTrack(id(title));
		// slidingmenu_playlist adds the quick lists below Settings; with this
		// player_behavior_on_select a tap plays, whereas with the default it opens the playlist
		// (see playlistInMenuOpensByDefault).
		start(null, prefs().putBoolean("slidingmenu_playlist", true).putString("player_behavior_on_select", "Play artist, album, playlist"));
		List<String> items = texts(menu());
		// Rows after Settings are headings followed by songs; each song row shows two texts, its
		// title and then its artist.
		assertEquals(items.toString(), Arrays.asList("PLAYLISTS", "Road Mix", "MOST PLAYED THIS WEEK", "Handshake", "The Loopbacks", "Time To Live",
				"The Loopbacks", "Salt And Rope", "Nora Quay", "FAVORITES", "Copper Kettle", "Ada Fenwick", "Port 8080", "The Loopbacks"),
				items.subList(items.indexOf("Settings") + 1, items.size()));
		// a song plays with the rest of its list, up to the next heading
		click("Handshake");
		// The queue is the tapped song plus the rest of MOST PLAYED: three distinct ids, because
		// assertQueue compares sets and the duplicate collapses.
		assertQueue("Handshake", "Handshake", "Time To Live", "Salt And Rope");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_minicontroller).getVisibility());
		assertEquals("Handshake", ((TextView) activity.findViewById(R.id.tv_miniplayer_song)).getText().toString());
		// Tapping a heading plays its whole list, starting with the first song.
		click("FAVORITES");
		assertQueue("Copper Kettle", "Copper Kettle", "Port 8080");
		click("Road Mix");
		assertQueue("Lanterns", "Lanterns", "Keepalive");
	}

	@Test
	public void playlistInMenuOpensByDefault() throws Exception {
		Host.install(LIBRARY);
		PlaylistHelpers.createNewPlaylist("Road Mix", new int[] { id("Lanterns") }, RuntimeEnvironment.getApplication());
		start(null, prefs().putBoolean("slidingmenu_playlist", true));
		click("Road Mix");
		assertEquals(PlaylistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With the default behaviour the playlist opens in PlaylistActivity and nothing is queued.
		assertTrue(MusicController.getInstance().isEmpty());
	}

	@Test
	public void menuToggledFromHomeAndHeader() throws Exception {
		// first_started set to true stops the menu from opening at start.
		start(LIBRARY, prefs().putBoolean("first_started", true));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		// At x = 2, near the header's left edge, the tap lands on the current title and toggles
		// the menu.
		tapHeader(2);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		tapHeader(2);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		// another title moves the pager as far as it stands from the first (the third, on this screen)
		tapHeader(header().getWidth() - 2);
		assertEquals(2, pager().getCurrentItem());
		assertEquals(2, header().getCurrentPosition());
	}

	@Test
	public void lastPageOpensAtNextStart() throws Exception {
		start(LIBRARY, null);
		// By default Now Playing hides both the mini controller and the action bar.
		click("Now Playing");
		assertEquals(View.GONE, activity.findViewById(R.id.layout_minicontroller).getVisibility());
		assertFalse(activity.getSupportActionBar().isShowing());
		// The preference is committed directly and takes effect only when Now Playing opens again,
		// hence the switch to Library and back.
		prefs().putBoolean("hide_controller_actionbar", false).commit();
		click("Library");
		click("Now Playing");
		assertTrue(activity.getSupportActionBar().isShowing());
		click("Metadata");
		shell.pause().stop().destroy();
		// A new activity with no new catalogue or preferences; it must reopen on the page used
		// last.
		shell = Robolectric.buildActivity(ViewPagerActivity.class).setup();
		activity = shell.get();
		settle();
		assertEquals("Metadata", ViewPagerActivity.currentPage);
		assertEquals(MetadataFragment.class, pageFragment().getClass());
		// The header lists the tabs of the Metadata page, not those of the library.
		assertEquals(Arrays.asList("METADATA", "ALBUM ART"), header().getPageList());
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	/**
	 * Checks that something is playing, that the current song is current, and that the queue holds
	 * the given titles as a set, so order and duplicates are ignored: ("Lanterns", "Keepalive")
	 * matches a queue of those two ids in either order.
	 */
	static void assertQueue(String current, String... titles) {
		MusicController player = MusicController.getInstance();
		assertTrue(player.isPlaying());
		assertEquals(id(current), player.getCurrentSongID());
		List<Integer> ids = new ArrayList<Integer>();
		for (String title : titles) ids.add(id(title));
		assertEquals(new HashSet<Integer>(ids), new HashSet<Integer>(player.getPlayList().values()));
	}

	void tapHeader(float x) throws Exception {
		// Down and up carry the same time and point, so the header sees a tap, not a drag; y = 10
		// lies inside the header.
		long now = SystemClock.uptimeMillis();
		header().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		header().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		// The tap may move the pager, which only scrolls and updates the header while frames are
		// drawn.
		settle();
	}

	/**
	 * Returns an uncommitted editor; start commits it, and other callers must commit themselves.
	 */
	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * The title must be in the installed catalogue, since moveToFirst's result is not checked; if
	 * several songs share a title, the first row's id is used.
	 */
	static int id(String title) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.TITLE + "=?", new String[] { title }, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	void start(String catalogue, SharedPreferences.Editor prefs) throws Exception {
		// Preferences and catalogue must be in place before setup runs onCreate, which reads them.
		if (prefs != null) prefs.commit();
		if (catalogue != null) Host.install(catalogue);
		shell = Robolectric.buildActivity(ViewPagerActivity.class).setup();
		activity = shell.get();
		// The menu has its adapter only once loading ends, and a pending layout request means the
		// pager has not been measured yet.
		assertTrue("menu loaded", await(() -> menu().getAdapter() != null && !pager().isLayoutRequested()));
	}

	static boolean await(Callable<Boolean> condition) throws Exception {
		// Each round runs the paused main looper 100 ms ahead, checks the condition, then sleeps
		// 50 ms of real time so background threads can post results.
		for (int i = 0; i < 400; i++) { // up to 20 s: the app's loaders run on background threads
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** A second of the phone's frames: the pager scrolls (and tells the header) only while it is drawn. */
	void settle() {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 25 rounds of 40 ms advance the main looper by one second of frames, drawing after each.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			root.draw(canvas);
		}
	}

	ViewPager pager() {
		// The pager is found under the id computed as the hash code of "VP", not under a resource
		// id.
		return (ViewPager) activity.findViewById("VP".hashCode());
	}

	SlidingTextView header() {
		// The header lives in the action bar's custom view, not in the activity's content.
		return (SlidingTextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.slidingTextView2);
	}

	ListView menu() {
		// The menu is the android.R.id.list inside menu_frame.
		return (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
	}

	Fragment pageFragment() {
		// The fragment at the pager's current index, taken from the activity's own adapter class.
		return ((ViewPagerActivity.BlackPlayerPagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem());
	}

	void click(String title) throws Exception {
		ListView list = menu();
		// Searches only rows currently laid out as children and needs an exact text, so
		// "Handshake" does not match "Three-Way Handshake"; the first row holding the text wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(title)) {
				// Turns a child index into an adapter position: child 2 with first visible
				// position 5 is position 7.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		throw new AssertionError(title + " not in menu");
	}

	static AbsListView list(View view) {
		// Depth first; the first list found ends the search of the remaining children.
		if (view instanceof AbsListView) return (AbsListView) view;
		AbsListView found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = list(((ViewGroup) view).getChildAt(i));
		return found;
	}

	static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		// Invisible and gone views are skipped with their whole subtree, and so are empty texts.
		if (view.getVisibility() != View.VISIBLE) return found;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return found;
	}
}

package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.GenreActivity;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.view.SlidingTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Library browsing (jobs J3-J8) from the app's start, on the catalogues of the start command. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	static final String LIB = "stubs/media/library.txt", LIB2 = "src/test/resources/library2.txt";

	@Test
	public void tracksTabListsMusicByTitleAndTapPlaysFromThere() throws Exception {
		ViewPagerActivity a = start(LIB);
		AdapterView<?> list = shows(page(a, 0), R.id.list_songs, "Play all Songs", "Blank Label", "Blue Wallpaper",
				"Copper Kettle", "Echo Request", "Handshake", "Harbour Lights", "Keepalive", "Lanterns", "Low Tide Waltz",
				"Ninth Floor", "Port 8080", "Salt And Rope", "Time To Live");
		click(list, 10);
		assertEquals(Arrays.asList("Ninth Floor", "Port 8080", "Salt And Rope", "Time To Live"), queue(a));
		longClick(list, 10);
		assertEquals("Ninth Floor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void artistsTabOpensTheArtistPageWithAlbumsBioAndTracks() throws Exception {
		prefs().putBoolean("show_artist_amount", true).commit();
		ViewPagerActivity a = start(LIB);
		AdapterView<?> grid = shows(page(a, 1), R.id.gridview_artist, "Ada Fenwick", "Nora Quay", "The Loopbacks", "Unlisted Duo");
		assertEquals("4 tracks 2 albums", text(grid.getAdapter().getView(1, null, grid), R.id.tv_artistgrid_amount));
		click(grid, 1);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(NewArtistActivity.class.getName(), in.getComponent().getClassName());
		View root = Robolectric.buildActivity(NewArtistActivity.class, in).setup().get().getWindow().getDecorView();
		assertEquals("Nora Quay", text(root, R.id.tv_activity_artist_title));
		shows(page(root, 0), R.id.gridview_album, "Tidewater", "Night Ferry");
		final View bio = page(root, 1);
		until(() -> text(bio, R.id.tv_artistbio_bio).length() > 0);
		assertTrue(text(bio, R.id.tv_artistbio_bio).startsWith("Nora Quay is a folk singer"));
		shows(page(root, 2), R.id.list_songs, "Play all songs", "Harbour Lights", "Salt And Rope", "Low Tide Waltz", "Lanterns");
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onTabletsTheArtistOpensInADialog() throws Exception {
		ViewPagerActivity a = start(LIB2);
		click(shows(page(a, 1), R.id.gridview_artist, "Ada Fenwick", "Marlow Street", "The Loopbacks"), 1);
		View d = dialog(a, "Artist Dialog");
		assertEquals("Marlow Street", text(d, R.id.tv_activity_artist_title));
		shows(page(d, 0), R.id.gridview_album, "Dockyard", "Late Shift");
		int last = ((ViewPager) d.findViewById("VP".hashCode())).getAdapter().getCount() - 1;
		shows(page(d, last), R.id.list_songs, "Play all songs", "Anchor", "Crane Song", "Rust", "Zero Hour");
	}

	@Test
	public void albumsTabOpensTheAlbumWithItsSongsInTrackOrder() throws Exception {
		ViewPagerActivity a = start(LIB2);
		AdapterView<?> grid = shows(page(a, 2), R.id.gridview_album, "Brass Hour", "Dockyard", "Late Shift", "Localhost Nights");
		click(grid, 1);
		View d = dialog(a, "dialog");
		shows(d, R.id.list_browseplaylist, "Play all tracks", "Play all tracks", "Anchor", "Crane Song", "Rust");
		d.findViewById(R.id.btn_browsealbum_play).performClick();
		assertEquals(Arrays.asList("Anchor", "Crane Song", "Rust"), queue(a));
		click(grid, 2);
		d = dialog(a, "dialog");
		shows(d, R.id.list_browseplaylist, "Play all tracks", "Play all tracks", "Zero Hour");
		d.findViewById(R.id.btn_browsealbum_queue).performClick();
		assertEquals("Queueing: Late Shift", crouton(a));
		assertEquals(Arrays.asList("Anchor", "Crane Song", "Rust", "Zero Hour"), queue(a));
	}

	@Test
	public void genresTabOpensTheGenreWithItsSongs() throws Exception {
		ViewPagerActivity a = start(LIB2);
		click(shows(page(a, 3), R.id.list_albums, "Blues", "Indie Rock", "Jazz", "Rock"), 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		View g = Robolectric.buildActivity(GenreActivity.class, in).setup().get().getWindow().getDecorView();
		assertEquals("Blues", text(g, R.id.tv_album_title));
		shows(g, R.id.list_songs, "Play all songs", "Anchor", "Crane Song", "Rust");
	}

	@Test
	public void aChosenBookmarkBecomesTheFifthTab() throws Exception {
		ViewPagerActivity a = start(LIB2);
		View page = page(a, 4);
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
		((TextView) page.findViewById(R.id.tv_bookmark_search)).setText("Dock");
		click(shows(page, R.id.list_songs, "ALBUMS", "Dockyard"), 1);
		assertEquals(Arrays.asList("TRACKS", "ARTISTS", "ALBUMS", "GENRES", "DOCKYARD"), tabs(a));
		shows(page, R.id.list_songs, "Play all songs", "Anchor", "Crane Song", "Rust");
	}

	@Test
	public void listsAreSortedByNameAndAlbumsByTrackWhateverTheScanOrder() throws Exception {
		ViewPagerActivity a = start(catalogue("Window Seat\tUlla Voss\tOpen House\tPop\t3", "Door Frame\tUlla Voss\tOpen House\tPop\t1",
				"Attic\tBen Achter\tCellar Songs\tFolk\t1", "Hallway\tUlla Voss\tOpen House\tPop\t2"));
		shows(page(a, 0), R.id.list_songs, "Play all Songs", "Attic", "Door Frame", "Hallway", "Window Seat");
		shows(page(a, 1), R.id.gridview_artist, "Ben Achter", "Ulla Voss");
		shows(page(a, 3), R.id.list_albums, "Folk", "Pop");
		click(shows(page(a, 2), R.id.gridview_album, "Cellar Songs", "Open House"), 1);
		shows(dialog(a, "dialog"), R.id.list_browseplaylist, "Play all tracks", "Play all tracks", "Door Frame", "Hallway", "Window Seat");
	}

	@Test
	public void artistsAndAlbumsShowAsListsWhenSetSo() throws Exception {
		prefs().putString("artistlist_type", "List").putString("albumlist_type", "List").commit();
		ViewPagerActivity a = start(LIB2);
		AdapterView<?> artists = shows(page(a, 1), R.id.list_artists, "Ada Fenwick", "Marlow Street", "The Loopbacks");
		assertEquals("4 tracks 2 albums", text(artists.getAdapter().getView(1, null, artists), R.id.tv_singlesong_artist));
		click(artists, 2);
		assertEquals("The Loopbacks", ((Artist) shadowOf(a).getNextStartedActivity().getSerializableExtra("Artist")).getTitle());
		click(shows(page(a, 2), R.id.list_albums, "Brass Hour", "Dockyard", "Late Shift", "Localhost Nights"), 0);
		shows(dialog(a, "dialog"), R.id.list_browseplaylist, "Play all tracks", "Play all tracks", "Morning Drive", "Quiet Room");
	}

	@Test
	public void withPlayOnSelectATapPlaysInsteadOfBrowsing() throws Exception {
		prefs().putString("player_behavior_on_select", "Play artist, album, playlist").commit();
		ViewPagerActivity a = start(LIB2);
		click(shows(page(a, 1), R.id.gridview_artist, "Ada Fenwick", "Marlow Street", "The Loopbacks"), 0);
		assertEquals(Arrays.asList("Morning Drive", "Quiet Room"), queue(a));
		click(shows(page(a, 2), R.id.gridview_album, "Brass Hour", "Dockyard", "Late Shift", "Localhost Nights"), 1);
		assertEquals(Arrays.asList("Anchor", "Crane Song", "Rust"), queue(a));
		click(shows(page(a, 3), R.id.list_albums, "Blues", "Indie Rock", "Jazz", "Rock"), 3);
		assertEquals(Arrays.asList("Zero Hour"), queue(a));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anEmptyLibraryShowsEmptyTabsAndPlaysNothing() throws Exception {
		ViewPagerActivity a = start(catalogue());
		click(shows(page(a, 0), R.id.list_songs, "Play all Songs"), 0);
		assertEquals(Arrays.asList(), queue(a));
		shows(page(a, 1), R.id.gridview_artist);
		shows(page(a, 2), R.id.gridview_album);
		shows(page(a, 3), R.id.list_albums);
		page(a, 4);
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
	}

	// ---- helpers: the app as a user drives it ----

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** A catalogue file of these songs (title, artist, album, genre, track), as the start command reads it. */
	static String catalogue(String... songs) throws Exception {
		File f = File.createTempFile("library", ".txt");
		f.deleteOnExit();
		StringBuilder sb = new StringBuilder("# made by LibraryTest\n");
		for (String s : songs) {
			String[] c = s.split("\t");
			sb.append(s).append("\t180000\tMusic/").append(c[1]).append('/').append(c[2]).append('/').append(c[0])
					.append(".mp3\t1420070400\n");
		}
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f.getPath();
	}

	static ViewPagerActivity start(String catalogue) throws Exception {
		MusicController.getInstance().stopMusic();
		MusicController.getInstance().clearPlayQueue();
		MusicHelpers.clearAllCaches();
		MusicHelpers.bookmarkCache = null;
		Crouton.cancelAllCroutons();
		Host.install(catalogue);
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		idle();
		return a;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds, or for at most 5 s. */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	static View page(Activity a, int i) {
		return page(a.getWindow().getDecorView(), i);
	}

	/** Swipes the pager under root to page i and returns that page's view. */
	static View page(View root, int i) {
		ViewPager vp = (ViewPager) root.findViewById("VP".hashCode());
		vp.setCurrentItem(i, false);
		idle();
		return ((Fragment) vp.getAdapter().instantiateItem(vp, i)).getView();
	}

	/** Titles of the library tabs, as the action bar's header shows them. */
	@SuppressWarnings("unchecked")
	static List<String> tabs(ViewPagerActivity a) throws Exception {
		Field f = SlidingTextView.class.getDeclaredField("pageList");
		f.setAccessible(true);
		return (List<String>) f.get(a.getSupportActionBar().getCustomView().findViewById(R.id.slidingTextView2));
	}

	/** The list or grid with that id in the view, once it shows these titles (asserted). */
	static AdapterView<?> shows(View v, int id, String... expected) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) v.findViewById(id);
		final List<String> want = Arrays.asList(expected);
		until(() -> list.getAdapter() != null && titles(list).equals(want));
		assertEquals(want, titles(list));
		return list;
	}

	static View dialog(FragmentActivity a, String tag) {
		idle();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	static List<String> titles(AdapterView<?> list) {
		List<String> r = new ArrayList<String>();
		Adapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof AbstractMusic) r.add(((AbstractMusic) o).getTitle());
		}
		return r;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(AdapterView<?> list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	static void longClick(AdapterView<?> list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		idle();
	}

	/** Text of the Crouton on screen (null if none); clears it. */
	static String crouton(Activity a) {
		idle();
		TextView t = (TextView) a.getWindow().getDecorView().findViewById(257);
		Crouton.cancelAllCroutons();
		return t == null ? null : t.getText().toString();
	}

	/** Titles of the playing song and of the songs queued after it, in playing order. */
	static List<String> queue(Activity a) {
		MusicController mc = MusicController.getInstance();
		List<String> r = new ArrayList<String>();
		if (mc.getCurrentSongID() != -1) r.add(MusicHelpers.getSongForID(mc.getCurrentSongID(), a).getTitle());
		int[] ids = mc.getPlayQueueAsIdArray();
		for (int i = ids.length - 1; i >= 0; i--) r.add(MusicHelpers.getSongForID(ids[i], a).getTitle());
		return r;
	}
}

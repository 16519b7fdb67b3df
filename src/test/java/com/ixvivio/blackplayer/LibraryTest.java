/*
 * Robolectric tests that start ViewPagerActivity on a catalogue file and drive the library through
 * its tabs: tracks (0), artists (1), albums (2), genres (3) and bookmark (4). Before each start,
 * the play queue of the singleton MusicController, the static caches of MusicHelpers and any
 * croutons are cleared, and the catalogue is loaded through Host. The tests then idle the main
 * looper until lists fill, tap or long-press rows, and pick entries from the latest alert dialog.
 * They check row titles, the play queue, croutons, toasts, and the activities or dialog fragments
 * opened. Preferences written before start select layouts and behaviours.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.AlbumArtPickerActivity;
import com.ixvivio.blackplayer.player.activities.AlbumDialog;
import com.ixvivio.blackplayer.player.activities.GenreActivity;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.activities.PlaylistActivity;
import com.ixvivio.blackplayer.player.activities.TagEditActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Library browsing and its long-press menus from the app's start, on the start command's catalogues. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * LIB has artists such as Nora Quay; LIB2 has three artists and the genres Blues, Indie Rock,
	 * Jazz and Rock.
	 */
	static final String LIB = "stubs/media/library.txt", LIB2 = "src/test/resources/library2.txt";

	@Test
	public void tracksTabListsMusicByTitleAndTapPlaysFromThere() throws Exception {
		ViewPagerActivity a = start(LIB);
		AdapterView<?> list = shows(page(a, 0), R.id.list_songs, "Blank Label", "Blue Wallpaper",
				"Copper Kettle", "Echo Request", "Handshake", "Harbour Lights", "Keepalive", "Lanterns", "Low Tide Waltz",
				"Ninth Floor", "Port 8080", "Salt And Rope", "Time To Live");
		// Row 0 is the Play all row (id -1), so row n is the n-th title counted from 1: row 10 is
		// Ninth Floor, and tapping it queues the titles sorted after it.
		click(list, 10);
		playing(a, "Ninth Floor", "Port 8080", "Salt And Rope", "Time To Live");
		longClick(list, 10);
		// The long-press menu is an alert dialog titled with the song.
		assertEquals("Ninth Floor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void artistsTabOpensTheArtistPageWithAlbumsBioAndTracks() throws Exception {
		// With show_artist_amount set, each grid cell shows track and album counts, checked here
		// for row 1.
		prefs().putBoolean("show_artist_amount", true).commit();
		ViewPagerActivity a = start(LIB);
		AdapterView<?> grid = shows(page(a, 1), R.id.gridview_artist, "Ada Fenwick", "Nora Quay", "The Loopbacks", "Unlisted Duo");
		assertEquals("4 tracks 2 albums", text(grid.getAdapter().getView(1, null, grid), R.id.tv_artistgrid_amount));
		click(grid, 1);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(NewArtistActivity.class.getName(), in.getComponent().getClassName());
		// Robolectric only records the intent, so the artist activity is built from that intent by
		// hand.
		View root = Robolectric.buildActivity(NewArtistActivity.class, in).setup().get().getWindow().getDecorView();
		assertEquals("Nora Quay", text(root, R.id.tv_activity_artist_title));
		shows(page(root, 0), R.id.gridview_album, "Tidewater", "Night Ferry");
		final View bio = page(root, 1);
		// The bio text arrives later, so the test waits for it before checking it.
		until(() -> text(bio, R.id.tv_artistbio_bio).length() > 0);
		assertTrue(text(bio, R.id.tv_artistbio_bio).startsWith("Nora Quay is a folk singer"));
		shows(page(root, 2), R.id.list_songs, "Harbour Lights", "Salt And Rope", "Low Tide Waltz", "Lanterns");
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onTabletsTheArtistOpensInADialog() throws Exception {
		ViewPagerActivity a = start(LIB2);
		click(shows(page(a, 1), R.id.gridview_artist, "Ada Fenwick", "Marlow Street", "The Loopbacks"), 1);
		View d = dialog(a, "Artist Dialog");
		assertEquals("Marlow Street", text(d, R.id.tv_activity_artist_title));
		shows(page(d, 0), R.id.gridview_album, "Dockyard", "Late Shift");
		// The tracks page is the pager's last page, so its index is taken from the adapter's
		// count.
		int last = ((ViewPager) d.findViewById("VP".hashCode())).getAdapter().getCount() - 1;
		shows(page(d, last), R.id.list_songs, "Anchor", "Crane Song", "Rust", "Zero Hour");
	}

	@Test
	public void albumsTabOpensTheAlbumWithItsSongsInTrackOrder() throws Exception {
		ViewPagerActivity a = start(LIB2);
		AdapterView<?> grid = shows(page(a, 2), R.id.gridview_album, "Brass Hour", "Dockyard", "Late Shift", "Localhost Nights");
		click(grid, 1);
		View d = dialog(a, "dialog");
		shows(d, R.id.list_browseplaylist, "Anchor", "Crane Song", "Rust");
		d.findViewById(R.id.btn_browsealbum_play).performClick();
		playing(a, "Anchor", "Crane Song", "Rust");
		click(grid, 2);
		d = dialog(a, "dialog");
		shows(d, R.id.list_browseplaylist, "Zero Hour");
		d.findViewById(R.id.btn_browsealbum_queue).performClick();
		// Queue adds the album after what is already queued, so the play queue shows both albums
		// in order.
		assertEquals("Queueing: Late Shift", crouton(a));
		playing(a, "Anchor", "Crane Song", "Rust", "Zero Hour");
	}

	@Test
	public void genresTabOpensTheGenreWithItsSongs() throws Exception {
		ViewPagerActivity a = start(LIB2);
		// The genres tab reuses the list_albums id.
		click(shows(page(a, 3), R.id.list_albums, "Blues", "Indie Rock", "Jazz", "Rock"), 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		View g = Robolectric.buildActivity(GenreActivity.class, in).setup().get().getWindow().getDecorView();
		assertEquals("Blues", text(g, R.id.tv_album_title));
		shows(g, R.id.list_songs, "Anchor", "Crane Song", "Rust");
	}

	@Test
	public void aChosenBookmarkBecomesTheFifthTab() throws Exception {
		ViewPagerActivity a = start(LIB2);
		View page = page(a, 4);
		// Without a bookmark, the fifth tab is the picker titled SELECT BOOKMARK.
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
		((TextView) page.findViewById(R.id.tv_bookmark_search)).setText("Dock");
		// Typing filters the picker, and the matches sit under header rows such as ALBUMS, so row
		// 1 is the first match.
		click(shows(page, R.id.list_songs, "ALBUMS", "Dockyard"), 1);
		// The chosen item's title, in upper case, replaces the tab title, and the page then shows
		// its songs.
		assertEquals(Arrays.asList("TRACKS", "ARTISTS", "ALBUMS", "GENRES", "DOCKYARD"), tabs(a));
		shows(page, R.id.list_songs, "Anchor", "Crane Song", "Rust");
	}

	@Test
	public void bookmarksOfArtistsPlaylistsAndGenresShowTheirSongs() throws Exception {
		ViewPagerActivity a = start(LIB2);
		// The playlist holds the two newest songs of LIB2, which are Lamplight and Zero Hour as
		// checked further down.
		PlaylistHelpers.createNewPlaylist("Night Drive", MusicHelpers.getRecentSongs(a, 2), a);
		// Genre row 2 is Jazz; its id is read so that a bookmark can be written straight into the
		// preferences.
		int jazz = ((Genre) rows(page(a, 3), R.id.list_albums, 4).getAdapter().getItem(2)).getId();
		View page = page(a, 4);
		((TextView) page.findViewById(R.id.tv_bookmark_search)).setText("Marlow");
		click(shows(page, R.id.list_songs, "ALBUMS", "Dockyard", "Late Shift", "ARTISTS", "Marlow Street"), 4);
		assertEquals("MARLOW STREET", tabs(a).get(4));
		AdapterView<?> list = shows(page, R.id.list_songs, "Anchor", "Crane Song", "Rust", "Zero Hour");
		((ListView) list).getAdapter().getView(5, null, list).performClick();
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
		((TextView) page.findViewById(R.id.tv_bookmark_search)).setText("Drive");
		click(shows(page, R.id.list_songs, "PLAYLISTS", "Night Drive"), 1);
		assertEquals("NIGHT DRIVE", tabs(a).get(4));
		shows(page, R.id.list_songs, "Lamplight", "Zero Hour");
		// Type 7 is the genre code of AbstractMusic. The cache is cleared and a new activity is
		// built so the stored bookmark is read afresh.
		prefs().putInt("bookmark_type", 7).putInt("bookmark_id", jazz).putString("bookmark_title", "Jazz").commit();
		MusicHelpers.bookmarkCache = null;
		a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		assertEquals("JAZZ", tabs(a).get(4));
		shows(page(a, 4), R.id.list_songs, "Morning Drive", "Quiet Room");
	}

	@Test
	public void aBookmarkWithoutSongsIsDropped() throws Exception {
		// Type 3 is album and id 999 matches no album, so the tab first shows GONE and then falls
		// back to the picker once no songs load.
		prefs().putInt("bookmark_type", 3).putInt("bookmark_id", 999).putString("bookmark_title", "Gone").commit();
		ViewPagerActivity a = start(LIB2);
		assertEquals("GONE", tabs(a).get(4));
		final View page = page(a, 4);
		until(() -> page.findViewById(R.id.tv_bookmark_search).getVisibility() == View.VISIBLE);
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
	}

	@Test
	public void listsAreSortedByNameAndAlbumsByTrackWhateverTheScanOrder() throws Exception {
		// The fields are title, artist, album, genre and track. They are given out of order, e.g.
		// Open House's tracks 3, 1, 2, which come back as 1, 2, 3.
		ViewPagerActivity a = start(catalogue("Window Seat\tUlla Voss\tOpen House\tPop\t3", "Door Frame\tUlla Voss\tOpen House\tPop\t1",
				"Attic\tBen Achter\tCellar Songs\tFolk\t1", "Hallway\tUlla Voss\tOpen House\tPop\t2"));
		shows(page(a, 0), R.id.list_songs, "Attic", "Door Frame", "Hallway", "Window Seat");
		shows(page(a, 1), R.id.gridview_artist, "Ben Achter", "Ulla Voss");
		shows(page(a, 3), R.id.list_albums, "Folk", "Pop");
		click(shows(page(a, 2), R.id.gridview_album, "Cellar Songs", "Open House"), 1);
		shows(dialog(a, "dialog"), R.id.list_browseplaylist, "Door Frame", "Hallway", "Window Seat");
	}

	@Test
	public void artistsAndAlbumsShowAsListsWhenSetSo() throws Exception {
		// The List setting swaps the grids for list_artists and list_albums; the counts then show
		// in the row's artist text.
		prefs().putString("artistlist_type", "List").putString("albumlist_type", "List").commit();
		ViewPagerActivity a = start(LIB2);
		AdapterView<?> artists = shows(page(a, 1), R.id.list_artists, "Ada Fenwick", "Marlow Street", "The Loopbacks");
		assertEquals("4 tracks 2 albums", text(artists.getAdapter().getView(1, null, artists), R.id.tv_singlesong_artist));
		click(artists, 2);
		assertEquals("The Loopbacks", ((Artist) shadowOf(a).getNextStartedActivity().getSerializableExtra("Artist")).getTitle());
		click(shows(page(a, 2), R.id.list_albums, "Brass Hour", "Dockyard", "Late Shift", "Localhost Nights"), 0);
		shows(dialog(a, "dialog"), R.id.list_browseplaylist, "Morning Drive", "Quiet Room");
	}

	@Test
	public void withPlayOnSelectATapPlaysInsteadOfBrowsing() throws Exception {
		// This value makes a tap play the artist, album or genre instead of opening it, so no
		// activity is started.
		prefs().putString("player_behavior_on_select", "Play artist, album, playlist").commit();
		ViewPagerActivity a = start(LIB2);
		click(rows(page(a, 1), R.id.gridview_artist, 3), 0);
		playing(a, "Morning Drive", "Quiet Room");
		click(rows(page(a, 2), R.id.gridview_album, 4), 1);
		playing(a, "Anchor", "Crane Song", "Rust");
		// Genre row 3 is Rock, which holds only Zero Hour.
		click(rows(page(a, 3), R.id.list_albums, 4), 3);
		playing(a, "Zero Hour");
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anEmptyLibraryShowsEmptyTabsAndPlaysNothing() throws Exception {
		ViewPagerActivity a = start(catalogue());
		// The empty tracks list still has its one Play all row; tapping it queues nothing.
		click(rows(page(a, 0), R.id.list_songs, 1), 0);
		playing(a);
		shows(page(a, 1), R.id.gridview_artist);
		shows(page(a, 2), R.id.gridview_album);
		shows(page(a, 3), R.id.list_albums);
		page(a, 4);
		assertEquals("SELECT BOOKMARK", tabs(a).get(4));
	}

	@Test
	public void songMenu() throws Exception {
		ViewPagerActivity a = startWithRoadTrip(LIB);
		// 14 rows are the 13 songs plus the Play all row; row 7 is Keepalive, row 4 Echo Request
		// and row 8 Lanterns.
		AdapterView<?> songs = rows(page(a, 0), R.id.list_songs, 14);
		menu(songs, 7, "Play");
		playing(a, "Keepalive");
		menu(songs, 4, "Queue last");
		assertEquals("Echo Request queued", crouton(a));
		menu(songs, 8, "Queue");
		assertEquals("Lanterns queued", crouton(a));
		// Queue last appends while Queue inserts next: after Keepalive plays, Echo Request is
		// appended and Lanterns is then put before it.
		playing(a, "Keepalive", "Lanterns", "Echo Request");
		menu(songs, 7, "Add to favorites");
		assertTrue(PlaylistHelpers.isFavorite((Song) songs.getAdapter().getItem(7), a));
		menu(songs, 7, "Album");
		assertEquals("Three-Way Handshake", opened(a, AlbumDialog.class, "Album"));
		menu(songs, 7, "Artist");
		assertEquals("The Loopbacks", started(a, NewArtistActivity.class, "Artist"));
		// Add to playlist opens a second dialog, where Road Trip is picked.
		menu(songs, 7, "Add to playlist", "Road Trip");
		assertEquals("Keepalive added to Road Trip", crouton(a));
		menu(songs, 7, "Edit (BETA)");
		assertEquals("Keepalive", opened(a, TagEditActivity.class, "Music"));
	}

	@Test
	public void albumMenu() throws Exception {
		ViewPagerActivity a = startWithRoadTrip(LIB);
		AdapterView<?> albums = rows(page(a, 2), R.id.gridview_album, 5);
		menu(albums, 1, "Play");
		playing(a, "Lanterns", "Ninth Floor", "Blank Label");
		menu(albums, 2, "Queue");
		assertEquals("Parlour Tunes queued", crouton(a));
		playing(a, "Lanterns", "Ninth Floor", "Blank Label", "Copper Kettle", "Blue Wallpaper");
		menu(albums, 4, "Browse");
		assertEquals("Tidewater", opened(a, AlbumDialog.class, "Album"));
		menu(albums, 4, "Add to playlist", "Road Trip");
		assertEquals("3 tracks added to Road Trip", crouton(a));
		// The download runs in the background and reports through a toast, so the test waits for
		// one.
		menu(albums, 4, "Auto Download new album art");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("New Album art downloaded and set.", ShadowToast.getTextOfLatestToast());
		menu(albums, 4, "Manually get new Album art");
		assertEquals("Tidewater", started(a, AlbumArtPickerActivity.class, "Album"));
		menu(albums, 4, "Edit (BETA)");
		assertEquals("Tidewater", opened(a, TagEditActivity.class, "Music"));
	}

	@Test
	public void artistMenu() throws Exception {
		ViewPagerActivity a = startWithRoadTrip(LIB2);
		AdapterView<?> artists = rows(page(a, 1), R.id.gridview_artist, 3);
		menu(artists, 1, "Play");
		playing(a, "Anchor", "Crane Song", "Rust", "Zero Hour");
		menu(artists, 0, "Queue");
		assertEquals("Ada Fenwick queued", crouton(a));
		playing(a, "Anchor", "Crane Song", "Rust", "Zero Hour", "Morning Drive", "Quiet Room");
		menu(artists, 1, "Browse");
		assertEquals("Marlow Street", started(a, NewArtistActivity.class, "Artist"));
		menu(artists, 1, "Add to playlist", "Road Trip");
		assertEquals("4 tracks added to Road Trip", crouton(a));
		menu(artists, 1, "Edit (BETA)");
		assertEquals("Marlow Street", opened(a, TagEditActivity.class, "Music"));
	}

	@Test
	public void genreMenu() throws Exception {
		ViewPagerActivity a = startWithRoadTrip(LIB2);
		AdapterView<?> genres = rows(page(a, 3), R.id.list_albums, 4);
		menu(genres, 2, "Play");
		playing(a, "Morning Drive", "Quiet Room");
		menu(genres, 3, "Queue");
		assertEquals("Rock queued", crouton(a));
		playing(a, "Morning Drive", "Quiet Room", "Zero Hour");
		menu(genres, 0, "Browse");
		assertEquals("Blues", started(a, GenreActivity.class, "Genre"));
		menu(genres, 0, "Add to playlist", "Road Trip");
		assertEquals("3 tracks added to Road Trip", crouton(a));
		menu(genres, 0, "Edit");
		assertEquals("Blues", opened(a, TagEditActivity.class, "Music"));
	}

	@Test
	public void playlistMenuOfTheSlidingMenu() throws Exception {
		// Shows the playlists in the sliding menu, whose list is android.R.id.list.
		prefs().putBoolean("slidingmenu_playlist", true).commit();
		ViewPagerActivity a = startWithRoadTrip(LIB2);
		final ListView menu = (ListView) a.findViewById(android.R.id.list);
		until(() -> menu.getAdapter() != null && titles(menu).contains("Road Trip"));
		int rt = titles(menu).indexOf("Road Trip");
		menu(menu, rt, "Play");
		playing(a, "Lamplight", "Zero Hour");
		menu(menu, rt, "Queue");
		assertEquals("Road Trip queued", crouton(a));
		// Queueing the playlist while it plays appends both of its songs again, so the titles
		// appear twice.
		playing(a, "Lamplight", "Zero Hour", "Lamplight", "Zero Hour");
		menu(menu, rt, "Browse");
		assertEquals("Road Trip", started(a, PlaylistActivity.class, "Playlist"));
		menu(menu, rt, "Delete");
		// Delete and Rename only open their dialogs here; nothing is confirmed.
		assertEquals("Delete playlist?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		menu(menu, rt, "Rename");
		assertEquals("Rename playlist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// ---- helpers ----

	static SharedPreferences.Editor prefs() {
		// Callers must commit the returned editor for the change to take effect.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** A catalogue file of these songs (title, artist, album, genre, track). */
	static String catalogue(String... songs) throws Exception {
		// The temp file is deleted when the JVM exits.
		File f = File.createTempFile("library", ".txt");
		f.deleteOnExit();
		StringBuilder sb = new StringBuilder("#\n");
		for (String s : songs) {
			String[] c = s.split("\t");
			// Each song gets a duration of 180000 ms, the path Music/artist/album/title.mp3 and a
			// fixed timestamp; e.g. Attic by Ben Achter on Cellar Songs gets Music/Ben
			// Achter/Cellar Songs/Attic.mp3.
			sb.append(s).append("\t180000\tMusic/").append(c[1]).append('/').append(c[2]).append('/').append(c[0])
					.append(".mp3\t1420070400\n");
		}
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f.getPath();
	}

	static ViewPagerActivity start(String catalogue) throws Exception {
		install(catalogue);
		return launch();
	}

	/** Loads the catalogue as the start command does, after clearing what the app keeps. */
	static void install(String catalogue) throws Exception {
		// MusicController is a singleton and MusicHelpers keeps static caches, so the previous
		// test's state is cleared before the new catalogue loads.
		MusicController.getInstance().stopMusic();
		MusicController.getInstance().clearPlayQueue();
		MusicHelpers.clearAllCaches();
		MusicHelpers.bookmarkCache = null;
		Crouton.cancelAllCroutons();
		Host.install(catalogue);
	}

	static ViewPagerActivity launch() {
		// setup() drives the activity through create, start and resume; the idle then runs the
		// work that was posted.
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		idle();
		return a;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds, or for at most 5 s. */
	static void until(Callable<Boolean> done) throws Exception {
		// Up to 100 rounds of a 50 ms sleep and an idle. A timeout returns silently, so callers
		// assert afterwards.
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
		// The pager is found by the id "VP".hashCode().
		ViewPager vp = (ViewPager) root.findViewById("VP".hashCode());
		vp.setCurrentItem(i, false);
		idle();
		// instantiateItem hands back the page's fragment, whose view is the page.
		return ((Fragment) vp.getAdapter().instantiateItem(vp, i)).getView();
	}

	/** Titles of the library tabs, as the action bar's header shows them. */
	@SuppressWarnings("unchecked")
	static List<String> tabs(ViewPagerActivity a) throws Exception {
		// Reads the private pageList field of the header's SlidingTextView by reflection.
		Field f = SlidingTextView.class.getDeclaredField("pageList");
		f.setAccessible(true);
		return (List<String>) f.get(a.getSupportActionBar().getCustomView().findViewById(R.id.slidingTextView2));
	}

	/** The list or grid with that id in the view, once it shows these titles (asserted). */
	static AdapterView<?> shows(View v, int id, String... expected) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) v.findViewById(id);
		final List<String> want = Arrays.asList(expected);
		// Waits for the exact titles, then asserts, so a timeout fails with both lists shown.
		until(() -> list.getAdapter() != null && titles(list).equals(want));
		assertEquals(want, titles(list));
		return list;
	}

	/** The list or grid with that id in the view, once it shows n rows. */
	static AdapterView<?> rows(View v, int id, final int n) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) v.findViewById(id);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		return list;
	}

	static View dialog(FragmentActivity a, String tag) {
		idle();
		// Dialog fragments are found by tag; album dialogs use "dialog".
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Titles of the rows, leaving out the "Play all" rows (id -1). */
	static List<String> titles(AdapterView<?> list) {
		List<String> r = new ArrayList<String>();
		Adapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			// Rows that are not music, or have id -1, are skipped; header rows such as ALBUMS are
			// kept.
			if (o instanceof AbstractMusic && ((AbstractMusic) o).getId() != -1) r.add(((AbstractMusic) o).getTitle());
		}
		return r;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(AdapterView<?> list, int pos) {
		// Passes a fresh row view, with pos as both position and id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	static void longClick(AdapterView<?> list, int pos) {
		// Calls the long-click listener directly, with a null view.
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

	/** Asserts the titles of the playing song and of the songs queued after it, in playing order. */
	static void playing(Activity a, String... titles) {
		MusicController mc = MusicController.getInstance();
		List<String> r = new ArrayList<String>();
		// An id of -1 means nothing is current.
		if (mc.getCurrentSongID() != -1) r.add(MusicHelpers.getSongForID(mc.getCurrentSongID(), a).getTitle());
		int[] ids = mc.getPlayQueueAsIdArray();
		// The queue array is walked from its last entry to its first to give the playing order.
		for (int i = ids.length - 1; i >= 0; i--) r.add(MusicHelpers.getSongForID(ids[i], a).getTitle());
		assertEquals(Arrays.asList(titles), r);
	}

	/** Starts the app on the catalogue with a playlist "Road Trip" of its two newest songs. */
	static ViewPagerActivity startWithRoadTrip(String catalogue) throws Exception {
		install(catalogue);
		Context c = RuntimeEnvironment.getApplication();
		// The playlist is made before launch, so the app starts with it already stored.
		PlaylistHelpers.createNewPlaylist("Road Trip", MusicHelpers.getRecentSongs(c, 2), c);
		return launch();
	}

	/** Long-presses the row and picks the entries of the menus that open. */
	static void menu(AdapterView<?> list, int pos, String... entries) {
		longClick(list, pos);
		for (String entry : entries) {
			ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
			int i = 0;
			while (!entry.equals(lv.getAdapter().getItem(i))) i++;
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			idle();
		}
	}

	/** Title of the music handed to the dialog fragment on screen, of that class. */
	static String opened(FragmentActivity a, Class<?> type, String key) {
		idle();
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(type, f.getClass());
		// The music is passed in the fragment's arguments under key.
		return ((AbstractMusic) f.getArguments().getSerializable(key)).getTitle();
	}

	/** Title of the music handed to the activity started last, of that class. */
	static String started(Activity a, Class<?> type, String key) {
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), in.getComponent().getClassName());
		// The music travels as a Serializable intent extra under key.
		return ((AbstractMusic) in.getSerializableExtra(key)).getTitle();
	}
}

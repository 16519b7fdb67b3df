/*
 * Tests the playlist features: the nested Jobs class runs each test once per catalogue through the
 * UI, launching ViewPagerActivity and tapping lists, menus and dialogs, while Rules calls
 * PlaylistHelpers and ToplistSQLHandler directly on the first catalogue. Shared static helpers
 * carry the flow: start resets the shared state and launches, show picks a page and tab, list and
 * settle poll until a loader has filled a ListView, and choose, answer and press drive the latest
 * dialog. Results are checked both in the lists on screen and by reading the stored playlists back
 * by name through members or ids.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.MusicService;
import com.ixvivio.blackplayer.player.activities.PlaylistActivity;
import com.ixvivio.blackplayer.player.activities.PlaylistAddingActivity;
import com.ixvivio.blackplayer.player.activities.SettingsActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The playlist jobs from the app's start on both catalogues, then the rules they rest on. */
@RunWith(Enclosed.class)
public class PlaylistTest {

	/**
	 * Index 0 is the catalogue Rules uses; Jobs runs every test once on each entry.
	 */
	static final String[] LIBRARIES = { "stubs/media/library.txt", "src/test/resources/library2.txt" };

	/** Idles the main looper while background loaders finish, until done (bounded). */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of a 20 ms sleep and an idle, about 6 s, then one more idle so work
		// posted by the last finished load still runs when done was already true.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	static ViewPagerActivity start(String library) throws Exception {
		Host.install(library);
		// The controller is a shared singleton that outlives a test, so its queue is cleared
		// before the new activity starts.
		MusicController.getInstance().clearPlayQueue();
		MusicHelpers.clearAllCaches(); // the song caches are static and outlive a test's library
		// The play-count handler is a private static field, so reflection replaces it with a fresh
		// instance for this test.
		java.lang.reflect.Field top = ToplistSQLHandler.class.getDeclaredField("instance");
		top.setAccessible(true);
		// and so does the play-count database of the last test; a new one at once, as a loader left
		// from an earlier test (favourites change) would make it anew on that test's files
		top.set(null, new ToplistSQLHandler(RuntimeEnvironment.getApplication()));
		return Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
	}

	/** Switches the pager to a page of the sliding menu and one of its tabs; returns a list once it holds min rows. */
	static ListView show(ViewPagerActivity a, String page, int tab, int listId, int min) throws Exception {
		// switchContent picks the sliding-menu page; setCurrentItem without smooth scrolling moves
		// to the tab at once.
		a.switchContent(page);
		((ViewPager) a.findViewById("VP".hashCode())) // the id the activity gives its pager
				.setCurrentItem(tab, false);
		return list(a, listId, min);
	}

	static ListView list(final Activity a, final int id, final int min) throws Exception {
		// Done once the view exists, has an adapter and the adapter counts at least min rows,
		// header and footer rows included.
		settle(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null
				&& ((ListView) a.findViewById(id)).getAdapter().getCount() >= min);
		return (ListView) a.findViewById(id);
	}

	static List<String> titles(ListView l) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			// Rows whose item is null, such as the create or add footer, are left out, so titles
			// lists only the music rows.
			if (l.getItemAtPosition(i) != null) t.add(((AbstractMusic) l.getItemAtPosition(i)).getTitle());
		}
		return t;
	}

	static AlertDialog dialog() {
		// The latest dialog Robolectric recorded, cast to AlertDialog; a dialog of another type
		// throws ClassCastException here.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the row of the latest list dialog that reads label. */
	static void choose(String label) {
		ListView l = dialog().getListView();
		int i = 0;
		while (!label.equals(l.getItemAtPosition(i))) i++; // past the last row: not offered
		// The position is passed as both the position and the id argument.
		l.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Types text into the latest dialog's field and presses its positive button. */
	static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void longPress(ListView l, int pos) {
		// Calls the long-click listener directly with no row view; fails if the list has no such
		// listener.
		l.getOnItemLongClickListener().onItemLongClick(l, null, pos, pos);
	}

	static List<String> members(Activity c, String playlist) {
		List<String> t = new ArrayList<String>();
		// Titles of the stored playlist with that name, read from the provider instead of from any
		// view.
		for (Song s : PlaylistHelpers.getSongsForPlaylist(c, PlaylistHelpers.idForPlaylistName(playlist, c))) t.add(s.getTitle());
		return t;
	}

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Jobs {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> libraries() {
			// Each array is one set of constructor arguments; the name pattern labels each run
			// with its catalogue path.
			return Arrays.asList(new Object[][] { { LIBRARIES[0] }, { LIBRARIES[1] } });
		}

		private final String library;

		public Jobs(String library) {
			this.library = library;
		}

		@Test
		public void playlistsTabCreateFillReorderRenameDelete() throws Exception {
			// The app opens on the page it was left on; here no song list has been loaded yet.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lastPage", "Playlists").commit();
			ViewPagerActivity a = start(library);
			// min 1 waits for the create footer, the only row before any playlist exists.
			ListView lists = show(a, "Playlists", 0, R.id.list_playlist, 1);
			// An empty name is refused; the footer then creates an empty playlist.
			lists.getAdapter().getView(lists.getCount() - 1, null, lists).performClick();
			// An empty name creates nothing, so no playlist answers to the empty name and the
			// lookup gives -1.
			answer("");
			assertEquals(-1, PlaylistHelpers.idForPlaylistName("", a));
			lists.getAdapter().getView(lists.getCount() - 1, null, lists).performClick();
			answer("Road Trip");
			settle(() -> titles(lists).contains("Road Trip"));
			assertEquals(Arrays.asList("Road Trip"), titles(lists));

			lists.performItemClick(null, 0, 0);
			// Tapping the playlist only records the started intent; the test builds
			// PlaylistActivity from that intent itself.
			PlaylistActivity pa = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			settle(() -> pa.findViewById(R.id.tv_playlistactivity_info).isShown());
			pa.findViewById(R.id.btn_playlistactivity_add).performClick();
			Intent add = shadowOf(pa).getNextStartedActivityForResult().intent;
			PlaylistAddingActivity pick = Robolectric.buildActivity(PlaylistAddingActivity.class, add).setup().get();
			ListView songs = list(pick, R.id.list_songs, 7);
			((EditText) pick.findViewById(R.id.tv_addplaylisttracks_search)).setText("fenwick");
			// Typing fenwick must narrow the picker to exactly two songs in each catalogue.
			settle(() -> songs.getAdapter().getCount() == 2);
			List<String> found = titles(songs);
			assertEquals(2, found.size());
			// Taps add row 1, then row 0, take row 0 out again and add it back, so the playlist
			// holds found[1] then found[0]: the order of taps sets the member order.
			songs.performItemClick(null, 1, 1);
			songs.performItemClick(null, 0, 0);
			songs.performItemClick(null, 0, 0); // a second tap takes it out again
			songs.performItemClick(null, 0, 0);
			assertEquals(Arrays.asList(found.get(1), found.get(0)), members(a, "Road Trip"));

			int length = ((Song) songs.getAdapter().getItem(1)).getDuration();
			pick.finish();
			// Delivering RESULT_OK makes PlaylistActivity reload; its list shows a Play all songs
			// row before the members.
			shadowOf(pa).receiveResult(add, Activity.RESULT_OK, null);
			ListView rows = list(pa, R.id.list_songs, 3);
			assertEquals(Arrays.asList("Play all songs", found.get(1), found.get(0)), titles(rows));
			assertTrue(length > 0);
			assertEquals(length, ((Song) rows.getAdapter().getItem(1)).getDuration());
			// drop and remove take list rows with Play all songs as row 0: drop(2, 1) swaps the
			// two songs, and remove(1) then takes out found[0].
			pa.drop(2, 1);
			assertEquals(Arrays.asList("Play all songs", found.get(0), found.get(1)), titles(rows));
			assertEquals(Arrays.asList(found.get(0), found.get(1)), members(a, "Road Trip"));
			pa.remove(1);
			assertEquals(Arrays.asList(found.get(1)), members(a, "Road Trip"));

			// A refused name keeps the playlist and its song.
			longPress(lists, 0);
			choose("Rename");
			answer("");
			assertEquals(Arrays.asList("Road Trip"), titles(lists));
			assertEquals(Arrays.asList(found.get(1)), members(a, "Road Trip"));
			longPress(lists, 0);
			choose("Rename");
			answer("Long Drive");
			assertEquals(Arrays.asList("Long Drive"), titles(lists));
			assertEquals(Arrays.asList(found.get(1)), members(a, "Long Drive"));
			longPress(lists, 0);
			choose("Delete");
			press(DialogInterface.BUTTON_POSITIVE);
			// Only the footer row remains after the positive button confirms the delete.
			assertEquals(0, lists.getAdapter().getCount() - 1);
			assertEquals(-1, PlaylistHelpers.idForPlaylistName("Long Drive", a));
		}

		/**
		 * The song menu's Create new playlist row names a new playlist through the text dialog;
		 * the next add offers that playlist by name, and the member order follows the order of the
		 * two adds.
		 */
		@Test
		public void songMenuAddsToNewAndExistingPlaylists() throws Exception {
			ViewPagerActivity a = start(library);
			ListView tracks = show(a, "Library", 0, R.id.list_songs, 3);
			longPress(tracks, 1);
			choose("Add to playlist");
			choose("- Create new playlist");
			answer("Mix");
			longPress(tracks, 2);
			choose("Add to playlist");
			choose("Mix");
			assertEquals(Arrays.asList(titles(tracks).get(1), titles(tracks).get(2)), members(a, "Mix"));
		}

		@Test
		public void favouritesToggleTabAndAddTracks() throws Exception {
			ViewPagerActivity a = start(library);
			ListView tracks = show(a, "Library", 0, R.id.list_songs, 3);
			String first = titles(tracks).get(1), second = titles(tracks).get(2);
			longPress(tracks, 1);
			choose("Add to favorites");
			// The favourites tab shows a Play all Favorites row before the songs.
			ListView favs = show(a, "Playlists", 1, R.id.list_favorites, 2);
			assertEquals(Arrays.asList("Play all Favorites", first), titles(favs));

			favs.getAdapter().getView(favs.getCount() - 1, null, favs).performClick(); // ADD TRACKS
			Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
			PlaylistAddingActivity pick = Robolectric.buildActivity(PlaylistAddingActivity.class, add).setup().get();
			ListView songs = list(pick, R.id.list_songs, 3);
			// The row is found by title, so the tap picks the second song whatever order the
			// picker lists its songs in.
			songs.performItemClick(null, titles(songs).indexOf(second), 0);
			pick.finish();
			shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
			// More than three rows means Play all, both favourites and the footer.
			settle(() -> favs.getAdapter().getCount() > 3);
			assertEquals(Arrays.asList("Play all Favorites", first, second), titles(favs));

			longPress(show(a, "Library", 0, R.id.list_songs, 3), 1);
			choose("Remove from Favorites");
			// Favourites are stored as a playlist under that name, so members reads them back.
			assertEquals(Arrays.asList(second), members(a, "BlackPlayer Favorites"));
		}

		@Test
		public void mostPlayedCountsPlaysAndSettingsClearsThem() throws Exception {
			ViewPagerActivity a = start(library);
			MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
			ListView tracks = show(a, "Library", 0, R.id.list_songs, 3);
			String first = titles(tracks).get(1), second = titles(tracks).get(2);
			ToplistSQLHandler top = ToplistSQLHandler.getInstance(a);
			// Rows 2, 1 and 2 are tapped in turn, and times is the expected play count after each
			// tap, 1, 1 and 2, so the second song ends with two plays and the first with one.
			int[] plays = { 2, 1, 2 };
			for (int i = 0; i < plays.length; i++) {
				final Song s = (Song) tracks.getAdapter().getItem(plays[i]);
				final int times = i == 2 ? 2 : 1;
				tracks.performItemClick(null, plays[i], plays[i]);
				settle(() -> top.getTimesPlayed(s.getId()) == times);
				assertEquals(s.getTitle(), times, top.getTimesPlayed(s.getId()));
			}
			MusicController.getInstance().removeObserver(service); // the controller outlives this test
			ListView most = show(a, "Playlists", 2, R.id.list_topsongs, 2);
			// Most played lists the higher count first: the second song with 2 plays, then the
			// first with 1.
			assertEquals(Arrays.asList(second, first), titles(most));
			ViewPagerActivity again = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
			// A newly built activity's sliding menu, android.R.id.list, lists this week's top
			// songs right under its most-played heading.
			ListView menu = list(again, android.R.id.list, 12);
			List<String> entries = titles(menu);
			int at = entries.indexOf("MOST PLAYED THIS WEEK");
			assertEquals(Arrays.asList(second, first), entries.subList(at + 1, at + 3));

			PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			Preference clear = (Preference) settings.findPreference("clear_track_history");
			clear.getOnPreferenceClickListener().onPreferenceClick(clear);
			press(DialogInterface.BUTTON_POSITIVE);
			// Confirming the clear leaves this week's top list empty.
			assertTrue(ToplistSQLHandler.getInstance(a).getWeekToplist(25, a).isEmpty());

			// With track_music off, tab 2 of the Playlists page holds the recently added list and
			// no top-songs list exists.
			PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("track_music", false).commit();
			ViewPagerActivity untracked = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
			show(untracked, "Playlists", 2, R.id.list_recentadded, 1);
			assertNull(untracked.findViewById(R.id.list_topsongs));
		}

		@Test
		public void recentlyAddedShowsThe25Newest() throws Exception {
			ViewPagerActivity a = start(library);
			for (int i = 0; i < 20; i++) {
				// Twenty more songs, all older than the catalogue's but one, the newest of all.
				ContentValues v = new ContentValues();
				v.put(MediaStore.Audio.Media.TITLE, "Old " + i);
				v.put(MediaStore.Audio.Media.DATE_ADDED, i == 7 ? 2000000000 : 1000000 + i);
				v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/old" + i + ".mp3");
				a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
			}
			ListView recent = show(a, "Playlists", 3, R.id.list_recentadded, 2);
			List<String> t = titles(recent);
			assertEquals("Play all songs", t.get(0));
			assertEquals("Old 7", t.get(1));
			// Play all songs plus 25 songs gives 26 rows: Old 7 comes first as the newest, Old 0,
			// the oldest added song, is left out, and Old 19 stays.
			assertEquals(26, t.size());
			assertFalse(t.contains("Old 0"));
			assertTrue(t.contains("Old 19"));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Rules {
		private Activity c;
		private List<Song> songs;

		private int id(int i) {
			return songs.get(i).getId();
		}

		private List<Integer> ids(String playlist) {
			List<Integer> ids = new ArrayList<Integer>();
			for (Song s : PlaylistHelpers.getSongsForPlaylist(c, PlaylistHelpers.idForPlaylistName(playlist, c))) ids.add(s.getId());
			return ids;
		}

		@org.junit.Before
		public void library() throws Exception {
			Host.install(LIBRARIES[0]);
			c = Robolectric.buildActivity(Activity.class).setup().get();
			// The four most recently added catalogue songs; id(i) gives the id of songs[i].
			songs = MusicHelpers.getRecentSongs(c, 4);
		}

		@Test
		public void playOrderFollowsMovesAndAppends() {
			assertTrue(PlaylistHelpers.createNewPlaylist("Order", songs, c));
			int p = PlaylistHelpers.idForPlaylistName("Order", c);
			assertTrue(PlaylistHelpers.moveItem(c.getContentResolver(), p, 0, 3)); // 0 1 2 3 -> 1 2 3 0
			assertTrue(PlaylistHelpers.moveItem(c.getContentResolver(), p, 2, 0)); // -> 3 1 2 0
			// A move to the same place, or from position 4 in a four-song list, changes nothing
			// and returns false.
			assertFalse(PlaylistHelpers.moveItem(c.getContentResolver(), p, 1, 1));
			assertFalse(PlaylistHelpers.moveItem(c.getContentResolver(), p, 4, 0));
			// Adding appends even a song already present, so id(1) appears twice.
			PlaylistHelpers.addToPlaylist(c.getContentResolver(), id(1), p);
			assertEquals(Arrays.asList(id(3), id(1), id(2), id(0), id(1)), ids("Order"));
			assertTrue(PlaylistHelpers.removeFromPlaylist(c.getContentResolver(), id(1), p)); // every copy goes
			assertEquals(Arrays.asList(id(3), id(2), id(0)), ids("Order"));
		}

		@Test
		public void aSecondPlaylistOfTheSameNameReplacesTheFirst() {
			assertTrue(PlaylistHelpers.createNewPlaylist("Mix", songs.subList(0, 1), c));
			assertTrue(PlaylistHelpers.createNewPlaylist("Mix", songs.subList(1, 3), c));
			assertEquals(Arrays.asList(id(1), id(2)), ids("Mix"));
			assertTrue(PlaylistHelpers.createNewPlaylist("Mix", new int[] { id(3) }, c));
			assertEquals(Arrays.asList(id(3)), ids("Mix"));
			// Three creates under one name leave a single playlist.
			assertEquals(1, PlaylistHelpers.getAllPlaylistsWithoutMembers(c).size());
			// An empty or null name is refused, in both the song-list and the id-array form.
			assertFalse(PlaylistHelpers.createNewPlaylist("", songs, c));
			assertFalse(PlaylistHelpers.createNewPlaylist(null, new int[] { id(0) }, c));
			// The player's own lists are not the user's playlists.
			assertTrue(PlaylistHelpers.addFavorite(id(0), c));
			// The favourites list made by addFavorite is left out of the user's playlists.
			assertEquals("Mix", PlaylistHelpers.getAllPlaylistsWithMembersCount(c).get(0).getTitle());
			assertEquals(1, PlaylistHelpers.getAllPlaylistsWithMembersCount(c).size());
		}

		@Test
		public void playsAreCountedPerWeek() {
			ToplistSQLHandler t = new ToplistSQLHandler(c);
			// other is a different week number that stays in 1 to 52: week 52 gives 1, week 3
			// gives 4.
			int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), other = week % 52 + 1;
			// This week id(0) is played three times, id(2) twice and id(1) once.
			for (int i : new int[] { 0, 2, 0, 1, 0, 2 }) assertTrue(t.addPlayedTrack(id(i)));
			// A row written straight into the tracks table adds a play of id(1) in the other week.
			ContentValues earlier = new ContentValues();
			earlier.put("mediastoreId", id(1));
			earlier.put("playedTime", 9);
			earlier.put("weekNr", other);
			t.getWritableDatabase().insert("tracks", null, earlier);
			assertEquals(3, t.getTimesPlayed(id(0), week));
			assertEquals(1, t.getTimesPlayed(id(1), week));
			List<Song> top = t.getWeekToplist(25, c);
			// Ranked by this week's counts only, 3, 2 and 1, so the other-week row does not lift
			// id(1).
			assertEquals(Arrays.asList(songs.get(0), songs.get(2), songs.get(1)), top);
			// The limit caps the length of the returned list.
			assertEquals(2, t.getWeekToplist(2, c).size());
			t.deleteTracksNotCurrentWeek();
			// Deleting the other weeks' rows leaves -1 for id(1) in the other week, while its play
			// this week stays.
			assertEquals(-1, t.getTimesPlayed(id(1), other));
			assertEquals(1, t.getTimesPlayed(id(1), week));
			t.clearHistory();
			// clearHistory empties this week's top list as well.
			assertTrue(t.getWeekToplist(25, c).isEmpty());
		}
	}
}

/*
 * Drives the search screen under Robolectric in two groups. Job runs once for each of the two
 * PlaylistTest libraries; Matching runs on the first library only. The static helpers are used in
 * order: a test starts the main activity, open builds the SearchActivity from the intent that the
 * main activity started, search types a query and waits, and hits or at read the result list back
 * by kind or by title. The result list mixes several kinds, including rows of kind 4 whose titles
 * name sections, so the tests check each kind separately and not the whole count.
 */
package com.ixvivio.blackplayer;

import static com.ixvivio.blackplayer.PlaylistTest.settle;
import static com.ixvivio.blackplayer.PlaylistTest.start;
import static com.ixvivio.blackplayer.PlaylistTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.activities.PlaylistActivity;
import com.ixvivio.blackplayer.player.activities.SearchActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Search from the app's start on both catalogues, then what a typed text matches. */
@RunWith(Enclosed.class)
public class SearchTest {

	/** Opens search from the sliding menu's page switch, as its Search entry does. */
	static ActivityController<SearchActivity> open(ViewPagerActivity a) {
		// switchContent only records the started intent on the shadow, so it must run before
		// getNextStartedActivity; setup then takes the new activity through create, start and
		// resume.
		a.switchContent("Search");
		return Robolectric.buildActivity(SearchActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	/**
	 * Types text into the query box and returns the result list once the results have changed. The
	 * count is read before setText so that a change caused by this query can be seen.
	 */
	static ListView search(SearchActivity s, String text) throws Exception {
		final ListView hits = (ListView) s.findViewById(R.id.lv_searchmusic_musiclist);
		final View info = s.findViewById(R.id.tv_searchmusic_info);
		final int before = hits.getCount();
		((EditText) s.findViewById(R.id.tv_searchmusic_textsearch)).setText(text);
		// The wait ends when the count moves or the info view becomes visible; the second case
		// covers a query with no hits whose count may stay the same as before.
		settle(() -> hits.getCount() != before || info.getVisibility() == View.VISIBLE);
		return hits;
	}

	/** The hits of one kind (1 song, 2 artist, 3 album, 8 playlist), by title. */
	static List<String> hits(ListView l, int type) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			// Each item is cast to AbstractMusic, and titles are added in list order, so the
			// expected lists in the tests follow the adapter's order.
			if (((AbstractMusic) l.getItemAtPosition(i)).getType() == type) t.add(((AbstractMusic) l.getItemAtPosition(i)).getTitle());
		}
		return t;
	}

	static int at(ListView l, String title) {
		// This is a list position usable with performItemClick, as long as PlaylistTest.titles
		// gives titles in adapter order; it is -1 when the title is absent.
		return titles(l).indexOf(title);
	}

	/**
	 * Each of the two library names gives one test instance, labelled by that name through "{0}".
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Job {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> libraries() {
			return Arrays.asList(new Object[][] { { PlaylistTest.LIBRARIES[0] }, { PlaylistTest.LIBRARIES[1] } });
		}

		private final String library;

		public Job(String library) {
			this.library = library;
		}

		@Test
		public void typedTextFindsAndTapsActAndTheLastSearchIsKept() throws Exception {
			ViewPagerActivity a = start(library);
			// The playlist holds one recent song and is named so that the query "FENWICK" also
			// matches it as a playlist.
			PlaylistHelpers.createNewPlaylist("Fenwick Mix", MusicHelpers.getRecentSongs(a, 1), a);
			ActivityController<SearchActivity> c = open(a);
			SearchActivity s = c.get();
			((EditText) s.findViewById(R.id.tv_searchmusic_textsearch)).setText("");
			// An empty query may leave the count unchanged, so search's wait could not end here; a
			// fixed sleep followed by a main-looper idle lets any delayed filtering run instead.
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
			assertEquals(0, ((ListView) s.findViewById(R.id.lv_searchmusic_musiclist)).getCount()); // an empty query shows nothing
			ListView l = search(s, "FENWICK");
			assertEquals(Arrays.asList("Ada Fenwick"), hits(l, 2));
			assertEquals(1, hits(l, 3).size());
			assertEquals(Arrays.asList("Fenwick Mix"), hits(l, 8));
			assertEquals(2, hits(l, 1).size());
			// The kind-4 rows are the section labels, in this order.
			assertEquals(Arrays.asList("ALBUMS", "ARTISTS", "PLAYLISTS", "TRACKS"), hits(l, 4));

			String song = hits(l, 1).get(1);
			l.performItemClick(null, at(l, song), 0);
			// settle waits until music is playing and the current song's title equals the tapped
			// hit.
			settle(() -> MusicController.getInstance().isPlaying() && song.equals(MusicController.getInstance().getCurrentSong(s).getTitle()));
			assertEquals(song, MusicController.getInstance().getCurrentSong(s).getTitle());
			l.performItemClick(null, at(l, "Ada Fenwick"), 0);
			// Tapping an artist hit starts NewArtistActivity.
			assertEquals(NewArtistActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			l.performItemClick(null, at(l, "Fenwick Mix"), 0);
			// Tapping a playlist hit starts PlaylistActivity with the Playlist serialized under
			// the extra "Playlist".
			Intent open = shadowOf(s).getNextStartedActivity();
			assertEquals(PlaylistActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("Fenwick Mix", ((Playlist) open.getSerializableExtra("Playlist")).getTitle());

			// The first search screen is destroyed before search is opened again, so the query
			// must outlive that activity instance.
			c.pause().stop().destroy();
			SearchActivity again = open(a).get();
			assertEquals("FENWICK", ((EditText) again.findViewById(R.id.tv_searchmusic_textsearch)).getText().toString());
			ListView kept = (ListView) again.findViewById(R.id.lv_searchmusic_musiclist);
			// There are 9 rows because 1 artist + 1 album + 1 playlist + 2 songs + 4 section rows
			// came from the first search.
			settle(() -> kept.getCount() == 9);
			// The restored list must repeat the earlier titles in the same order.
			assertEquals(titles(l), titles(kept));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Matching {
		@Test
		public void textMatchesTitlesArtistsAlbumsAndUserPlaylistsInAnyCase() throws Exception {
			ViewPagerActivity a = start(PlaylistTest.LIBRARIES[0]);
			// A user playlist of the two most recent songs, plus one favourite, gives the player's
			// own lists some content for the "favorites" query below.
			PlaylistHelpers.createNewPlaylist("Harbour Walk", MusicHelpers.getRecentSongs(a, 2), a);
			PlaylistHelpers.addFavorite(MusicHelpers.getRecentSongs(a, 1).get(0).getId(), a);
			SearchActivity s = open(a).get();

			ListView l = search(s, "loop"); // the artist's name: its albums and songs
			assertEquals(Arrays.asList("The Loopbacks"), hits(l, 2));
			assertEquals(Arrays.asList("Localhost Nights", "Three-Way Handshake"), hits(l, 3));
			assertEquals(Arrays.asList("Echo Request", "Handshake", "Keepalive", "Port 8080", "Time To Live"), hits(l, 1));

			l = search(s, "hARBOUR"); // a title and a playlist name
			assertEquals(Arrays.asList("Harbour Lights"), hits(l, 1));
			assertEquals(Arrays.asList("Harbour Walk"), hits(l, 8));
			// "Harbour" matches no artist here, so the hit list has no artist rows.
			assertTrue(hits(l, 2).isEmpty());

			// Two albums of one title (in two folders) are one hit holding both.
			l = search(s, "night ferry");
			assertEquals(Arrays.asList("Night Ferry"), hits(l, 3));
			Album ferry = (Album) l.getItemAtPosition(at(l, "Night Ferry"));
			// For the two same-titled albums, the single hit reports one grouped album.
			assertEquals(1, ferry.getGroupedAlbums().size());
			// A query that matches only an album title lists no songs, unlike the artist query
			// above.
			assertTrue(hits(l, 1).isEmpty());

			l = search(s, "favorites"); // the player's own lists are not found
			assertTrue(hits(l, 8).isEmpty());
			l = search(s, "zzz");
			// A query with no hits empties the list and shows the info view, which is the case
			// search's wait accepts.
			assertEquals(0, l.getCount());
			assertEquals(View.VISIBLE, s.findViewById(R.id.tv_searchmusic_info).getVisibility());
		}
	}
}

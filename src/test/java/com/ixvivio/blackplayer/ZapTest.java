/*
 * Exercises ZapController through the Discover page's Zap screen. With the zap_preview preference
 * on, the initial button starts a shuffled song at half its duration, a timer moves on to another
 * song, the new-track button skips, and the start button stops. Each song that is moved past joins
 * the played list, and clicking an entry hands it to MusicController. SoundTest supplies the fresh
 * state before each test, the settling, and the page lookup.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.ZapController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Discover page's ZAP mode plays shuffled songs from their middle and moves on. */
@RunWith(RobolectricTestRunner.class)
public class ZapTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		// Resets the shared state so that each test starts from the same library and controllers.
		SoundTest.fresh();
	}

	private Song song() {
		return ZapController.getInstance().getCurrentSong(context);
	}

	private void assertAtItsMiddle() {
		ZapController zap = ZapController.getInstance();
		assertTrue(zap.isPlaying());
		// Allows 1000 ms either way: for a 200000 ms song the seek must lie between 99000 and
		// 101000.
		assertEquals(zap.getDuration() / 2, zap.getSeek(), 1000);
	}

	@Test
	public void zapPlaysSongsFromTheirMiddleMovesOnAndListsThePlayedOnes() throws Exception {
		// commit writes the preference synchronously, before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("zap_preview", true).commit();
		ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		SoundTest.settle();
		SoundTest.open(a, "Zap");
		View v = SoundTest.page(a, 0);
		final ZapController zap = ZapController.getInstance();
		// The count the test expects from the library loaded by fresh.
		assertEquals(13, zap.getQueueSize());
		v.findViewById(R.id.btn_zapper_initial).performClick();
		SoundTest.settle();
		assertAtItsMiddle();
		final Song first = song();
		assertEquals(first.getTitle(), ((TextView) v.findViewById(R.id.tv_zapper_song)).getText().toString());

		// Five seconds on, the zap timer moves to the next song, again from its middle.
		for (int i = 0; i < 80 && first.equals(song()); i++) {
			Thread.sleep(100);
			SoundTest.settle();
		}
		assertNotEquals(first, song());
		assertAtItsMiddle();
		ListView played = (ListView) v.findViewById(R.id.list_zapper_playedtracks);
		// Only the song that was moved past is listed; the current one is not.
		assertEquals(1, played.getAdapter().getCount());
		assertEquals(first, played.getAdapter().getItem(0));

		Song second = song();
		v.findViewById(R.id.btn_zapper_newtrack).performClick();
		SoundTest.settle();
		assertNotEquals(second, song());
		assertAtItsMiddle();
		assertEquals(2, played.getAdapter().getCount());

		Button start = (Button) v.findViewById(R.id.btn_zapper_start);
		start.performClick();
		// Clicked while playing, the button stops zapping and shows Start Zap.
		assertFalse(zap.isPlaying());
		assertEquals("Start Zap", start.getText().toString());

		// A played song, clicked, plays in the player with the ones after it queued.
		played.performItemClick(null, 0, 0);
		SoundTest.idle(() -> MusicController.getInstance().isPlaying());
		assertEquals(first.getId(), MusicController.getInstance().getCurrentSongID());
		// Clicking entry 0 of two played songs gives a queue of 2.
		assertEquals(2, MusicController.getInstance().getQueueSize());
	}
}

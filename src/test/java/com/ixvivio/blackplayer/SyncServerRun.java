package com.ixvivio.blackplayer;

import static com.ixvivio.blackplayer.SyncTest.await;
import static com.ixvivio.blackplayer.SyncTest.tapMenu;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.SeekBar;

import com.ixvivio.blackplayer.network.server.ServerHandler;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The sync server side of the two-process run (not part of the test suite): the player opens its
 * Sync page, waits for a client (SyncClientRun), then a user plays a song, pauses, resumes, skips
 * to the next song and seeks, then waits for the client to disconnect. Every 250 ms it writes
 * time, song file, playing and position to target/sync-server.txt.
 * Run with: mvn -B test -Dtest=SyncServerRun (start SyncClientRun first, see README)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTest.PhoneMediaPlayer.class)
public class SyncServerRun {

	@Test
	public void serve() throws Exception {
		ShadowLog.stream = System.out;
		ViewPagerActivity app = SyncTest.startPlayer(System.getProperty("library", "stubs/media/library.txt"));
		tapMenu(app, "Sync");
		SyncTest.startService(ServerHandler.class);
		final ListView clients = (ListView) app.findViewById(R.id.lv_speakrs_connected);
		SyncTest.Trace trace = new SyncTest.Trace("target/sync-server.txt");
		System.out.println("== Sync page shows: " + SyncTest.text(app, R.id.textView2) + "; waiting for a client");
		trace.until(() -> clients.getAdapter().getCount() > 0, 180000);
		System.out.println("== client connected: " + clients.getAdapter().getItem(0));
		trace.run(2000);

		tapMenu(app, "Library");
		final ListView songs = (ListView) app.findViewById(R.id.list_songs);
		await(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 2);
		songs.performItemClick(null, 1, 1);
		trace.run(8000);
		System.out.println("== pause");
		app.findViewById(R.id.btn_miniplayer_play).performClick();
		trace.run(3000);
		System.out.println("== play");
		app.findViewById(R.id.btn_miniplayer_play).performClick();
		trace.run(5000);
		System.out.println("== next song");
		app.findViewById(R.id.btn_miniplayer_next).performClick();
		trace.run(8000);
		System.out.println("== seek to 1:30");
		tapMenu(app, "Now Playing");
		SeekBar bar = (SeekBar) app.findViewById(R.id.progressbar_musicbar);
		bar.setProgress(90000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		trace.run(8000);
		System.out.println("== back to the Sync page, waiting for the client to disconnect");
		tapMenu(app, "Sync");
		final ListView shown = (ListView) app.findViewById(R.id.lv_speakrs_connected);
		System.out.println("== clients: " + shown.getAdapter().getItem(0));
		trace.until(() -> shown.getAdapter().getCount() == 0, 120000);
		System.out.println("== clients left: " + shown.getAdapter().getCount());
		trace.close();
	}
}

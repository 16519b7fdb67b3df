package com.ixvivio.blackplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.ixvivio.blackplayer.network.client.ClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sync client side of the two-process run (not part of the test suite): a phone with its own
 * library (src/test/resources/library2.txt) opens the client's launcher entry, types 127.0.0.1 and
 * port 59000 and taps Connect (again every 2 s until a server answers), follows the server for
 * -Dseconds (default 45), then taps Disconnect. Every 250 ms it writes time, song file, playing and
 * position to target/sync-client.txt.
 * Run with: mvn -B -o test -Dtest=SyncClientRun (see README)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTest.PhoneMediaPlayer.class)
public class SyncClientRun {

	@Test
	public void follow() throws Exception {
		ShadowLog.stream = System.out;
		Host.install(System.getProperty("library", "src/test/resources/library2.txt"));
		// a fetched song is a placeholder file without an audio header: the player takes it as 10 minutes long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ActivityController<ClientActivity> screen = SyncTest.connectClient();
		ClientActivity client = screen.get();
		System.out.println("== " + SyncTest.text(client, R.id.tv_client_serveradress));
		SyncTest.Trace trace = new SyncTest.Trace("target/sync-client.txt");
		trace.until(() -> client.isFinishing(), Long.getLong("seconds", 45) * 1000);
		System.out.println("== " + SyncTest.text(client, R.id.tv_client_status) + " / " + SyncTest.text(client, R.id.tv_client_currentsong));
		System.out.println("== disconnect");
		shadowOf(client).clickMenuItem(R.id.menu_server_disconnect);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		trace.until(() -> client.isFinishing(), 2000);
		screen.pause().stop().destroy();
		trace.close();
		System.out.println("== client screen finished: " + client.isFinishing());
	}
}

/*
 * Drives the app's Sync server and client over loopback sockets, with the test playing the other
 * end of the line protocol by hand through connect, listen, send and next. Each test starts the
 * app's own side through its screens, then reads and writes newline-ended lines. idle moves both
 * real time and the main looper's clock, and await polls through idle, so socket threads and
 * main-thread handlers both get to run. PhoneMediaPlayer, installed by the class's Config, reports
 * a pending seek as the position. Trace and the static helpers are shared with the two-process
 * runs.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.network.client.ClientActivity;
import com.ixvivio.blackplayer.network.client.ClientNetworkHandler;
import com.ixvivio.blackplayer.network.client.ConnectActivity;
import com.ixvivio.blackplayer.network.server.ServerHandler;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.fragments.SlidingmenuListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Network sync (server and client), each side against the protocol spoken by the test over
 * loopback, then the protocol's rules. The sliding-menu and controller helpers here are also used
 * by the two-process run (SyncServerRun, SyncClientRun).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncTest.PhoneMediaPlayer.class)
public class SyncTest {
	/**
	 * The file must exist under external storage: the server test plays it, then compares the
	 * bytes it receives on the file port with the file's contents.
	 */
	static final String SONG = "/Music/The Loopbacks/Localhost Nights/01 Echo Request.mp3";

	@Test
	public void serverPageTellsClientsTheSongStateSeekAndSendsTheFile() throws Exception {
		ViewPagerActivity app = startPlayer("stubs/media/library.txt");
		tapMenu(app, "Sync");
		ListView clients = (ListView) app.findViewById(R.id.lv_speakrs_connected);
		ServiceController<ServerHandler> server = startService(ServerHandler.class);
		// Both sockets get a 10 s read timeout from connect, so a line that never comes fails the
		// test instead of hanging it.
		try (Socket file = connect(59001); Socket ctl = connect(59000)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream()));
			// One entry in the Sync page's list shows that the server has taken the control
			// connection.
			await(() -> clients.getAdapter().getCount() == 1);
			String path = Environment.getExternalStorageDirectory() + SONG;
			MusicHelpers.playSong(path);
			await(() -> MusicController.getInstance().isPlaying());
			// After playSong the test expects the new song's full path first, then a pause-state
			// line.
			assertEquals("type_statenewsong:" + path, next(in, null));
			assertEquals("type_statepause:", next(in, null));

			// Asks for the song on the file socket; readAll returns only once the server closes
			// its side after streaming the file.
			send(file, "type_song: ");
			assertArrayEquals(Files.readAllBytes(new File(path).toPath()), readAll(file.getInputStream()));

			// the client answers a delay probe 300 ms late: seeks sent to it then lead by that much more
			next(in, ctl);
			send(ctl, "type_getstate:");
			assertEquals("type_statepause:", next(in, null));
			// The seek is the number after the colon and must be at least local position + 400;
			// for example, local 2000 needs a seek of 2400 or more.
			int seek = Integer.parseInt(next(in, null).split(":")[1]);
			assertTrue(seek >= MusicController.getInstance().getSeek() + 500 - 100);

			// The local seek to 60000 is forwarded with a lead; the check accepts 60500 up to but
			// not including 61500, so 60800 passes.
			MusicController.getInstance().seekTo(60000);
			seek = Integer.parseInt(next(in, null).split(":")[1]);
			assertTrue("" + seek, seek >= 60500 && seek < 61500);
			// The test expects a local pause to be sent as type_stateplay.
			MusicController.getInstance().pause();
			assertEquals("type_stateplay:", next(in, null));

			// The disconnect comes from the client end; the list emptying shows that the server
			// dropped that client.
			send(ctl, "type_disconnect:type_disconnect");
			await(() -> clients.getAdapter().getCount() == 0);
		} finally {
			// onDestroy runs even when an assertion above has failed.
			server.destroy();
		}
	}

	@Test
	public void clientFetchesTheServersSongFollowsItAndDisconnects() throws Exception {
		String remote = "/srv/sdcard/Music/Far Away/01 Remote.mp3";
		String local = Environment.getExternalStorageDirectory() + "/Music/Far Away/01 Remote.mp3";
		// The fetched file lands at the same relative path under this phone's storage; the shadow
		// player needs MediaInfo for a source before it can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(200000, 0));
		// Here the test is the server: both ports listen before the client screen connects, and
		// each accept waits at most 10 s.
		try (ServerSocket fileServer = listen(59001); ServerSocket ctlServer = listen(59000)) {
			ActivityController<ClientActivity> screen = connectClient();
			ClientActivity client = screen.get();
			Socket file = fileServer.accept(), ctl = ctlServer.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream()));
			// Without pings the client drops the server (see serverDisconnectEndsTheClient).
			pingEverySecond(ctl);
			assertEquals("type_getstate:", next(in, null));
			// back from the background, the screen still listens once
			screen.pause().stop().restart().resume();
			// listening counts identical references, so 1 means the restart did not register the
			// activity in pcs a second time.
			assertEquals(1, listening(ClientNetworkHandler.getInstance(), "pcs", client));

			send(ctl, "type_statenewsong:" + remote);
			BufferedReader fileIn = new BufferedReader(new InputStreamReader(file.getInputStream()));
			// A new song path makes the client ask for the file with the line type_song: followed
			// by a space.
			assertEquals("type_song: ", fileIn.readLine());
			file.getOutputStream().write("remote song bytes".getBytes());
			// Half-closing ends the client's read of the file, after which the test expects the
			// file to be written locally and played.
			file.shutdownOutput();
			await(() -> MusicController.getInstance().isPlaying());
			assertEquals("remote song bytes", new String(Files.readAllBytes(new File(local).toPath())));
			assertEquals(local, MusicController.getInstance().getLastPath());

			// After the song arrives, the client asks for the state again.
			assertEquals("type_getstate:", next(in, null));
			send(ctl, "type_statepause:");
			send(ctl, "type_seek:30000");
			await(() -> MusicController.getInstance().getSeek() >= 30000);
			send(ctl, "type_stateplay:");
			// The test expects type_stateplay to leave the client not playing and showing the
			// server as paused.
			await(() -> !MusicController.getInstance().isPlaying() && text(client, R.id.tv_client_status).equals("Status: Server is Paused"));

			shadowOf(client).clickMenuItem(R.id.menu_server_disconnect);
			// The dialog's negative button is the one that disconnects and finishes the screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			await(() -> client.isFinishing());
			screen.pause().stop().destroy();
			String line;
			// Skips probes and any other lines until the disconnect line arrives; end of stream
			// gives null and fails the assertion.
			do {
				line = next(in, null);
			} while (line != null && !line.startsWith("type_disconnect"));
			assertEquals("type_disconnect:type_disconnect", line);
			// Both counts must be 0: the destroyed activity must be gone from the handler's pcs
			// and from the controller's observers.
			assertEquals(0, listening(ClientNetworkHandler.getInstance(), "pcs", client) + listening(MusicController.getInstance(), "observers", client));
		}
	}

	@Test
	public void serverDisconnectEndsTheClient() throws Exception {
		// The one-slot array lets the handler record an exception thrown on any thread; an
		// uncaught error on a background thread would not fail the test by itself.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// this phone's own Sync server holds the discovery port: the Connect screen works without discovery
		try (DatagramSocket discovery = new DatagramSocket(ConnectActivity.DISCOVERY_PORT);
				ServerSocket fileServer = listen(59001); ServerSocket ctlServer = listen(59000)) {
			ClientActivity client = connectClient().get();
			NotificationManager notifications = (NotificationManager) client.getSystemService(Context.NOTIFICATION_SERVICE);
			// The first notification names the address and port typed on the Connect screen.
			assertEquals("Connected to:127.0.0.1:59000", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
			// The file connection is accepted only so that the client can finish connecting.
			fileServer.accept();
			Socket ctl = ctlServer.accept();
			send(ctl, "type_disconnect:");
			await(() -> client.isFinishing());
			// Reading until null proves that the client closed the control connection.
			BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream()));
			while (in.readLine() != null) {
				// up to the end of the stream: the client has closed its side
			}

			// a server that stops pinging is dropped within two five-second checks
			ClientActivity again = connectClient().get();
			// Neither connection gets pings this time.
			fileServer.accept();
			ctlServer.accept();
			// await waits at most 300 × 50 ms, about 15 s, which covers two five-second checks.
			await(() -> again.isFinishing());
		}
		// Checked after the sockets close, so errors thrown on client threads while the client was
		// being dropped also count.
		assertNull(crash[0]);
	}

	/** A phone's player reports the target of a seek in progress as its position; Robolectric's, the old one. */
	@Implements(MediaPlayer.class)
	public static class PhoneMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected int getCurrentPosition() {
			// getPendingSeek is negative when no seek is pending; just after seekTo(30000), the
			// position reads 30000.
			return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
		}
	}

	/** For the two-process run: runs the phone and writes time, song file, playing and position every 250 ms. */
	static class Trace {
		/**
		 * Autoflush on println keeps the file complete up to its last line, even if the run is
		 * killed.
		 */
		final PrintWriter out;

		Trace(String file) throws Exception {
			out = new PrintWriter(new FileWriter(file), true);
		}

		void until(Callable<Boolean> done, long ms) throws Exception {
			// done is checked before each line, so a condition that is already true writes
			// nothing; otherwise each round writes one line and then idles 250 ms, until done or
			// until ms of real time pass.
			for (long end = System.currentTimeMillis() + ms; !done.call() && System.currentTimeMillis() < end;) {
				MusicController mc = MusicController.getInstance();
				out.println(System.currentTimeMillis() + "\t" + new File(mc.getLastPath()).getName() + "\t" + mc.isPlaying() + "\t" + mc.getSeek());
				for (int i = 0; i < 5; i++) {
					idle(50);
				}
			}
		}

		void run(long ms) throws Exception {
			// A condition that is never true runs the full time; run(2000) writes about 8 lines.
			until(() -> false, ms);
		}

		void close() {
			out.close();
		}
	}

	// ---- the app as a user taps it, and the phone's parts Robolectric leaves to the test

	static ViewPagerActivity startPlayer(String library) throws Exception {
		Host.install(library);
		// Set before the activity is built, so its setup sees the loopback network.
		loopbackWifi();
		return Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
	}

	/** The phone's Wi-Fi is on loopback, so the discovery broadcast goes to 127.255.255.255. */
	static void loopbackWifi() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	static void tapMenu(ViewPagerActivity app, String page) throws Exception {
		SlidingmenuListFragment menu = (SlidingmenuListFragment) app.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// The menu's adapter fills in after setup, so the code waits for it before searching.
		await(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 0);
		for (int i = 0; i < menu.getListAdapter().getCount(); i++) {
			// Matches by title; every item is cast to AbstractMusic.
			if (page.equals(((AbstractMusic) menu.getListAdapter().getItem(i)).getTitle())) {
				menu.getListView().performItemClick(null, i, i);
				// One 50 ms idle lets the page switch run on the main thread.
				idle(50);
				return;
			}
		}
		throw new AssertionError("no menu page " + page);
	}

	/** Does what Android does with the service that the app asked to start. */
	static <T extends Service> ServiceController<T> startService(Class<T> type) {
		Intent intent;
		do {
			// Takes queued start requests in order and discards the other services; when the queue
			// is empty, getNextStartedService returns null and getComponent throws.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		// Creates the service with that intent and delivers one start command, with flags 0 and
		// start id 1.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** The client's launcher entry: types 127.0.0.1 and the port, taps Connect, follows to ClientActivity. */
	static ActivityController<ClientActivity> connectClient() throws Exception {
		loopbackWifi();
		ActivityController<ConnectActivity> connectScreen = Robolectric.buildActivity(ConnectActivity.class).setup();
		Activity connect = connectScreen.get();
		idle(1100); // it searches the network for servers once a second
		((TextView) connect.findViewById(R.id.tv_connect_adress)).setText("127.0.0.1");
		((TextView) connect.findViewById(R.id.tv_connect_port)).setText("59000");
		// Up to 90 taps, each followed by up to 40 idles of 50 ms (2 s), so about 180 s in all;
		// both loops stop as soon as an activity start is queued.
		for (int i = 0; i < 90 && shadowOf(connect).peekNextStartedActivity() == null; i++) {
			connect.findViewById(R.id.btn_connect_connectTo).performClick(); // again, while no server answers
			for (int j = 0; j < 40 && shadowOf(connect).peekNextStartedActivity() == null; j++) {
				idle(50);
			}
		}
		// get consumes the intent that peek only looked at.
		Intent next = shadowOf(connect).getNextStartedActivity();
		// The Connect screen is torn down before the client screen is built.
		connectScreen.pause().stop().destroy();
		ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class, next).setup();
		// Delivers the service start that the app requested while the client screen was set up.
		startService(ClientNetworkHandler.class);
		return client;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the phone for ms of real time: its clock moves on and its main thread does its work. */
	static void idle(long ms) throws InterruptedException {
		// Sleeping lets socket threads work in real time; idleFor then advances the looper clock
		// by the same amount, so delayed work due within ms runs.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds of 50 ms, about 15 s; the final call checks again, so a condition met
		// in the last round still passes.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			idle(50);
		}
		assertTrue("timed out", condition.call());
	}

	static Socket connect(int port) throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		s.setSoTimeout(10000);
		return s;
	}

	static ServerSocket listen(int port) throws Exception {
		// Backlog of 5, bound to the loopback address only; accept waits at most 10 s.
		ServerSocket s = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		s.setSoTimeout(10000);
		return s;
	}

	static void send(Socket s, String line) throws Exception {
		OutputStream out = s.getOutputStream();
		// Each protocol message is one line ended by a newline.
		out.write((line + "\n").getBytes());
		out.flush();
	}

	/** Next protocol line; delay probes are answered on probeReply (300 ms late) and, if so, returned. */
	static String next(BufferedReader in, Socket probeReply) throws Exception {
		while (true) {
			String line = in.readLine();
			// A null (end of stream) or a line that is not a probe is returned; with probeReply
			// null, probes are skipped.
			if (line == null || !line.startsWith("type_measuredelay")) {
				return line;
			}
			if (probeReply != null) {
				// The reply is the probe's number minus 300; type_measuredelay:1000 gets
				// type_measuredelay:700.
				send(probeReply, "type_measuredelay:" + (Long.parseLong(line.split(":")[1]) - 300));
				return line;
			}
		}
	}

	/** The server's delay probe, which also tells the client that the server is alive. */
	static void pingEverySecond(Socket ctl) {
		// The loop ends at the first failed send, for example once the socket closes; as a daemon
		// thread it does not keep the JVM running.
		Thread pings = new Thread(() -> {
			try {
				while (true) {
					send(ctl, "type_measuredelay:0");
					Thread.sleep(1000);
				}
			} catch (Exception closed) {
			}
		});
		pings.setDaemon(true);
		pings.start();
	}

	static long listening(Object owner, String field, Object listener) {
		// Reads the owner's PropertyChangeSupport field by name through reflection, private or
		// not.
		PropertyChangeSupport support = ReflectionHelpers.getField(owner, field);
		return Arrays.stream(support.getPropertyChangeListeners()).filter(l -> l == listener).count();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		// Copies in 1 KB chunks until read returns -1 at end of stream.
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}

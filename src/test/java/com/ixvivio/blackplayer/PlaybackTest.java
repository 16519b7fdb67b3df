/*
 * Drives the music player through Robolectric from app launch: each test calls start() to release
 * the shared MusicController, clear the static song caches, install a catalogue and build
 * ViewPagerActivity, then plays the first few catalogue songs and checks the controller, the
 * views, the service and the widgets. Time moves in two ways: settle() sleeps real time so
 * background tasks finish and then runs what they posted to the main looper, while advance() moves
 * the looper's clock so the shadow MediaPlayer plays songs forward. The fields activity, mc and
 * songs are filled by launch() and read by every helper, so helpers only work after start() or
 * launch(). Tests that restart the app call release() and launch() again, which builds a new
 * activity on the same stored data.
 */
package com.ixvivio.blackplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.MusicService;
import com.ixvivio.blackplayer.player.activities.SearchActivity;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.fragments.NowPlayingFragment;
import com.ixvivio.blackplayer.player.fragments.QueueFragment;
import com.ixvivio.blackplayer.player.util.widget.BigPlayerWidgetProvider;
import com.ixvivio.blackplayer.player.util.widget.FancyWidgetProvider;
import com.ixvivio.blackplayer.player.util.widget.PlayerWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playback jobs from the app's start on the catalogue of -Dlibrary (default
 * stubs/media/library.txt; run again with -Dlibrary=src/test/resources/library2.txt), with
 * Robolectric's MediaPlayer as the audio device: its songs play in real time on the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The activity built by the latest launch(); every view lookup such as text(), pager() and the
	 * click helpers reads from it.
	 */
	ViewPagerActivity activity;
	/**
	 * Read from getInstance() again at the end of each launch(), so after a release() it refers to
	 * the controller the relaunched app uses.
	 */
	MusicController mc;
	/**
	 * Catalogue songs in id order: index i holds the song with id i + 1, because launch() fills it
	 * from id 1 up to the first id with no song. Tests play prefixes of it and compare ids and
	 * titles against it.
	 */
	List<Song> songs = new ArrayList<Song>();

	/** Starts the app on the catalogue, as the start command does, with a fresh controller. */
	ViewPagerActivity start() throws Exception {
		// Releasing the controller and clearing the static song caches comes before installing the
		// catalogue, so no queue or cached song left by an earlier test decides this test's
		// results.
		MusicController.getInstance().release();
		MusicHelpers.clearAllCaches();
		// The catalogue path comes from the library system property, so the same tests run against
		// either catalogue file.
		Host.install(System.getProperty("library", "stubs/media/library.txt"));
		return launch();
	}

	ViewPagerActivity launch() throws Exception {
		// Clearing the handler first lets the loop below detect the moment the app's start work
		// sets a new one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// setup() runs create, start and resume, so the activity's views exist once it returns.
		activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		// The start's background work ends by installing the app's crash handler.
		for (int i = 0; i < 100 && Thread.getDefaultUncaughtExceptionHandler() == null; i++) {
			// At most 100 settles, about 100 × 8 × 40 ms = 32 s of sleeping; if no handler appears
			// by then the test goes on anyway.
			settle();
		}
		mc = MusicController.getInstance();
		songs.clear();
		// Ids are probed upward from 1 and the scan stops at the first id with no song, so songs
		// holds one unbroken run of ids; getSongForID is called twice per id, once to test and
		// once to add.
		for (int id = 1; MusicHelpers.getSongForID(id, activity) != null; id++) {
			songs.add(MusicHelpers.getSongForID(id, activity));
		}
		return activity;
	}

	/** Lets the background tasks finish and runs what they post to the main thread. */
	static void settle() throws InterruptedException {
		// Eight rounds of a 40 ms sleep and a main-looper idle, about 320 ms in all, give
		// background work time to finish on its own thread and then run the results it posted to
		// the main thread.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper();
		}
	}

	static void advance(int ms) {
		// Moves the main looper's clock forward by ms and runs everything that falls due, which is
		// what advances the shadow MediaPlayer's position and fires its completions; no real time
		// passes.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	void play(int count) throws Exception {
		// count must not exceed songs.size(). The settle lets the queue's background work finish
		// before the caller checks the controller.
		MusicHelpers.playSongList(activity, songs.subList(0, count));
		settle();
	}

	Song current() {
		return MusicHelpers.getSongForID(mc.getCurrentSongID(), activity);
	}

	String text(int id) {
		// Throws ClassCastException if the view with that id is not a TextView, and
		// NullPointerException if no view has that id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The music service as the system starts it on the app's startService. */
	MusicService service() throws Exception {
		// Takes the next service-start intent Robolectric recorded; the assertion fails if the app
		// started no service or started a different one first.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
		// Builds the service from that same intent and delivers one start command with flags 0 and
		// start id 1, so the service sees the start the app asked for.
		return Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		// The app installs its crash handler, which exits the JVM; the test JVM must not.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Checks the Now Playing page end to end: title, artist and cover, the seek bar following
	 * playback, pause holding the position, next and previous, and a seek near the end whose
	 * completion moves on to the second song.
	 */
	@Test
	public void nowPlayingPlaysAList() throws Exception {
		start();
		play(3);
		activity.switchContent("Now Playing");
		settle();
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(0).getTitle(), text(R.id.tv_controller_songtitle));
		assertEquals(songs.get(0).getArtist(), text(R.id.tv_controller_artisttitle));
		assertNotNull(((ImageView) activity.findViewById(R.id.img_controller_album)).getDrawable());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.progressbar_musicbar);
		advance(30000);
		Thread.sleep(1100);
		ShadowLooper.idleMainLooper();
		// Progress is in milliseconds: after 30 s of playback the bar must read at least 30000.
		assertTrue(bar.getProgress() >= 30000);

		View playButton = activity.findViewById(R.id.btn_music_play);
		playButton.performClick();
		assertFalse(mc.isPlaying());
		int pausedAt = mc.getSeek();
		// Five seconds pass on the clock while paused; the resumed seek must still match the
		// paused one within 50 ms, so a paused player does not advance.
		advance(5000);
		playButton.performClick();
		assertTrue(mc.isPlaying());
		assertEquals(pausedAt, mc.getSeek(), 50);

		activity.findViewById(R.id.btn_music_next).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(1).getTitle(), text(R.id.tv_controller_songtitle));
		activity.findViewById(R.id.btn_music_prev).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());

		// Page 0 of the pager's adapter is the Now Playing fragment; instantiateItem returns it so
		// the test can call its seek-bar callback directly.
		NowPlayingFragment nowPlaying = (NowPlayingFragment) pager().getAdapter().instantiateItem(pager(), 0);
		int duration = mc.getDuration();
		// Setting the progress alone is not checked as a seek; the value reaches the controller
		// through onStopTrackingTouch, as when a finger lifts off the bar.
		bar.setProgress(duration - 2000);
		nowPlaying.onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper();
		assertEquals(duration - 2000, mc.getSeek(), 50);
		// 2.5 s of play from 2 s before the end passes the end by 0.5 s, so the first song
		// completes and the second plays.
		advance(2500);
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(1).getTitle(), text(R.id.tv_controller_songtitle));
	}

	android.support.v4.view.ViewPager pager() {
		// Finds the pager by the string-hash id the activity gives it.
		return (android.support.v4.view.ViewPager) activity.findViewById("VP".hashCode());
	}

	/** Plays to the end of the current song. */
	void finishSong() {
		// Advances by the remaining time plus a 100 ms margin: with a duration of 180000 and a
		// seek of 30000 the clock moves 150100 ms, just past the completion.
		advance(mc.getDuration() - mc.getSeek() + 100);
	}

	/**
	 * With repeat off, two completions on a two-song queue end with playback stopped on the first
	 * song at seek 0; with repeat on, two more completions wrap around and playback continues on
	 * the first song.
	 */
	@Test
	public void repeatAllStartsTheListAgainAndWithoutRepeatItStopsPausedAtTheFirstSong() throws Exception {
		start();
		play(2);
		mc.setEnableRepeat(false);
		finishSong();
		finishSong();
		assertFalse(mc.isPlaying());
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		assertEquals(0, mc.getPausedSeek());

		mc.setEnableRepeat(true);
		mc.play();
		finishSong();
		finishSong();
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
	}

	@Test
	public void repeatOneReplaysTheSong() throws Exception {
		// The repeat mode preference is written before start(), and the assertion after start()
		// shows the controller took it as REPEATMODE_ONE.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("repeat_mode", "Repeat One").commit();
		start();
		assertEquals(MusicController.REPEATMODE_ONE, mc.getRepeatMode());
		play(2);
		finishSong();
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		// A seek under 1000 ms means the first song started again from its beginning instead of
		// moving on.
		assertTrue(mc.getSeek() < 1000);
		// The last song of the queue replays too.
		mc.nextSong();
		// Lets the background work of moving to the last song finish before its completion is
		// played out.
		settle();
		finishSong();
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
	}

	@Test
	public void gaplessHandsOverToThePreparedNextPlayer() throws Exception {
		// The gapless preference is written before start(), like the repeat mode in the test
		// above.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("gapless_playback", true).commit();
		final List<android.media.MediaPlayer> players = new ArrayList<android.media.MediaPlayer>();
		// Records each MediaPlayer the shadow creates, in creation order, so the test can take the
		// last one made, which holds the prepared next song.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		start();
		play(3);
		// The next player holds the second song, prepared while the first plays.
		android.media.MediaPlayer next = players.get(players.size() - 1);
		// PREPARED means the second song is loaded and ready while the first still plays.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(next).getState());
		// At the first song's end the framework starts the linked next player (the shadow has no
		// such link, so the test does what the framework does).
		advance(mc.getDuration() - mc.getSeek() - 10);
		next.start();
		// MEDIA_INFO_STARTED_AS_NEXT is the info code the framework sends when a linked next
		// player starts; the assertions check that the second song becomes current and playing and
		// that the third becomes the next song.
		shadowOf(next).invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(2).getId(), mc.getNextSongID());
		// One more second of play must leave the second song current, so nothing left from the
		// first player moves the queue on.
		advance(1000);
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
	}

	/**
	 * Shuffling the whole catalogue keeps the playing song current; the queue is compared as a set
	 * and by size, so the same ids remain and the count does not change.
	 */
	@Test
	public void shuffleKeepsTheCurrentSongAndTheSameSongsQueued() throws Exception {
		start();
		play(songs.size());
		List<Integer> before = ids(mc.getPlayQueueAsIdArray());
		mc.shufflePlayQueue();
		List<Integer> after = ids(mc.getPlayQueueAsIdArray());
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		assertEquals(new java.util.TreeSet<Integer>(before), new java.util.TreeSet<Integer>(after));
		assertEquals(before.size(), after.size());
	}

	/**
	 * Boxes an int array into a list so that queues can be compared with equals and reversed.
	 */
	static List<Integer> ids(int[] a) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i : a) l.add(i);
		return l;
	}

	/** The upcoming songs, next first. */
	List<Integer> upcoming() {
		// The id array lists the queue last song first, so reversing it puts the next song at
		// index 0.
		List<Integer> l = ids(mc.getPlayQueueAsIdArray());
		java.util.Collections.reverse(l);
		return l;
	}

	@Test
	public void emptyQueueAndAMissingFileStopWithoutCrashing() throws Exception {
		start();
		assertTrue(mc.isEmpty());
		// On an empty queue, play, next and previous all return false instead of throwing.
		assertFalse(mc.play());
		assertFalse(mc.nextSong());
		assertFalse(mc.previousSong());
		// The mini-player's play handler is called directly; it must leave playback stopped and
		// the mini-controller hidden.
		activity.playerPlayOnClick(activity.findViewById(R.id.btn_miniplayer_play));
		assertFalse(mc.isPlaying());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_minicontroller).getVisibility());

		// The second song's file is gone: the device's MediaPlayer refuses it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(songs.get(1).getData()),
				new FileNotFoundException(songs.get(1).getData()));
		// With the second song's file refused, moving to it leaves the player stopped; the
		// following nextSong passes it and the third song plays.
		play(3);
		mc.nextSong();
		ShadowLooper.idleMainLooper();
		assertFalse(mc.isPlaying());
		mc.nextSong();
		ShadowLooper.idleMainLooper();
		assertTrue(mc.isPlaying());
		assertEquals(songs.get(2).getId(), mc.getCurrentSongID());
	}

	@Test
	public void queueTabReordersRemovesShufflesRepeatsAndSaves() throws Exception {
		// Five songs are queued; a, b, c and d below are the ids of the four upcoming ones.
		start();
		play(5);
		activity.switchContent("Now Playing");
		settle();
		QueueFragment queue = (QueueFragment) pager().getAdapter().instantiateItem(pager(), 1);
		int a = songs.get(1).getId(), b = songs.get(2).getId(), c = songs.get(3).getId(), d = songs.get(4).getId();
		// Rows count the playing song as row 0, so moving row 3 (c) to row 1 gives c, a, b, d.
		queue.drop(3, 1);
		assertEquals(Arrays.asList(c, a, b, d), upcoming());
		// The expected c, b, d shows that row 0, the playing song, is neither moved nor removed,
		// and that remove(2) takes out a.
		queue.drop(0, 2);
		queue.remove(0);
		queue.remove(2);
		assertEquals(Arrays.asList(c, b, d), upcoming());
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());

		// On a first start the Repeat box and the player agree: no repeat.
		android.widget.CheckBox repeatBox = (android.widget.CheckBox) activity.findViewById(R.id.chbx_playqueue_repeatlist);
		assertFalse(repeatBox.isChecked());
		assertFalse(mc.isRepeatingPlaylist());
		repeatBox.performClick();
		boolean repeat = mc.isRepeatingPlaylist();
		// The preference is read with the opposite of the controller's flag as the default, so a
		// missing key fails the check as surely as a mismatch does.
		assertEquals(repeat, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("player_repeat", !repeat));

		activity.findViewById(R.id.btn_playqueu_shuffle).performClick();
		// The queue tab's shuffle keeps the same upcoming songs, compared as sets.
		assertEquals(new java.util.HashSet<Integer>(Arrays.asList(c, b, d)), new java.util.HashSet<Integer>(upcoming()));

		settle();
		activity.findViewById(R.id.btn_playqueue_saveplayqueu).performClick();
		// Saving the queue opens a dialog; only that it appears is checked.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.list_playqueue);
		// With the playing song as row 0, list position 2 is the second upcoming song, and tapping
		// it must make that song current.
		int second = upcoming().get(1);
		list.performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(second, mc.getCurrentSongID());
	}

	/**
	 * After 30 s, a pause and play, and 30 s more, tapping row 0, the playing song, must not
	 * restart it: the seek stays at 60000 ms or more.
	 */
	@Test
	public void tappingTheCurrentSongAfterAResumeKeepsItsPosition() throws Exception {
		start();
		play(3);
		activity.switchContent("Now Playing");
		settle();
		advance(30000);
		mc.pause();
		mc.play();
		advance(30000);
		assertFalse(mc.isPaused());
		((android.widget.ListView) activity.findViewById(R.id.list_playqueue)).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(mc.getSeek() >= 60000);
	}

	@Test
	public void miniPlayerShowsTheSongAndItsSmartQueueSkipsAhead() throws Exception {
		start();
		play(4);
		settle();
		View mini = activity.findViewById(R.id.layout_minicontroller);
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals(songs.get(0).getTitle(), text(R.id.tv_miniplayer_song));

		activity.findViewById(R.id.btn_miniplayer_play).performClick();
		assertFalse(mc.isPlaying());
		activity.findViewById(R.id.btn_miniplayer_play).performClick();
		assertTrue(mc.isPlaying());
		activity.findViewById(R.id.btn_miniplayer_next).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(1).getTitle(), text(R.id.tv_miniplayer_song));
		activity.findViewById(R.id.btn_miniplayer_prev).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(0).getTitle(), text(R.id.tv_miniplayer_song));

		// Drag up to show the smart queue, right two steps, lift: skips to the third song.
		settle();
		// The drag is measured in dp and scaled by the display density: 61 dp up and 15 dp per
		// sideways step, so at density 1.5 that is 91.5 px up and 22.5 px per step.
		float step = 15 * activity.getResources().getDisplayMetrics().density;
		float up = 61 * activity.getResources().getDisplayMetrics().density;
		touch(mini, MotionEvent.ACTION_DOWN, 100, 200);
		touch(mini, MotionEvent.ACTION_MOVE, 100, 200 - up);
		touch(mini, MotionEvent.ACTION_MOVE, 100 + step, 200 - up);
		touch(mini, MotionEvent.ACTION_MOVE, 100 + 2 * step, 200 - up);
		// Two steps right from the first song show the third song's title before the finger lifts;
		// lifting then plays it.
		assertEquals(songs.get(2).getTitle(), text(R.id.tv_smartqueue_title));
		touch(mini, MotionEvent.ACTION_UP, 100 + 2 * step, 200 - up);
		ShadowLooper.idleMainLooper();
		assertEquals(songs.get(2).getId(), mc.getCurrentSongID());
		assertTrue(mc.isPlaying());

		// A tap opens Now Playing.
		touch(mini, MotionEvent.ACTION_DOWN, 100, 200);
		// A down and an up at the same point, with no move between, is the tap.
		touch(mini, MotionEvent.ACTION_UP, 100, 200);
		assertEquals("Now Playing", ViewPagerActivity.currentPage);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event is recycled after dispatch
		// because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A pause saves the queue, the seek and the position in the queue; a relaunch must bring back
	 * the second song, paused at that seek, with the third and fourth upcoming.
	 */
	@Test
	public void queuePositionAndSeekAreSavedOnPauseAndRestoredAtTheNextStart() throws Exception {
		start();
		service();
		play(4);
		mc.nextSong();
		ShadowLooper.idleMainLooper();
		advance(42000);
		mc.pause();
		// The pause starts the background save of the four-song queue; waiting for it makes sure
		// the relaunch reads the finished save.
		waitForSavedQueue(4);
		int seek = mc.getPausedSeek();

		// The next start: a new process has a new, empty controller.
		mc.release();
		launch();
		assertFalse(mc.isPlaying());
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		assertEquals(seek, mc.getPausedSeek());
		assertEquals(Arrays.asList(songs.get(2).getId(), songs.get(3).getId()), upcoming());
		// Position 2 in the queue, with the second catalogue song current, the same song the
		// current-id check above expects.
		assertEquals(2, mc.getQueuePosition());
		mc.play();
		ShadowLooper.idleMainLooper();
		// Playing resumes from the restored seek, within 50 ms.
		assertEquals(seek, mc.getSeek(), 50);
	}

	/**
	 * Waits for the app's background save of the queue playlist with this many songs, then for
	 * every save still queued on AsyncTask's serial executor (an earlier save may match the size).
	 */
	void waitForSavedQueue(int size) throws InterruptedException {
		// First waits, up to 50 settles or about 16 s, until the saved queue playlist exists with
		// size songs.
		for (int i = 0; i < 50 && (savedQueue() == null || savedQueue().size() != size); i++) {
			settle();
		}
		// Then a marker task goes onto the serial executor; that executor runs its tasks one at a
		// time in order, so the countdown shows every save queued before the marker has finished.
		CountDownLatch saved = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
		for (int i = 0; i < 100 && saved.getCount() > 0; i++) {
			settle();
		}
		// The last settle runs what those saves posted to the main thread.
		settle();
	}

	List<Song> savedQueue() {
		// Returns null when no queue playlist has been saved, otherwise the songs it holds.
		com.ixvivio.blackplayer.music.Playlist p = PlaylistHelpers.getPlaylistWithoutMembersByExactName(activity, "BlackPlayer Queue");
		return p == null ? null : PlaylistHelpers.getSongsForPlaylist(activity, p.getId());
	}

	@Test
	public void anEmptySavedQueueRestoresNothing() throws Exception {
		start();
		service();
		play(1);
		// Clearing the queue and then pausing saves an empty queue playlist; the relaunch must
		// then leave the controller empty and the mini-controller hidden.
		mc.clearPlayQueue();
		mc.pause();
		waitForSavedQueue(0);
		assertEquals(0, savedQueue().size());
		mc.release();
		launch();
		assertTrue(mc.isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_minicontroller).getVisibility());
	}

	/**
	 * Checks the service's notification and remote-control metadata, the notification's actions,
	 * media buttons, the noisy-audio broadcast, phone calls under both call settings, and that a
	 * destroyed service posts no notification.
	 */
	@Test
	public void notificationRemoteControlsMediaButtonsAndPhoneCalls() throws Exception {
		start();
		MusicService service = service();
		play(3);
		settle();
		// The expanded view of the service's last foreground notification is inflated to read the
		// song title it shows.
		android.app.Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		TextView title = (TextView) n.bigContentView.apply(activity, null).findViewById(R.id.tv_notification_songtitle);
		assertEquals(songs.get(0).getTitle(), title.getText().toString());
		// The remote control client is reached through private fields by reflection; its metadata
		// bundle is keyed by the string form of each MediaMetadataRetriever key.
		Object remote = org.robolectric.util.ReflectionHelpers.getField(service, "mRemoteControlClientCompat");
		android.media.RemoteControlClient client = org.robolectric.util.ReflectionHelpers.callInstanceMethod(remote, "getActualRemoteControlClient");
		android.os.Bundle meta = org.robolectric.util.ReflectionHelpers.getField(client, "mMetadata");
		assertEquals(songs.get(0).getTitle(), meta.getString(String.valueOf(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE)));

		// send() fires the broadcast PendingIntent the app made for each notification action.
		send("com.ixvivio.syncspeakr.action_next");
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		// The refreshed notification keeps its buttons.
		settle();
		org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		n = notifications.getNotification(590144);
		assertTrue(n.bigContentView.apply(activity, null).findViewById(R.id.btn_notification_next).hasOnClickListeners());
		send("com.ixvivio.syncspeakr.action_prev");
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		// The same pause action toggles: the first send pauses and the second resumes.
		send("com.ixvivio.syncspeakr.action_pause");
		assertFalse(mc.isPlaying());
		send("com.ixvivio.syncspeakr.action_pause");
		assertTrue(mc.isPlaying());
		// The notification's refreshes for the play finish before Stop.
		settle();
		send("com.ixvivio.syncspeakr.action_stop");
		assertFalse(mc.isPlaying());
		settle();
		// After Stop the notification with that id has been removed.
		assertNull(notifications.getNotification(590144));

		// Media buttons still work after Stop: play-pause starts playback again.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(mc.isPlaying());
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		// The audio-becoming-noisy broadcast, sent when audio output would switch to the speaker,
		// pauses playback.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ShadowLooper.idleMainLooper();
		assertFalse(mc.isPlaying());

		mc.play();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With the default call setting, a ringing call pauses playback and the return to idle
		// resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(mc.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mc.isPlaying());
		// With phonecall_behavior set to Pause music., the end of the call no longer resumes
		// playback.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("phonecall_behavior", "Pause music.").commit();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(mc.isPlaying());

		// A destroyed service shows no notification for the next song.
		settle();
		service.onDestroy();
		mc.nextSong();
		settle();
		assertNull(notifications.getNotification(590144));
	}

	void send(String action) throws Exception {
		// FLAG_NO_CREATE returns null unless the app already made a matching broadcast
		// PendingIntent with request code 0, so the assertion proves the action was registered.
		PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(action, null), PendingIntent.FLAG_NO_CREATE);
		assertNotNull(action, pi);
		pi.send();
		ShadowLooper.idleMainLooper();
	}

	void mediaButton(int key) {
		// Each key is sent as a down and then an up broadcast, as a physical button press is.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The first menu key press with no binding opens a dialog of choices; choosing Next Track
	 * binds the key without running it, so the song stays the first, and the next press skips to
	 * the second song; the search key starts SearchActivity.
	 */
	@Test
	public void menuKeyAsksForABindingThenRunsItAndTheSearchKeyOpensSearch() throws Exception {
		start();
		play(3);
		key(KeyEvent.KEYCODE_MENU);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String[] bindings = activity.getResources().getStringArray(R.array.menu_bindings);
		int next = Arrays.asList(bindings).indexOf("Next Track");
		shadowOf(dialog).clickOnItem(next);
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());

		key(KeyEvent.KEYCODE_SEARCH);
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	void key(int code) {
		// Dispatched through the activity as a down and an up, then the looper runs what the
		// handlers posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Calls the crash handler the app installed and checks that it exits with status 2, schedules
	 * an alarm to restart ViewPagerActivity, and saves the queue from the playing song with the
	 * current seek, which a relaunch then restores.
	 */
	@Test
	public void aCrashSavesTheQueueAndSchedulesTheRestart() throws Exception {
		start();
		service();
		play(4);
		// A pause while the second song plays saves its place in the queue.
		mc.nextSong();
		ShadowLooper.idleMainLooper();
		mc.pause();
		waitForSavedQueue(4);
		mc.play();
		advance(20000);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A SecurityManager that throws on exit turns the handler's exit into a catchable
		// SecurityException instead of ending the test JVM; checkPermission is overridden to
		// refuse nothing else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new RuntimeException("test crash"));
		} catch (SecurityException exited) {
			assertEquals("exit 2", exited.getMessage());
		} finally {
			// Removing the manager in finally restores normal exits even if the handler throws
			// something else.
			System.setSecurityManager(null);
		}
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The restart is the next scheduled alarm, and its PendingIntent's saved intent names
		// ViewPagerActivity.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ViewPagerActivity.class.getName(), restart.getComponent().getClassName());
		List<Song> saved = savedQueue();
		// The playing song comes first, then the rest of the queue in its order.
		assertEquals(3, saved.size());
		// Four songs were queued and the second was playing, so the save holds three songs
		// starting at the second.
		assertEquals(songs.get(1).getTitle(), saved.get(0).getTitle());
		assertEquals(songs.get(2).getTitle(), saved.get(1).getTitle());
		// The seek is saved as an int preference: the second song started near 0 and played 20 s
		// after the resume, so about 20000 ms, within 500 ms.
		int seek = PreferenceManager.getDefaultSharedPreferences(activity).getInt("com.ixvivio.syncspeakr.saved_seek", 0);
		assertEquals(20000, seek, 500);

		// The restart brings back the song that was playing, at its seek.
		mc.release();
		launch();
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		assertEquals(seek, mc.getPausedSeek());
	}

	/**
	 * Three widget providers show the playing song; after the service is told the app's screens
	 * are hidden, each widget's buttons change songs and toggle pause.
	 */
	@Test
	public void widgetsShowTheSongAndTheirButtonsControlPlayback() throws Exception {
		start();
		MusicService service = service();
		play(3);
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(activity));
		// createWidget runs each provider's update, so the widgets show the playing song straight
		// away.
		int small = home.createWidget(PlayerWidgetProvider.class, R.layout.widget_miniplayer);
		int big = home.createWidget(BigPlayerWidgetProvider.class, R.layout.widget_bigplayer);
		int fancy = home.createWidget(FancyWidgetProvider.class, R.layout.widget_extramini);
		assertEquals(songs.get(0).getTitle(), widgetText(home, small));
		assertEquals(songs.get(0).getTitle(), widgetText(home, big));
		assertNotNull(((ImageView) home.getViewFor(fancy).findViewById(R.id.img_widget_songtitle)).getDrawable());

		// The system tells the service when the app's screens are hidden; then song changes reach the widgets.
		service.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		press(PlayerWidgetProvider.class, "ACTION_NEXT");
		assertEquals(songs.get(1).getId(), mc.getCurrentSongID());
		settle();
		assertEquals(songs.get(1).getTitle(), widgetText(home, small));
		assertEquals(songs.get(1).getTitle(), widgetText(home, big));
		press(BigPlayerWidgetProvider.class, "ACTION_PREV_BIG");
		assertEquals(songs.get(0).getId(), mc.getCurrentSongID());
		press(FancyWidgetProvider.class, "ACTION_PAUSE");
		assertFalse(mc.isPlaying());
		press(PlayerWidgetProvider.class, "ACTION_PAUSE");
		assertTrue(mc.isPlaying());
	}

	String widgetText(ShadowAppWidgetManager home, int id) {
		// Reads the song title view of one widget's inflated layout.
		return ((TextView) home.getViewFor(id).findViewById(R.id.tv_widget_songtitle)).getText().toString();
	}

	void press(Class<?> widget, String action) throws Exception {
		// Pause buttons use request code 0 and other buttons 1; with FLAG_NO_CREATE the lookup
		// finds the PendingIntent the provider made, or null when none matches.
		int code = action.startsWith("ACTION_PAUSE") ? 0 : 1;
		PendingIntent button = PendingIntent.getBroadcast(activity, code, new Intent(activity, widget).setAction(action),
				PendingIntent.FLAG_NO_CREATE);
		assertNotNull(action, button);
		// The device delivers the explicit broadcast to the named provider only (Robolectric would
		// also hand it to the other provider whose filter has the same action).
		((android.content.BroadcastReceiver) widget.newInstance()).onReceive(activity, shadowOf(button).getSavedIntent());
		ShadowLooper.idleMainLooper();
	}
}

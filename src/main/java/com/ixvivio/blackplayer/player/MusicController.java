package com.ixvivio.blackplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller for the MediaPlayer
 */

@SuppressLint("NewApi")
public final class MusicController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener{
	public static final int INVALID_SEEK = -1;
	private static volatile MusicController instance;

	public static final String tag = "MusicController";

	/**
	 * Strings for convenience with PropertyChangeListener
	 */
	public static final String
	SONG_CHANGED = "SongChanged", 
	STATE_CHANGED = "StateChanged",
	MUSIC_PLAYING = "Playing", 
	MUSIC_ENDED = "MusicEnded", 
	MUSIC_PAUSED = "Paused", 
	ERROR_LOADING = "ErrorLoading",
	PLAYQUEUE_CHANGED = "PlayQueueChanged", 
	SEEK_CHANGED = "SeekChanged", 
	FAVORITES_CHANGED = "FavoritesChanged";

	private MediaPlayer player = null;
	private MediaPlayer nextPlayer = null;
	private boolean gapless = false;

	private boolean isMediaPlayerLoading = false;
	private int pausedSeek = INVALID_SEEK;
	private boolean repeatPlayList = false;
	private boolean hasAudioFocus = false;
	
	private boolean skipNext = false;
	
	private float maxLeftVolume = 1.0f, maxRightVolume = 1.0f;

	public static final int REPEATMODE_ALL = 1, REPEATMODE_ONE = 2;

	private int repeatMode = REPEATMODE_ALL;

	/**
	 * This map is concurrent because several readers, such as getIDForPath and getPlayList, access
	 * it without mStateLock.
	 */
	private final Map<String, Integer> pathToIdMap = new ConcurrentHashMap<String, Integer>();
	private Stack<String> playStack = new Stack<String>();
	/**
	 * Used with PropertyChangeListeners support
	 */
	private final PropertyChangeSupport observers = new PropertyChangeSupport(
			this);

	/**
	 * Used for playing previous song!
	 */
	private Stack<String> historyStack = new Stack<String>();
	/**
	 * Is the Service running?
	 */
	private boolean isServiceRunning = false;
	/**
	 * AudioManager
	 */
	private AudioManager am;

	private MusicController() {
		hasAudioFocus = false;
	}

	/**
	 * This is double-checked lazy creation. release() sets instance back to null.
	 */
	public static MusicController getInstance() {
		if (instance == null) {
			synchronized (MusicController.class) {
				if (instance == null) {
					instance = new MusicController();
				}
			}
		}
		return instance;
	}

	private final Object mStateLock = new Object();
	private boolean nextPlayerReady;

	/**
	 * Plays the next song in the play queue.
	 * <p>
	 * Triggers a property change in the form of: <b>SONG_CHANGED, null,
	 * songID</b>
	 * <p>
	 * Triggers a property change in the form of: <b>STATE_CHANGED,
	 * null, MUSIC_PLAYING</b>
	 * <p>
	 * Triggers a property change in the from of: <b>PLAYQUEUE_CHANGED</b>
	 * 
	 * @return true if it could play
	 */

	public boolean play() {
		synchronized (mStateLock) {
			start = java.lang.System.currentTimeMillis();
			try {
				if (player == null) {
					isMediaPlayerLoading = true;
					player = new MediaPlayer();

					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setOnInfoListener(this);
					player.setOnErrorListener(this);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					// New players take the stored volumes so that setMaxVolumes settings survive
					// player creation.
					player.setVolume(maxLeftVolume, maxRightVolume);

					this.hasAudioFocus = false;
				}

				if (playStack.isEmpty() && pausedSeek == INVALID_SEEK) {
					return false;
				}

				// An INVALID_SEEK value means nothing is paused, so the next queued song is popped
				// and prepared asynchronously; onPrepared starts it. Otherwise playback resumes at
				// the stored position.
				if (pausedSeek == INVALID_SEEK) {
					isMediaPlayerLoading = true;
					player.reset();
					final String nextPath = popNextSong();
					if (nextPath != null && !nextPath.isEmpty()) {

						player.setDataSource(nextPath);
						player.prepareAsync();
					} else {
						return false;
					}
				} else {
					player.seekTo(pausedSeek);
					if (am != null && !hasAudioFocus) {

						int result = this.am.requestAudioFocus(this,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							Log.v(tag, "AudioFocus GRANTED");
							hasAudioFocus = true;
							this.player.start();
							if (!historyStack.isEmpty()) {
								observers.firePropertyChange(SONG_CHANGED,
										null, pathToIdMap.get(historyStack
												.peek()));
								observers.firePropertyChange(STATE_CHANGED,
										null, MUSIC_PLAYING);
							}
						}
					} else {
						this.player.start();
						try {
							if (!historyStack.isEmpty()) {
								observers.firePropertyChange(SONG_CHANGED,
										null, pathToIdMap.get(historyStack
												.peek()));
							} else {
								Log.e(tag, "historyStack was EMPTY!");
							}
						} catch (EmptyStackException e) {
							Log.e(tag, "Exception when peek()-ing to historyStack", e);
						}
						observers.firePropertyChange(STATE_CHANGED, null,
								MUSIC_PLAYING);
					}
					// Once resumed, nothing is paused any more.
					if (player.isPlaying()) pausedSeek = INVALID_SEEK;
				}
			} catch (IllegalStateException e) {
				Log.e(tag, e.toString());
			} catch (IOException e) {
				Log.e(tag, e.toString());
				// Some fatal error occurred
				observers.firePropertyChange(ERROR_LOADING, null, null);
				stopMusic();
			}
			// The method returns false only when nothing is queued or paused. Caught exceptions
			// are logged and still return true.
			return true;
		}
	}

	private long start;
	@Override
	public void onPrepared(final MediaPlayer mp) {
		synchronized(mStateLock) {
			
			// A prepared next player is only marked ready and linked for automatic hand-off. It
			// must not start here, or two songs would play at once.
			if (gapless && mp == nextPlayer) {
				Log.d(tag, "NextPlayer prepared and ready.");
				nextPlayerReady = true;
				if (BlackPlayer.isJellyBean) {
					try {
						player.setNextMediaPlayer(nextPlayer);
					} catch (Exception e) {
						nextPlayerReady = false;
						Log.e(tag, "Error in player.setNextMediaPlayer", e
								);
					}
				}
				return;
			}
			Log.i(tag, "Prepared in "+(java.lang.System.currentTimeMillis() - start));

			isMediaPlayerLoading = false;
			if (gapless) {
				prepareNextPlayer();
			}
			// skipNext is set by preparePlaying(). It makes this callback report the song as
			// paused instead of starting it.
			if (skipNext) {
				skipNext = false;
				Log.i(tag, "Next song loaded and playing.");
				if (!historyStack.isEmpty()) {
					observers.firePropertyChange(SONG_CHANGED, null,
							pathToIdMap.get(historyStack.peek()));
					observers.firePropertyChange(STATE_CHANGED, null,
							MUSIC_PAUSED);
				}
				return;
			}
			// Playback starts only if audio focus is held or granted. If the request is refused,
			// the song stays prepared but silent.
			if (am != null && !hasAudioFocus) {
				int result = am.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.v(tag, "AudioFocus GRANTED");
					mp.start();
				}
			} else {
				mp.start();
			}

			Log.i(tag, "Next song loaded and playing.");
			if (!historyStack.isEmpty()) {
				observers.firePropertyChange(SONG_CHANGED, null,
						pathToIdMap.get(historyStack.peek()));
				observers.firePropertyChange(STATE_CHANGED, null,
						MUSIC_PLAYING);
			}
		}
	}

	/**
	 * Pauses playback Triggers a property change in the form of
	 * STATE_CHANGED, null, MUSIC_PAUSED
	 */

	public boolean pause() {
		synchronized(mStateLock) {
			if (player != null && player.isPlaying()) {
				// The position is saved so that play() can seek back to it. A value other than
				// INVALID_SEEK also makes isPaused() true.
				pausedSeek = player.getCurrentPosition();
				player.pause();
				observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PAUSED);
				return true;
			}
			return false;
		}
	}

	public boolean stopMusic() {
		synchronized(mStateLock) {
			// Returns true only when a playing player was stopped. The MUSIC_ENDED notifications
			// are always fired.
			boolean stopped = false;
			if (player != null && player.isPlaying()) {
				pausedSeek = INVALID_SEEK;
				player.stop();
				stopped = true;
			}

			observers.firePropertyChange(STATE_CHANGED, null,
					MUSIC_ENDED);
			observers.firePropertyChange(MUSIC_ENDED, null,
					null);
			return stopped;
		}
	}

	
	private void prepareNextPlayer() {
		synchronized (mStateLock) {
			// In repeat-one mode no next player is prepared, so completion replays the same song
			// instead of switching.
			if (repeatMode == REPEATMODE_ONE) {
				nextPlayerReady = false;
				return;
			}
			if (nextPlayer == null) {
				nextPlayer = new MediaPlayer();
				nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				nextPlayer.setOnInfoListener(this);
				nextPlayer.setOnErrorListener(this);
				nextPlayer.setOnPreparedListener(this);
				nextPlayer.setOnCompletionListener(this);
				nextPlayer.setVolume(maxLeftVolume, maxRightVolume);
			}

			nextPlayer.reset();

			// This peeks instead of popping: the song stays queued until the switch happens.
			// nextPlayerReady stays false until onPrepared for nextPlayer.
			final String next = peekNextSong();
			if (next != null && next.length() != 0) {
				try {
					nextPlayer.setDataSource(next);
					nextPlayer.prepareAsync();
					nextPlayerReady = false;
				} catch (IllegalArgumentException e) {
					nextPlayerReady = false;
					Log.e(tag, "Error in MusicController", e);
				} catch (SecurityException e) {
					nextPlayerReady = false;
					Log.e(tag, "Error in MusicController", e);
				} catch (IllegalStateException e) {
					nextPlayerReady = false;
					Log.e(tag, "Error in MusicController", e);
				} catch (IOException e) {
					nextPlayerReady = false;
					Log.e(tag, "Error in MusicController", e);
				}
			} else {
				nextPlayerReady = false;
			}
		}
	}

	/**
	 * Starts the prepared next player and makes it the current player.
	 * The next player must have finished preparing before this is called.
	 * 
	 * @return true if the players were switched
	 */
	private boolean switchPlayerAndPlay() {
		if (nextPlayerReady) {
			synchronized (mStateLock) {
				try {
					if (nextPlayer == null || player == null) {
						Log.e(tag, "Error in MusicController nextPlayer or player was NULL!");
						return false;
					}
					nextPlayer.start();

					// The old current player becomes nextPlayer and is reset by
					// prepareNextPlayer() for the following song. The new player's link is cleared
					// until that song is prepared.
					final MediaPlayer temp = player;
					player = nextPlayer;
					if (BlackPlayer.isJellyBean) {
						player.setNextMediaPlayer(null);
					}
					nextPlayer = temp;
					nextPlayerReady = false;

					// The swapped-in song is still on top of playStack, because
					// prepareNextPlayer() only peeks. Popping it here moves it into history as the
					// current song.
					popNextSong();
					observers.firePropertyChange(SONG_CHANGED, null,
							pathToIdMap.get(historyStack.peek()));
					observers.firePropertyChange(STATE_CHANGED, null,
							MUSIC_PLAYING);

					nextPlayer.pause();
					prepareNextPlayer();
					return true;
				} catch (IllegalStateException e) {
					Log.e(tag, "Error in MusicController", e);
				}
			}
		}
		return false;
	}
	
	public boolean nextSong() {
		synchronized (mStateLock) {
			if (gapless && nextPlayerReady && switchPlayerAndPlay()) {
				return true;
			}

			if (this.playStack.isEmpty() && !this.historyStack.isEmpty()
					&& repeatPlayList) {
				moveHistoryToPlayQueue();
			}
			pausedSeek = INVALID_SEEK;
			return play();
		}
	}

	/**
	 * Triggers a property change in the form of: PLAYQUEUE_CHANGED.
	 * 
	 * @return true if it could go to previous
	 */

	public boolean previousSong() {
		synchronized (mStateLock) {
			if (this.historyStack.size() <= 1) {
				Log.i(tag, "Only 1 history, not changing queues.");
				return false;
			} else {
				
				// The top of historyStack is the current song. It goes back on top of playStack to
				// play after the previous song, which stays in history as the new current one. At
				// least two entries are needed.
				playStack.add(historyStack.pop());
				isMediaPlayerLoading = true;
				this.player.reset();
				try {
					this.player.setDataSource(historyStack.peek());
					this.player.setOnPreparedListener(this);
					this.isMediaPlayerLoading = true;
					nextPlayerReady = false;
					this.player.prepareAsync();
					observers
					.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				} catch (IllegalArgumentException e) {
					Log.e(tag, "Error in MusicController: " + e.getMessage());
				} catch (SecurityException e) {
					Log.e(tag, "Error in MusicController: " + e.getMessage());
				} catch (IllegalStateException e) {
					Log.e(tag, "Error in MusicController: " + e.getMessage());
				} catch (IOException e) {
					Log.e(tag, "Error in MusicController: " + e.getMessage());
				}
			}
			return true;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(tag, "MediaPlayer onInfo what: " + what + " extra: " + extra);
		synchronized(mStateLock) {
			// With MEDIA_INFO_STARTED_AS_NEXT the framework has already started the linked next
			// player. Only the references, history and listeners are updated here.
			if (what == MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT && BlackPlayer.isJellyBean && mp.isPlaying()) {
				final MediaPlayer temp = player;
				player = nextPlayer;
				nextPlayer = temp;

				popNextSong();
				try {
					observers.firePropertyChange(SONG_CHANGED, null,
							pathToIdMap.get(historyStack.peek()));
				} catch (EmptyStackException e) {
					observers.firePropertyChange(SONG_CHANGED, null, null);
				}
				observers.firePropertyChange(STATE_CHANGED, null,
						MUSIC_PLAYING);

				prepareNextPlayer();
				return true;
			} else if (what == MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT) {
				// A STARTED_AS_NEXT that did not take over triggers the error-alert in
				// activities. Other info codes are ignored.
				observers.firePropertyChange(ERROR_LOADING, what,
						extra);
				if (hasNext()) {
					nextSong();
				} else {
					pause();
				}
			}
			return false;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (mStateLock) {
			// A failed next player only loses its prepared state; the current song keeps playing.
			if (mp == nextPlayer && mp != player) {
				nextPlayerReady = false;
				return true;
			}
			// These two codes are ignored. Returning false makes MediaPlayer call onCompletion
			// afterwards, which advances the queue.
			if (what == -38 || what == 1) {
				// ignore
			} else {
				// Trigger error-alert in activities
				observers.firePropertyChange(ERROR_LOADING, what,
						extra);
				// Clean up
				stopMusic();
			}
			return false;
		}
	}

	/* finished playing the current song */
	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized(mStateLock) {
			Log.i(tag, "Song finished! Playing next.");
			pausedSeek = INVALID_SEEK;

			/*
			 * If the playStack is empty the historyStack is moved back to the
			 * playStack; playback only continues when repeating is enabled.
			 */
			if (this.playStack.isEmpty() && repeatMode != REPEATMODE_ONE) {
				moveHistoryToPlayQueue();
				nextPlayerReady = false;
				if (repeatPlayList) {

					play();
					return;
				}
				preparePlaying();
				observers.fireIndexedPropertyChange(MUSIC_ENDED, 0, null, null);
				return;
			} 
			
			if (gapless && nextPlayerReady) {
				// When the players are linked through setNextMediaPlayer, the framework has
				// already started the next one and onInfo does the swap. Only unlinked players are
				// switched by hand.
				if (!(BlackPlayer.isJellyBean && nextPlayerReady)) {
					switchPlayerAndPlay();
				}
				return;
			}

			// The player has completed, so pause() does nothing. seekTo(0) on a stopped player
			// only stores pausedSeek = 0, so play() takes the resume path and starts from 0.
			if (repeatMode == REPEATMODE_ONE) {
				pause();
				seekTo(0);
				play();
				return;
			}

			if (!this.playStack.isEmpty()) {
				play();
			} 
		}
	}
	
	public boolean preparePlaying() {
		synchronized (mStateLock) {
			try {

				if (player == null) {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setOnInfoListener(this);
					player.setOnErrorListener(this);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setVolume(maxLeftVolume, maxRightVolume);
					this.hasAudioFocus = false;
				}

				if (this.playStack.isEmpty() && pausedSeek == INVALID_SEEK) {
					return false;
				}
				isMediaPlayerLoading = true;
				player.reset();
				player.setDataSource(popNextSong());
				this.skipNext = true;
				// The prepare is synchronous. pausedSeek = 0 marks the song as paused at its
				// start, so the next play() resumes it instead of popping another song.
				player.prepare();
				pausedSeek = 0;
				if (am != null && !hasAudioFocus) {

					int result = this.am.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						Log.v(tag, "AudioFocus GRANTED");
						hasAudioFocus = true;
						if (!historyStack.isEmpty()) {
							observers.firePropertyChange(SONG_CHANGED, null,
									pathToIdMap.get(historyStack.peek()));
							observers.firePropertyChange(STATE_CHANGED, null,
									MUSIC_PAUSED);
						}
					}
				} else {
					observers.firePropertyChange(SONG_CHANGED, null,
							pathToIdMap.get(historyStack.peek()));
					observers.firePropertyChange(STATE_CHANGED, null,
							MUSIC_PAUSED);
					observers
					.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				}
			} catch (IllegalStateException e) {
				Log.e(tag, e.toString());
			} catch (IOException e) {
				Log.e(tag, e.toString());
			} catch (IllegalArgumentException e) {
				Log.e(tag, e.toString());
				BugSenseHandler.sendException(e);
			}
			return true;
		}
	}

	public boolean isMusicServiceRunning() {
		return this.isServiceRunning;
	}

	public void setMusicServiceRunning(boolean b) {
		this.isServiceRunning = b;
	}

	public int getAudioSessionID() {
		// The value is 0 when no player exists yet.
		return (player != null) ? player.getAudioSessionId() : 0;
	}

	private void moveHistoryToPlayQueue() {
		synchronized(mStateLock) {
			/* Reversed so that the first played song ends up on top of the playStack */
			Stack<String> temp = this.historyStack;
			// The history is newest first on top. Reversing it puts the first played song on top,
			// so the queue restarts from the beginning. The same Stack object becomes playStack.
			Collections.reverse(temp);
			this.playStack = temp;
			this.historyStack = new Stack<String>();
		}
	}

	public void setEnableRepeat(boolean b) {
		this.repeatPlayList = b;
	}

	public boolean isRepeatingPlaylist() {
		return repeatPlayList;
	}

	/* Get ID functions */

	public int getIDForPath(final String path) {
		// The path must be in the map. An unknown path unboxes null and throws
		// NullPointerException.
		return pathToIdMap.get(path);
	}

	public boolean removeFromQueue(final String path) {
		synchronized(mStateLock) {
			if (path != null && !path.isEmpty()) {
				if (this.playStack.contains(path)) {
					if (playStack.remove(path)) {
						observers
						.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
						if (gapless) {
							prepareNextPlayer();
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	public void moveQueueItemToFront(final String path, int id) {
		synchronized (mStateLock) {
			if (path != null && !path.isEmpty()) {
				if (this.playStack.contains(path)) {
					playStack.remove(path);
					pathToIdMap.put(path, id);
					playStack.add(path);
					observers
					.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
					if (gapless) {
						prepareNextPlayer();
					}
				}
			}
		}
	}

	/**
	 * Returns the currently playing song ID
	 * 
	 * @return -1 if none, else songID
	 */
	public int getCurrentSongID() {
		synchronized(mStateLock) {
			return (!this.historyStack.isEmpty()) ? this.pathToIdMap
					.get(this.historyStack.peek()) : -1;
		}
	}

	/**
	 * Returns the currently playing song ID The song needs to be in library db
	 * 
	 * @param con
	 * @return song
	 */

	public Song getCurrentSong(final Context con) {
		return MusicHelpers.getSongForID(getCurrentSongID(), con);
	}

	public int getNextSongID() {
		String s = peekNextSong();
		if (s != null) {
			// The same unboxing rule applies: the next path must have an entry in pathToIdMap.
			return pathToIdMap.get(s);
		} else {
			return INVALID_SEEK;
		}
	}

	/**
	 * Gets next song in Queue Moves the currentSong into historyStack
	 * 
	 * @return a String location for song
	 */
	private String popNextSong() {
		synchronized(mStateLock) {
			String nextPath;
			if (!playStack.isEmpty()) {
				nextPath = playStack.pop();
				if (nextPath.equals("")) {
					Log.e(tag, "NextSong was empty!");
					return null;
				} else {
					historyStack.push(nextPath);
					observers
					.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
					return nextPath;
				}
			} else {
				return null;
			}
		}
	}

	private String peekNextSong() {
		synchronized(mStateLock) {
			String nextPath;
			if (!playStack.isEmpty()) {
				nextPath = playStack.peek();
				return nextPath;
			} else {
				return null;
			}
		}
	}

	/**
	 * Seeks to a position in the song
	 * 
	 * @param i
	 *            int value between 0 - duration of the object
	 * @return true if it could seek
	 */

	public boolean seekTo(final int i) {
		synchronized(mStateLock) {
			if (player != null && i <= player.getDuration() && i >= 0) {
				try {
					if (player.isPlaying()) {
						player.seekTo(i);
						observers.firePropertyChange(SEEK_CHANGED, null, null);
						return true;
					} else {
						// When not playing, the position is only stored for the next play() and
						// false is returned. i must lie in 0..duration.
						pausedSeek = i;
						return false;
					}
				} catch (IllegalStateException e) {
					Log.e(tag, "Excpetion while seeking", e);
					return false;
				}
			}
			return false;
		}
	}

	public void logQueue(final Queue<String> q) {
		if (!q.isEmpty()) {
			String[] arr = q.toArray(new String[this.playStack.size()]);
			String print = "Queue = [";
			for (int i = 0; i < arr.length; i++) {
				print += arr[i] + ", ";
			}
			Log.i(tag, print+"]");
		}
	}

	/**
	 * Returns the current seek from 0 to the duration
	 * 
	 * @return int value for seek
	 */
	public int getSeek() {
		synchronized(mStateLock) {
			if (player != null) {
				try {
					if (isPlaying()) {
						return player.getCurrentPosition();
					} else {
						// When not playing, this returns pausedSeek, which is INVALID_SEEK if
						// nothing is paused.
						return pausedSeek;
					}
				} catch (IllegalStateException e) {
					Log.e(tag, "Exception on getSeek()", e);
					return 0;
				}
			}
			return 0;
		}
	}

	public int getQueueSize() {
		synchronized(mStateLock) {
			// The total counts upcoming songs plus history, and history includes the current song.
			return this.playStack.size() + this.historyStack.size();
		}
	}
	
	public int getQueuePosition() {
		synchronized(mStateLock) {
			// History includes the current song, so this is its 1-based position. With 3 entries,
			// the third song is current.
			return this.historyStack.size();
		}
	}

	/**
	 * Returns the duration of the object
	 * 
	 * @return in millisecond of the duration
	 */

	public int getDuration() {
		synchronized(mStateLock) {
			// Duration is reported as 0 while a song is still loading.
			return (player != null && !isMediaPlayerLoading) ? player
					.getDuration() : 0;
		}
	}

	/**
	 * Returns the map from song paths to song IDs
	 * 
	 * @return a map of paths to song IDs
	 */
	public Map<String, Integer> getPlayList() {
		return pathToIdMap;
	}

	/**
	 * Returns a copy of the play stack
	 */

	public Stack<String> getPlayStack() {
		return (Stack<String>) playStack.clone();
	}

	/*
	 * Add functionality
	 * 
	 * - Add to Bottom of queue
	 */

	/**
	 * Adds a song to the end of the play queue
	 * 
	 * @param s
	 */

	public void addSong(final Song s) {
		if (s != null) {
			addSong(s.getData(), s.getId());
		}
	}

	/**
	 * Appends the songpath and songID to a play queue, use
	 * <strong>isEmpty()</strong> to check if array is empty before adding to it.
	 * 
	 * @param dataPath
	 * @param id
	 */
	public synchronized void addSong(final String dataPath, final int id) {synchronized(mStateLock) {
		// Ids 0 and -1 are rejected and the song is not queued.
		if (dataPath != null && id != 0 && id != -1) {
			pathToIdMap.put(dataPath, id);
			// Adds at 0 place เพราะเราใชpopenแทน
			this.playStack.add(0, dataPath);
			observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
		}
	}}
	/**
	 * Adds a song without sending off a propertychangelistener!
	 * @param dataPath
	 * @param id
	 */
	public synchronized void addSongQuite(final String dataPath, final int id) {
		if (dataPath != null && id != 0 && id != -1) {
			pathToIdMap.put(dataPath, id);
			// Adds at 0 place เพราะเราใชpopenแทน
			this.playStack.add(0, dataPath);
		}
	}
	
	public synchronized void addSongFirst(final String dataPath, final int id) {
		if (dataPath != null && id != 0 && id != -1) {
			pathToIdMap.put(dataPath, id);
			// Appending to the end puts the song on top of the stack, so it plays next. The
			// prepared next player is rebuilt for it.
			this.playStack.add(dataPath);
			if (gapless) {
				prepareNextPlayer();
			}
			observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
		}
	}

	/**
	 * 
	 * Appends the songpath and songID to a play queue, use
	 * <strong>isEmpty()</strong> to check if array is empty before adding to it.
	 * Remember to add the songID Manually
	 * */

	@Deprecated
	public synchronized void addSong(final String dataPath) {
		if (dataPath != null) {
			// Every path added here gets the same placeholder id until it is set elsewhere.
			pathToIdMap.put(dataPath, Integer.valueOf(1234));
			this.playStack.add(dataPath);
			observers.firePropertyChange(PLAYQUEUE_CHANGED,
					null, null);
		}
	}

	public boolean isQueueEmpty() {
		return this.playStack.isEmpty() ? true : false;
	}

	/**
	 * @return true if empty
	 */
	public boolean isEmpty() {
		// The controller counts as empty only with no queue, no playback and no paused position.
		return (isQueueEmpty() && !isPlaying() && !isPaused());
	}

	/**
	 * Sets wakelock in settings and mediaplayer
	 * 
	 * @param con
	 *            to check if applicationcontext
	 */

	public void setWakeLock(final Context con) {
		synchronized(mStateLock) {
			if (player != null && con != null) {
				player.setWakeMode(con.getApplicationContext(),
						PowerManager.PARTIAL_WAKE_LOCK);
				if (this.nextPlayer != null) {
					nextPlayer.setWakeMode(con.getApplicationContext(),
							PowerManager.PARTIAL_WAKE_LOCK);
				}
			} else {
				Log.e(tag, "con or player was NULL");
			}
		}
	}

	/**
	 * 
	 * @return true if it was playing
	 */
	public boolean isPlaying() {
		synchronized(mStateLock) {
			try {
				return (player != null && player.isPlaying()) ? true : false;
			} catch (IllegalStateException e) {
				Log.e(tag, "Error while isPlaying()", e);
				return false;
			}
		}
	}

	/**
	 * Returns the last path for music from the histoyrStack, if empty returns
	 * "";
	 * 
	 * @return path as a String
	 */

	public String getLastPath() {
		return (!historyStack.isEmpty()) ? historyStack.peek() : "";
	}

	public void addObserver(PropertyChangeListener pcl) {
		this.observers.addPropertyChangeListener(pcl);
	}

	public void removeObserver(PropertyChangeListener pcl) {
		this.observers.removePropertyChangeListener(pcl);
	}

	/**
	 * Play next song (value)-times from the startpoint Doesn't play first
	 * song Cancels playing if any downturns
	 * 
	 * @param v
	 *            how many songs to switch
	 * @return return true if it was possible to switch
	 */
	public boolean nextSongNTimesQuite(final int v) {synchronized(mStateLock) {
		if (v > 0) {
			if (playStack.size() == 1) {
				// This is only the first song
				return true;
			}

			// This does the same skipping as nextSongNTimes but starts nothing; the value-th song
			// is left on top for a later play().
			if (playStack.size() + 1 > v) {
				int value = v;
				while (value > 1) {
					historyStack.push(playStack.pop());
					value--;
				}
				return true;
			}
		}
		return false;
	}}
	/**
	 * Play next song (value)-times from the startpoint Doesn't play first
	 * song Cancels playing if any downturns
	 * 
	 * @param value
	 *            how many songs to switch
	 * @return return true if it was possible to switch
	 */
	public boolean nextSongNTimes(int value) {synchronized(mStateLock) {
		if (value > 0) {
			if (playStack.size() == 1) {
				// This is only the first song!
				nextSong();
				return true;
			}

			// The check means value <= playStack.size(). value - 1 songs move to history unplayed,
			// and nextSong() plays the value-th. For value 3 with a, b, c from the top, a and b
			// are skipped and c plays.
			if (playStack.size() + 1 > value) {
				if (value != 1) {
					// A prepared next player holds the old top song. It must not be swapped in
					// once songs have been skipped past it.
					nextPlayerReady = false;
				}
				while (value > 1) {
					historyStack.push(playStack.pop());
					value--;
				}
				pausedSeek = 0;
				nextSong();
				return true;
			}

		}
		return false;
	}}

	public boolean movePlayqueueItem(final int posFrom, final int posTo) {synchronized(mStateLock) {
		Log.d(tag, "Moving Pos: " + posFrom + " To: " + posTo);
		Log.d(tag, "Size before: " + playStack.size());
		// Positions count from the top of the stack, so posFrom 0 is the next song. With 5 items,
		// posFrom 0 maps to index 4 and posFrom 4 to index 0; the test accepts exactly 0 <=
		// posFrom < size.
		if (playStack.size() - posFrom - 1 < playStack.size() && playStack.size() - posFrom - 1 >= 0) {
			final String itemToMove = playStack.remove(playStack.size() - posFrom - 1);

			if (itemToMove == null) {
				Log.e(tag, "Error in movePlayqueueItem, from item not found, pos: "+posFrom);
			} else {
				// After the removal the size is one smaller, so posTo 0 inserts at the new top.
				// With 4 left, posTo 0 goes to index 4 and posTo 3 to index 1.
				playStack.add(playStack.size() - posTo, itemToMove);
				Log.d(tag, "Size after: " + playStack.size());
				if (gapless) {
					prepareNextPlayer();
				}
				observers
				.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				return true;
			}
		}
		return false;
	}}

	/**
	 * Gets the playlist, not the history!
	 * 
	 * @return int[] with the songIDs in the play queue
	 */

	public int[] getPlayQueueAsIdArray() {synchronized(mStateLock) {
		// Entries run from the bottom of the stack to the top, so the last element is the next
		// song. Paths without an id stay 0.
		final String[] arr = playStack.toArray(new String[playStack.size()]);
		if (arr == null || arr.length == 0) {
			return new int[0];
		}
		final int[] result = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			Integer value = pathToIdMap.get(arr[i]);
			if (value != null) {
				result[i] = value;
			}
		}
		return result;
	}}

	
	/**
	 * Only gets the history list
	 * @return int[] with the songIDs in the list
	 */
	public int[] getHistoryAsIdArray() {synchronized(mStateLock) {
		final String[] arr = historyStack.toArray(new String[historyStack.size()]);
		if (arr == null || arr.length == 0) {
			return new int[0];
		}
		final int[] result = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			Integer value = pathToIdMap.get(arr[i]);
			if (value != null) {
				result[i] = value;
			}
		}
		return result;
	}}

	/**
	 * Removes all songs from the play queue!
	 */
	public void clearPlayQueue() {synchronized(mStateLock) {
		// Only the queues and ids are cleared and the next player is unlinked. The players keep
		// their current state.
		pathToIdMap.clear();
		playStack.clear();
		historyStack.clear();
		pausedSeek = INVALID_SEEK;
		unlinkNextPlayer();
	}}

	
	/** 
	 * Shuffles the playqueue, use only when PlayQueue Changed
	 */
	public synchronized void shufflePlayQueue() {synchronized(mStateLock) {
		if (!this.playStack.isEmpty()) {
			Collections.shuffle(playStack);
			observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
			nextPlayerReady = false;
			if (gapless) {
				prepareNextPlayer();
			}
		}
	}}

	/**
	 * Gets the current song playing address on disk
	 * 
	 * @return uri path for the current song
	 */
	public Uri getCurrentSongURI() {
		// With an empty history this parses "".
		return Uri.parse(getLastPath());
	}

	/**
	 * The last paused position, or INVALID_SEEK if there is none
	 */
	public int getPausedSeek() {
		return pausedSeek;
	}

	public boolean isPaused() {
		return (pausedSeek != INVALID_SEEK);
	}

	public void release() {synchronized(mStateLock) {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
		if (pathToIdMap != null) {
			pathToIdMap.clear();
		}
		if (playStack != null) {
			playStack.clear();
		}
		// After release() this object must not be used again. playStack is null, and getInstance()
		// will build a fresh controller because instance is cleared.
		playStack = null;
		if (historyStack != null) {
			historyStack.clear();
		}

		if (nextPlayer != null) {
			nextPlayer.release();
			nextPlayer = null;
		}
		nextPlayerReady = false;
		pausedSeek = INVALID_SEEK;
		player = null;
		if (am != null) {
			am.abandonAudioFocus(this);
		}
		am = null;
		instance = null;
		java.lang.System.gc();
	}}

	@Override
	public void onAudioFocusChange(int focusChange) {synchronized(mStateLock) {
		// A transient loss pauses but keeps the focus registration. A full loss abandons it. Both
		// clear hasAudioFocus, so the next start requests focus again.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media player because playback
			// is likely to resume
			Log.w(tag, "Audio focus loss transient.");
			this.hasAudioFocus = false;
			this.pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			Log.v(tag, "Audio focus GAIN.");
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			Log.w(tag, "Audio focus LOSS.");
			am.abandonAudioFocus(this);
			this.hasAudioFocus = false;
			this.pause();
		}
	}}

	/**
	 * Sets AudioManager
	 * 
	 * @param o
	 */

	public void setAudioManager(final AudioManager o) {
		// Only the first AudioManager set is kept. release() clears it so a new one can be set.
		if (this.am == null) {
			this.am = o;
		}
	}

	/**
	 * @param volume
	 * @deprecated {@link #setMaxVolumes(float, float)}
	 */
	@Deprecated
	public void setVolume(final float volume) {
		if (player != null) {
			try {
				player.setVolume(volume, volume);
			} catch (Exception e) {
				Log.e(tag, "Error in setVolume", e);
			}
		}
	}

	public void setGapless(final boolean gapless) {synchronized(mStateLock) {
		// Turning gapless off unlinks and releases the second player. Any exception there is
		// swallowed, and the flags are reset regardless.
		if (!gapless && nextPlayer != null) {
			try {
				if (player != null && BlackPlayer.isJellyBean) {
					player.setNextMediaPlayer(null);
				}
				nextPlayer.release();
				nextPlayer = null;
			} catch (Exception e) {
				// ignore
			}
		}
		this.nextPlayerReady = false;
		this.gapless = gapless;
	}}

	private boolean enable_Equalizer;
	private Equalizer mEqualizer;

	/**
	 * Indicate if the equalizer is enabled
	 */
	public boolean isEqualizerEnabled() {
		return this.enable_Equalizer;
	}

	/**
	 * Enable the equalizer
	 * 
	 * @param enabled
	 */
	public void setEqualizerEnabled(final boolean enabled) {
		this.enable_Equalizer = enabled;
		if (mEqualizer != null) {
			mEqualizer.setEnabled(enabled);
		}
	}

	/**
	 * Release resources on the equalizer
	 */
	public synchronized boolean releaseEqualizer() {
		if (mEqualizer != null) {
			mEqualizer.setEnabled(false);
			mEqualizer.release();
		}
		mEqualizer = null;
		this.enable_Equalizer = false;
		return true;
	}

	/**
	 * Get the Equalizer to modify parameters from outside the class. Use
	 * sparingly and wisely, as heavy usage might cause bad performance
	 */
	public synchronized Equalizer getEqualizer() {
		if (mEqualizer == null) {
			try {
				// The two players swap sessions in gapless mode, so the effect uses session 0, the
				// output mix. The effect is created once; release it first to rebind after
				// changing modes.
				if (gapless) {
					mEqualizer = new Equalizer(0, 0);
				} else {
					mEqualizer = new Equalizer(0, getAudioSessionID());
				}
			} catch (Exception e) {
				Log.e(tag, "Error when getEqualizer", e);
				return null;
			}
		}
		return mEqualizer;
	}

	public boolean hasNext() {
		return (!this.playStack.isEmpty() || repeatPlayList) ? true : false;
	}

	private BassBoost mBassBoost;

	public BassBoost getBassBoost() {
		try {
			if (mBassBoost == null) {
				if (gapless) {
					mBassBoost = new BassBoost(0, 0);
				} else {
					mBassBoost = new BassBoost(0, getAudioSessionID());
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Error when getting LoudnessEnhancer", e);
			return null;
		}
		return mBassBoost;
	}

	public synchronized boolean releaseBassBoost() {
		if (mBassBoost != null) {
			try {
				mBassBoost.release();
			} catch (Exception e) {
			}
		}
		mBassBoost = null;
		return true;
	}

	private LoudnessEnhancer mLoudness;

	public LoudnessEnhancer getLoudnessEnhancer() {
		try {
			if (mLoudness == null) {
				if (gapless) {
					mLoudness = new LoudnessEnhancer(0);
				} else {
					mLoudness = new LoudnessEnhancer(getAudioSessionID());
				}
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
			Log.e(tag, "Error when getting LoudnessEnhancer", e);
			return null;
		}
		return mLoudness;
	}

	public boolean releaseLoudnessEnhancer() {
		if (mLoudness != null) {
			try {
				mLoudness.release();
			} catch (Exception e) {
			}
		}
		mLoudness = null;
		return true;
	}

	private EnvironmentalReverb mEnvironmentalReverb;

	public boolean releaseEnvironmentalReverb() {
		if (mEnvironmentalReverb != null) {
			try {
				mEnvironmentalReverb.release();
			} catch (Exception e) {

			}
			mEnvironmentalReverb = null;
		}
		return true;
	}

	public synchronized EnvironmentalReverb getEnvironmentalReverb() {
		try {
			if (mEnvironmentalReverb == null) {
				// This is an auxiliary effect on session 0 with priority 1. It acts only on
				// players attached to it; attachAuxEffect also covers nextPlayer.
				mEnvironmentalReverb = new EnvironmentalReverb(1, 0);
				if (player != null) {
					attachAuxEffect(mEnvironmentalReverb.getId());
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Error when getting mEnvironmentReverb", e);
			return null;
		}
		return mEnvironmentalReverb;
	}
	private PresetReverb mPresetReverb;

	public synchronized PresetReverb getPresetReverb() {
		try {
			if (mPresetReverb == null) {
				mPresetReverb = new PresetReverb(1, 0);
			}
		} catch (Exception e) {
			Log.e(tag, "Error when getting mEnvironmentReverb", e);
			BugSenseHandler.sendException(e);
			return null;
		}
		return mPresetReverb;
	}

	public boolean releasePresetReverb() {
		if (mPresetReverb != null) {
			try {
				mPresetReverb.release();
			} catch (Exception e) {
				Log.e(tag, "Error when releaseVirtualizer", e);
			}
		}
		mPresetReverb = null;
		return true;
	}

	public void attachAuxEffect(int effect) {synchronized(mStateLock) {
		if (player != null) {
			player.attachAuxEffect(effect);
			// A send level of 1f routes the full signal into the auxiliary effect.
			player.setAuxEffectSendLevel(1f);
		}
		if (nextPlayer != null) {
			nextPlayer.attachAuxEffect(effect);
			nextPlayer.setAuxEffectSendLevel(1f);
		}
	}}

	private Virtualizer mVirtualizer;

	public Virtualizer getVirtualizer() {
		try {
			if (mVirtualizer == null) {
				if (gapless) {
					mVirtualizer = new Virtualizer(0, 0);
				} else {
					mVirtualizer = new Virtualizer(0, getAudioSessionID());
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Error when getting Virtualizer", e);
			return null;
		}
		return mVirtualizer;
	}

	public boolean releaseVirtualizer() {
		if (mVirtualizer != null) {
			try {
				mVirtualizer.release();
			} catch (Exception e) {
				Log.e(tag, "Error when releaseVirtualizer", e);
			}
		}
		mVirtualizer = null;
		return true;
	}

	public void notifyFavoritesChanged() {
		observers.firePropertyChange(FAVORITES_CHANGED, null, null);
	}

	public void setRepeatMode(final int repeatMode) {synchronized(mStateLock) {
		// Unlinking the next player stops the framework from advancing automatically, so
		// completion can replay the song.
		if (repeatMode == REPEATMODE_ONE) {
			unlinkNextPlayer();
		}
		this.repeatMode = repeatMode;
	}}

	/** Unlinks the next player, so the framework does not start it when the current song ends. */
	private void unlinkNextPlayer() {
		nextPlayerReady = false;
		if (player != null && BlackPlayer.isJellyBean) {
			try {
				player.setNextMediaPlayer(null);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public boolean togglePlayback() {
		synchronized (mStateLock) {
			// A paused player resumes through play(), using the stored pausedSeek.
			return isPlaying() ? pause() : play();
		}
	}

	public void setMaxVolumes(final float left, final float right) {
		synchronized (mStateLock) {
			try {
				maxLeftVolume = left;
				maxRightVolume = right;
				if (player != null) {
					player.setVolume(left, right);
				}
				if (nextPlayer != null) {
					nextPlayer.setVolume(left, right);
				}
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
				Log.e(tag, "Exception when set max vol", e);
			}
		}
	}

	public class FadeScript {
		private Timer timer;
		/**
		 * A tick comes every 32 ms over a 500 ms fade, about 15 steps. After 8 ticks the next
		 * player is at 256/500 = 0.512 and the current one at 0.488.
		 */
		float duration = 500.0f, currentPos = 0, tick = 32.0f; // milliseconds
		public void start() {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					synchronized (mStateLock) {
						currentPos += tick;
						if (currentPos < duration) {
							final float vol = currentPos / duration;
							if (nextPlayerReady && nextPlayer != null) {
								nextPlayer.setVolume(vol, vol);
							}
							if (player != null && player.isPlaying()) {
								player.setVolume(1-vol, 1-vol);
							}
						} else {
							if (player != null) {
								player.setVolume(1, 1);
							}
							if (nextPlayer != null) {
								nextPlayer.setVolume(1, 1);
							}
							FadeScript.this.stop();
						}
					}
				}
			}, 32, 32);
		}

		public void stop() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}
}

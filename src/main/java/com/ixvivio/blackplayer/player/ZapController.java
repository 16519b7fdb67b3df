package com.ixvivio.blackplayer.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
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
import android.provider.MediaStore;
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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that drives two MediaPlayers for gapless playback. The top of playStack is the next
 * song to play, and the top of historyStack is the current song. Every state change is reported to
 * observers as a PropertyChangeEvent.
 */
@SuppressLint("NewApi")
public final class ZapController implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
		AudioManager.OnAudioFocusChangeListener {

	
	private static volatile ZapController instance = null;
	public final static String tag = "ZapController";
	
	// Time mesurements:
	private long start;
	
	private MediaPlayer player = null;
	private MediaPlayer nextPlayer = null;
	private boolean nextPlayerReady = false;
	
	// Settings
	private boolean gapless = true;
	private boolean enable_Equalizer = false;
	
	// Equalizer/Audio Effects:
	private LoudnessEnhancer mLoudness;
	private Equalizer mEqualizer;
	private BassBoost mBassBoost;
	private Virtualizer mVirtualizer;
	private EnvironmentalReverb mEnvironmentalReverb;
	private PresetReverb mPresetReverb;
	
	private boolean isMediaPlayerLoading = false;
	private int pausedSeek = -1;
	
	/** Should current playlist be repeated? */
	private boolean repeatPlayList = false;
	private boolean hasAudioFocus = false;
	/** Whether the next prepared song should stay paused instead of starting. */
	private boolean skipNext = false;
	
	private AudioManager am;
	private float maxLeftVolume = 1.0f;
	private float maxRightVolume = 1.0f;
	
	
	private int repeatMode = REPEATMODE_ALL;
	
	/** Map which storing paths to id */
	private final Map<String, Integer> pathToIdMap = new ConcurrentHashMap<String, Integer>();
	/** Stack of song-paths left to play */
	private Stack<String> playStack = new Stack<String>();
	/** Observer to be notified */
	private  final PropertyChangeSupport observers = new PropertyChangeSupport(this);
	/** Backwards Stack for skipping and going backwards. */
	private Stack<String> historyStack = new Stack<String>();
	
	private boolean isServiceRunning = false;
	
	

	public static final String FAVORITES_CHANGED = "FavoritesChanged";
	public static final String PLAYQUEUE_CHANGED = "PlayQueueChanged";
	public static final String SONG_CHANGED = "SongChanged";
	public static final String STATE_CHANGED = "StateChanged";
	public static final String MUSIC_ENDED = "MusicEnded";
	public static final String SEEK_CHANGED = "SeekChanged";
	public static final String ERROR_LOADING = "ErrorLoading";

	
	/** Indicates that music is playing. */
	public static final String MUSIC_PLAYING = "Playing";
	/** Indicates that music is paused. */
	public static final String MUSIC_PAUSED = "Paused";
	/** Seek value == invalid */
	public static final int INVALID_SEEK = -1;
	
	public static final int REPEATMODE_ALL = 1;
	public static final int REPEATMODE_ONE = 2;

	private final Object mStateLock;
	
	/** Singleton method */
	public static ZapController getInstance(){
		// Created lazily on first use. release() clears it, so a later call builds a new
		// controller.
		if(instance == null){
			//Starts from multiple threads    
        	synchronized(ZapController.class){
        		if(instance == null){
        			instance = new ZapController();
        		}
        	}
		}
		return instance;
	}
	/**
	 * Default constructor
	 * */
	private ZapController(){
		this.hasAudioFocus = false;
		mStateLock = new Object();
	}
	
	
	/** Start playing from position */
	public boolean play(){
		synchronized(mStateLock){
			start = System.currentTimeMillis();
			
			try{
				if(player == null){
					isMediaPlayerLoading = true;
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setOnInfoListener(this);
					player.setOnErrorListener(this);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setVolume(maxLeftVolume, maxRightVolume);
					hasAudioFocus = false;
				}

				// false only when nothing is queued and nothing is paused. pausedSeek ==
				// INVALID_SEEK means a fresh song must be loaded rather than resumed.
				if(playStack.isEmpty() && pausedSeek == INVALID_SEEK){
					return false;
				}

				// Not paused:
				if(pausedSeek == INVALID_SEEK){
					isMediaPlayerLoading = true;
					player.reset();
					String nextPath = popNextSong();
					if(nextPath == null || nextPath.isEmpty()){
						return false;
					}
					player.setDataSource(nextPath);
					player.prepareAsync();
				} 
				else{ // Start at offset
					player.seekTo(pausedSeek);
					// Focus is requested only if not already held. If it is denied, the player
					// stays paused and no event fires.
					if(am != null && !hasAudioFocus){
						int result = am.requestAudioFocus(this,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
						if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
							Log.v(tag, "AudioFocus GRANTED");
							hasAudioFocus = true;
							player.start();
							if((!historyStack.isEmpty())){
								observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
								observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PLAYING);
							}
						}
					}
					else{
						player.start();
						try{
							if(!historyStack.isEmpty()){
								observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
							}
							else{
								Log.e(tag, "historyStack was EMPTY!");
							}
						}catch(EmptyStackException e){
							Log.e(tag, "Exception when peek()-ing to historyStack", e);
						}
						observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PLAYING);
					}
				}
			} catch(IllegalStateException e){
				Log.e(tag, e.toString());
			} catch(IOException e){
				Log.e(tag, e.toString());
				observers.firePropertyChange(ERROR_LOADING, null, null);
				stopMusic();
			}
			// Also returned after a caught exception, so true does not promise playback.
			return true;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		synchronized(mStateLock){
			// The same listener serves both players. Only the preloaded nextPlayer takes this
			// branch, and it is then chained behind the current one on Jelly Bean.
			if(gapless && (mp == nextPlayer)){
				// Prepared songs start from their midpoint. A 240000 ms track is sought to 120000
				// ms.
				mp.seekTo((int) ((float)mp.getDuration() * 0.5f));
				Log.d(tag, "NextPlayer prepared and ready.");
				nextPlayerReady = true;
				if(BlackPlayer.isJellyBean){
					try{
						player.setNextMediaPlayer(nextPlayer);
					}catch(Exception e){
						nextPlayerReady = false;
						Log.e(tag, "Error in player.setNextMediaPlayer", e);
					}
				}
			}
			else{
				Log.i(tag, "Prepared in " + (System.currentTimeMillis() - start));
				isMediaPlayerLoading = false;
				if(gapless)
					prepareNextPlayer();
				
				// Set by preparePlaying. The song stays paused at the seek point, and listeners
				// get MUSIC_PAUSED instead of MUSIC_PLAYING.
				if(skipNext){
					skipNext = false;
					mp.seekTo((int) ((float)mp.getDuration() * 0.5f));
					Log.i(tag, "Next song loaded and playing.");
					if(!historyStack.isEmpty()){
						observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
						observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PAUSED);
					}
				}
				else{
					// If focus is requested here and denied, the song is neither started nor
					// sought.
					if(am != null && !hasAudioFocus){
						int result = am.requestAudioFocus(this,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
						if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
							Log.v(tag, "AudioFocus GRANTED");
							mp.seekTo((int) ((float)mp.getDuration() * 0.5f));
							mp.start();
						}
					}
					else{
						mp.seekTo((int) ((float)mp.getDuration() * 0.5f));
						mp.start();
					}
					Log.i("SyncSpeakr", "Next song loaded and playing.");
					if(!historyStack.isEmpty()){
						observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
						observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PLAYING);
					}
				}
			}
		}
	}

	/** 
	 * Pauses current song.
	 * Returns true if success, false otherwise.
	 * */
	public boolean pause(){
		synchronized(mStateLock){
			boolean success = false;
			if(player != null){
				if(player.isPlaying()){
					pausedSeek = player.getCurrentPosition();
					// The position is kept so play() can resume from it.
					player.pause();
					observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PAUSED);
					success = true;
				}
			}
			return success;
		}
	}
	
	/** Stops music */
	public boolean stopMusic(){
		synchronized(mStateLock){
			boolean stopped = false;
			if(player != null){
				if(player.isPlaying()){
					pausedSeek = INVALID_SEEK;
					player.stop();
					stopped = true;
				}
			}
			// Returns true only when a playing player was stopped. The end events are always
			// fired.
			observers.firePropertyChange(STATE_CHANGED, null, MUSIC_ENDED);
			observers.firePropertyChange(MUSIC_ENDED, null, null);
			return stopped;
		}
	}
	
	/** Prepares next player for gapless playback. */
	private void prepareNextPlayer(){
		synchronized(mStateLock){
			// In repeat-one mode the current song repeats, so nothing is preloaded and the chain
			// stays empty.
			if(repeatMode == REPEATMODE_ONE){
				nextPlayerReady = false;
				return;
			}
			
			if(nextPlayer == null){
				nextPlayer = new MediaPlayer();
				nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				nextPlayer.setOnInfoListener(this);
				nextPlayer.setOnErrorListener(this);
				nextPlayer.setOnPreparedListener(this);
				nextPlayer.setOnCompletionListener(this);
				nextPlayer.setVolume(maxLeftVolume, maxRightVolume);
			}
			
			// reset() returns the player to the idle state, which setDataSource requires.
			nextPlayer.reset();
			String nextPath = peekNextSong();
			
			// Check that there is a next Song.
			if(nextPath == null || nextPath.length() == 0){
				nextPlayerReady = false;
				return;
			}
			
			try {
				nextPlayer.setDataSource(nextPath);
				nextPlayer.prepareAsync();
				// Stays false until onPrepared reports this player.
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
		}
	}
	
	/** Start next song immediately */
	private boolean switchPlayerAndPlay(){
		boolean switchComplete = false;
		if(nextPlayerReady){
			synchronized(mStateLock){
				try{
					// The players are swapped, so the old current player becomes the preload slot.
					// It is paused and then reloaded with the following song.
					if(nextPlayer != null && player != null){
						nextPlayer.start();
						MediaPlayer tempPlayer = player;
						player = nextPlayer;
						if(BlackPlayer.isJellyBean)
							player.setNextMediaPlayer(null);
						nextPlayer = tempPlayer;
						nextPlayerReady = false;
						// Moves the now-playing path into the history so the SONG_CHANGED peek
						// below refers to it.
						popNextSong();
						observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
						observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PLAYING);
						nextPlayer.pause();
						prepareNextPlayer();
						switchComplete = true;
					}
					else{
						Log.e(tag, "Error in MusicController nextPlayer or player was NULL!");
					}
				}catch(IllegalStateException e){
					Log.e(tag, "Error in MusicController", e);
					return switchComplete;
				}
			}
		}
		return switchComplete;
	}
	
	/** 
	 * Plays the next song.
	 * Is automatically called, when current song ends. 
	 * 
	 *  @return True if success, otherwise false.
	 *  */
	public boolean nextSong(){
		synchronized(mStateLock){
			// Check if application plays Gapless:
			if(gapless && nextPlayerReady)
				if(switchPlayerAndPlay())
					return true;
			if(playStack.isEmpty() && (!historyStack.isEmpty()) && repeatPlayList)
				moveHistoryToPlayQueue();
			
			// Forces play() to load the next song instead of resuming the old position.
			pausedSeek = INVALID_SEEK;
			return play();
		}
	}
	
	/** 
	 * Plays previous song.
	 * */
	public boolean previousSong(){
		synchronized(mStateLock){
			// At least two history entries are needed: the current song and one before it.
			if(historyStack.size() <= 1){
				Log.i("SyncSpeakr", "Only 1 history, not changing queues." );
				return false;
			}
			else{
				// The top of the history is the song now playing. It goes back onto the queue so
				// it plays next, and the new top is loaded without popping because it is already
				// in the history. With history [A,B], B returns to the queue and A is loaded.
				playStack.add(historyStack.pop());  // Add previous song again to queue.
				isMediaPlayerLoading = true;
				player.reset();
				try {
					player.setDataSource(historyStack.peek());
					player.setOnPreparedListener(this);
					isMediaPlayerLoading = true;
					nextPlayerReady = false;
					player.prepareAsync();
					observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				} catch (IllegalArgumentException e) {
					Log.e(tag, "Error in MusicController: "+e.getMessage());
				} catch (SecurityException e) {
					Log.e(tag, "Error in MusicController: "+e.getMessage());
				} catch (IllegalStateException e) {
					Log.e(tag, "Error in MusicController: "+e.getMessage());
				} catch (IOException e) {
					Log.e(tag, "Error in MusicController: "+e.getMessage());
				}
				// Returns true even when loading threw, since the exceptions are only logged.
				return true;
			}
		}
	}

	@TargetApi(16)
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(tag, "MediaPlayer onInfo what: " + what + " extra: " + extra);
		synchronized(mStateLock){
			// MEDIA_INFO_STARTED_AS_NEXT means the chained nextPlayer has already taken over in
			// the platform. The references are swapped to match, and the new song is moved into
			// the history.
			if(what == MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT && 
					BlackPlayer.isJellyBean && mp.isPlaying()){
				MediaPlayer tempPlayer = player;
				player = nextPlayer;
				nextPlayer = tempPlayer;
				popNextSong();
				observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
				observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PLAYING);
				prepareNextPlayer();
				return true;
			}
			else if(what == MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT){
				// A STARTED_AS_NEXT that did not take over is reported as ERROR_LOADING and then
				// advances the queue, or pauses when nothing is next. Other info codes are ignored.
				observers.firePropertyChange(ERROR_LOADING, what, extra);
				// If error, go on with playQueue or pause.
				if(hasNext())
					nextSong();
				else{
					pause();
				}
			}
			return false;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized(mStateLock){
			// A failed next player only loses its prepared state; the current song keeps playing.
			if(mp == nextPlayer && mp != player){
				nextPlayerReady = false;
				return true;
			}
			// These two codes are only swallowed. Returning false still lets MediaPlayer call
			// onCompletion afterwards.
			if(what == -38 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
				// These errors are ignored.
			}
			else{
				observers.firePropertyChange(ERROR_LOADING, what, extra);
				stopMusic();
			}
			return false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized(mStateLock){
			Log.i("SyncSpeakr", "Song finished! Playing next.");
			pausedSeek = INVALID_SEEK;
			
			// Check if there is a next in Queue:
			if(playStack.isEmpty() && repeatMode != REPEATMODE_ONE){
				moveHistoryToPlayQueue();
				nextPlayerReady = false;
				
				if(repeatPlayList){
					play();
				}
				else{
					preparePlaying();
					observers.fireIndexedPropertyChange(MUSIC_ENDED, 0, null, null);
				}
			}
			else if(!gapless || !nextPlayerReady){
				// pause() does nothing on a finished player, and seekTo(0) on a stopped player
				// only stores pausedSeek = 0. play() then resumes the same song from 0.
				if(repeatMode == REPEATMODE_ONE){
					pause();
					seekTo(0);
					play();
				}
				else
					play();
			}
			else{
				// On Jelly Bean with a ready next player, the platform chain already switched and
				// onInfo handles it, so nothing is done here.
				if(!BlackPlayer.isJellyBean || !nextPlayerReady)
					switchPlayerAndPlay();
			}
		}
	}
	
	
	
	/** 
	 * Prepare Player to start playing from playQueue.
	 * @return whether prepare was successful or not.
	 * */
	public boolean preparePlaying(){
		boolean prepared = false;
		synchronized(mStateLock){
			try{
				if(player == null){
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setOnInfoListener(this);
					player.setOnErrorListener(this);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setVolume(maxLeftVolume, maxRightVolume);
					hasAudioFocus = false;
				}
				
				// If nothing in playstack and not paused, return.
				if(playStack.isEmpty() && pausedSeek == INVALID_SEEK)
					return prepared;
				
				isMediaPlayerLoading = true;
				player.reset();
				// Loads synchronously. pausedSeek then marks the song as paused at its middle,
				// so a later play() resumes it there.
				player.setDataSource(popNextSong());
				skipNext = true;
				
				player.prepare();

                pausedSeek = (int) ((float)player.getDuration() * 0.5f);
				
				if(am != null && !hasAudioFocus){
					int result = am.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
						Log.v(tag, "AudioFocus GRANTED");
						hasAudioFocus = true;
						if((!historyStack.isEmpty())){
							observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
							observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PAUSED);
						}
					}
				}
				else{
					observers.firePropertyChange(SONG_CHANGED, null, pathToIdMap.get(historyStack.peek()));
					observers.firePropertyChange(STATE_CHANGED, null, MUSIC_PAUSED);
					observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				}
			} catch(IllegalStateException e){
				Log.e(tag, e.toString());
			} catch(IOException e){
				Log.e(tag, e.toString());
				observers.firePropertyChange(ERROR_LOADING, null, null);
				stopMusic();
			}
			// true after any load attempt, including one that threw. false only when there was
			// nothing to load.
			return true;
		}
	}
	
	public boolean isMusicServiceRunning(){
		return isServiceRunning;
	}
	
	/** 
	 * Set true/false depending on MusicService has started or destroyed. 
	 * @param shouldRun Whether the MusicService should be running or not.
	 * */
	public void setMusicServiceRunning(boolean shouldRun){
		this.isServiceRunning = shouldRun;
	}
	
	public int getAudioSessionID(){
		return player != null ? player.getAudioSessionId() : 0;
	}
	

	/** Moves songs from historyStack to playQueue in correct order. */
	private void moveHistoryToPlayQueue(){
		synchronized(mStateLock){
			// Reversing the history puts the first-played song on top, so pops replay the original
			// order. Played A, B, C gives history [A,B,C] with C on top; reversed it is [C,B,A]
			// with A on top. The history object itself becomes the queue.
			Stack<String> tempStack = historyStack;
			Collections.reverse(tempStack);
			playStack = tempStack;
			historyStack = new Stack<String>();
		}
	}
	
	/** Set whether playlist/queue should be repeated, once reaching the end. */
	public void setEnableRepeat(boolean shouldRepeat){
		this.repeatPlayList = shouldRepeat;
	}
	
	/** Returns whether queue is being repeat. */
	public boolean isRepeatingPlaylist(){
		return repeatPlayList;
	}

	/** Get the id for track provided path */
	public int getIDForPath(String path){
		// The path must have been added before, or unboxing the missing Integer throws
		// NullPointerException.
		return pathToIdMap.get(path);
	}
	
	/**
	 * Removes the song with path, if existing in playQueue.
	 * Returns true if success, otherwise false.
	 * */
	public boolean removeFromQueue(String path){
		boolean result = false;
		synchronized(mStateLock){
			if(path != null && !path.isEmpty()){
				if(playStack.contains(path)){ // Path was in direct in queue:
					if(playStack.remove(path)){
						result = true;
						// Queue has changed:
						observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
						if(gapless)
							prepareNextPlayer();
					}
				}
			}
			return result;
		}
	}
	
	/** Moves a queue item to the front. */
	public void moveQueueItemToFront(String path, int id){
		synchronized(mStateLock){
			if(path != null && !path.isEmpty()){
				if(playStack.contains(path)){
					playStack.remove(path);
					pathToIdMap.put(path, id);
					// Re-adding at the end makes the path the top of the stack, so it plays next.
					playStack.add(path);
					observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
					if(gapless)
						prepareNextPlayer();
				}
			}
		}
	}
	
	/** Returns the id of the song currently playing or paused. */
	public int getCurrentSongID(){
		synchronized(mStateLock){
			// Same unboxing rule: the current path must be in pathToIdMap.
			return (!historyStack.isEmpty()) ? pathToIdMap.get(historyStack.peek()) : -1;
		}
	}
	
	/** Returns the id of of the next song in queue. Returns -1, if none*/
	public int getNextSongID(){
		String nextPath = peekNextSong();
		return nextPath != null ? pathToIdMap.get(nextPath) : -1;
	}


	/** Gets the next song Path.
	 * Use peekNextSong(), to keep stack unmodified. */
	private String popNextSong(){
		synchronized(mStateLock){
			String s = null;
			if(!playStack.isEmpty()){
				s = playStack.pop();
				// An empty path is dropped, never recorded in history, and returned as null. An
				// empty stack also returns null.
				if(s.isEmpty()){
					Log.e(tag, "NextSong was empty!");
					s = null;
				}
				// Only add to history if not null
				else{
					historyStack.push(s);
					observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
				}
			}
			return s;
		}
	}
	
	/** Peek to the next song in stack */
	private String peekNextSong(){
		synchronized(mStateLock){
			String s = null;
			if(!playStack.isEmpty()){
				s = playStack.peek();
			}
			return s;
		}
	}
	
	/**
	 * Seek to position and update pausedSeek
	 * @param ms	Position to seek to.
	 * @return If the seek was successful or not.
	 * */
	public boolean seekTo(int ms){
		synchronized(mStateLock){
			boolean success = false;
			// Only positions from 0 to the duration are accepted. When not playing, the position
			// is only stored for play() and false is returned.
			if(player != null && ms <= player.getDuration() && ms >= 0){
				try{
					if(!player.isPlaying()){
						pausedSeek = ms;
						return success;
					}
					player.seekTo(ms);
					observers.firePropertyChange(SEEK_CHANGED, null, null);
					success = true;
				}catch(IllegalStateException e){
					Log.e(tag, "Excpetion while seeking", e);
				}
			}
			return success;
		}
	}
	
	/** Logs queue to logcat. */
	public void logQueue(Queue<String> q){
		if(!q.isEmpty()){
			Object[] arr = q.toArray(new String[playStack.size()]);
			String resultPrint = "Queue = [";
			for(int i = 0; i < arr.length; i++){
				resultPrint += arr[i] + ", ";
			}
			Log.i("SyncSpeakr", resultPrint + "]" ); 
		}
	}
	

	/** 
	 * Returns the current position, if music is playing. 
	 * If music is not playing, it returns the paused position.
	 * @return Position of the MediaPlayer.
	 * */
	public int getSeek() {
		synchronized(mStateLock){
			int seek = 0;
			if(player != null){
				if(isPlaying()){
					try{
						seek = player.getCurrentPosition();
					}catch(IllegalStateException e){
						Log.e(tag, "Exception on getSeek()", e);
					}
				}
				else{
					// May be -1 when nothing is paused.
					seek = pausedSeek;
				}
			}
			return seek;
		}
	}
	
	/**
	 * Returns the size of thequeue together with number of songs played.
	 * */
	public int getQueueSize(){
		return playStack.size() + historyStack.size();
	}
	
	/** 
	 * Returns the position in the queue. 
	 * Starting from position 0.
	 * Meaning the amount of songs already played.
	 * */
	public int getQueuePosition(){
		return historyStack.size();
	}
	
	/**
	 * Returns the duration.
	 * @return 0  if nothing is playing or loading.
	 * */
	public int getDuration(){
		synchronized(mStateLock){
			return (player != null && !isMediaPlayerLoading) ? player.getDuration() : 0;
		}
	}
	
	/**
	 * Returns the full PlayList.
	 * */
	public Map<String, Integer> getPlayList(){
		return pathToIdMap;
	}
	
	/** Returns the stack which stores paths to what song is in play next.
	 * The stack should NEVER be modified. */
	public Stack<String> getPlayStack(){
		// A copy, so callers cannot change the real queue.
		return (Stack<String>) playStack.clone();
	}
	
	/** Add a song to the queue. */
	public void addSong(Song s){
		if(s != null) addSong(s.getData(), s.getId());
	}
	
	/** Add a song with id to the queue/playlist. */
	public synchronized void addSong(String path, int songID){
		synchronized(mStateLock){
			if(path != null && songID != 0 && songID != -1){
				pathToIdMap.put(path, songID);
				// Index 0 is the bottom of the stack, so the song plays after everything already
				// queued. Ids 0 and -1 are rejected because -1 means "none" to the id getters.
				playStack.add(0, path);
				observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
			}
		}
	}
	
	/** Add a song to the queue without firing any changes. */
	public synchronized void addSongQuite(String dataPath, int songID){
		if(dataPath != null && songID != 0 && songID != -1){
			pathToIdMap.put(dataPath, songID);
			playStack.add(0, dataPath);
		}
	}
	
	/** Add a song to the front. */
	public synchronized void addSongFirst(String path, int songID){
		if(path != null && songID != 0 && songID != -1){
			pathToIdMap.put(path, songID);
			// Pushing onto the end puts the song on top, so it plays next. The preloaded next
			// player is then rebuilt for it.
			playStack.add( path);
			if(gapless) prepareNextPlayer();
			observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
		}
	}
	
	/** This method should not be used anymore. */
	@Deprecated
	public synchronized void addSong(String path){
		if(path != null){
			pathToIdMap.put(path, 1234);
			playStack.add(path);
			observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
		}
	}
	
	/** 
	 * Returns whether queue is empty.
	 * Returns true, is queue is empty. */
	public boolean isQueueEmpty(){
		return playStack.isEmpty();
	}
	
	public boolean isEmpty(){
		return isQueueEmpty() && !isPlaying() && !isPaused();
	}
	
	
	/**
	 * Sets the Wakelock mode on both MediaPlayers.
	 * @param con Context.
	 * */
	@TargetApi(17)
	public void setWakeLock(Context con) {
		synchronized(mStateLock){
			if(player != null && con != null){
				player.setWakeMode(con.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				if(nextPlayer != null)
					nextPlayer.setWakeMode(con.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			}
			else{ 
				Log.e(tag, "con or player was NULL");
			}
		}
	}
	
	
	/** Indicates whether music is playing or not. */
	public boolean isPlaying(){
		boolean mIsPlaying = false;
		if(player != null){
			try{
				mIsPlaying = player.isPlaying();
			}catch(IllegalStateException e){
				Log.e(tag, "Error while isPlaying()", e);
			}
		}
		return mIsPlaying;
	}
	
	public String getLastPath(){
		return (!historyStack.isEmpty()) ? historyStack.peek() : "";
	}
	
	/** 
	 * Adds a PlayChangeListener.
	 * Only use for GUI updates when service is opened.
	 * */
	public void addObserver(PropertyChangeListener o){
		observers.addPropertyChangeListener(o);
	}
	
	/** 
	 * Removes a PlayChangeListener.
	 * */
	public void removeObserver(PropertyChangeListener o){
		observers.removePropertyChangeListener(o);
	}
	
	/** 
	 * Adds nothing to the cue, only adds back to the history stack (quite).
	 * @param n How many songs should be added to the playStack from the historyStack.
	 * */
	public boolean nextSongNTimesQuite(int n){
		synchronized(mStateLock){
			if(n <= 0){
				// Nothing to skip.
			}
			else if(playStack.size() == 1){
				return true;
			}
			else if(playStack.size()+1 > n){
				// Pushes n-1 songs straight into the history. Example: n = 3 with 5 queued moves
				// two songs, and the third is left on top.
				while(n > 1){
					historyStack.push(playStack.pop());
					n--;
				}
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Adds nothing to the cue, only adds back to the history stack.
	 * @param n How many songs should be added to the playStack from the historyStack.
	 * @return True if success, False otherwise.
	 * */
	public boolean nextSongNTimes(int n){
		synchronized(mStateLock){
			if(n <= 0){
				// Nothing to skip.
			}
			else if(playStack.size() == 1){
				nextSong();
				return true;
			}
			else if(playStack.size()+1 > n){
				// Skipping more than one song makes the preloaded song stale.
				if(n != 1)
					nextPlayerReady = false;
				
				while(n > 1){
					historyStack.push(playStack.pop());
					n--;
				}
				pausedSeek = 0;
				// Pops and plays the nth song. n must not exceed the queue size, except that a
				// single queued song is always played.
				nextSong();
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Move Playqueue item.
	 * @param from	Position moving from.
	 * @param to	Position moving to.
	 * @return true if successful, false if not.
	 * */
	public boolean movePlayqueueItem(int from, int to){
		synchronized(mStateLock){
			Log.d(tag, "Moving Pos: " + from + " To: " + to);
			Log.d(tag, "Size before: " + playStack.size());
			// from counts from the top of the stack, where 0 is the next song. With 5 queued, from
			// 0 maps to index 4 and from 4 maps to index 0. Anything outside 0..size-1 returns
			// false.
			if(playStack.size() - from - 1 < playStack.size() && playStack.size() - from - 1 >= 0){
				String s = playStack.remove(playStack.size() - from - 1);
				if(s ==null){
					Log.e(tag, "Error in movePlayqueueItem, from item not found, pos: " + from);
				}
				else{
					// to is measured against the shrunken stack. With 4 left, to 0 inserts at
					// index 4, which is the new top.
					playStack.add(playStack.size() - to, s);
					Log.d(tag, "Size after: " + playStack.size());
					if(gapless)
						prepareNextPlayer();
					
					// Queue has changed:
					observers.firePropertyChange(PLAYQUEUE_CHANGED, null, null);
					return true;
				}
			}
		}
		return false;
	}
	
	/** 
	 * Returns the Playqueue as a ID-Array.
	 * */
	public int[] getPlayQueueAsIdArray(){
		synchronized(mStateLock){
			// Ids come bottom to top, so the song played last is first. Paths without an id give
			// 0.
			Object[] arr = playStack.toArray(new String[playStack.size()]);
			if(arr == null || arr.length == 0)
				return new int[0];
			else{
				int[] resultArray = new int[arr.length];
				for(int i = 0; i < arr.length; i++){
					Integer id = pathToIdMap.get(arr[i]);
					if(id != null)
						resultArray[i] = id;
				}
				return resultArray;
			}
		}
	}


	/** Clears the full playQueue. */
	public void clearPlayQueue() {
		synchronized(mStateLock){
			pathToIdMap.clear();
			playStack.clear();
			historyStack.clear();
			pausedSeek = -1;
			nextPlayerReady = false;
			if(player != null && BlackPlayer.isJellyBean){
				try{
					player.setNextMediaPlayer(null);
				}catch(Exception e){
					// ignore
				}
			}
		}
	}
	
	/** Shuffles current playQueue */
	public synchronized void shufflePlayQueue() {
		synchronized(mStateLock){
			if(!playStack.isEmpty()){
				java.util.Collections.shuffle(playStack);
				observers.firePropertyChange(ZapController.PLAYQUEUE_CHANGED, null, null);
				// The top may change, so the preloaded song is discarded and rebuilt.
				nextPlayerReady = false;
				if(gapless)
					prepareNextPlayer();
			}
		}
	}
	
	/** Returns URI for current song. */
	public Uri getCurrentSongURI() {
		return Uri.parse(getLastPath());
	}

	public int getPausedSeek(){
		return pausedSeek;
	}
	
	public boolean isPaused(){
		// Any value other than -1 counts as paused, including 0 after preparePlaying.
		return pausedSeek != -1;
	}
	
	/** Release Mediaplayer to free RAM and set all references to null */
	public void release() {
		synchronized(mStateLock){
			if(player != null){
				if(player.isPlaying())
					player.stop();
				player.release();
			}
			if(nextPlayer != null)
				nextPlayer.release();
			nextPlayer = null;
			nextPlayerReady = false;
			// Clearing pathToIdMap makes id lookups for old paths fail after release.
			if(pathToIdMap != null){
				pathToIdMap.clear();
			}
			if(playStack != null)
				playStack.clear();
			playStack = null;
			if(historyStack != null)
				historyStack.clear();
			pausedSeek = -1;
			player = null;
			if(am != null)
				am.abandonAudioFocus(this);
			am = null;
			// Dropping the singleton makes the next getInstance() build a fresh controller.
			instance = null;
			System.gc();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		synchronized(mStateLock){
			// A transient loss only pauses and leaves the focus request registered. A permanent
			// loss abandons it. Regaining focus does not resume playback.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.w(tag,"Audio focus loss transient.");
				hasAudioFocus = false;
				pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.v(tag, "Audio focus GAIN.");
			} 
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.w(tag, "Audio focus LOSS.");
				am.abandonAudioFocus(this);
				hasAudioFocus = false;
				pause();
			}
		}
	}
	
	public void setAudioManager(AudioManager am){
		// Only the first non-null AudioManager is kept.
		if(this.am == null)
			this.am = am;
	}
	

	/** Set volume of left/right speaker. */
	@Deprecated
	public void setVolume(float volume) {
		if(player != null){
			try{
				player.setVolume(volume, volume);
			}catch(Exception e){
				Log.e(tag,"Error in setVolume", e);
			}
		}
	}
	
	public void setGapless(boolean gapless){
		synchronized(mStateLock){
			// Turning gapless off unchains and frees the second player. Any error on the way is
			// ignored.
			if(!gapless){
				if(nextPlayer != null){
					try{
						if(player != null && BlackPlayer.isJellyBean)
							player.setNextMediaPlayer(null);
						nextPlayer.release();
						nextPlayer = null;
					}catch(Exception e){ }
				}
			}
			nextPlayerReady = false;
			this.gapless = gapless;
		}
	}
	
	public boolean isEqualizerEnabled(){
		return enable_Equalizer;
	}
	
	public void setEqualizerEnabled(boolean mEn){
		this.enable_Equalizer = mEn;
		if(mEqualizer != null){
			mEqualizer.setEnabled(mEn);
		}
	}
	
	public synchronized boolean releaseEqualizer(){
		if(mEqualizer != null){
			mEqualizer.setEnabled(false);
			mEqualizer.release();
		}
		mEqualizer = null;
		enable_Equalizer = false;
		return true;
	}
	
	public synchronized Equalizer getEqualizer(){
		if(mEqualizer == null){
			try{
				// In gapless mode audio moves between two players with different sessions. The
				// effect therefore goes on session 0, the global output mix, instead of one
				// player's session.
				if(gapless)
					mEqualizer = new Equalizer(0, 0);
				else
					mEqualizer = new Equalizer(0, getAudioSessionID());
			}catch(Exception e){
				Log.e(tag, "Error when getEqualizer", e);
				return null;
			}
		}
		return mEqualizer;
	}
	
	public boolean hasNext(){
		return !playStack.isEmpty() || repeatPlayList;
	}

	
	public BassBoost getBassBoost(){
		try{
			if(mBassBoost == null){
				if(gapless)
					mBassBoost = new BassBoost(0, 0);
				else
					mBassBoost = new BassBoost(0, getAudioSessionID());
			}
		}catch(Exception e){
			Log.e(tag, "Error when getting LoudnessEnhancer", e);
			return null;
		}
		return mBassBoost;
	}
	
	public synchronized boolean releaseBassBoost(){
		if(mBassBoost != null){
			try{
				mBassBoost.release();
			}catch(Exception e){}
		}
		mBassBoost = null;
		return true;
	}

	public LoudnessEnhancer getLoudnessEnhancer(){
		try{
			if(mLoudness == null){
				if(gapless)
					mLoudness = new LoudnessEnhancer(0);
				else
					mLoudness = new LoudnessEnhancer(getAudioSessionID());
			}
		}catch(Exception e){
			BugSenseHandler.sendException(e);
			Log.e(tag, "Error when getting LoudnessEnhancer", e);
			return null;
		}
		return mLoudness;
	}
	
	public boolean releaseLoudnessEnhancer(){
		if(mLoudness != null){
			try{
				mLoudness.release();
			}catch(Exception e){ }
		}
		mLoudness = null;
		return true;
	}
	
	public boolean releaseEnvironmentalReverb(){
		if(mEnvironmentalReverb != null){
			try{
				mEnvironmentalReverb.release();
			}catch(Exception e){}
			mEnvironmentalReverb = null;
		}
		return true;
	}
	
	public synchronized EnvironmentalReverb getEnvironmentalReverb() {
		try{
			if(mEnvironmentalReverb == null){
				// Auxiliary reverbs are created on session 0 and must be attached to a player to
				// be heard.
				mEnvironmentalReverb = new EnvironmentalReverb(1, 0);
				// Attach sound to the Media Player:
				if(player != null)
					player.attachAuxEffect(mEnvironmentalReverb.getId());
			}
		}catch(Exception e){
			Log.e(tag, "Error when getting mEnvironmentReverb", e);
			return null;
		}
		return mEnvironmentalReverb;
	}
	
	public synchronized PresetReverb getPresetReverb() {
		try{
			if(mPresetReverb == null){
				mPresetReverb = new PresetReverb(1, 0);
			}
		}catch(Exception e){
			Log.e(tag, "Error when getting mEnvironmentReverb", e);
			BugSenseHandler.sendException(e);
			return null;
		}
		return mPresetReverb;
	}
	
	public boolean releasePresetReverb(){
		if(mPresetReverb != null){
			try{
				mPresetReverb.release();
			}catch(Exception e){
				Log.e(tag, "Error when releaseVirtualizer", e);
			}
		}
		mPresetReverb = null;
		return true;
	}
	
	public void attachAuxEffect(int id){
		synchronized(mStateLock){
			if(player != null){
				player.attachAuxEffect(id);
				// Both players get the effect at full send level, so it survives a player swap.
				player.setAuxEffectSendLevel(1.0f);
			}
			if(nextPlayer != null){
				nextPlayer.attachAuxEffect(id);
				nextPlayer.setAuxEffectSendLevel(1.0f);
			}
		}
	}
	
	public Virtualizer getVirtualizer(){
		try{
			if(mVirtualizer == null){
				if(gapless)
					mVirtualizer = new Virtualizer(0, 0);
				else
					mVirtualizer = new Virtualizer(0, getAudioSessionID());
			}
		}catch(Exception e){
			Log.e(tag, "Error when getting Virtualizer", e);
			return null;
		}
		return mVirtualizer;
	}
	
	public boolean releaseVirtualizer(){
		if(mVirtualizer != null){
			try{
				mVirtualizer.release();
			}catch(Exception e){
				Log.e(tag, "Error when releaseVirtualizer", e);
			}
		}
		mVirtualizer = null;
		return true;
	}
	
	public void notifyFavoritesChanged(){
		observers.firePropertyChange(FAVORITES_CHANGED, null, null);
	}
	
	/** Sets current repeat mode. */
	public void setRepeatMode(int repeatMode){
		synchronized(mStateLock){
			if(repeatMode == REPEATMODE_ONE){
				nextPlayerReady = false;
				// Unchains any preloaded player so the current song does not hand over
				// automatically.
				if(player != null && BlackPlayer.isJellyBean)
					player.setNextMediaPlayer(null);
			}
			this.repeatMode = repeatMode;
		}
	}
	
	public int getRepeatMode(){
		return repeatMode;
	}

	/** Pauses or plays, depending on current state.
	 *  Returns whether starting or stopping was successful.
	 *  */
	public boolean togglePlayback() {
		synchronized(mStateLock){
			if(isPlaying())
				return pause();
			else
				return play();
		}
	}

	public void setMaxVolumes(float left, float right){
		synchronized(mStateLock){
			try{
			this.maxLeftVolume = left;
			this.maxRightVolume = right;
			if(player != null)
				player.setVolume(left, right);
			if(nextPlayer != null)
				nextPlayer.setVolume(left, right);
			}catch(Exception e){
				BugSenseHandler.sendException(e);
				Log.e(tag, "Exception when set max vol", e);
			}
			
		}
	}
	
	/** Returns the stack of songIDs which have been played. 
	 * Returns an empty array if no songs have been played.*/
	public int[] getHistoryAsIdArray(){
		synchronized(mStateLock){
			Object[] arr = historyStack.toArray(new String[historyStack.size()]);
			if(arr == null || arr.length == 0)
				return new int[0];
			else{
				int[] resultArray = new int[arr.length];
				for(int i = 0; i < arr.length; i++){
					Integer id = pathToIdMap.get(arr[i]);
					if(id != null)
						resultArray[i] = id;
				}
				return resultArray;
			}
		}
	}

	/** Returns the current playing song. */
	public Song getCurrentSong(Context c){
		return MusicHelpers.getSongForID(getCurrentSongID(), c);
	}
	
	/**
	 * Injects all music songs and shuffles the queue, if the playqueue holds at most 200 songs.
	 * */
	public void injectMusic(Context c){
		synchronized(mStateLock){
			// Skipped when more than 200 songs are already queued.
			if(c == null || playStack.size() > 200)
				return;
			String selectArg = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			String[] projection = new String[] { 
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA, 
			};
			
			Cursor cursor = c.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection, selectArg, null, null);
			
			if(cursor != null){
				// Column indices follow the projection: 0 is _ID and 1 is DATA.
				while(cursor != null && cursor.moveToNext()){
					// Path, id
					addSongQuite(cursor.getString(1), cursor.getInt(0));
				}
				cursor.close();
				// One PLAYQUEUE_CHANGED for the whole batch, since addSongQuite fires none.
				shufflePlayQueue();
			}
		}
	}
}

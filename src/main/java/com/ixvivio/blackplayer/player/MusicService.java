/*
 * Keeps the notification, home-screen widgets, lock-screen remote control, Bluetooth metadata
 * broadcasts and a play-count table in step with the shared MusicController singleton. The service
 * registers as an observer of the controller. A "SongChanged" event starts a background task that
 * rebuilds the notification for the running API level and pushes metadata and artwork to the
 * remote control client. A "StateChanged" event either registers the headphone-unplug receiver
 * (playing) or redraws or removes the notification and saves the queue as a playlist (not
 * playing), and "MusicEnded" removes the notification. Notification buttons send broadcasts that
 * receivers registered here turn back into controller calls. Preference flags read at start and
 * updated by the change listener gate the Bluetooth, tracking and high-res artwork work.
 */
package com.ixvivio.blackplayer.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import com.ixvivio.blackplayer.player.util.aosp.MediaButtonHelper;
import com.ixvivio.blackplayer.player.util.aosp.MusicIntentReceiver;
import com.ixvivio.blackplayer.player.util.aosp.RemoteControlClientCompat;
import com.ixvivio.blackplayer.player.util.aosp.RemoteControlHelper;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.widget.BigPlayerWidgetProvider;
import com.ixvivio.blackplayer.player.util.widget.FancyWidgetProvider;
import com.ixvivio.blackplayer.player.util.widget.PlayerWidgetProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

/**
 *  Background service handling the notification, widgets and remote controls during playback.
 *
 */
public class MusicService extends Service implements PropertyChangeListener, SharedPreferences.OnSharedPreferenceChangeListener{
	private final static String tag = "MusicService";
	
	/**
	 * One id is shared by startForeground, notify and cancel, so each refresh replaces the same
	 * notification instead of adding another.
	 */
	private final int NOTIFICATION_ID = 590144;
	/**
	 * Read and written only inside blocks synchronized on mNoisyAudioStreamReceiver: set when
	 * playback starts and the receiver is registered, cleared when it is unregistered after a
	 * pause and in onDestroy.
	 */
	private boolean isRecieverRegistered = false;		// BECOMING_NOISY
	/**
	 * When false, the next refresh posts through startForeground; when true, it uses a plain
	 * notify. cancelNotification and a failed post both reset it.
	 */
	private boolean isNotificationShowing = false;		// True if notification is visible. 
	/**
	 * SongChangedTask reads this so that a pause caused by the stop button removes the
	 * notification instead of redrawing it with a play button.
	 */
	private boolean isStopped = false;					// True from Stop until playback starts again.
	/**
	 * Read in onStartCommand and onSharedPreferenceChanged; it selects the full-size artwork path
	 * in ICSNewSongExecutioner.
	 */
	private boolean highLockScreenQuality = false;		// True if high-res covers are to be used on lockscreen.
	/**
	 * When true, song changes and pauses also broadcast track metadata through
	 * updateBluetoothAVRCP.
	 */
	private boolean bluetoothAVRCP = false;
	/**
	 * When true, each newly played song id is written to musicTracker, which is created on the
	 * first song that needs it.
	 */
	private boolean trackMusic = false;
	
	private AudioManager mAudioManager;
	ComponentName mMediaButtonReceiverComponent;
    /**
     * Stays null until the first song change while playing creates it, so every other user checks
     * for null first.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;
	/**
	 * Shared fallback artwork. Every user reloads it when it is null or recycled. The ICS path
	 * loads album_small_fut and the Jelly Bean path and the bitmap helpers load album_grid_fut, so
	 * whichever is loaded first stays until it is recycled.
	 */
	private BitmapDrawable defaultDrawableAlbumArt;
	/**
	 * Opened once in onStartCommand, passed to the cached-artwork lookups, and closed and nulled
	 * in onDestroy.
	 */
	private AlbumArtworkSQLHandler albumSQL;
	/**
	 * Created in onCreate and reused for every refresh. The small icon and content intent are set
	 * once; text, content views, ticker and priority are overwritten on later refreshes.
	 */
	private NotificationCompat.Builder mBuilder;
	private ToplistSQLHandler musicTracker;
	/**
	 * Id of the last song written to musicTracker. A SongChanged event that carries the same id
	 * again is not counted a second time.
	 */
	private int lastPlayedId = 0;

	// Bitmaps for notification.
	private Bitmap bitmapPlay = null;
	private Bitmap bitmapPause = null;
	/**
	 * Like bitmapPlay and bitmapPause, these button images are decoded on first use, decoded again
	 * if they have been recycled, and reused across refreshes.
	 */
	private Bitmap bitmapNext = null;
	private Bitmap bitmapPrev = null;
	
	/** Optimization to check if Bitmap is the same as before.
	 * 	To reduce allocated objects at runtime.*/
	private Drawable lastHighResBitmap = null;
	/**
	 * Album name of lastHighResBitmap. The next song reuses the cached cover when its album name
	 * is equal; only the name is compared, not the album id.
	 */
	private String lastHighResAlbum = null;
	
	/*Actions executed by notification buttons.*/
	private static final String ACTION_PAUSE = "com.ixvivio.syncspeakr.action_pause";
	/**
	 * These action strings are both the filters of the receivers registered in onStartCommand and
	 * the actions of the PendingIntents built in the refresh methods, so both sides have to change
	 * together.
	 */
	private static final String ACTION_NEXT = "com.ixvivio.syncspeakr.action_next";
	private static final String ACTION_PREV = "com.ixvivio.syncspeakr.action_prev";
	private static final String ACTION_STOP = "com.ixvivio.syncspeakr.action_stop";
	/**
	 * Actions broadcast by updateBluetoothAVRCP: the first on a new song, the second on a pause.
	 */
	private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
	private static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
	
	/**
	 * The four receivers are created and registered once, in onStartCommand. A non-null
	 * nextReciever marks that this setup has already run, and onDestroy unregisters all four.
	 */
	private BroadcastReceiver nextReciever;
	private BroadcastReceiver pauseReciever;
	private BroadcastReceiver stopReciever;
	private BroadcastReceiver startReciever;
	
	// Widget intents
	private Intent updateWidgetIntent, updateFancyWidgetIntent, updateBigWidgetIntent;
	
	/** True if UI is visible to user. */
	public static boolean isUiVisible = false;
	
	/** Service started. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The preference flags are read again on every start command, before the one-time guard,
		// so a repeated start also refreshes them.
		Log.i("MusicService", "Music service started.");
		highLockScreenQuality = BlackPlayer.extremeLockscreenQuality(this);
		bluetoothAVRCP = BlackPlayer.bluetoothAVRCP(this);
		trackMusic = BlackPlayer.trackMusic(this);		

		// The setup below runs once per service instance.
		if(nextReciever != null) return START_NOT_STICKY;
		// Observing the controller routes its property events into propertyChange; onDestroy
		// removes the observer.
		MusicController controller = MusicController.getInstance();
		controller.addObserver(this);	
		albumSQL = new AlbumArtworkSQLHandler(this);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		controller.setAudioManager(mAudioManager);				

		// Each action gets its own receiver, and the anonymous receivers reach the controller
		// through getInstance() instead of capturing local state.
		IntentFilter filterNext = new IntentFilter(ACTION_NEXT);
		nextReciever = new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				MusicController.getInstance().nextSong();
			}
		};
		registerReceiver(nextReciever, filterNext);
		
		IntentFilter filterPause = new IntentFilter(ACTION_PAUSE);	
		pauseReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {			
				// A single action serves as both play and pause: it toggles whatever state the
				// controller reports when the broadcast arrives.
				if (MusicController.getInstance().isPlaying()) {
					MusicController.getInstance().pause();
				} else {
					MusicController.getInstance().play();
				}
				// Clearing the flag makes the next refresh go through startForeground.
				if(BlackPlayer.isICS) // Show new notification on ICS.
					isNotificationShowing = false;
				
				Log.d(tag, "onReceive ACTION_PAUSE");
			}
		};
		registerReceiver(pauseReciever, filterPause);
		
		IntentFilter filterPrev = new IntentFilter(ACTION_PREV);	
		// The receiver stored in stopReciever handles ACTION_PREV, and the one stored in
		// startReciever handles ACTION_STOP.
		stopReciever = new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				MusicController.getInstance().previousSong();
				Log.d(tag, "onReceive ACTION_PREV");
			}
		};
		registerReceiver(stopReciever, filterPrev);
		
		IntentFilter filterStop = new IntentFilter(ACTION_STOP);	
		startReciever = new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				// isStopped is set before pause() so that SongChangedTask, if it runs for the
				// resulting state change, removes the notification instead of redrawing it.
				isStopped = true;
				MusicController.getInstance().pause();
				cancelNotification();
				
				Log.d(tag, "onReceive ACTION_STOP");
			}
		};
		registerReceiver(startReciever, filterStop);

		// Listen for settings changes.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered in onDestroy. Only three keys are acted on, in onSharedPreferenceChanged.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}
	
	/** Helper method to cancel Notification from showing. */
	private void cancelNotification() {
		// Resetting the flag makes the next refresh use startForeground.
		isNotificationShowing = false;
		// stopForeground(true) drops foreground state and its notification, and cancel then
		// removes a notification that was only posted with notify.
		stopForeground(true);		
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	/** Called when the Service is created. */
	@Override
	public void onCreate() {	
		// Check for running tasks.
		checkControllerStatus();       
		// Marks the service as running in the controller; onDestroy sets this back to false.
		MusicController.getInstance().setMusicServiceRunning(true);
		Log.e(tag, "Music service created.");
		
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Used both to register the media-button receiver and as the target of the remote control
        // client's PendingIntent.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        
        // Prepare widget intents.
        int[] ids = new int[1];
        // Regular widget
        updateWidgetIntent = new Intent(getApplicationContext(), PlayerWidgetProvider.class);
		// All three widget update intents carry the same one-element id array and differ only in
		// the provider class they target.
		updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		
		// Fancy widget
		updateFancyWidgetIntent = new Intent(getApplicationContext(), FancyWidgetProvider.class);
		updateFancyWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateFancyWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		
		// big widget
		updateBigWidgetIntent = new Intent(getApplicationContext(), BigPlayerWidgetProvider.class);
		updateBigWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateBigWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);		
		
		// Register to listen for phone-calls and PAUSE when in call.
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // getSystemService can return null here, so the listener is registered only when a
	    // TelephonyManager exists; onDestroy stops it with LISTEN_NONE.
	    if(mgr != null) 
	    	mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);				
       
		super.onCreate();
		
		// Optimization
		mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher);
		
		// Tapping the notification opens ViewPagerActivity. CLEAR_TOP with SINGLE_TOP brings an
		// existing instance to the front instead of stacking a new one.
		Intent notificationIntent = new Intent(this, ViewPagerActivity.class);			
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentPendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT ,notificationIntent, 0);
		mBuilder.setContentIntent(contentPendingIntent);		
	}		

	/** Helper method for restoring Service State. Showing Notification etc.*/
	private void checkControllerStatus() {
		// Runs from onCreate, before mBuilder is created. If the controller is already playing and
		// the song is found, it uses the expanded-notification method on API 16 and up and the ICS
		// method below that.
		MusicController.getInstance().setWakeLock(this);
		if(MusicController.getInstance().isPlaying()) {
			int currentID = MusicController.getInstance().getCurrentSongID();						
			Song s = MusicHelpers.getSongForID(currentID, this);
			if (s != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					refreshNotificationJellyBean(s);
				} else {
					refreshNotificationICS(s);
				}
			}
		}
	}
	
	/** Pauses playback when the phone rings and resumes it afterwards. */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		// Remembers whether this listener paused playback for a ringing call, so that only
		// playback it paused itself is resumed when the line goes idle.
		boolean isPaused = false;
		
		@Override
        public void onCallStateChanged(int state, String incomingNumber) {
			Log.e(tag, "STATE: " + state + "");
			
			// Only RINGING pauses. CALL_STATE_OFFHOOK matches neither branch and changes nothing.
			if(state == TelephonyManager.CALL_STATE_RINGING) {
				if(MusicController.getInstance().isPlaying()) {
					MusicController.getInstance().pause();
					isPaused = true;
				}
			}
			else if(state == TelephonyManager.CALL_STATE_IDLE) {
				// When the resume setting is off the flag is still cleared, so a ring that
				// happened while the setting was off cannot cause a resume at a later idle state.
				if(BlackPlayer.resumeAfterPhoneCall(MusicService.this)) {
					if(isPaused) {
						Log.e(tag, "Playing music. ");
						MusicController.getInstance().play();
						isPaused = false;
					} else {
						Log.e(tag, "NOT Playing music. ");
					}
				} else {
					isPaused = false;
				}
			}
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /** Called when the system is low on memory. */
	@Override
	public void onLowMemory() {
		// Clears every cache level that MusicHelpers has, the same call used for the highest trim
		// level.
		Log.d(tag, "WARNING! Low memory! Clearing caches!");
		MusicHelpers.clearAllCaches();
		super.onLowMemory();
	}
	
	/** Called whenever the system is trimming the process's memory at a certain loadLevel. */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		Log.d(tag, "onTrimMemory Level: "+level);
		
		// Levels are tested from the highest down. COMPLETE (80) and above clears all caches,
		// levels from MODERATE (60) up to 80 clear the moderate caches, and anything below 60
		// clears the safe caches. For example, level 40 (BACKGROUND) lands in the moderate branch,
		// while level 20 (UI_HIDDEN) lands in the last branch and also refreshes the widgets.
		if(level >= TRIM_MEMORY_COMPLETE) { //80
			Log.i(tag, "Extreme Low memory! Clearing ALL-caches! Application may be slow.");
			MusicHelpers.clearAllCaches();
			// When playback has stopped, the notification is dropped here as well, which also ends
			// foreground state.
			if (!MusicController.getInstance().isPlaying())
				cancelNotification();
		}
		else if(level >= TRIM_MEMORY_MODERATE) { //60
			Log.i(tag, "Moderate Low memory! Clearing moderate-caches!");
			MusicHelpers.clearModerateCaches();
		}
		else if(level < TRIM_MEMORY_MODERATE) { //60
			Log.d(tag, "Pretty Low memory! Clearing safe-caches!");
			MusicHelpers.clearSafeCaches(getApplicationContext());
			
			if (!MusicController.getInstance().isPlaying())
				cancelNotification();
			if(level == TRIM_MEMORY_UI_HIDDEN) { //20
				sendBroadcast(updateWidgetIntent);			// Update widgets when the UI is hidden.
				sendBroadcast(updateBigWidgetIntent);		// big
				sendBroadcast(updateFancyWidgetIntent);		// fancy
			}
			// Every level below MODERATE clears this flag, including the RUNNING levels.
			// Song-change tasks then update the widgets and the notification shows ticker text.
			isUiVisible = false;
		}		
		super.onTrimMemory(level);
	}
	
	/** Binding is not supported. */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag, "Music service binded.");
		// Returning null means clients cannot bind; the service only runs in started mode.
		return null;
	}

	/** Destroys the Service. */
	@Override
	public void onDestroy() {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Teardown runs in this order: the preference listener, the notification and foreground
		// state, controller effects, databases, receivers, and the phone listener.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		cancelNotification();
		Log.i(tag, "Music Service Destroyed.");
		
		MusicController.getInstance().setMusicServiceRunning(false);
		MusicController.getInstance().removeObserver(this);
		// Audio effects held by the controller are released here. The loudness enhancer is
		// released only when BlackPlayer.isKitKat is set.
		MusicController.getInstance().releaseEqualizer();
		MusicController.getInstance().releaseBassBoost();
		MusicController.getInstance().releaseVirtualizer();
		if(BlackPlayer.isKitKat)
			MusicController.getInstance().releaseLoudnessEnhancer();
		
		if(albumSQL != null) {
			albumSQL.close();
			albumSQL = null;
		}
		// Only the flag is reset here; the receiver itself is unregistered further down inside a
		// try.
		isRecieverRegistered = false;			
		stopForeground(true);	
		
		if(musicTracker != null) {
			try {
				// Play records outside the current week are pruned before closing. Any exception
				// from the database is swallowed so that destroy can finish.
				musicTracker.deleteTracksNotCurrentWeek();
				musicTracker.close();
			} catch (Exception e) {  } // Database already closed or other sql exception._
		}
		
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is the normal case when playback was paused.
			unregisterReceiver(mNoisyAudioStreamReceiver);
		} catch (IllegalArgumentException e) { }
		try {
			unregisterReceiver(nextReciever);
			unregisterReceiver(pauseReciever);
			unregisterReceiver(startReciever);
			unregisterReceiver(stopReciever);
		} catch (IllegalArgumentException e) { }		
		
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) 
			mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}
	
	/** Asynctask updating notification, widgets and remote controls for a new song. */
	private class ICSNewSongExecutioner extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs off the main thread for each SongChanged event and does nothing unless the
		 * controller is playing. In order it refreshes the notification, sends the Bluetooth
		 * broadcast, updates the widgets, records the play, renews the wake lock, registers the
		 * media button, and then sets the remote control state, flags and metadata.
		 */
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		protected Void doInBackground(Void... params) {		
			// Notify music-changed if paused or started.
			if(MusicController.getInstance().isPlaying()) {
				// Refresh notification and widget if UI is not Visible. 
				
				Song currentSong = MusicHelpers.getSongForID(MusicController.getInstance().getCurrentSongID(), MusicService.this);
				
				if(currentSong == null) return null;
				
				if (currentSong != null) {
					// BlackPlayer's version flags pick the layout: the expanded Jelly Bean
					// notification, the ICS custom view, or a text-only notification below that.
					if(BlackPlayer.isJellyBean) {
						refreshNotificationJellyBean(currentSong);
					} else if(BlackPlayer.isICS) {
						refreshNotificationICS(currentSong);
					} else {
						refreshNotificationGinger(currentSong);
					}
					
					if(bluetoothAVRCP)
						updateBluetoothAVRCP(currentSong, AVRCP_META_CHANGED);
						
					// Widgets are updated when the UI is hidden, and on every song change below
					// ICS.
					if(!isUiVisible || !BlackPlayer.isICS) {
						sendBroadcast(updateWidgetIntent);
						sendBroadcast(updateBigWidgetIntent);
						sendBroadcast(updateFancyWidgetIntent);
					}

					if(trackMusic) {
						if(musicTracker == null)
							musicTracker = new ToplistSQLHandler(getApplicationContext());
						
						// Compares against the last recorded id, so one play is counted once even
						// if the song event repeats. A failed insert is reported and logged, and
						// lastPlayedId still moves on.
						if(lastPlayedId != currentSong.getId()) {
							try {
								musicTracker.addPlayedTrack(currentSong.getId());
							} catch(Exception e) {
								BugSenseHandler.sendException(e);
								Log.e(tag, "Error when inserting Track played", e);
							}
							lastPlayedId = currentSong.getId();
						}
					}
					MusicController.getInstance().setWakeLock(MusicService.this);
				}				
				// Registered again on every song change while playing.
				MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

				// The remote control client is created on the first playing song and kept for the
				// life of the service. Its PendingIntent sends ACTION_MEDIA_BUTTON to
				// MusicIntentReceiver.
				if (mRemoteControlClientCompat == null) {
		            Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON );
		            intent.setComponent( mMediaButtonReceiverComponent );
		            mRemoteControlClientCompat = new RemoteControlClientCompat(
		            	PendingIntent.getBroadcast( MusicService.this, 0, intent, 0 ));
		            RemoteControlHelper.registerRemoteControlClient(mAudioManager,
		                    mRemoteControlClientCompat);
		        }
	
		        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		        
		        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY 
						  | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
						  | RemoteControlClient.FLAG_KEY_MEDIA_STOP
						  | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
		        // The previous button is offered unless the queue position is 1. For example, at
		        // position 1 the flags are PLAY|PAUSE|STOP|NEXT, and at position 2 PREVIOUS is
		        // added.
		        if(MusicController.getInstance().getQueuePosition() != 1)
		        	flags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
		        mRemoteControlClientCompat.setTransportControlFlags(flags);
		        
		        //Update the remote controls
				if((defaultDrawableAlbumArt == null || defaultDrawableAlbumArt.getBitmap().isRecycled()))   	
			    	defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
			    			getResources().openRawResource(R.drawable.album_small_fut));
		        
				// High-quality mode loads full artwork through getArtwork, unless the album name
				// matches the cached one, in which case the cached drawable is drawn into a new
				// bitmap. Elapsed time is logged for each pass.
				if(highLockScreenQuality) {
					long start = System.currentTimeMillis();
					Bitmap b;
					if(lastHighResBitmap != null && lastHighResAlbum != null && currentSong.getAlbum() != null && currentSong.getAlbum().equals(lastHighResAlbum)) {
						b = cloneDrawableToBitmap(lastHighResBitmap);
						Log.e(tag, "Used OLD BITMAP!");
					}
					else {
						b = MusicHelpers.getArtwork(MusicService.this, currentSong.getAlbumId(), false);
						lastHighResAlbum = currentSong.getAlbum();
						// The cache holds a drawn copy of b rather than b itself, so the bitmap
						// handed to the remote control and the cached one are separate objects
						// unless drawing fails and both fall back to the default art.
						lastHighResBitmap = new BitmapDrawable(getResources(), cloneDrawableToBitmap(new BitmapDrawable(getResources(), b)));
						Log.e(tag, "Created NEW BITMAP!");
					}

					// A missing or zero-sized bitmap sends the text metadata without artwork.
					// editMetadata(true) starts from empty metadata, so the previous cover does
					// not linger.
					if(b != null && b.getHeight() > 0 && b.getWidth() > 0) {
			    		mRemoteControlClientCompat.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())

						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,  currentSong.getAlbum())

						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())

						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MusicController.getInstance().getDuration())

						.putBitmap(
								RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, 
								b)
						.apply();
			    	} else {
						mRemoteControlClientCompat.editMetadata(true)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())

						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,  currentSong.getAlbum())

						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())

						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MusicController.getInstance().getDuration())
						.apply();
			    	}
					
					Log.e(tag, "Elapsed" + (System.currentTimeMillis() - start));
				}
				else {
					// The default art is used when the album id has a nonzero mark in
					// albumIgnoreCache; otherwise the high cached lookup is used, with the default
					// art as its fallback. Either way the result is copied by
					// cloneDrawableToBitmap before it is handed over.
					Drawable d = defaultDrawableAlbumArt;
					if(MusicHelpers.albumIgnoreCache.get(currentSong.getAlbumId(), 0) == 0)
						d = MusicHelpers.getHighCachedArtwork(MusicService.this, currentSong.getAlbumId(), defaultDrawableAlbumArt, albumSQL);

					mRemoteControlClientCompat.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())

					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,  currentSong.getAlbum())

					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())

					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, MusicController.getInstance().getDuration())

					.putBitmap(
							RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, 
							cloneDrawableToBitmap(d))
					.apply();
				}
			}			
			return null;
		}
	}

	/** To listen for audio track change, pause and stop. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events are dispatched on three property names: SongChanged, StateChanged and MusicEnded.
		// Any other name is ignored.
		if(event.getPropertyName() == "SongChanged") {
			Log.d(tag, "MusicController.SONG_CHANGED");
			
			executeSongChangedAsync();
		} else if(event.getPropertyName() == "StateChanged") {
			Log.d(tag, "MusicController.STATE_CHANGED");
			
			if (MusicController.getInstance().isPlaying()) {
			    isStopped = false;
			    // This is the same lock SongChangedTask takes to unregister, so the registration
			    // and isRecieverRegistered change together across threads. The flag check keeps
			    // the receiver from being registered twice.
			    synchronized (mNoisyAudioStreamReceiver) {
			    	if(!isRecieverRegistered) {
			    		registerReceiver(mNoisyAudioStreamReceiver, intentFilter);
			    		isRecieverRegistered = true;
			    		if(mRemoteControlClientCompat != null)
			    			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			    	}
			    }
			} else {
				// Any not-playing state (pause, stop or end of music) hands the UI update to
				// SongChangedTask on extraWorkers and saves the queue as a playlist.
				MusicHelpers.extraWorkers.execute(new SongChangedTask(event));
				
				try {
					// If the AsyncTask executor rejects the task, the queue is saved synchronously
					// on this thread with savePlayQueue. That method writes the current song but
					// neither the history nor queue_position.
					new SaveCurrentPlayQueue().execute();
				} catch (RejectedExecutionException e) {
					savePlayQueue();							
				}
			}		
		} else if (event.getPropertyName() == "MusicEnded") {
			cancelNotification();
		}
	}
	
	/** Save playQueue as Playlist. */
	private void savePlayQueue() {
		// Writes the queue ids in order, appends the current song, then reverses the list. For
		// example, queue [5,6,7] with current song 4 becomes [5,6,7,4] and is saved as [4,7,6,5].
		// Each id is looked up one by one through getSongForID.
		Log.v("BlackPlayer", "Saving current queue to MediaStore as Playlist");
		
		int[] playQueue = MusicController.getInstance().getPlayQueueAsIdArray();
		// A null queue is treated as empty, so only the current song, if any, is saved.
		if(playQueue == null)
			playQueue = new int[0];
		
		ArrayList<Song> tempList = new ArrayList<Song>(playQueue.length + 2);
		
		for(int i = 0; i < playQueue.length; i++) {
			tempList.add(MusicHelpers.getSongForID(playQueue[i], this));
		}
		
		int currentID = MusicController.getInstance().getCurrentSongID();
		// Ids 0 and -1 are treated as no current song and are not appended.
		if(currentID != 0 && currentID != -1)
			tempList.add(MusicHelpers.getSongForID(currentID, this));

		Collections.reverse(tempList);
		// Creating the playlist is delegated to PlaylistHelpers under a fixed name; on failure the
		// list is only logged.
		if(!PlaylistHelpers.createNewPlaylist("BlackPlayer Queue", tempList, this)) {
			Log.e(tag, "Failed to save playqueue!");
			Log.e(tag, "Queue: "+tempList);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A seek of -1 is stored as 0, so the saved value is never negative.
		if(MusicController.getInstance().getSeek() != -1) {
			sp.edit().putInt("com.ixvivio.syncspeakr.saved_seek", MusicController.getInstance().getSeek()).commit();
		} else {
			sp.edit().putInt("com.ixvivio.syncspeakr.saved_seek", 0).commit();
		}		
	}

	/**
	 * Writes the queue in order, then the history from its last entry to its first, and reverses
	 * the whole list. This yields the history in array order followed by the queue reversed. For
	 * example, queue [5,6] with history [1,2] gives [5,6,2,1], saved as [1,2,6,5]. The current
	 * song is not added separately here.
	 */
	private void savePlayQueueWithHistory() {
		Log.v("BlackPlayer", "Saving current queue to MediaStore as Playlist");
		
		int[] playQueue = MusicController.getInstance().getPlayQueueAsIdArray();
		if(playQueue == null)
			playQueue = new int[0];
		
		ArrayList<Song> tempList = new ArrayList<Song>(MusicController.getInstance().getQueueSize() + 1);
		
		for(int i = 0; i < playQueue.length; i++) {
			tempList.add(MusicHelpers.getSongForID(playQueue[i], this));
		}
		
		int[] historyQueue = MusicController.getInstance().getHistoryAsIdArray();
		for(int i = historyQueue.length - 1; i > -1; i--) {
			tempList.add(MusicHelpers.getSongForID(historyQueue[i], this));
		}
		
		Collections.reverse(tempList);
		if(!PlaylistHelpers.createNewPlaylist("BlackPlayer Queue", tempList, this)) {
			Log.e(tag, "Failed to save playqueue!");
			Log.e(tag, "Queue: "+tempList);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		// queue_position and the seek go through one editor, and the commit at the end of either
		// branch writes both.
		edit.putInt("queue_position", MusicController.getInstance().getQueuePosition());
		if(MusicController.getInstance().getSeek() != -1) {
			edit.putInt("com.ixvivio.syncspeakr.saved_seek", MusicController.getInstance().getSeek()).commit();
		} else {
			edit.putInt("com.ixvivio.syncspeakr.saved_seek", 0).commit();
		}		
	}
	
	/** BroadcastReceiver pausing playback when audio becomes noisy */
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) {  
		    // The action is checked even though the receiver's filter holds only this one action.
		    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {  
		    	// Pause when audio output becomes noisy, e.g. headphones unplugged.
	        	MusicController.getInstance().pause();
		    }  
		}  
	}
	
	/** Asynctask that Saves the playqueue to MediaStore */
	private class SaveCurrentPlayQueue extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			savePlayQueueWithHistory();
			return null;
		}
	}
	
	/**
	 * Runs on MusicHelpers.extraWorkers after the controller leaves the playing state. It keeps
	 * the event only to read its new value.
	 */
	private class SongChangedTask implements Runnable {
		private PropertyChangeEvent event;
		
		public SongChangedTask(PropertyChangeEvent event) {
			this.event = event;
		}

		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// Refresh widget if UI is not Visible. 
			if(!isUiVisible || !BlackPlayer.isICS) {
				sendBroadcast(updateWidgetIntent);
				sendBroadcast(updateBigWidgetIntent);
				sendBroadcast(updateFancyWidgetIntent);
			}
			
			// Null until the first playing song has created the client.
			if(mRemoteControlClientCompat != null) {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
			
			// Below API 16, pausing removes the notification. From 16 up, it is redrawn with the
			// play button unless the new value is "MusicEnded" or the pause came from Stop.
			if(Build.VERSION.SDK_INT < 16) {
				cancelNotification();
			} else {
				// A "MusicEnded" new value or a stop from the notification removes it; otherwise
				// it is redrawn so the play button shows the paused state.
				if(event.getNewValue() != "MusicEnded" && !isStopped) {
					Song currentSong = MusicHelpers.getCurrentlyPlayingSong(MusicService.this);
					
					if(bluetoothAVRCP)
						updateBluetoothAVRCP(currentSong, AVRCP_PLAYSTATE_CHANGED);
					refreshNotificationJellyBean(currentSong);
				} else {
					cancelNotification();
				}
			}
			
			// The receiver is only unregistered when the flag says it was registered and playback
			// has not resumed. A "not registered" exception is tolerated, and the flag is cleared
			// either way.
			synchronized (mNoisyAudioStreamReceiver) {
				if(isRecieverRegistered && !MusicController.getInstance().isPlaying()) {
					try {
						unregisterReceiver(mNoisyAudioStreamReceiver);
					} catch (IllegalArgumentException e) {  } // Receiver not Registered
					isRecieverRegistered = false;
				}
			}
		}			
	}	
	
	/** Optimization. Filter to reuse */
	private final IntentFilter intentFilter = new IntentFilter(
			AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	
	/** Optimization. BroadCastReceiver to reuse*/
	private final NoisyAudioStreamReceiver mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

	/** Runs the song-changed work in an asynctask. */
	private void executeSongChangedAsync() {
		// Each SongChanged event creates a new task. On API 11 and up, AsyncTask.execute runs such
		// tasks one after another on the default serial executor.
		new ICSNewSongExecutioner().execute(new Void[] { null });
	}
	
	/** Refresh Notification for Pre-ICS version. */
	private synchronized void refreshNotificationGinger(Song s) {
		// Builds a text-only notification with the ticker "Artist - Title". A null song or builder
		// removes the notification instead.
		if (mBuilder != null && s != null) {
			mBuilder
			.setTicker(s.getArtist() + " - " + s.getTitle())
			.setContentText(s.getArtist())
			.setContentTitle(s.getTitle());
	
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// A failed post leaves the flag false, so the next refresh tries startForeground
				// again.
				if(isNotificationShowing) {
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				} else {
					startForeground(NOTIFICATION_ID, mBuilder.build());
				}
				isNotificationShowing = true;
			} catch (IllegalStateException e) {
				Log.e("MusicService", "Error in refreshNotification", e);
				isNotificationShowing = false;
			}
		} else {
			Log.e("MusicService", "Error in refreshNotificationGinger, mBuilder or Song invalid");
			cancelNotification();
		}
	}
	
	/**
	 * Broadcasts the song fields under fixed extra keys. The id is widened to long, and the queue
	 * size, duration and position come from the controller at send time. Nothing is sent when
	 * either argument is null.
	 */
	private synchronized void updateBluetoothAVRCP(Song s, String what) {
		if(s != null && what != null) {
			Log.d("MusicService", "Sending AVRCP metadata.");
			Intent i = new Intent(what); 
			i.putExtra("id", (long) s.getId());
			i.putExtra("artist", s.getArtist());
			i.putExtra("album", s.getAlbum());
			i.putExtra("track", s.getTitle());
			i.putExtra("playing", MusicController.getInstance().isPlaying());
			i.putExtra("ListSize", MusicController.getInstance().getQueueSize());
			i.putExtra("duration", MusicController.getInstance().getDuration());
			i.putExtra("position", MusicController.getInstance().getQueuePosition());
			sendBroadcast(i);
		}
	}
	
	/** Refresh Notification for ICS version. */
	private synchronized void refreshNotificationICS(Song s) {
		if (mBuilder != null && s != null) {
			if(defaultDrawableAlbumArt == null || defaultDrawableAlbumArt.getBitmap().isRecycled()) {
				defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
									getResources().openRawResource(R.drawable.album_small_fut));
			}
			
			// Only the small layout is built on this path; it has no stop button and no big view.
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_small);
			// Artwork is set on every refresh, since the RemoteViews is built new each time.
			boolean coverSet = false;
			
			// Artwork is used only when the album id has no mark in albumIgnoreCache. A
			// low-resolution result counts only when it is a FastBitmapDrawable other than the
			// default art; anything else falls through to the default art.
			if(MusicHelpers.albumIgnoreCache.get(s.getAlbumId(), 0) == 0) {
				Drawable d = MusicHelpers.getLowCachedArtwork(this, s.getAlbumId(), 
						defaultDrawableAlbumArt, albumSQL);
				if(d != null && d != defaultDrawableAlbumArt && (d instanceof FastBitmapDrawable)) {
					contentView.setImageViewBitmap(R.id.img_notification_albumart, ((FastBitmapDrawable) d).getBitmap());
					coverSet = true;
				} 
			}
			
			if(!coverSet)	{			
				contentView.setImageViewBitmap(R.id.img_notification_albumart,
						defaultDrawableAlbumArt.getBitmap());
			}	
			
			contentView.setTextViewText(R.id.tv_notification_artisttitle, s.getArtist());
			contentView.setTextViewText(R.id.tv_notification_songtitle, s.getTitle());

			// Button images and click intents are attached on every refresh, since the views are new.
			Intent nextIntent = new Intent(ACTION_NEXT, null);
			// All three PendingIntents use request code 0 but different actions, so the system
			// treats them as distinct; FLAG_UPDATE_CURRENT updates an existing one in place.
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent pauseIntent = new Intent(ACTION_PAUSE, null);
			PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent prevIntent = new Intent(ACTION_PREV, null);
			PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			if(bitmapNext == null || bitmapNext.isRecycled()) {
				bitmapNext = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_next);
			}
			if(bitmapPrev == null || bitmapPrev.isRecycled()) {
				bitmapPrev = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_prev);
			}
			
			contentView.setImageViewBitmap(R.id.btn_notification_prev, bitmapPrev);				
			contentView.setImageViewBitmap(R.id.btn_notification_next, bitmapNext);
															
			contentView.setOnClickPendingIntent(R.id.btn_notification_play, pausePendingIntent);	
			contentView.setOnClickPendingIntent(R.id.btn_notification_next, nextPendingIntent);
			contentView.setOnClickPendingIntent(R.id.btn_notification_prev, prevPendingIntent);
			
			// The builder is reused, so when this condition is false the ticker set by an earlier
			// refresh stays on it.
			if(!isUiVisible && MusicController.getInstance().isPlaying())
				mBuilder.setTicker(s.getArtist() + " - " + s.getTitle());
			mBuilder.setContent(contentView);
			
			
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				if(isNotificationShowing) {
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				} else {
					startForeground(NOTIFICATION_ID, mBuilder.build());
				}
				isNotificationShowing = true;
			} catch (IllegalStateException e) {
				Log.e("MusicService", "Error in refreshNotification", e);
				isNotificationShowing = false;
			}
		} else {
			Log.e("MusicService", "Error in refreshNotificationICS, mBuilder or Song invalid");
			cancelNotification();
		}
	}
	
	/** Refresh Notification for Jellybean version.*/
    @TargetApi(16)
	private synchronized void refreshNotificationJellyBean(Song s) {
		if (mBuilder != null && s != null) {
			// Promote notification! 
			mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

			// Shares defaultDrawableAlbumArt with the ICS path, so this resource is loaded only
			// when the field is null or recycled.
			if(defaultDrawableAlbumArt == null || defaultDrawableAlbumArt.getBitmap().isRecycled()) {
				defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
									getResources().openRawResource(R.drawable.album_grid_fut));
			}
			
			RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.notification_big);
			RemoteViews smallContentView = new RemoteViews(getPackageName(), R.layout.notification_small);
			
			// Same rule as the ICS path: artwork is set on the new views on every refresh.
			if(MusicHelpers.albumIgnoreCache.get(s.getAlbumId(), 0) == 0) {		
				// A FastBitmapDrawable hands over its own bitmap. Any other drawable goes through
				// drawableToBitmap, which is called once per view.
				Drawable d = MusicHelpers.getHighCachedArtwork(this, s.getAlbumId(), 
						defaultDrawableAlbumArt, albumSQL);
				if(d != null) {
					if(d instanceof FastBitmapDrawable) {
						bigContentView.setImageViewBitmap(R.id.img_notification_albumart, ((FastBitmapDrawable) d).getBitmap());
						smallContentView.setImageViewBitmap(R.id.img_notification_albumart, ((FastBitmapDrawable) d).getBitmap());
					} else {
						bigContentView.setImageViewBitmap(R.id.img_notification_albumart, drawableToBitmap(d));
						smallContentView.setImageViewBitmap(R.id.img_notification_albumart, drawableToBitmap(d));
					}
				} else {
					if(defaultDrawableAlbumArt == null || defaultDrawableAlbumArt.getBitmap().isRecycled()) {
						defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
											getResources().openRawResource(R.drawable.album_grid_fut));
					}
					bigContentView.setImageViewBitmap(R.id.img_notification_albumart, defaultDrawableAlbumArt.getBitmap());
					smallContentView.setImageViewBitmap(R.id.img_notification_albumart, defaultDrawableAlbumArt.getBitmap());
				}
			} else {
				if(defaultDrawableAlbumArt.getBitmap().isRecycled())
					defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
							getResources().openRawResource(R.drawable.album_grid_fut));
					
				bigContentView.setImageViewBitmap(R.id.img_notification_albumart,
						defaultDrawableAlbumArt.getBitmap());
				smallContentView.setImageViewBitmap(R.id.img_notification_albumart,
						defaultDrawableAlbumArt.getBitmap());
			}	
			
			// The play button image follows the controller state: the pause icon while playing,
			// the play icon otherwise. This is why a pause triggers a redraw from SongChangedTask.
			if(MusicController.getInstance().isPlaying()) { 
				if(bitmapPause == null || bitmapPause.isRecycled()) {
					Log.e("MusicService", "Creating Paused bitmap!");
					bitmapPause = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_paused);
				}
				smallContentView.setImageViewBitmap(R.id.btn_notification_play, bitmapPause);
				bigContentView.setImageViewBitmap(R.id.btn_notification_play, bitmapPause);
			} else {
				if(bitmapPlay == null || bitmapPlay.isRecycled()) {
					Log.e("MusicService", "Creating Play bitmap!");
					bitmapPlay = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_play);
				}
				smallContentView.setImageViewBitmap(R.id.btn_notification_play, bitmapPlay);
				bigContentView.setImageViewBitmap(R.id.btn_notification_play, bitmapPlay);
			}
			
			smallContentView.setTextViewText(R.id.tv_notification_artisttitle, s.getArtist());
			smallContentView.setTextViewText(R.id.tv_notification_songtitle, s.getTitle());
			
			bigContentView.setTextViewText(R.id.tv_notification_artisttitle, s.getArtist());
			bigContentView.setTextViewText(R.id.tv_notification_songtitle, s.getTitle());

			// The expanded view shows "position/size" and the next song. For example, position 3
			// of 10 with a next song gives "3/10 Next: Title - Artist", and without one it gives
			// "3/10 Next: -".
			Song nextSong = MusicHelpers.getSongForID(MusicController.getInstance().getNextSongID(), this);
			StringBuilder sb = new StringBuilder();
			sb.append(MusicController.getInstance().getQueuePosition());
			sb.append('/');
			sb.append(MusicController.getInstance().getQueueSize());
			
			if(nextSong != null) {				
				sb.append(" Next: ");
				sb.append(nextSong.getTitle());
				sb.append(" - ");
				sb.append(nextSong.getArtist());
				
				bigContentView.setTextViewText(R.id.tv_notification_nextsong, sb.toString());
			} else {
				sb.append(" Next: -");
				bigContentView.setTextViewText(R.id.tv_notification_nextsong, sb.toString());
			}

			// Intents and button bitmaps are attached on every refresh, matching the ICS path.
			Intent nextIntent = new Intent(ACTION_NEXT, null);
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent pauseIntent = new Intent(ACTION_PAUSE, null);
			PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent prevIntent = new Intent(ACTION_PREV, null);
			PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The stop action is attached only to the remove button of the expanded view.
			Intent stopIntent = new Intent(ACTION_STOP, null);
			PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if(bitmapNext == null || bitmapNext.isRecycled()) {
				Log.e("MusicService", "Creating Next bitmap!");
				bitmapNext = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_next);
			}
			if(bitmapPrev == null || bitmapPrev.isRecycled()) {
				Log.e("MusicService", "Creating Prev bitmap!");
				bitmapPrev = BitmapFactory.decodeResource(getResources(), R.drawable.btn_notification_prev);
			}
			
			bigContentView.setImageViewBitmap(R.id.btn_notification_next, bitmapNext);
			smallContentView.setImageViewBitmap(R.id.btn_notification_next, bitmapNext);
			
			bigContentView.setImageViewBitmap(R.id.btn_notification_prev, bitmapPrev);
			smallContentView.setImageViewBitmap(R.id.btn_notification_prev, bitmapPrev);
			
			smallContentView.setOnClickPendingIntent(R.id.btn_notification_play, pausePendingIntent);	
			smallContentView.setOnClickPendingIntent(R.id.btn_notification_next, nextPendingIntent);
			smallContentView.setOnClickPendingIntent(R.id.btn_notification_prev, prevPendingIntent);
			
			bigContentView.setOnClickPendingIntent(R.id.btn_notification_play, pausePendingIntent);	
			bigContentView.setOnClickPendingIntent(R.id.btn_notification_next, nextPendingIntent);
			bigContentView.setOnClickPendingIntent(R.id.btn_notification_prev, prevPendingIntent);
			
			bigContentView.setOnClickPendingIntent(R.id.btn_notification_remove, stopPendingIntent);
			
			// The views are set on the built Notification instead of on the builder, which
			// replaces whatever content the builder produced. The ticker is set only while the UI
			// is hidden.
			Notification notification = mBuilder.build();
			if(!isUiVisible)
				notification.tickerText = s.getArtist() + " - " + s.getTitle();

			notification.contentView = smallContentView;
			notification.bigContentView = bigContentView;
			
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// Same choice as the other refresh methods: notify when already showing,
				// startForeground otherwise. A failure clears the flag.
				if(isNotificationShowing) {
					mNotificationManager.notify(NOTIFICATION_ID, notification);
				} else {
					startForeground(NOTIFICATION_ID, notification);
				}
				isNotificationShowing = true;
			} catch (IllegalStateException e) {
				Log.e("MusicService", "Exception when showing notification", e);
				isNotificationShowing = false;
			}
		} else {
			Log.e("MusicService", "Error in refreshNotificationGinger, mBuilder or Song invalid");
			cancelNotification();
		}
	}
	
    /**
     * Returns the drawable's own bitmap without copying for BitmapDrawable and FastBitmapDrawable.
     * Any other drawable is drawn into a new ARGB_8888 bitmap at its intrinsic size, with each
     * side at least 1; for example, an intrinsic width of -1 yields a width of 1. A null drawable
     * returns the shared default art bitmap.
     */
    public Bitmap drawableToBitmap (Drawable drawable) {
    	Bitmap bitmap;
    	
    	if(drawable == null) {
    		if(defaultDrawableAlbumArt.getBitmap().isRecycled())
				defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
						getResources().openRawResource(R.drawable.album_grid_fut));
				
    		bitmap = defaultDrawableAlbumArt.getBitmap();
    	}
    	else if (drawable instanceof BitmapDrawable) {
    		bitmap = ((BitmapDrawable)drawable).getBitmap();
    	} else if (drawable instanceof FastBitmapDrawable) {
    		bitmap =((FastBitmapDrawable)drawable).getBitmap();
    	} else {
	    	int width = drawable.getIntrinsicWidth();
	        width = width > 0 ? width : 1;
	        int height = drawable.getIntrinsicHeight();
	        height = height > 0 ? height : 1;
	    	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(bitmap); 
	    	drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
	        drawable.draw(canvas);
    	}    	
    	
        return bitmap;
    }
    
    /**
     * Always draws into a new bitmap, even for a BitmapDrawable, so the result does not share
     * pixels with the source. A null drawable, or a failure while drawing, returns the shared
     * default art bitmap instead of a copy.
     */
    public Bitmap cloneDrawableToBitmap (Drawable drawable) {
    	Bitmap bitmap;
    	
    	if(drawable == null) {
    		if(defaultDrawableAlbumArt.getBitmap().isRecycled())
				defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
						getResources().openRawResource(R.drawable.album_grid_fut));
    		bitmap = defaultDrawableAlbumArt.getBitmap();
    	}	
    	else {
	    	int width = drawable.getIntrinsicWidth();
	        width = width > 0 ? width : 1;
	        int height = drawable.getIntrinsicHeight();
	        height = height > 0 ? height : 1;
	    	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(bitmap); 

	    	try {
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
				drawable.draw(canvas);
			} catch (Exception e) {
				Log.e(tag, "Error while cloneDrawableToBitmap", e);
				if(defaultDrawableAlbumArt.getBitmap().isRecycled())
					defaultDrawableAlbumArt = new BitmapDrawable(getResources(),
							getResources().openRawResource(R.drawable.album_grid_fut));
					
	    		bitmap = defaultDrawableAlbumArt.getBitmap();
			}
    	}    	
        return bitmap;
    }

	/**
	 * Each flag is read again through the same BlackPlayer helper that onStartCommand uses, rather
	 * than from the changed value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these three keys are handled. bluetoothAVRCP is also read when the service starts.
		if(key.equals("enable_bluetooth_avrcp")) 
			bluetoothAVRCP = BlackPlayer.bluetoothAVRCP(this);
		else if(key.equals("extreme_cover_quality"))
			highLockScreenQuality = BlackPlayer.extremeLockscreenQuality(this);
		else if(key.equals("track_music")) 
			trackMusic = BlackPlayer.trackMusic(this);
	}
}

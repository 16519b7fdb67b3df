/*
 * Runs the zap mode: ZapController plays songs, and a ZapTimer moves to the next song every 5
 * seconds while running, reloading music when the controller's queue is empty. onActivityCreated
 * gives ZapController the audio manager, loads and prepares music, then wires a first-start button
 * that reveals the start/stop and skip buttons and starts both playback and the timer. While
 * resumed the fragment observes ZapController: each SongChanged moves the previous song into the
 * played-tracks list and updates the mini player, and StateChanged syncs the button label and
 * stops the timer when playback stops. Tapping a played track switches to the regular
 * MusicController queue, and onPause and onDestroy stop the timer and pause zapping.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.ZapController;
import com.ixvivio.blackplayer.player.listadapter.ZapSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

public class ZapFragment extends SherlockFragment implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, PropertyChangeListener {
	/**
	 * The first onResume only sets this; later resumes redraw the played list.
	 */
	private boolean refreshListView = false;
	private static final String tag = "SongsFragment";
	/**
	 * Most songs queued after a tapped played track.
	 */
	private static final int NUM_AUTOADD_SONGS = 74;

	private Button btnStart;
	private Button btnNewTrack;
	private LinearLayout zapperLayout;
	private Animation layoutAnimation;
	private ZapTimer timer;
	private ListView listSongs;
	private ZapSongAdapter adapter;
	private AsyncTask<Void, Void, Void> loader;
	private int lastSongId = -1;
	/**
	 * Song currently in the mini player; compared on each SongChanged to detect a real change and
	 * opened by tapping the mini player.
	 */
	private Song lastSong;

	private TextView tvArtistTitle;
	private TextView tvSongTitle;
	private ImageView imgAlbumIcon;
	private BitmapDrawable defaultIcon;

	/**
	 * Artwork lookup for the mini player, closed and cleared in onDestroy.
	 */
	private AlbumArtworkSQLHandler sql;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_zapper, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final Typeface tfRegular = TypefaceResources
				.getRegular(getSherlockActivity());

		listSongs = (ListView) getActivity().findViewById(
				R.id.list_zapper_playedtracks);

		// Without an activity nothing is set up.
		if (getSherlockActivity() == null) {
			super.onActivityCreated(savedInstanceState);
			return;
		}

		// The timer's Handler binds to the thread creating it, here the UI thread, so timed song
		// changes run on that thread.
		timer = new ZapTimer();
		adapter = new ZapSongAdapter(getSherlockActivity());

		refreshListView = false;
		listSongs.setAdapter(adapter);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(true);
		listSongs.setFastScrollEnabled(true);
		listSongs.setScrollbarFadingEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		// The controller gets the audio manager and is loaded and prepared here, before any button
		// can call play.
		ZapController.getInstance().setAudioManager(
				(AudioManager) getSherlockActivity().getSystemService(
						Activity.AUDIO_SERVICE));
		ZapController.getInstance().injectMusic(getSherlockActivity());
		ZapController.getInstance().preparePlaying();

		// Setup Ui
		zapperLayout = (LinearLayout) getView().findViewById(
				R.id.layout_zapper_player);
		zapperLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lastSong != null) {
					DialogHelpers.showSongDialog(lastSong,
							getSherlockActivity());
				}
			}
		});

		final Button btnFirstStart = (Button) getView().findViewById(
				R.id.btn_zapper_initial);
		btnFirstStart.setTypeface(tfRegular);

		btnStart = (Button) getView().findViewById(R.id.btn_zapper_start);
		btnStart.setTypeface(tfRegular);

		btnNewTrack = (Button) getView().findViewById(R.id.btn_zapper_newtrack);
		btnNewTrack.setTypeface(tfRegular);
		btnNewTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarting the timer gives the chosen track a full 5 seconds before the next
				// automatic change.
				ZapController.getInstance().nextSong();
				timer.start();

			}
		});

		// First start swaps the intro text, first button and background for the start/stop and
		// skip buttons, then starts playback and the timer together.
		btnFirstStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Animate welcome message away
				TextView tvInitialText = (TextView) getView().findViewById(
						R.id.tv_zapper_starttext);
				tvInitialText.setTypeface(tfRegular);

				AlphaAnimation anim1 = new AlphaAnimation(1f, 0f);
				anim1.setDuration(350);

				tvInitialText.setVisibility(View.GONE);
				tvInitialText.startAnimation(anim1);

				// Animate open button
				AlphaAnimation anim2 = new AlphaAnimation(1f, 0f);
				anim2.setDuration(350);

				btnFirstStart.setVisibility(View.GONE);
				btnFirstStart.startAnimation(anim2);

				// Animate start button
				AlphaAnimation anim3 = new AlphaAnimation(0f, 1f);
				anim3.setDuration(350);

				btnStart.setVisibility(View.VISIBLE);
				btnStart.startAnimation(anim3);

				// Animate new btn
				AlphaAnimation anim4 = new AlphaAnimation(0f, 1f);
				anim4.setDuration(350);

				btnNewTrack.setVisibility(View.VISIBLE);
				btnNewTrack.startAnimation(anim3);

				// start playback
				ZapController.getInstance().play();
				timer.start();

				// Animate background away
				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setDuration(350);

				View imgBackground = (View) getView().findViewById(
						R.id.img_zapper_startbackground);
				imgBackground.setVisibility(View.GONE);
				imgBackground.startAnimation(anim);

				// Set at once; StateChanged also keeps this label in sync afterwards.
				btnStart.setText("Stop Zap");
			}
		});

		// Fades the mini player from 30% to full opacity over 500 ms whenever the song changes.
		layoutAnimation = new AlphaAnimation(0.3f, 1.0f);
		layoutAnimation.setDuration(500);
		layoutAnimation.setInterpolator(new DecelerateInterpolator());
		// Toggle playback and timer
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button toggles both playback and the timer, so the timer never advances a
				// paused zap.
				if (ZapController.getInstance().isPlaying()) {
					ZapController.getInstance().pause();
					timer.stop();
				} else {
					ZapController.getInstance().play();
					timer.start();
				}
			}
		});

		// Setup initial UI
		tvSongTitle = (TextView) getView().findViewById(R.id.tv_zapper_song);
		tvSongTitle.setTypeface(TypefaceResources
				.getRegular(getSherlockActivity()));

		btnStart.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));

		tvArtistTitle = (TextView) getView().findViewById(R.id.tv_zapper_artist);
		tvArtistTitle.setTypeface(TypefaceResources.getLight(getSherlockActivity()));
		imgAlbumIcon = (ImageView) getView().findViewById(R.id.img_zapper_icon);
		sql = new AlbumArtworkSQLHandler(getSherlockActivity());
		defaultIcon = SharedImageResources.getInstance().getAlbumGrid(
				getSherlockActivity());
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Add last Played track to playlist
	 * 
	 * @param s
	 *            song played
	 */
	private void addPlayedTrack(Song s) {
		// Null songs, songs with id -1 and a missing adapter are only logged, never added.
		if (s == null || s.getId() == -1 || adapter == null) {
			Log.e(tag, "Error adding Played track.");
		} else {
			adapter.addSong(s);

			// Posted so the scroll runs after the list has taken the new row; Jelly Bean scrolls
			// smoothly, older versions jump to the last row.
			listSongs.post(new Runnable() {
				@Override
				public void run() {
					if (BlackPlayer.isJellyBean) {
						listSongs.smoothScrollToPosition(adapter.getCount() - 1);
					} else {
						listSongs.setSelection(adapter.getCount() - 1);
					}
				}
			});
		}
	}

	private void setMiniPlayerSong(Song s) {
		// No song clears both texts and shows the default album image.
		if (s == null) {
			// Default Track Image
			tvSongTitle.setText("");
			tvArtistTitle.setText("");
			imgAlbumIcon.setImageDrawable(defaultIcon);
		} else {
			tvSongTitle.setText(s.getTitle());
			tvArtistTitle.setText(s.getArtist());
			// Artwork is looked up by album id, with defaultIcon used when none is cached.
			imgAlbumIcon.setImageDrawable(MusicHelpers.getHighCachedArtwork(
					getSherlockActivity(), s.getAlbumId(), defaultIcon, sql));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (adapter != null) {
			Song s = (Song) adapter.getItem(pos);
			if (s != null) {
				try {
					// Get the ID of the selected song
					int songID = s.getId();

					// Check Music Service is running and add song
					MusicHelpers.checkService(getSherlockActivity());
					// Unlike the toplist, play starts right after the tapped song is queued, and
					// the later songs are appended while it plays.
					MusicController.getInstance().clearPlayQueue();
					MusicController.getInstance().addSongQuite(s.getData(), songID);
					MusicController.getInstance().play();
					int count = 0;
					// Inject song data to Player
					for (int i = pos; i < adapter.getSize() - 1
							&& count < NUM_AUTOADD_SONGS; i++) {
						s = (Song) adapter.getItem(i + 1);
						if (s != null && s.getType() != 4) {
							MusicController.getInstance().addSongQuite(s.getData(),
									s.getId());
							count++;
						}
					}
				} catch (Exception e) {
					// String.valueOf keeps a null exception message from breaking the log call.
					Log.e(tag, String.valueOf(e.getMessage()), e);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		if (adapter == null) {
			return false;
		}
		Song s = (Song) adapter.getItem(pos);
		if (s != null) {
			DialogHelpers.showSongDialog(s, getSherlockActivity());
			return true;
		}
		return false;
	}

	private void playAllTracksRandomized() {
		MusicHelpers.checkService(getSherlockActivity());
		MusicController instance = MusicController.getInstance();
		instance.clearPlayQueue();
		// Add all songs after the first item.
		for (int i = 1; i < adapter.getSize(); i++) {
			Song s = (Song) adapter.getItem(i);
			if (s != null && s.getId() != -1)
				instance.addSongQuite(s.getData(), s.getId());
		}

		// Randomize Current playlist
		instance.shufflePlayQueue();

		// Start playback
		instance.play();
	}

	@Override
	public void onResume() {
		ZapController.getInstance().addObserver(this);

		if (getSherlockActivity() == null) {
			super.onResume();
		} else {
			if (!refreshListView) {
				refreshListView = true;
			} else {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			super.onResume();
		}
	}

	@Override
	public void onPause() {
		// Leaving the screen always stops the timer and pauses zapping.
		timer.stop();
		ZapController.getInstance().removeObserver(this);
		ZapController zapper = ZapController.getInstance();
		zapper.pause();
		// Set by hand because observation has just stopped, so no StateChanged will update the
		// label.
		btnStart.setText("Start Zap");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.release();
		}

		if (loader != null) {
			loader.cancel(false);
		}

		// Cleared so later clicks and addPlayedTrack bail out instead of using a released adapter.
		adapter = null;

		if (sql != null) {
			sql.close();
			sql = null;
		}

		timer.stop();
		ZapController.getInstance().removeObserver(this);
		ZapController zapper = ZapController.getInstance();
		zapper.pause();

		super.onDestroy();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			Song s = ZapController.getInstance().getCurrentSong(
					getSherlockActivity());

			// A song enters the played list only once a different song replaces it, so the very
			// first song is not added at that point.
			if (lastSong != null && !lastSong.equals(s)) {
				addPlayedTrack(lastSong);

				// Animate
				layoutAnimation.cancel();
				layoutAnimation.reset();

				zapperLayout.startAnimation(layoutAnimation);
			}
			setMiniPlayerSong(s);
			lastSong = s;
		} else if (event.getPropertyName() == "StateChanged") {
			if (ZapController.getInstance().isPlaying()) {
				btnStart.setText("Stop Zap");
			} else {
				btnStart.setText("Start Zap");
				// Stopping playback by any means also stops automatic song changes.
				timer.stop();
			}
		}
	}

	/**
	 * Schedules repeated song changes on a background Timer and hands each one to the UI thread
	 * through a Handler.
	 */
	private final class ZapTimer {
		private Timer t;
		/**
		 * Used both as the first delay and as the period, in milliseconds.
		 */
		private final int MAX_TIME = 5000;
		private Handler h;
		private Runnable run;
		/**
		 * Serialises start and stop so t is never replaced while being cancelled.
		 */
		private Object mLock;

		private ZapTimer() {
			h = new Handler();
			run = new Runnable() {
				@Override
				public void run() {
					// check queue
					if (ZapController.getInstance().isQueueEmpty()) {
						ZapController.getInstance().injectMusic(
								getSherlockActivity());
					}

					ZapController.getInstance().nextSong();
				}
			};
			mLock = new Object();
		}

		public void start() {
			synchronized (mLock) {
				if (t != null) {
					// Any earlier timer is cancelled and purged first so only one schedule ever
					// runs.
					t.cancel();
					t.purge();
					t = null;
				}
				t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// The Timer thread only posts; ZapController is called on the Handler's
						// thread.
						h.post(run);
					}
				}, MAX_TIME, MAX_TIME);
			}
		}

		public void stop() {
			synchronized (mLock) {
				if (t != null) {
					t.cancel();
					t.purge();
					t = null;
				}
			}
		}
	}
}

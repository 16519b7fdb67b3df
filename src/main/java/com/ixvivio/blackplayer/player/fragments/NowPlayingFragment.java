/*
 * Shows the current song's title, artist, album, album art and play position, and sends play,
 * pause, next, previous and seek actions to the MusicController singleton. onActivityCreated looks
 * up the views from the theme's layout and starts FirstStartAlbumTask, which reads the current
 * song's art in the background and shows it with an entry animation. After that, refreshTitles and
 * loadAlbumArt handle song changes; they run from onResume and from propertyChange while the
 * fragment is a registered observer. onResume starts a one-second Timer that posts seek bar
 * updates through the Handler, and onPause cancels it and unregisters. hasFirstLoaded,
 * lastLoadedAlbum and lastLoadedAlbumIsDefault are shared by the background task and later loads
 * so that unchanged art is not loaded again.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import com.ixvivio.blackplayer.player.util.theme.ITheme;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

/** Fragment showing the now playing controls, titles and album art. */
public class NowPlayingFragment extends SherlockFragment implements OnSeekBarChangeListener, PropertyChangeListener, OnLongClickListener, OnClickListener {
	private static final String tag = "NowPlayingFragment";
	
	/**
	 * Resolved in onCreateView and again in onActivityCreated; supplies the layout, button
	 * drawables and divider flag.
	 */
	private ITheme currentTheme;	
	/**
	 * Set in onCreateView; onResume logs the time elapsed since then.
	 */
	private long startTime;
	
	// Views 
	private TextView tvPlayedTime, tvTotalTime, tvSongTitle, tvArtistTitle, tvAlbumTitle, tvBigSeek;
	/**
	 * Visibility is left to the layout until onActivityCreated shows the buttons, either at once
	 * or when each entry animation ends.
	 */
	private ImageButton btnStartMusic, btnNextSong, btnPrevSong;
	private ImageView imgAlbumArt;
	
	// Handlers/Threading
	private AsyncTask<Void, Void, Void> loader;	
	/**
	 * Exists only between onResume, which creates it, and onPause, which cancels it and clears it
	 * to null.
	 */
	private Timer timer;
		
	//album art
	private BitmapDrawable defaultAlbumArt;
	/**
	 * On the KitKat path, the previously decoded art, offered as inBitmap so the next decode can
	 * reuse its memory.
	 */
	private Bitmap lastBitmap;

	/**
	 * img_play is shown while stopped or paused, and img_paused while playing, so each icon names
	 * the action the next press performs.
	 */
	private Drawable img_play, img_paused;
	private SeekBar progressbarMusic;
	/**
	 * hasFirstLoaded stays false until FirstStartAlbumTask has shown art; loadAlbumArt does
	 * nothing before then. lastLoadedAlbumIsDefault stops the default art being assigned again for
	 * consecutive albums that use it. isTablet is computed in the background task.
	 */
	private boolean hasFirstLoaded, lastLoadedAlbumIsDefault, fancyAnimations, isTablet;
	/**
	 * Two separate instances so the title and artist views can animate at the same time.
	 */
	private Animation textAnim1, textAnim2;
	/**
	 * Time in milliseconds of the last title animation; 0 until the first one.
	 */
	private long lastTextAnimation = 0;
	/**
	 * refreshTitles returns early when the controller reports this same id.
	 */
	private int lastLoadedSongId;
	/**
	 * Compared with equals against the new album name; null forces the next load.
	 */
	private String lastLoadedAlbum;
	/**
	 * Created on the UI thread, so Timer threads can post view updates through it.
	 */
	private Handler handler;
		

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		startTime = System.currentTimeMillis();
		this.currentTheme = BlackPlayer.getCurrentTheme(getSherlockActivity());
		
		// Drops the container's own background so only the inflated layout draws behind the
		// controls.
		container.setBackgroundDrawable(null);
		
		// Return the correct layout for the fragment.
		View v = inflater.inflate( this.currentTheme.getControllerLayout(), container, false);
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both flags are reset on each activity creation, so a recreated fragment shows its first
		// art with animation again.
		this.hasFirstLoaded = false;
		this.lastLoadedAlbumIsDefault = false;
		
		this.fancyAnimations = BlackPlayer.fancyAnimations(getSherlockActivity());
		
		// The animation objects exist only when fancy animations are on; refreshTitles checks them
		// for null.
		if(this.fancyAnimations){
			this.textAnim1 = BlackPlayer.getTextAnimation(getSherlockActivity());
			this.textAnim2 = BlackPlayer.getTextAnimation(getSherlockActivity());
		}	
			
		this.handler = new Handler();
		
		this.currentTheme = BlackPlayer.getCurrentTheme(getSherlockActivity());
		
		imgAlbumArt = (ImageView) getView().findViewById(R.id.img_controller_album);
		imgAlbumArt.setScaleType(BlackPlayer.getAlbumScaleType(getSherlockActivity()));
		// The reference is kept so onDestroy can cancel the task if it is still running.
		loader = new FirstStartAlbumTask().execute( ((Void)null) );
		imgAlbumArt.setOnLongClickListener(this);
		
		ImageView imgSmallDivider = ((ImageView) getView().findViewById(R.id.img_viewpager_divider));
		
		// Some layouts have no divider, hence the null check.
		if(!this.currentTheme.showDivider() && imgSmallDivider != null){
			imgSmallDivider.setVisibility(View.GONE);
		} 
		this.img_paused = this.currentTheme.getPausedDrawable(getSherlockActivity());
		this.img_play = this.currentTheme.getPlayDrawable(getSherlockActivity());
				
		this.tvSongTitle = ((TextView) getView().findViewById(R.id.tv_controller_songtitle));
		this.tvArtistTitle = ((TextView) getView().findViewById(R.id.tv_controller_artisttitle));
		this.tvBigSeek = ((TextView) getView().findViewById(R.id.tv_controller_currentseek));
		
		Typeface typefaceRobotoMedium = TypefaceResources.getRegular(getSherlockActivity());
		this.tvSongTitle.setTypeface(typefaceRobotoMedium);
		
		Typeface typefaceRobotLight = TypefaceResources.getLight(getSherlockActivity()); 
		this.tvArtistTitle.setTypeface(typefaceRobotLight );
		
		// The album title view is optional in the layout; every later use checks it for null.
		this.tvAlbumTitle = (TextView) getView().findViewById(R.id.tv_controller_albumtitle);
		if(this.tvAlbumTitle != null)
			this.tvAlbumTitle.setTypeface(typefaceRobotLight);
		
		this.tvPlayedTime = ((TextView) getView().findViewById(R.id.tv_controller_playedtime));
		this.tvPlayedTime.setTypeface(typefaceRobotLight);
		this.tvTotalTime = ((TextView) getView().findViewById(R.id.tv_controller_totaltime));
		this.tvTotalTime.setTypeface(typefaceRobotLight);
		
		Drawable imgPrev = currentTheme.getPrevDrawable(getSherlockActivity());
		Drawable imgNext = currentTheme.getNextDrawable(getSherlockActivity());

		// No icon is set here; refreshTitles, called from onResume, picks it from the playing
		// state.
		btnStartMusic = ((ImageButton) getView().findViewById(R.id.btn_music_play));
		btnStartMusic.setOnClickListener(this);
		
		btnNextSong = ((ImageButton) getView().findViewById(R.id.btn_music_next));
		btnNextSong.setImageDrawable(imgNext);
		btnNextSong.setOnClickListener(this);
		
		btnPrevSong = ((ImageButton) getView().findViewById(R.id.btn_music_prev));
		btnPrevSong.setImageDrawable(imgPrev);
		btnPrevSong.setOnClickListener(this);
		
		// With fancy animations on ICS, the buttons are revealed 200 ms later, each becoming
		// visible only when its own animation ends.
		if(this.fancyAnimations && BlackPlayer.isICS){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The delayed runnable can fire after the fragment has left its activity; it
					// stops here in that case.
					if(getSherlockActivity() == null || isDetached())
						return;
				
					Animation anim_in = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.controller_set_anim);
					anim_in.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if (btnStartMusic != null) 
								btnStartMusic.setVisibility(View.VISIBLE);
						}
					});
					btnStartMusic.startAnimation(anim_in);
					
					anim_in = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.controller_set_anim);
					anim_in.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if (btnNextSong != null) 
								btnNextSong.setVisibility(View.VISIBLE);
						}
					});
					btnNextSong.startAnimation(anim_in);

					anim_in = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.controller_set_anim);
					anim_in.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if (btnPrevSong != null) 
								btnPrevSong.setVisibility(View.VISIBLE);
						}
					});
					btnPrevSong.startAnimation(anim_in);
				}
			}, 200);
			
		} else {
			// Without animations the three buttons are shown at once.
			this.btnPrevSong.setVisibility(View.VISIBLE);
			this.btnNextSong.setVisibility(View.VISIBLE);
			this.btnStartMusic.setVisibility(View.VISIBLE);
		}

		// Looked up last; onResume uses it immediately.
		this.progressbarMusic = ((SeekBar) getView().findViewById(R.id.progressbar_musicbar));
		
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * A play press that fails (play() returns false) keeps the play icon; a successful one also
	 * calls MusicHelpers.checkService.
	 */
	public void onClick(View v) {
		if (v == btnStartMusic) {
			MusicController controller = MusicController.getInstance(); 
			if (controller.isPlaying()) {
				controller.pause();
				btnStartMusic.setImageDrawable(img_play);
			} else {
				if (controller.play()) {
					btnStartMusic.setImageDrawable(img_paused);
					MusicHelpers.checkService(getSherlockActivity());
				} else {
					btnStartMusic.setImageDrawable(img_play);
				}
			}
		} else if (v == btnNextSong) {
			// Only asks the controller; the titles here change through refreshTitles, not in this
			// handler.
			MusicController.getInstance().nextSong();
		} else if (v == btnPrevSong) {
			MusicController.getInstance().previousSong();
		}
	}
	
	/**
	 * Loads the current song's art for the first display, doing the lookup in doInBackground and
	 * touching views only in onProgressUpdate and onPostExecute.
	 */
	private class FirstStartAlbumTask extends AsyncTask<Void, Void, Void> {

		private Bitmap albumArt;
		private Drawable albumDrawable;
		private FastBitmapDrawable fastAlbumArt;

		@Override
		protected Void doInBackground(Void... params) {
			// The fragment can detach while the task runs; with no activity, nothing is loaded.
			if(getSherlockActivity() != null){
				Song s = MusicHelpers.getCurrentlyPlayingSong(getSherlockActivity());
				// Stored in the outer field so later loadAlbumArt calls can pick the right default
				// art.
				isTablet = BlackPlayer.isTablet(getSherlockActivity());
				
				if(s != null){	
					int albumid = s.getAlbumId();
					// Before JellyBean, a cached high-res drawable is published first so it
					// appears before the full art is decoded.
					if (!BlackPlayer.isJellyBean && MusicHelpers.sHighResArtCache != null){
						fastAlbumArt = MusicHelpers.sHighResArtCache.get(albumid);
						if(fastAlbumArt != null)
							publishProgress(((Void)null));
					}
					// Art is reloaded only when the album name differs from the last one loaded; a
					// null name on either side always reloads.
					if (s.getAlbum() == null || lastLoadedAlbum == null || !lastLoadedAlbum.equals(s.getAlbum())) {
						
						// A value of 0, which is also the default for a missing id, means the real
						// artwork is read; any other value uses the default art.
						if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
							lastLoadedAlbumIsDefault = false;
							albumArt = MusicHelpers.getArtwork(getSherlockActivity(), albumid, false);
						} else if(!lastLoadedAlbumIsDefault){
							lastLoadedAlbumIsDefault = true;
							if(defaultAlbumArt == null){
								if(getSherlockActivity() == null)
									return null;
								// Tablets decode the big album resource; other devices use the
								// shared grid image.
								if(isTablet)
									defaultAlbumArt = new BitmapDrawable(getResources(), MusicHelpers.decodeAndClose(getSherlockActivity().getResources().openRawResource(R.drawable.album_big_fut), null));	
								else
									defaultAlbumArt = SharedImageResources.getInstance().getAlbumGrid(getSherlockActivity());
							} 
							albumDrawable = defaultAlbumArt;
						}	
						lastLoadedAlbum = s.getAlbum();
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; nothing is shown if the fragment has gone.
			if(getSherlockActivity() == null || isDetached())
				return;
		
			// The first display animates in, using the bitmap if one was read, otherwise the
			// default drawable, otherwise only revealing the empty view. If onProgressUpdate
			// already showed cached art, hasFirstLoaded is true and a decoded bitmap simply
			// replaces it.
			if(!hasFirstLoaded){
				
				if(albumArt != null){
					ImageViewAnimatedChange(getSherlockActivity(), imgAlbumArt, albumArt);	
				}else if(albumDrawable != null){
					ImageViewAnimatedChange(getSherlockActivity(), imgAlbumArt, albumDrawable);	
				}else {				
					Animation anim_in = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.logo_hold_fast);
					anim_in.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							imgAlbumArt.setVisibility(View.VISIBLE);
						}
					});
					imgAlbumArt.startAnimation(anim_in);
				}
				
			} else if(albumArt != null && imgAlbumArt != null){
				imgAlbumArt.setImageBitmap(albumArt);
			}
			hasFirstLoaded = true;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			if(getSherlockActivity() == null)
				return;
			
			// Marking hasFirstLoaded here makes onPostExecute swap in the full bitmap without a
			// second animation.
			if(fastAlbumArt != null){
				ImageViewAnimatedChangeFast(getSherlockActivity(), imgAlbumArt, fastAlbumArt);
				hasFirstLoaded = true;
			}
		}

	}
	
	/**
	 * Sets the play icon from the current state, then updates titles, total time and art only when
	 * the song id is valid and has changed.
	 */
	private void refreshTitles() {
		final MusicController controll = MusicController.getInstance();
		
		if (controll.isPlaying()) {	
			this.btnStartMusic.setImageDrawable(img_paused);
		} else {
			this.btnStartMusic.setImageDrawable(img_play);
		}
		
		int currentID = controll.getCurrentSongID();

		// Ids 0 and -1 are treated as no song, leaving titles and art as they were.
		if (currentID == 0 || currentID == -1) 
			return;
		
		if(currentID == this.lastLoadedSongId)
			return;
		
		this.lastLoadedSongId = currentID;
		
		this.tvTotalTime.setText(this.msToMinSec(controll.getDuration()));
		// A null last path is treated as an empty queue and shows the placeholder texts and black
		// background instead.
		if (controll.getLastPath() != null) {			
			// The sparse cache is checked first; the slower lookup by id runs only on a cache
			// miss.
			Song currentSong = MusicHelpers.songSparseCache.get(currentID);
			if (currentSong == null)					
				currentSong = MusicHelpers.getSongForID(currentID, getSherlockActivity());
			if(currentSong != null){
				loadAlbumArt(currentSong.getAlbumId(), currentSong.getAlbum());
				// Titles animate only after the first art is shown and when both animations exist.
				if(this.hasFirstLoaded && this.fancyAnimations  && this.textAnim1 != null && this.textAnim2 != null){							
					this.textAnim1.cancel(); this.textAnim2.cancel();
					this.textAnim2.reset();	this.textAnim1.reset();
					final long current = System.currentTimeMillis();
					// Rapid changes shorten the animation to the gap since the last one: last at
					// 1000 ms and now at 1150 ms gives a 150 ms duration. The lower bound of 1 ms
					// avoids a zero duration; gaps over 200 ms use the normal 170 ms.
					if(this.lastTextAnimation + 200 >= current && current - this.lastTextAnimation >= 1){
						// Song changed shortly after the last animation: shorten the animation to fit
						this.textAnim1.setDuration(current - this.lastTextAnimation);
						this.textAnim2.setDuration(current - this.lastTextAnimation);
						this.tvSongTitle.startAnimation(this.textAnim1);
						this.tvArtistTitle.startAnimation(this.textAnim2);
					} else {
						this.textAnim1.setDuration(170);
						this.textAnim2.setDuration(170);
						this.tvSongTitle.startAnimation(this.textAnim1);
						this.tvArtistTitle.startAnimation(this.textAnim2);						
					}
					this.lastTextAnimation = current;
				}
				
				this.tvSongTitle.setText(currentSong.getTitle());
				this.tvArtistTitle.setText(currentSong.getArtist());
				if(this.tvAlbumTitle != null)
					this.tvAlbumTitle.setText(currentSong.getAlbum());
			}
		} else {
			this.tvSongTitle.setText("No tracks in queue.");
			this.tvArtistTitle.setText("");
			if(this.tvAlbumTitle != null)
				this.tvAlbumTitle.setText("");
			
			// Decodes the black background at full 32-bit colour.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;  
			
			imgAlbumArt.setImageBitmap(MusicHelpers.decodeAndClose(this.getSherlockActivity().getResources().openRawResource(R.drawable.background_black), opts));
			this.tvPlayedTime.setText("0:00");
			this.tvTotalTime.setText("0:00");
		}
	}	
	
	/**
	 * Runs only after the first load and when the album name changed, following the same
	 * ignore-cache and default-art rules as FirstStartAlbumTask but on the calling thread.
	 */
	@SuppressLint("NewApi")
	private void loadAlbumArt(final int albumid, final String album) {								
		
		if(this.hasFirstLoaded && (album == null || this.lastLoadedAlbum == null || !this.lastLoadedAlbum.equals(album))) {
			
			if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
				this.lastLoadedAlbumIsDefault = false;
				// Small albums that already have a cached high-res drawable are shown from the
				// cache without decoding.
				if(MusicHelpers.smallAlbums.get(albumid) && MusicHelpers.sHighResArtCache != null && MusicHelpers.sHighResArtCache.get(albumid) != null) {
					Log.v(tag, "Found small Album Art from Cache!");
					imgAlbumArt.setImageDrawable(MusicHelpers.sHighResArtCache.get(albumid));
				} else {
					long start = System.currentTimeMillis();
					if(BlackPlayer.isKitKat) {
						// attempt to reuse memory 
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Only a bitmap that has not been recycled can be offered for reuse.
						if(this.lastBitmap != null && !this.lastBitmap.isRecycled())
							options.inBitmap = this.lastBitmap;	
						// Memory reuse through inBitmap needs mutable bitmaps.
						options.inMutable = true;
						
						try {
							// When the old bitmap cannot take the new image,
							// IllegalArgumentException is caught and the art is read again with
							// the plain method.
							this.lastBitmap = MusicHelpers.getArtworkKK(getSherlockActivity(), albumid, false, options);
						} catch (IllegalArgumentException e) {
							// attempt to rescue
							Log.e(tag, "Bitmap couldnt be reused, loading usual method.");
							this.lastBitmap = MusicHelpers.getArtwork(getSherlockActivity(), albumid, false);
						}
					    imgAlbumArt.setImageBitmap(MusicHelpers.getArtwork(getSherlockActivity(), albumid, false));
					} else {
						imgAlbumArt.setImageBitmap(MusicHelpers.getArtwork(getSherlockActivity(), albumid, false));
					}
					// The load time is logged for both decode paths.
					long elapsed = System.currentTimeMillis() - start;
					Log.e(tag, "Album art loaded in: " + elapsed);
				}
			} else if(!this.lastLoadedAlbumIsDefault){
				this.lastLoadedAlbumIsDefault = true;
				if(this.defaultAlbumArt == null){
					if(isTablet)
						this.defaultAlbumArt = new BitmapDrawable(getResources(), MusicHelpers.decodeAndClose(getSherlockActivity().getResources().openRawResource(R.drawable.album_big_fut), null));	
					else
						this.defaultAlbumArt = SharedImageResources.getInstance().getAlbumGrid(getSherlockActivity());
				} 
				imgAlbumArt.setImageDrawable(this.defaultAlbumArt);
			}	
			this.lastLoadedAlbum = album;
		}
	}
	
	/**
	 * Stops the timer thread and removes the observer, so no seek or song updates reach the views
	 * while paused.
	 */
	@Override
	public void onPause() {	
		if(this.timer != null){
			this.timer.cancel();
			this.timer.purge();
			this.timer=null;
		}
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(this.loader != null) {
			// cancel(false) lets a running doInBackground finish, but onPostExecute is then not
			// called.
			this.loader.cancel(false);
		}
	}

	/**
	 * The timer ticks every 1000 ms after a 1000 ms delay and posts an update only while playing
	 * and while the user is not holding the seek bar, so a drag is not overwritten. The seek bar
	 * and played time are also synced once at once, before the first tick.
	 */
	@Override
	public void onResume() {
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {			
				if(!progressbarMusic.isPressed() && MusicController.getInstance().isPlaying())
					handler.post(setSeekBarProgress);
			}
		}, 1000, 1000);
		
		
		this.progressbarMusic.setMax(MusicController.getInstance().getDuration());
		this.progressbarMusic.setProgress(MusicController.getInstance().getSeek());
		this.tvPlayedTime.setText(this.msToMinSec(MusicController.getInstance().getSeek()));

		this.progressbarMusic.setOnSeekBarChangeListener(this);
		
		this.refreshTitles();
		// Registered after refreshTitles, so song changes from then on reach propertyChange until
		// onPause.
		MusicController.getInstance().addObserver(this);
		
		super.onResume();
		long elapsed = System.currentTimeMillis() - startTime;
		Log.e(tag, "Controller fragment loaded in " + elapsed + " ms.");
		
	}
	
	/**
	 * Whole seconds only, with minutes not wrapped into hours: 125000 ms gives 125 s, shown as
	 * "2:05", and 3725000 ms gives "62:05".
	 */
	private String msToMinSec(int ms) {
		if (ms == 0) return "0:00"; 

		int seconds = (int) ((ms / 1000) % 60);  
		int minutes = (int) (((ms / 1000) / 60));
		StringBuilder sb = new StringBuilder();
		sb.append(minutes);
		sb.append(':');
		if (seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);
		return sb.toString();
	}
	
	/**
	 * A song change refreshes the titles and resets the seek bar range and position; an end of
	 * music refreshes the titles; a change to the paused state switches the button back to the
	 * play icon.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName() == "SongChanged") {				
			this.refreshTitles(); 
			this.progressbarMusic.setMax(MusicController.getInstance().getDuration());
			this.progressbarMusic.setProgress(MusicController.getInstance().getSeek());
		} else if(evt.getPropertyName() == "MusicEnded") {
			this.refreshTitles();
		} else if(evt.getPropertyName() == "ErrorLoading"){
			
		} else if(evt.getPropertyName() == "StateChanged"){
			if(evt.getNewValue() == "Paused")
				this.btnStartMusic.setImageDrawable(img_play);
		}
	}

	/**
	 * Labels follow the thumb only while it is held; timer updates set tvPlayedTime through
	 * setSeekBarProgress instead.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (this.progressbarMusic.isPressed()) {
			this.tvPlayedTime.setText(this.msToMinSec(progress));
			this.tvBigSeek.setText(this.msToMinSec(progress));		
		}
	}

	/**
	 * The large seek label is visible only while the thumb is being dragged.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.tvBigSeek.setVisibility(View.VISIBLE);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek is sent once, on release, with the final progress in milliseconds.
		MusicController.getInstance().seekTo(seekBar.getProgress());
		this.tvBigSeek.setVisibility(View.INVISIBLE);
	}
	
	
	
	/**
	 * Posted to the UI thread by the timer; copies the controller's position into the label and
	 * seek bar.
	 */
	private Runnable setSeekBarProgress = new Runnable() {                  
		public void run() { 
			int seek = MusicController.getInstance().getSeek();
			tvPlayedTime.setText(msToMinSec(seek));
			progressbarMusic.setProgress(seek);
	    }  
	};
	
	/**
	 * Sets the image before starting the very fast animation; the listener makes imgAlbumArt
	 * visible when the animation ends, whichever view was passed.
	 */
	public void ImageViewAnimatedChangeFast(Context c, ImageView v, Drawable new_image) {
		if(c == null)
			return;
		Animation anim_in;
		anim_in = AnimationUtils.loadAnimation(c, R.anim.logo_hold_very_fast);
		v.setImageDrawable(new_image);
		anim_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgAlbumArt.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(anim_in);
	}
	
	/**
	 * Same as the fast variant but with the logo_hold_fast animation, and used for the default
	 * drawable on first load.
	 */
	public void ImageViewAnimatedChange(Context c, ImageView v, Drawable new_image) {
		if(c == null)
			return;
		Animation anim_in;
		anim_in = AnimationUtils.loadAnimation(c, R.anim.logo_hold_fast);
		v.setImageDrawable(new_image);
		anim_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgAlbumArt.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(anim_in);
	}
	
	/**
	 * Bitmap variant with the now-playing album art animation, used when a real cover was read on
	 * first load.
	 */
	public void ImageViewAnimatedChange(Context c, ImageView v, Bitmap new_image) {
		if(c == null)
			return;
		Animation anim_in;
		anim_in = AnimationUtils.loadAnimation(c, R.anim.nowplaying_albumart);
		v.setImageBitmap(new_image);
		anim_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgAlbumArt.setVisibility(View.VISIBLE);
			}
		});
		v.startAnimation(anim_in);
	}

	/**
	 * Opens the song dialog for the current song id; the long click counts as handled only when a
	 * dialog is returned.
	 */
	@Override
	public boolean onLongClick(View v) {
		Song nowPlayingsong = MusicHelpers.getSongForID(MusicController.getInstance().getCurrentSongID(), getSherlockActivity());
		return DialogHelpers.showSongDialog(nowPlayingsong, getSherlockActivity()) != null;
	}
	
}

/*
 * Runs the app's main screen: a ViewPager whose set of pages switchContent rebuilds from a page
 * name such as "Library", "Playlists" or "Now Playing", a sliding title strip in the action bar
 * that follows the pager's scroll, and a mini player bar at the bottom. Between onResume and
 * onPause the activity observes MusicController property changes, which refresh the mini player
 * and the smart queue. onCreate picks the starting page, wires the views and starts OnCreateAsync,
 * which restores the saved queue, attaches the mini player's touch handling and turns on audio
 * effects. Dragging up on the mini player reveals a smart queue gallery, where sideways drags pick
 * a queued song and releasing skips to it. onDestroy writes the current page name to preferences,
 * and the next cold start reads it back.
 */
package com.ixvivio.blackplayer.player.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.EqualizerHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.network.server.NetworkFragment;
import com.ixvivio.blackplayer.network.server.ServerHandler;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.MusicService;
import com.ixvivio.blackplayer.player.fragments.AboutFragment;
import com.ixvivio.blackplayer.player.fragments.AlbumArtFragment;
import com.ixvivio.blackplayer.player.fragments.AlbumGridFragment;
import com.ixvivio.blackplayer.player.fragments.AlbumListFragment;
import com.ixvivio.blackplayer.player.fragments.ArtistGridFragment;
import com.ixvivio.blackplayer.player.fragments.ArtistListFragment;
import com.ixvivio.blackplayer.player.fragments.BookmarkFragment;
import com.ixvivio.blackplayer.player.fragments.EqualizerFragment;
import com.ixvivio.blackplayer.player.fragments.FavoritesFragment;
import com.ixvivio.blackplayer.player.fragments.GenreFragment;
import com.ixvivio.blackplayer.player.fragments.MetadataFragment;
import com.ixvivio.blackplayer.player.fragments.NowPlayingFragment;
import com.ixvivio.blackplayer.player.fragments.PlaylistsFragment;
import com.ixvivio.blackplayer.player.fragments.QueueFragment;
import com.ixvivio.blackplayer.player.fragments.RecentlyAddedFragment;
import com.ixvivio.blackplayer.player.fragments.ReverbFragment;
import com.ixvivio.blackplayer.player.fragments.SlidingmenuListFragment;
import com.ixvivio.blackplayer.player.fragments.SongsFragment;
import com.ixvivio.blackplayer.player.fragments.SoundEffectsFragment;
import com.ixvivio.blackplayer.player.fragments.ToplistFragment;
import com.ixvivio.blackplayer.player.fragments.ZapFragment;
import com.ixvivio.blackplayer.player.fragments.FMTopTracksFragment;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.listadapter.SmartQueueAdapter;
import com.ixvivio.blackplayer.player.util.AlbumArtDownloader;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.OnCrashListener;
import com.ixvivio.blackplayer.player.util.QueueUpdateListener;
import com.ixvivio.blackplayer.player.util.Utils;
import com.ixvivio.blackplayer.player.util.pagetransformers.CubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.DepthPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.FadingCubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.MorphPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SammyPageAdapter;
import com.ixvivio.blackplayer.player.util.pagetransformers.SmallScaleTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SpinPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.TabletPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.ZoomOutPageTransformer;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.theme.ITheme;
import com.ixvivio.blackplayer.player.util.theme.StockTheme;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.SlidingTextView;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The core Activity Class holding the different fragments.
 */

public class ViewPagerActivity extends BaseActivity implements PropertyChangeListener {
	private static final String tag = "ViewPagerActivity";
	/**Identifier for current displayed fragment.*/
	public static String currentPage, lastPage;
	/**
	 * Static, so the last tab of each section survives both section switches and activity
	 * recreation; onPageSelected writes them and switchContent moves the pager back to them.
	 */
	private static int lastLibraryPage = 0, lastPlaylistPage = 0;
	/**
	 * isPlayerVisible starts true so the first hideMiniPlayer call really hides the bar;
	 * consumeUpEvent is latched once a drag has made the smart queue visible enough, so that the
	 * following touch-up skips to a queued song instead of opening Now Playing.
	 */
	private boolean isSmartQueueVisible, isPlayerVisible = true, consumeUpEvent, fancyAnimations, musicTracking;
	/**
	 * Lets updateMiniPlayer restart the text animation only when the song changes and reload
	 * artwork only when the album changes; IDs 0 and -1 are filtered out before the song
	 * comparison, so the first real song always passes it.
	 */
	private int lastSongId = 0, lastAlbumId = 0;
	private AlphaAnimation fadeOutAnimation;
	/**
	 * A single adapter instance is reused for every section; switchContent only swaps its fragment
	 * list.
	 */
	private BlackPlayerPagerAdapter adapter;
	/**
	 * Set in onCreate to the full-size or the mini variants, depending on whether the layout has
	 * previous and next buttons.
	 */
	private Drawable drawablePlay, drawablePaused;
	private Gallery listSmartQueue;
	private ImageView imgSmallDivider, imgPlayerImageView, imgSmartQueueBackground;
	private SmartQueueAdapter smartQueueAdapter;
	private TextView tvSmartQueueTitle, tvSmartQueueArtist, tvPlayerTitle, tvPlayerArtist;
	private Animation textAnim1, textAnim2;
	private OnContentChangeListener mContentListener;
	private QueueUpdateListener mQueueListener; 
	private SlidingTextView slidingTextView;
	private ImageButton btnMiniPlayerPlay, btnMiniPlayerNext, btnMiniPlayerPrev;
	private ViewGroup miniPlayerLayout;
	private ViewPager vp;
	/**
	 * Opened on the background thread in OnCreateAsync and closed and nulled in onDestroy, so it
	 * can still be null when updateMiniPlayer first passes it to getLowCachedArtwork.
	 */
	private AlbumArtworkSQLHandler albumSQL;
	private BitmapDrawable defaultAlbumArt;
	private ITheme currentTheme;
	/**
	 * Both come from the theme; the mini player's touch listener switches between them to show the
	 * pressed state.
	 */
	private int controllerBackgroundColor, controllerPressColor;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Lets onCreate bring the same page back when the activity is recreated with a saved
		// bundle.
		outState.putString("currentPage", currentPage);
		super.onSaveInstanceState(outState);
	}
	
	/** Refreshes the library page titles after the bookmark has changed */
	public void onBookmarkChange() {
		// Has an effect only while Library is shown; it rebuilds the same titles as the Library
		// branch of switchContent, but the bookmark title is always included here.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(currentPage == "Library") {
			List<String> pageList = new ArrayList<String>(6);
			pageList.add("TRACKS");
			pageList.add("ARTISTS");
			pageList.add("ALBUMS");
			pageList.add("GENRES");
			
			// With no stored title the strip shows a placeholder until a bookmark is chosen.
			String title = sp.getString("bookmark_title", null);
			if(title != null)
				pageList.add(title.toUpperCase(Locale.getDefault()));
			else 
				pageList.add("SELECT BOOKMARK");
			
			slidingTextView.setPageList(pageList);
			// Index 4 is the fifth title, the bookmark page; an offset of 0 puts the strip exactly
			// on that title rather than between two titles.
			slidingTextView.setPagePosition(4, 0.0f);
		}
	} 
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		// onCreate reads this back through getLastNonConfigurationInstance when the saved bundle
		// carries no page name.
		return currentPage;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			// Analytics errors are logged and swallowed, so a tracker failure cannot stop the
			// activity from starting; onStop does the same for the matching stop call.
			EasyTracker.getInstance().activityStart(this);
		} catch(Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch(Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {	
		// The order below matters: the theme must be read before the mini player colours and
		// drawables are set, and the pager, adapter and title strip must exist before
		// switchContent(currentPage) runs.
		super.onCreate(savedInstanceState);		
		
		// Crash analytics
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// Setting theme
		getSlidingMenu().getContent().setBackgroundDrawable(null);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		// Setting ActionBar icon
		getSupportActionBar().setIcon(getResources().getDrawable(R.color.black));
		
		// The result is also cached in a static flag, which the volume-key branch of onKeyDown
		// reads to restore immersive mode.
		if (BlackPlayer.isImmersive(this)) {
			BlackPlayer.isImmersive = true;
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xaa000000));
		} else {
			BlackPlayer.isImmersive = false;
			getSupportActionBar().setBackgroundDrawable(null);
		}
		// Set CustomView for the Action bar | Main entry to custom made tabbar
		getSupportActionBar().setCustomView(R.layout.actionbar_slidingtextview);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	
		// Setting music player class to play Gapless playback
		MusicController.getInstance().setGapless(BlackPlayer.isGaplessEnabled(this));
		
		// The theme is read once here; its colours are reused by the mini player and by its touch
		// listener.
		this.currentTheme = BlackPlayer.getCurrentTheme(this);
		this.controllerBackgroundColor = currentTheme.getControllerBackgroundColor();
		this.controllerPressColor = currentTheme.getControllerSelectedColor();
		
		// SmartQueue Setup
		tvSmartQueueTitle = (TextView) findViewById(R.id.tv_smartqueue_title);
		tvSmartQueueTitle.setTypeface(TypefaceResources.getLight(this));
		
		tvSmartQueueArtist = (TextView) findViewById(R.id.tv_smartqueue_artist);
		tvSmartQueueArtist.setTypeface(TypefaceResources.getLight(this));
		
		listSmartQueue = (Gallery) findViewById(R.id.list_smart_queue);
		smartQueueAdapter = new SmartQueueAdapter(this);
		listSmartQueue.setAdapter(smartQueueAdapter);
		// The smart queue starts hidden; only the mini player drag gesture makes it visible.
		listSmartQueue.setVisibility(View.GONE);	
		
		imgSmartQueueBackground = (ImageView) findViewById(R.id.img_smartqueue_background);
		
		slidingTextView = (SlidingTextView) getSupportActionBar().getCustomView().findViewById(R.id.slidingTextView2);
		// Header position 0 toggles the sliding menu, except in split mode; any other position is
		// an offset added to the current pager item. For example, current item 2 with position -1
		// moves the pager to page 1.
		slidingTextView.setOnHeaderClickListener(new SlidingTextView.OnHeaderClickListener() {
			
			@Override
			public void onHeaderClick(View v, int position) {
				if(position == 0){
					if(!isInSplitMode) 
						getSlidingMenu().toggle();
				}
				else if(vp != null) {
					int newPosition = vp.getCurrentItem() + position;
					vp.setCurrentItem(newPosition);
				}
			}
		});
		
		// This local shadows the static lastPage field and is used only for the log line below.
		String lastPage = null;
		
		// On recreation the bundle's page name wins, then the non-configuration instance, then
		// "Library"; on a fresh launch the "lastPage" preference written in onDestroy is used,
		// defaulting to "Library".
		if(savedInstanceState != null) {
			lastPage = savedInstanceState.getString("currentPage");
			if(lastPage != null) {
				currentPage = SlidingmenuListFragment.getStaticPageString(lastPage);
			} else { 
				Object o = this.getLastNonConfigurationInstance();
				if(o instanceof String)
					currentPage = (String) o;
				if(currentPage == null)
					currentPage = "Library";
			}
			
		} else {			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String savedPage = sp.getString("lastPage", "Library");
			currentPage = SlidingmenuListFragment.getStaticPageString(savedPage);
						
		}
		Log.v("SyncSpeakr", "LastPage: " + lastPage);		

		// Whole miniplayer init
		this.miniPlayerLayout = (ViewGroup) findViewById(R.id.layout_minicontroller);	
		miniPlayerLayout.setBackgroundColor(controllerBackgroundColor);
				
		// Initialize animations
		if(fancyAnimations = BlackPlayer.fancyAnimations(this)) {
			textAnim1 = BlackPlayer.getTextAnimation(this);
			textAnim2 = BlackPlayer.getTextAnimation(this);
		}		
		// Decides whether the Playlists section gets the extra "MOST PLAYED" page.
		musicTracking = BlackPlayer.trackMusic(this);
				
		// Init divider
		imgSmallDivider = (ImageView) findViewById(R.id.img_viewpager_divider);
		// showMiniPlayer checks the same theme flag, so the divider stays hidden for themes
		// without one.
		if(!this.currentTheme.showDivider()) {
			imgSmallDivider.setVisibility(View.GONE);
		}
		
		// Load all relevant sound data on a background thread as early as possible 
		if(BlackPlayer.isICS) {
			new OnCreateAsync().executeOnExecutor(MusicHelpers.extraWorkers, (Void) null);
		} else {
			new OnCreateAsync().execute((Void) null);	
		}
		
		vp = (ViewPager) findViewById(R.id.main_viewpager);
		// The id is computed from a constant string, so the pager gets the same id on every
		// creation.
		vp.setId("VP".hashCode());
		
		// The adapter must exist before switchContent, because every pager branch there calls
		// adapter.setItems.
		this.adapter = new BlackPlayerPagerAdapter(getSupportFragmentManager());
		switchContent(currentPage);	
		
		// While this activity is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		imgPlayerImageView = (ImageView) findViewById(R.id.img_artistbio_artistheader);		
		
		this.tvPlayerTitle = (TextView) findViewById(R.id.tv_miniplayer_song);
		Typeface light = TypefaceResources.getLight(this);
		this.tvPlayerTitle.setTypeface(TypefaceResources.getRegular(this));
		
		this.tvPlayerArtist = (TextView) findViewById(R.id.tv_miniplayer_artist);
		this.tvPlayerArtist.setTypeface(light);
		
		btnMiniPlayerPlay = (ImageButton) findViewById(R.id.btn_miniplayer_play);	
		
		// Only the stock theme gets 6 dp of extra padding around the play button.
		if(this.currentTheme instanceof StockTheme) {
			// Stock theme play button gets extra padding
			int padding = Utils.convertDpToPixel(6, this);
			btnMiniPlayerPlay.setPadding(padding, padding, padding, padding);
		}
					
		btnMiniPlayerPrev = (ImageButton) findViewById(R.id.btn_miniplayer_prev);
		btnMiniPlayerNext = (ImageButton) findViewById(R.id.btn_miniplayer_next);
		
		// Layouts that contain previous and next buttons get their icons, click handlers and the
		// full-size play/pause drawables; layouts without them use the mini drawables.
		if(btnMiniPlayerPrev != null && btnMiniPlayerNext != null) {
			btnMiniPlayerPrev.setImageDrawable(this.currentTheme.getPrevDrawable(this));
			btnMiniPlayerPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MusicController.getInstance().previousSong();
				}
			});
			
			btnMiniPlayerNext.setImageDrawable(this.currentTheme.getNextDrawable(this));
			btnMiniPlayerNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MusicController.getInstance().nextSong();
				}
			});
				
			this.drawablePaused = this.currentTheme.getPausedDrawable(this);
			this.drawablePlay = this.currentTheme.getPlayDrawable(this);
		} else {
			this.drawablePaused = this.currentTheme.getMiniPausedDrawable(this);
			this.drawablePlay = this.currentTheme.getMiniPlayDrawable(this);
		}
		this.defaultAlbumArt = SharedImageResources.getInstance().getAlbumSmall(this);		
		
		// The bar is hidden when there is nothing queued, and on the Now Playing page, which has
		// its own controls.
		if(MusicController.getInstance().isEmpty()) {
			hideMiniPlayer();
		} else if(currentPage == "Now Playing") {
			hideMiniPlayer();
		}

		// Init MusicService
		MusicHelpers.checkService(this);
		
		// Set sliding menu style
		getSlidingMenu().setTouchModeAbove(1);
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any pager scroll closes an open smart queue at once, without fading.
				if(isSmartQueueVisible) {
					hideSmartQueue(0.0f);
				}
				// The title strip follows the finger; for example, position 1 with offset 0.5
				// places it halfway between the second and third titles.
				slidingTextView.setPagePosition(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				// Records the tab of the section that is showing, so that returning to Library or
				// Playlists reopens it.
				if(currentPage == "Library"){
					lastLibraryPage = position;
				} else if(currentPage == "Playlists") {
					lastPlaylistPage = position;					
				} 
				else if(currentPage == "Playlists")
					lastPlaylistPage = position;

				// Only the first page uses sliding menu touch mode 1; every other page uses 0.
				switch(position) {
				case 0:
					getSlidingMenu().setTouchModeAbove(1);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(0);
					break;
				}
			}
		});
    }
	
	/**
	 * Convert Density Independent Pixel (DP) unit to physical display pixels (px)
	 * 
	 * @param dp - The DP value to convert to px, Context
	 * @return resulting float px based on current display
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi/160f);
	    return px;
	}
	
	/**
	 * Cancelling a running fade-out stops its end callback from setting the views back to GONE
	 * right after they are shown again.
	 */
	private void showSmartQueue() {
		if(fadeOutAnimation != null) {
			fadeOutAnimation.cancel();
		}
		listSmartQueue.setVisibility(View.VISIBLE);
		imgSmartQueueBackground.setVisibility(View.VISIBLE);
		isSmartQueueVisible = true;
		
		tvSmartQueueTitle.setVisibility(View.VISIBLE);
		tvSmartQueueArtist.setVisibility(View.VISIBLE);
	}
	
	/** Hides the SmartQueue at once, or fades it out from the given alpha when it is not 0 */
	private void hideSmartQueue(float fromAlpha) {
		// A fade moves from the current alpha to 0 over 350 ms with deceleration; for example,
		// fromAlpha 0.6 fades 0.6 → 0, and the views become GONE only when the animation ends.
		if(fromAlpha == 0) {
			listSmartQueue.setVisibility(View.GONE);
			tvSmartQueueTitle.setVisibility(View.GONE);
			tvSmartQueueArtist.setVisibility(View.GONE);
			imgSmartQueueBackground.setVisibility(View.GONE);
			isSmartQueueVisible = false;
		} else {
			fadeOutAnimation = new AlphaAnimation(fromAlpha, 0.0f);
			fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
			fadeOutAnimation.setDuration(350);
			listSmartQueue.startAnimation(fadeOutAnimation);
			tvSmartQueueTitle.startAnimation(fadeOutAnimation);
			tvSmartQueueArtist.startAnimation(fadeOutAnimation);
			imgSmartQueueBackground.startAnimation(fadeOutAnimation);
			
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {				
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					listSmartQueue.setVisibility(View.GONE);
					tvSmartQueueTitle.setVisibility(View.GONE);
					tvSmartQueueArtist.setVisibility(View.GONE);
					imgSmartQueueBackground.setVisibility(View.GONE);
				}
			});
			// The flag is cleared at once, not at the end of the animation, so a new drag can show
			// the queue again during the fade.
			isSmartQueueVisible = false;
		}
	}
	
	/**
	 * Highlights the item in the adapter, scrolls the gallery to it with animation and shows the
	 * song's title and artist; when getSelectedSong returns null, the labels keep their previous
	 * text.
	 */
	private void setSmartQueuePosition(int position) {	
		smartQueueAdapter.setSelectedItem(position);
		listSmartQueue.setSelection(position, true);
		
		Song selectedSong = smartQueueAdapter.getSelectedSong();
		if(selectedSong != null) {
			tvSmartQueueTitle.setText(selectedSong.getTitle());
			tvSmartQueueArtist.setText(selectedSong.getArtist());
		}
	}
	
	@SuppressLint("NewApi")
	private void setSmartQueueTransparency(float alpha) {		
		// On ICS and later the views follow the drag's alpha and the queue appears above 0.3; the
		// other branch only toggles visibility, at 0.5. For example, alpha 0.4 shows the queue on
		// ICS but leaves it hidden on older devices.
		if(BlackPlayer.isICS) {
			imgSmartQueueBackground.setAlpha(alpha);
			tvSmartQueueTitle.setAlpha(alpha);
			tvSmartQueueArtist.setAlpha(alpha);
			listSmartQueue.setAlpha(alpha);	
			if(alpha > 0.3f && !isSmartQueueVisible) {
				showSmartQueue();
			} else if(alpha <= 0.3f && isSmartQueueVisible){
				hideSmartQueue(0.0f);
			}						
		} else {
			if(alpha > 0.5f && !isSmartQueueVisible) {
				showSmartQueue();
			} else if(alpha <= 0.5f && isSmartQueueVisible){
				hideSmartQueue(0.0f);
			}
		}
		
		// The latch uses 0.3 on every version and is cleared only in the touch-up branch, so once
		// it is set the next release is treated as a queue selection.
		if(alpha > 0.3) {
			consumeUpEvent = true;	
		}
		
	}
	
	@Override
	protected void onResume() {
		// Observer registration here pairs with its removal in onPause, so property changes reach
		// the activity only while it is in front; the queue and the mini player are refreshed here
		// because changes made while paused were never delivered.
		MusicService.isUiVisible = true;
		
		Log.v(tag, "ViewPagerActivity onResume");
		MusicController.getInstance().addObserver(this);	
		
		if(smartQueueAdapter != null) {
			smartQueueAdapter.refreshSongList();
		}
		
		updateMiniPlayer();	
		
		// Sets scrolleffect theme
		if ( Build.VERSION.SDK_INT >= 11) {
			String scrollEffect = PreferenceManager.getDefaultSharedPreferences(this).getString("scroll_effect", "Cube-ish");
			// Pages start untransformed, so nothing an earlier effect set stays under this one.
			for(int i = 0; i < vp.getChildCount(); i++) {
				View page = vp.getChildAt(i);
				page.setAlpha(1);
				page.setScaleX(1);
				page.setScaleY(1);
				page.setTranslationX(0);
				page.setTranslationY(0);
				page.setRotationY(0);
			}
			if(scrollEffect.equals("Cards")){
				vp.setPageTransformer(true, new DepthPageTransformer());
			} else if(scrollEffect.equals("Tablet")) {
				vp.setPageTransformer(true, new TabletPageTransformer());
			} else if(scrollEffect.equals("Morph")) {
				vp.setPageTransformer(true, new MorphPageTransformer());			
			} else if(scrollEffect.equals("Zoom-Out")) {
				vp.setPageTransformer(true, new ZoomOutPageTransformer());
			} else if(scrollEffect.equals("Cube-ish")) {
				vp.setPageTransformer(true, new CubePageTransformer());
			} else if(scrollEffect.equals("Fading Cube")) {
				vp.setPageTransformer(true, new FadingCubePageTransformer());
			} else if(scrollEffect.equals("Spin")) {
				vp.setPageTransformer(true, new SpinPageTransformer());
			} else if(scrollEffect.equals("Sammy style")) {
				vp.setPageTransformer(true, new SammyPageAdapter());
			} else if(scrollEffect.equals("Small scale")) {
				vp.setPageTransformer(true, new SmallScaleTransformer());
			} else if(scrollEffect.equals("None")) {
				vp.setPageTransformer(true, null);
			} else {
				vp.setPageTransformer(true, null);
			}
		}
				
		super.onResume();
	}	
	
	@Override
	protected void onPause() {
		// Stops observing, so a paused activity no longer updates views, and cancels and resets
		// any running mini player text animations.
		MusicService.isUiVisible = false;
		MusicController.getInstance().removeObserver(this);	
		
		
		if(textAnim1 != null && textAnim2 != null) {
			textAnim1.cancel();
			textAnim1.reset();
			textAnim2.cancel();
			textAnim2.reset();
		}	
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items still pass through to super after starting their activity.
		switch (item.getItemId()) {	
		case R.id.menu_server_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
			
		case R.id.menu_server_search:
			startActivity(new Intent(this, SearchActivity.class));
			overridePendingTransition(0, 0);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key opens search with no transition, but the event still falls through to
		// super.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			startActivity(new Intent(this, SearchActivity.class));
			overridePendingTransition(0, 0);
			
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {			
			// Go back to the previous page, or to the library
			if(lastPage != null && lastPage != "Now Playing") {
				switchContent(lastPage);
				return true;
			} else if(currentPage != null && currentPage != "Library") {
				switchContent("Library");
				return true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			// The first Menu press, with no "menu_binding" preference stored, opens the picker and
			// consumes the key; later presses run the stored action. When the binding's target
			// page is already showing, the key falls through to super.
			if(!prefs.contains("menu_binding")) {
				showSelectMenuBindningDialog();
				return true;
			} else {
				String keyBinding = BlackPlayer.getMenuBinding(this);
				if(keyBinding.equals("Show Now Playing")) {
					if(currentPage != null && currentPage != "Now Playing") {
						switchContent("Now Playing");
						showContent();
						return true;
					}	
				} else if(keyBinding.equals("Open Search")) {
					startActivity(new Intent(this, SearchActivity.class));
					overridePendingTransition(0, 0);
					return true;
				} else if(keyBinding.equals("Show Playlists")) {
					if(currentPage != "Playlists") {
						switchContent("Playlists");
						showContent();
						return true;
					}
				} else if(keyBinding.equals("Show Equalizer")) {
					if(currentPage != "Equalizer") {
						switchContent("Equalizer");
						showContent();
						return true;
					}
				} else if(keyBinding.equals("Next Track")) {
					MusicController.getInstance().nextSong();
					return true;
				} else if(keyBinding.equals("Play/Pause Music")){
					MusicController.getInstance().togglePlayback();
					return true;
				}
			}
		} else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && BlackPlayer.isImmersive) {
			// Restore immersive mode after the volume change
			boolean returnValue = super.onKeyDown(keyCode, event);
					
			this.getWindow().getDecorView().setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			
			return returnValue;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/** Show the miniplayer if possible */
	public void showMiniPlayer() {
		// Does nothing on Now Playing or when the bar is already showing; the divider comes back
		// only if the theme shows one.
		if(miniPlayerLayout != null && currentPage != "Now Playing" && !isPlayerVisible) {
			isPlayerVisible = true;
			miniPlayerLayout.setVisibility(View.VISIBLE);
			if(this.currentTheme.showDivider()) {
				imgSmallDivider.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** Hide the miniplayer if possible */
	public void hideMiniPlayer() { 
		// The isPlayerVisible check keeps repeated calls from touching the views again.
		if(miniPlayerLayout != null && isPlayerVisible) {
			isPlayerVisible = false;
			if(miniPlayerLayout != null)
				miniPlayerLayout.setVisibility(View.GONE);
			if(imgSmallDivider != null) 
				imgSmallDivider.setVisibility(View.GONE);
		}
	}
	
	/** Switch the ViewPagerActivity content based on a string parameter */
	public synchronized void switchContent(String switchTo) {
		// Synchronized and called from menu and header handlers, the mini player, key handling and
		// onCreate. It hides the smart queue, updates the page bookkeeping, sets the mini player
		// and action bar, builds the page list and titles for the section, hands them to the
		// adapter and finally notifies the content listener.
		hideSmartQueue(0.0f);
		
		// Do not assign lastPage in these cases!
		if(switchTo != "Settings" && switchTo != "Search") {
			// Only Now Playing records where it was opened from, so that Back can return there;
			// every other page clears the record. For example, Library → Now Playing sets lastPage
			// to "Library", and Back then switches to Library, which clears it.
			if(switchTo == "Now Playing" && switchTo != "Library") {
				// If switched from another page, the last page will be kept
				lastPage = currentPage;
			} else {
				lastPage = null;
			}
			currentPage = switchTo;	
		}		
		Log.d(tag, "Switching content to: " + switchTo);		
		
		// Now Playing hides the mini player and, if the preference asks for it, the action bar;
		// the other in-app pages show the bar only when the queue is not empty.
		if(switchTo == "Now Playing") {
			hideMiniPlayer();
			if(BlackPlayer.hideNowPlayingActionbar(this))
				getSupportActionBar().hide();
			else
				getSupportActionBar().show();
		} else if(switchTo != "Search" && switchTo != "Settings") {
			if(!MusicController.getInstance().isEmpty()) {
				showMiniPlayer();
			}
			getSupportActionBar().show();
		}
		
		if(switchTo == "Now Playing") {	
			List<Fragment> mFragments = new ArrayList<Fragment>();		
			mFragments.add(new NowPlayingFragment());
			mFragments.add(new QueueFragment());

			vp.setCurrentItem(0, true);
			
			// Passing null removes the page titles, because Now Playing and its queue page show no
			// strip.
			slidingTextView.setPageList(null);
			adapter.setItems(mFragments);			
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
		} else if(switchTo == "Library") {
			List<Fragment> mFragments = new ArrayList<Fragment>();
			mFragments.add(new SongsFragment());
			
			// The artist page uses the grid or list fragment according to a BlackPlayer setting;
			// the album page uses the "albumlist_type" preference, defaulting to "Grid".
			if(BlackPlayer.showArtistsAsGrid(this)) {
				mFragments.add(new ArtistGridFragment());
			} else {
				mFragments.add(new ArtistListFragment());
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);			
			
			if(sp.getString("albumlist_type", "Grid").equals("Grid")) {
				mFragments.add(new AlbumGridFragment());
			} else {
				mFragments.add(new AlbumListFragment());
			}
			
			mFragments.add(new GenreFragment());
			
			// The bookmark page and its title are added under the same flag, so titles and pages
			// stay in step: 5 of each when it is shown, 4 otherwise.
			boolean showBookmarkpage = BlackPlayer.showBookmarkpage(this);
			if(showBookmarkpage) {
				mFragments.add(new BookmarkFragment());
			}
			
			List<String> pageList = new ArrayList<String>(8);
			pageList.add("TRACKS");
			pageList.add("ARTISTS");
			pageList.add("ALBUMS");
			pageList.add("GENRES");
			
			if(showBookmarkpage) {
				String title = sp.getString("bookmark_title", null);
				if(title != null)
					pageList.add(title.toUpperCase(Locale.getDefault()));
				else 
					pageList.add("SELECT BOOKMARK");
			}			
			
			slidingTextView.setPageList(pageList);
			
			adapter.setItems(mFragments);
				
			// Restores the tab last selected in Library, as recorded by onPageSelected.
			vp.setCurrentItem(lastLibraryPage, true);
			
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
		} else if(switchTo == "Playlists") {
			List<Fragment> mFragments = new ArrayList<Fragment>();			
			mFragments.add(new PlaylistsFragment());
			mFragments.add(new FavoritesFragment());
			
			List<String> pageList = new ArrayList<String>();
			pageList.add("PLAYLISTS");
			pageList.add("FAVORITES");
			
			// The "MOST PLAYED" page and its title are added together and only when music tracking
			// is on; in that case "RECENTLY ADDED" becomes the fourth page instead of the third.
			if(musicTracking) {
				pageList.add("MOST PLAYED");
				mFragments.add(new ToplistFragment());
			}
			
			pageList.add("RECENTLY ADDED");
			mFragments.add(new RecentlyAddedFragment());
			
			slidingTextView.setPageList(pageList);

			vp.setCurrentItem(0, true);

			adapter.setItems(mFragments);			
			vp.setCurrentItem(lastPlaylistPage, true);
			
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
		} else if(switchTo == "Equalizer") {
			List<Fragment> mFragments = new ArrayList<Fragment>();
			mFragments.add(new EqualizerFragment());
			mFragments.add(new SoundEffectsFragment());
			mFragments.add(new ReverbFragment());
			
			vp.setCurrentItem(0, true);
			adapter.setItems(mFragments);
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
			List<String> pageList = new ArrayList<String>();
			pageList.add("EQUALIZER");
			pageList.add("SOUND EFFECTS");
			pageList.add("REVERB");
			
			slidingTextView.setPageList(pageList);
		} else if(switchTo == "Zap") {		
			List<Fragment> mFragments = new ArrayList<Fragment>();
			mFragments.add(new ZapFragment());
			mFragments.add(new FMTopTracksFragment());
			
			vp.setCurrentItem(0, true);
			adapter.setItems(mFragments);
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
			List<String> pageList = new ArrayList<String>();
			pageList.add("ZAP");
			pageList.add("TOP TRACKS");
			
			slidingTextView.setPageList(pageList);
		} else if(switchTo == "Search") {
			// Search and Settings only start their activities; the pager keeps the section it was
			// showing.
			startActivity(new Intent(this, SearchActivity.class));
		} else if(switchTo == "Settings") {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if(switchTo == "Settings") {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if(switchTo == "Metadata") {			
			List<Fragment> mFragments = new ArrayList<Fragment>();			
			mFragments.add(new MetadataFragment());
			mFragments.add(new AlbumArtFragment());
			
			List<String> pageList = new ArrayList<String>();
			pageList.add("METADATA");
			pageList.add("ALBUM ART");
			
			slidingTextView.setPageList(pageList);
			
			vp.setCurrentItem(0, true);
			adapter.setItems(mFragments);
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
		} else if(switchTo == "Sync") {
			// Starts the ServerHandler service before showing its single untitled page.
			startService(new Intent(this, ServerHandler.class));
			List<Fragment> mFragments = new ArrayList<Fragment>();
			mFragments.add(new NetworkFragment());
			slidingTextView.setPageList(null);
			adapter.setItems(mFragments);
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
		} else if(switchTo == "About") {			
			List<Fragment> mFragments = new ArrayList<Fragment>();			
			mFragments.add(new AboutFragment());
			
			List<String> pageList = new ArrayList<String>();
			pageList.add("ABOUT");
			
			slidingTextView.setPageList(pageList);
			
			vp.setCurrentItem(0, true);
			adapter.setItems(mFragments);
			if(vp.getAdapter() != adapter) {
				vp.setAdapter(adapter);
			}
			
		}
		// The listener receives the requested name on every call, Search and Settings included.
		if(mContentListener != null) {
			mContentListener.onChange(switchTo);
		}
		
	}
	
	private void updateMiniPlayer() {
		// IDs 0 and -1 mean there is no current song, and the bar is hidden; an ID that resolves
		// to no song clears the labels and hides the bar as well.
		final int songId = MusicController.getInstance().getCurrentSongID();
		if(songId != 0 && songId != -1) {
			Song currentSong = MusicHelpers.getSongForID(songId, this);
			if(currentSong != null) {
				showMiniPlayer();
				if(MusicController.getInstance().isPlaying()) {
					if(this.btnMiniPlayerPlay != null && this.drawablePaused != null) {
						this.btnMiniPlayerPlay.setImageDrawable(drawablePaused);
					}
				} else {
					this.btnMiniPlayerPlay.setImageDrawable(drawablePlay);
				}		
				// Title and artist change, with their animations restarted, only when the song ID
				// differs from the last one shown, so play/pause events do not replay the
				// animation.
				if(songId != lastSongId) {		
					if(fancyAnimations && textAnim1 != null && textAnim2 != null) {
						textAnim1.cancel();
						textAnim1.reset();
						textAnim2.cancel();
						textAnim2.reset();
						
						tvPlayerTitle.startAnimation(textAnim1);
						tvPlayerArtist.startAnimation(textAnim2);
					}
					
					tvPlayerArtist.setText(currentSong.getArtist());
					tvPlayerTitle.setText(currentSong.getTitle());	
					
					lastSongId = songId;
				} 
				int albumid = currentSong.getAlbumId();
		
				if(albumid != lastAlbumId) {
					// The ignore cache marks albums whose lookup returned only the default art.
					// For example, if album 42 yields the default image once, 42 is stored with 1,
					// and later songs from that album show the default art without another lookup.
					if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						Drawable d = MusicHelpers.getLowCachedArtwork(this, albumid, defaultAlbumArt, albumSQL);
						if(d == defaultAlbumArt) {
							MusicHelpers.albumIgnoreCache.put(albumid, 1);
						}	
						imgPlayerImageView.setImageDrawable(d);
					} else {
						imgPlayerImageView.setImageDrawable(defaultAlbumArt);
					}
					lastAlbumId = albumid;
				}
			
			} else {
				tvPlayerArtist.setText(""); tvPlayerTitle.setText("");
				
				hideMiniPlayer();
			}
		} else {
			hideMiniPlayer();
		}
	}
	
	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void setContentListener(OnContentChangeListener mContentListener) {
		this.mContentListener = mContentListener;
	}	
	
	public interface OnContentChangeListener {
		public void onChange(String page);
	}
	
	/**
	 * Serves the prebuilt fragments of the current section. getCount dereferences the list, so
	 * setItems must run before the pager uses the adapter, and every branch of switchContent does
	 * this before setAdapter.
	 */
	public class BlackPlayerPagerAdapter extends FragmentStatePagerAdapter {		
	    private List<Fragment> mFragments;
		public BlackPlayerPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int i) {
			return mFragments.get(i);
		}	
		
		public void setItems(List<Fragment> items) {
	        this.mFragments = items;
	        // An IllegalStateException from the refresh is logged and swallowed; the new list
	        // stays assigned either way.
	        try {
	            notifyDataSetChanged();

	        } catch (IllegalStateException e) {
	            Log.e(tag, "notifyDataSetChanged Exception", e);
	        }
	    }
		@Override
		public int getItemPosition(Object item) {
			// A fragment missing from the new list reports POSITION_NONE, so notifyDataSetChanged
			// removes it. For example, after switching from Library to Playlists, every Library
			// fragment is dropped and its page rebuilt from the new list.
			Fragment fragment = (Fragment)item;
			int position = mFragments.indexOf (fragment);
			if (position >= 0)
			{
				// The item is still in the pager, so return it's position
	            return position;
			} else {
				// The item is no longer in the pager
	            return POSITION_NONE;
	        }
		}
	}	
	
	/** DialogHelpers starts the album art picker (REQUEST_CODE_COVER, 4252) from this activity: its result goes to the pages that wait for it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cover requests are forwarded, to every non-null fragment in the manager, and only
		// when that fragment list exists.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == AlbumArtDownloader.REQUEST_CODE_COVER && getSupportFragmentManager().getFragments() != null)
			for(Fragment f : getSupportFragmentManager().getFragments())
				if(f != null) f.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		Log.d("SyncSpeakr", "ViewPagerActivity onDestroy");
		
		// When nothing is playing, all audio effects are released (the loudness enhancer only on
		// KitKat); during playback they are kept, except the equalizer, which is released when it
		// is disabled in preferences.
		if(!MusicController.getInstance().isPlaying()) {
			MusicController.getInstance().releaseEqualizer();
			MusicController.getInstance().releaseBassBoost();
			MusicController.getInstance().releaseVirtualizer();
			
			if(BlackPlayer.isKitKat) {
				MusicController.getInstance().releaseLoudnessEnhancer();
			}
		} else if(!EqualizerHelpers.isEnabled(getApplicationContext())) {
			MusicController.getInstance().releaseEqualizer();			
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the page name is stored before the activity goes away;
		// the next cold start opens it.
		sp.edit().putString("lastPage", currentPage).commit();
		
		Crouton.cancelAllCroutons();
		BugSenseHandler.closeSession(this);
		
		// Nulling the handler after closing it stops a later artwork lookup from using a closed
		// database.
		if(albumSQL != null) {
			albumSQL.close();
			albumSQL = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * doInBackground sets up the audio manager, attaches the mini player gestures, restores the
	 * saved queue on a cold start, opens the artwork database and loads the repeat settings.
	 * onPostExecute then, on the UI thread, resumes the restored queue, turns on audio effects,
	 * installs the crash handler and opens the menu on first start.
	 */
	private class OnCreateAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... parameters) {
			
			Log.d("BlackPlayer", "Preloader started.");
			
			MusicController.getInstance().setAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE));
						
			View.OnTouchListener listenTouch = new View.OnTouchListener() {
				// Each 14 dp of sideways travel moves the queue selection by one song; 60 dp,
				// converted to pixels, enters the opacity formula below.
				final float onePosition = convertDpToPixel(14,ViewPagerActivity.this);
				final float max = convertDpToPixel(60,ViewPagerActivity.this);
				private float startY = 0.0f, startX = 0.0f;
				int currentPosition = 0;
				
				@Override
				public boolean onTouch(View v, MotionEvent currentEvent) {
					boolean returnValue = true;
					
					// A new press shows the pressed colour, records the start point and selects
					// the first queued song.
					if(currentEvent.getAction() == ( MotionEvent.ACTION_DOWN)) {
						miniPlayerLayout.setBackgroundColor(controllerPressColor);
						startY = currentEvent.getY();
						startX = currentEvent.getX();
						currentPosition = 0;
						setSmartQueuePosition(currentPosition);
					} else if(currentEvent.getAction() == MotionEvent.ACTION_MOVE) {	
						
						// Moving below the start point hides the queue; moving above startY - max
						// shows it fully; in between, opacity is (startY - y) / (startY - max).
						// For example, startY 500, max 120 and y 440 give 60 / 380 ≈ 0.16.
						if(currentEvent.getY() > startY) {
							setSmartQueueTransparency(0.0f);
						} else if(currentEvent.getY() < startY - max) {
							setSmartQueueTransparency(1.0f);
							final float currentX = currentEvent.getX();
							
							// Each time the finger passes 14 dp left or right of the last step
							// point, the selection moves by one and the step point resets; it is
							// clamped to 0 … count - 1.
							if(currentX < startX - onePosition) {
								startX = currentX;
								if(currentPosition > 0) {
									setSmartQueuePosition(--currentPosition);
								}
							} else if(currentX > startX + onePosition) {							
								startX = currentX;
								if(smartQueueAdapter.getCount() - 1 > currentPosition) {
									setSmartQueuePosition(++currentPosition);	
								}
							}
						} else {
							setSmartQueueTransparency(Math.abs((startY - currentEvent.getY()) / (startY - max)));							
							
							final float currentX = currentEvent.getX();
							if(currentX < startX - onePosition) {
								startX = currentX;
								if(currentPosition > 0) {
									setSmartQueuePosition(--currentPosition);
								}
							} else if(currentX > startX + onePosition) {							
								startX = currentX;
								if(smartQueueAdapter.getCount() - 1 > currentPosition) {
									setSmartQueuePosition(++currentPosition);	
								}
							}
							
						}
					} else if(currentEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
						// A touch outside restores the colour and fades the queue out from the
						// current opacity; the event is not consumed.
						miniPlayerLayout.setBackgroundColor(controllerBackgroundColor);
						
						hideSmartQueue(Math.abs((startY - currentEvent.getY()) / (startY - max)));
						returnValue = false;
					} else if(currentEvent.getAction() == (MotionEvent.ACTION_UP)) {
						
						
						// After a drag that made the queue visible, releasing skips ahead
						// currentPosition songs and clears the highlight when the skip succeeds; a
						// plain tap opens Now Playing instead.
						if(consumeUpEvent) { 
							consumeUpEvent = false;
							if(isSmartQueueVisible && MusicController.getInstance().nextSongNTimes(currentPosition)){
								smartQueueAdapter.setSelectedItem(-1);
							}
						} else {
							switchContent("Now Playing");
						}
						hideSmartQueue(Math.abs((startY - currentEvent.getY()) / (startY - max)));
						miniPlayerLayout.setBackgroundColor(controllerBackgroundColor);
						
					} else if(currentEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						miniPlayerLayout.setBackgroundColor(controllerBackgroundColor);
						hideSmartQueue(Math.abs((startY - currentEvent.getY()) / (startY - max)));
					} else {					
						// Any other action is reported as not consumed.
						returnValue = false;	
					}
					
					return returnValue;
				}
			};	
			miniPlayerLayout.setOnTouchListener(listenTouch);
			miniPlayerLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchContent("Now Playing");
				}
			});
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewPagerActivity.this);
			
			// The saved queue is restored only when the controller is empty, as on a cold start.
			// The playlist named "BlackPlayer Queue" is queued quietly, then advanced to the
			// stored "queue_position", which defaults to 0.
			if(MusicController.getInstance().isEmpty()) {		
				
				float leftVolume = BlackPlayer.getLeftSoundBalance(ViewPagerActivity.this);
				float rightVolume = BlackPlayer.getRightSoundBalance(ViewPagerActivity.this);
				MusicController.getInstance().setMaxVolumes(leftVolume, rightVolume);
				
				// Load saved playlist	
				long start = System.nanoTime();
				Playlist p = PlaylistHelpers.getPlaylistWithoutMembersByExactName(ViewPagerActivity.this, "BlackPlayer Queue");
								
				if(p != null) {
					Log.v("BlackPlayer", "Found previous playqueue adding it");
					if(!PlaylistHelpers.queuePlaylistQuite(ViewPagerActivity.this, p.getId())) {
						Log.v("BlackPlayer", "Failed to Queue saved playqueue");
					} else {
						// Set only when queueing succeeds; onPostExecute reads it to resume
						// playback.
						this.playMusic = true;
					}
					
					int queuePosition = prefs.getInt("queue_position", 0);
					MusicController.getInstance().nextSongNTimesQuite(queuePosition);
				}
												
				long elapsed = System.nanoTime() - start;
				// nanoTime counts nanoseconds, so × 1e-6 gives milliseconds; for example,
				// 2,500,000 ns logs 2.5 ms.
				Log.d("ViewPagerActivity", "Saved history loaded in: " + 1.0e-6 * elapsed + " ms.");
											
			}
			
			// Opened here, off the UI thread; until then updateMiniPlayer passes null for it.
			albumSQL = new AlbumArtworkSQLHandler(getApplicationContext());			
				
			// Load repeat settings
			MusicController.getInstance().setEnableRepeat(prefs.getBoolean("player_repeat", false));
			
			// "Repeat All", the default, sets mode 1; any other stored value sets mode 2.
			if(prefs.getString("repeat_mode","Repeat All").equals("Repeat All")) {
				MusicController.getInstance().setRepeatMode(1);
			} else {
				MusicController.getInstance().setRepeatMode(2);
			}
			
			return null;
		}
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute after
		 * doInBackground has finished.
		 */
		boolean playMusic = false;
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			
			// Only a successfully restored queue is prepared and moved to the stored seek value,
			// which defaults to 0.
			if(this.playMusic) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ViewPagerActivity.this);
				int savedSeek = sp.getInt("com.ixvivio.syncspeakr.saved_seek", 0);
				Log.v(tag, "Found savedSeek: " + savedSeek);
			
				MusicController.getInstance().preparePlaying();
				MusicController.getInstance().seekTo(savedSeek);
			}

			EqualizerHelpers.setupEqualizerIfEnabled(getApplicationContext());
					
			// Setting audio effects
			// BASS BOOST
			if(BlackPlayer.isBassBoostEnabled(ViewPagerActivity.this)) {
				try {				

					BassBoost bb = MusicController.getInstance().getBassBoost();
					if(bb != null) {
						bb.setEnabled(true);				
						bb.setStrength(BlackPlayer.getBassBoostStrength(ViewPagerActivity.this));					
						
					} else {
						Toast.makeText(ViewPagerActivity.this, "Failed to start BassBoost, turning off...", Toast.LENGTH_SHORT).show();
						BlackPlayer.resetBassBoost(ViewPagerActivity.this);
					}					
				} catch(Exception e) {
					Log.e(tag, "Error when init bassboost", e );
					Toast.makeText(ViewPagerActivity.this, "Failed to start BassBoost, turning off...", Toast.LENGTH_SHORT).show();
					BlackPlayer.resetBassBoost(ViewPagerActivity.this);
				} 
			}
		
			//VIRTUALIZER
			if(BlackPlayer.isVirtualizerEnabled(ViewPagerActivity.this)) {
				try {
					Virtualizer virtualizer = MusicController.getInstance().getVirtualizer();
					if(virtualizer != null) {
						virtualizer.setEnabled(true);
						virtualizer.setStrength(BlackPlayer.getVirtualizerStrength(ViewPagerActivity.this));	
					} else {
						Toast.makeText(ViewPagerActivity.this, "Failed to start Virtualizer, turning off...", Toast.LENGTH_SHORT).show();
						BlackPlayer.resetVirtualizer(ViewPagerActivity.this);
					}
				} catch(Exception e) {
					Log.e(tag, "Error when init Virtualizer", e);
					Toast.makeText(ViewPagerActivity.this, "Failed to start Virtualizer, turning off...", Toast.LENGTH_SHORT).show();
					BlackPlayer.resetVirtualizer(ViewPagerActivity.this);
				}
			}
			
			//LOUDNESS ENHANCER
			if(BlackPlayer.isKitKat && BlackPlayer.isLoudnessEnabled(ViewPagerActivity.this)) {
				try {		
					LoudnessEnhancer loudness = MusicController.getInstance().getLoudnessEnhancer();
					
					if(loudness != null) {
						loudness.setEnabled(true);
						loudness.setTargetGain(BlackPlayer.getLoudnessGain(ViewPagerActivity.this));
					} else {
						Toast.makeText(ViewPagerActivity.this, "Failed to start LoudnessEnhancer, turning off...", Toast.LENGTH_SHORT).show();
						BlackPlayer.resetLoudnessEnhancer(ViewPagerActivity.this); 
					}				
				} catch(Exception e) {
					Log.e(tag, "Error when init LoudnessEnhancer", e );
					Toast.makeText(ViewPagerActivity.this, "Failed to start LoudnessEnhancer, turning off...", Toast.LENGTH_SHORT).show();
					BlackPlayer.resetLoudnessEnhancer(ViewPagerActivity.this);
				} 
			}
			
			// Installed only after startup work is done; from then on, uncaught exceptions go to
			// OnCrashListener.
			Thread.setDefaultUncaughtExceptionHandler(
					new OnCrashListener(ViewPagerActivity.this));
			
			// Check if we've had a crash
			String errorMessage = BlackPlayer.consumeCrashMessage(getApplicationContext());
			if(errorMessage != null) {
				Log.e(tag, errorMessage);
				Toast.makeText(ViewPagerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				
			}
			
			// On the very first start the sliding menu opens once, and the flag is stored so it
			// stays closed afterwards.
			if(BlackPlayer.isFirstStart(ViewPagerActivity.this)) {
				getSlidingMenu().showMenu(true);
				BlackPlayer.setFirstStarted(ViewPagerActivity.this);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// "SongChanged" and "MusicEnded" refresh the mini player. "ErrorLoading" replaces any
		// shown crouton with an alert. A "Paused" state switches the button to the play icon, and
		// "PlayQueueChanged" reloads the smart queue.
		if(event.getPropertyName() == "SongChanged") {
			updateMiniPlayer();
		} else if(event.getPropertyName() == "MusicEnded") {
			updateMiniPlayer();
		} else if(event.getPropertyName() == "ErrorLoading") {
			Crouton.cancelAllCroutons();
			Crouton.showText(this, "Error loading song, skipping.", Style.ALERT);
		} else if(event.getPropertyName() == "StateChanged" && event.getNewValue() == "Paused") {
			this.btnMiniPlayerPlay.setImageDrawable(drawablePlay);
		} else if(event.getPropertyName() == "PlayQueueChanged") {
			smartQueueAdapter.refreshSongList();
		}
	}
	
	/** Method to handle MiniPlayer Button Clicks */
	public void playerPlayOnClick(View v) {
		MusicController controller = MusicController.getInstance();
		// When play() reports failure, the button keeps the play icon, so the icon does not show a
		// playback that never started.
		if(controller.isPlaying()) {
			controller.pause();
			
			this.btnMiniPlayerPlay.setImageDrawable(drawablePlay);        								
		} else { 
			if(controller.play()) {	
				this.btnMiniPlayerPlay.setImageDrawable(drawablePaused);	
			} else { 
				this.btnMiniPlayerPlay.setImageDrawable(drawablePlay);
			}					
		}        						
	}
	
	private void showSelectMenuBindningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Menu-key binding");		
		final List<String> items = new ArrayList<String>();
		// The choices come from the menu_bindings array; onKeyDown compares the stored choice
		// against fixed strings such as "Show Now Playing", so these texts must match it.
		String[] bindings = getResources().getStringArray(R.array.menu_bindings);
		for(String s : bindings) {
			items.add(s);
		}
		PopupListAdapter adapter = new PopupListAdapter(this, items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int pos) {
		    	
		    	BlackPlayer.setMenuBinding(items.get(pos), ViewPagerActivity.this);
		    	Toast.makeText(ViewPagerActivity.this, "Menu key binding set", Toast.LENGTH_SHORT).show();
		    	if(dialog != null) {
		    		dialog.cancel();
		    	}
		    }
		});
		
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The listener goes straight to smartQueueAdapter, which onCreate creates, so this must be
	 * called after onCreate.
	 */
	public void setQueueListener(QueueUpdateListener queueListener) {
		this.mQueueListener = queueListener;
		smartQueueAdapter.setQueueListener(mQueueListener);
	}
}

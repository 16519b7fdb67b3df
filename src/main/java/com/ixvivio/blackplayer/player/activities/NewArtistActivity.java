/*
 * Shows one artist passed in the launching intent as swipeable pages: albums, an optional bio, and
 * tracks, under a header image. onCreate resolves the artist and takes the header image either
 * from a bitmap kept across a configuration change or from the local artist-image database. It may
 * then start BigImageRetriever to swap in a larger download, and ArtistImageRetriever does the
 * same when onRecieveArtistMeta receives artist metadata. Both loaders write artistIcon, which
 * onRetainCustomNonConfigurationInstance hands back to the next onCreate, and onDestroy cancels
 * the most recently started loader. onResume applies the page transition chosen in preferences.
 */
package com.ixvivio.blackplayer.player.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.fragments.ArtistAlbumGridFragment;
import com.ixvivio.blackplayer.player.fragments.ArtistBioFragment;
import com.ixvivio.blackplayer.player.fragments.ArtistSongsFragment;
import com.ixvivio.blackplayer.player.util.ArtistImage;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.pagetransformers.CubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.DepthPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.FadingCubePageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.MorphPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SammyPageAdapter;
import com.ixvivio.blackplayer.player.util.pagetransformers.SmallScaleTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.SpinPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.TabletPageTransformer;
import com.ixvivio.blackplayer.player.util.pagetransformers.ZoomOutPageTransformer;
import com.ixvivio.blackplayer.player.util.sql.ArtistImageSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TabHeaderTextView;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NewArtistActivity extends BlackPlayerActivity {
	
	private Artist artist;
	private Bitmap artistIcon;
	private ArtistFragmentPagerAdapter adapter;
	private ViewPager vp;
	private AsyncTask<Void, Void, Void> artistImageLoader;
	private TabHeaderTextView slidingTextView;
	private static final String tag = "ArtistActivity";
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		getSupportActionBar().hide();
		
		// Get Artist
		if(getIntent() != null && getIntent().getExtras() != null){
			artist = (Artist) getIntent().getExtras().getSerializable("Artist");	
		}else{
			// With no intent or no extras the activity reports an event and finishes; the return
			// is needed because finish() does not stop onCreate, and the code below dereferences
			// artist.
			BugSenseHandler.sendEvent("Error starting Artist Activity, getIntent() or getExtras() is NULL");
			finish();
			return;
		}
		
		// The extras may lack the "Artist" key and leave artist null; returning after finish()
		// keeps the rest of onCreate from using it, and onDestroy follows without onStart or
		// onResume.
		if(artist == null){
			Log.e(tag, "No Artist in Bundle.. calling finish()");
			BugSenseHandler.sendEvent("Error starting Artist Activity, no Artist was found in getExtras()");
			finish();
			return;
		}
		
		// Set Title
		TextView tvTitle = (TextView) findViewById(R.id.tv_activity_artist_title);
		tvTitle.setTypeface(TypefaceResources.getLight(this));
		tvTitle.setText(artist.getTitle());
		
		// Get UI-Stuff
		vp = (ViewPager) findViewById(R.id.viewpager_activity_artist);
		// Replaces the layout id with the hash of the fixed string "VP"; String.hashCode is
		// defined by the language, so the id is the same on every run.
		vp.setId("VP".hashCode());
		slidingTextView = (TabHeaderTextView) findViewById(R.id.slidingtextview_artist);
	
		
		ImageView imgArtist = (ImageView) findViewById(R.id.img_activity_artist_icon);
		ArtistImage image = null;
		
		// Get Artist Image
		Object o = getLastCustomNonConfigurationInstance();
		// After a configuration change the bitmap from onRetainCustomNonConfigurationInstance
		// comes back here, so neither the database nor the network is asked again; image stays
		// null on this path, which also affects the bio check below.
		if(o != null && o instanceof Bitmap){
			artistIcon = (Bitmap) o;
			imgArtist.setImageBitmap(artistIcon);
		} else {
			ArtistImageSQLHandler artistSQL = new ArtistImageSQLHandler(this);
			// The artist is looked up by title; a null result means no stored row, and the shared
			// placeholder drawable is shown.
			image = artistSQL.getArtistImage(artist.getTitle());
			
			if(image == null){
				imgArtist.setImageDrawable(SharedImageResources.getInstance().getArtistGrid(this));
			} else {
				// A row may exist while its local file fails to decode; the placeholder is then
				// shown, but the high-res download below is still tried.
				Bitmap b = image.getBitmapFromLocalUrl(this);
				if(b != null){
					artistIcon = b;
					imgArtist.setImageBitmap(b);
				} else {
					imgArtist.setImageDrawable(SharedImageResources.getInstance().getArtistGrid(this));
				}
				
				// Load High Res Image if available and theres internet / allows metadata
				if(image.getHighResUrl() != null && image.getHighResUrl().length() != 0){
					// The download only replaces the header if it succeeds; whether to go online
					// is decided inside the task.
					artistImageLoader = new BigImageRetriever(image.getHighResUrl()).execute((Void) null);
				}	
			}
			artistSQL.close();
		}

		// Setup ViewPager
		adapter = new ArtistFragmentPagerAdapter(getSupportFragmentManager());
		List<Fragment> mFragments = new ArrayList<Fragment>();
		List<String> pageList = new ArrayList<String>();
		
	    
		Bundle args = new Bundle();
		args.putSerializable("Artist", this.artist);
		// Add Albums Fragment
		Fragment albumsFrag = new ArtistAlbumGridFragment();
		albumsFrag.setArguments(args);
		mFragments.add(albumsFrag);
		pageList.add("ALBUMS");
		
		// Add Bio Fragment
		if((BlackPlayer.hasEnabledMetadata(this) && image == null) || (image != null && image.getSummary() != null && image.getSummary().length() > 10)) {
			Bundle b = new Bundle();
			b.putSerializable("Artist", artist);
			Fragment bioFrag = new ArtistBioFragment();
			bioFrag.setArguments(args);
			mFragments.add(bioFrag);	
			pageList.add("  BIO");
		}
		
		// Add Song fragment
		Bundle b = new Bundle();
		b.putSerializable("Artist", artist);
		Fragment songsFrag = new ArtistSongsFragment();
		albumsFrag.setArguments(b);
		mFragments.add(songsFrag);
		pageList.add("TRACKS");
		
		// Header names and fragments are built in the same order (ALBUMS, optional BIO, TRACKS),
		// so name n labels page n; the pager then opens on index 1, which is BIO when present and
		// TRACKS otherwise.
		slidingTextView.setPageList(pageList);
		adapter.setItems(mFragments);
		vp.setAdapter(adapter);
		
		// Hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				
			}
	
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Only scrolling is forwarded: the tab header follows the page index plus the
				// fractional offset, e.g. 0 and 0.5 when halfway from the first page to the
				// second.
				slidingTextView.setPagePosition(position, positionOffset);
			}
	
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		
		// Start on the second page
		vp.setCurrentItem(1);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		try{
			EasyTracker.getInstance().activityStart(this);
        }catch(Exception e){
        	Log.e(tag, "Error with Analytics", e);
        }
	}
	
	@Override
	public void onStop(){
		super.onStop();
		try{
			EasyTracker.getInstance().activityStop(this);
        }catch(Exception e){
        	Log.e(tag, "Error with Analytics", e);
        }
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// SET PAGE TRANSFORMER
		if(Build.VERSION.SDK_INT >= 11){
			// check for scrolling effect
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Transformers are only set on API 11 and above. An unset preference gives "Cube-ish",
			// while "None" or any unmatched value clears the transformer. Because this runs on
			// every resume, a change made in settings applies when the user comes back.
			String scrollEffect = settings.getString("scroll_effect", "Cube-ish");

			if(scrollEffect.equals("Cards")){
				vp.setPageTransformer(true, new DepthPageTransformer());
			} else if(scrollEffect.equals("Tablet")){
				vp.setPageTransformer(true, new TabletPageTransformer());
			} else if(scrollEffect.equals("Morph")){
				vp.setPageTransformer(true, new MorphPageTransformer());
			} else if(scrollEffect.equals("Zoom-Out")){
				vp.setPageTransformer(true, new ZoomOutPageTransformer());
			} else if(scrollEffect.equals("Cube-ish")){
				vp.setPageTransformer(true, new CubePageTransformer());
			} else if(scrollEffect.equals("Fading Cube")){
				vp.setPageTransformer(true, new FadingCubePageTransformer());
			} else if(scrollEffect.equals("Spin")){
				vp.setPageTransformer(true, new SpinPageTransformer());
			} else if(scrollEffect.equals("Sammy style")){
				vp.setPageTransformer(true, new SammyPageAdapter());
			} else if(scrollEffect.equals("Small scale")){
				vp.setPageTransformer(true, new SmallScaleTransformer());
			} else if(scrollEffect.equals("None")){
				vp.setPageTransformer(true, null);
			} else {
				vp.setPageTransformer(true, null);
			}
		}
			
		
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// May return null when neither the cache nor a download produced a bitmap; onCreate's
		// instanceof check then falls back to the database.
		return artistIcon;
	}
	
	/**
	 * Pages come from the list passed to setItems, and a page requested again by position returns
	 * the same Fragment instance from that list.
	 */
	public class ArtistFragmentPagerAdapter extends FragmentStatePagerAdapter{
		private List<Fragment> mFragments;
	
		public ArtistFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
	
		public int getCount() {
			return mFragments.size();
		}
	
		public Fragment getItem(int position) {
			// Each request overwrites the fragment's arguments with a new bundle holding only the
			// current artist, replacing whatever onCreate set.
			Fragment f = mFragments.get(position);
			// Add arguments
			Bundle args = new Bundle();
			args.putSerializable("Artist", artist);
			f.setArguments(args);
			return f;
		}
	
		public void setItems(List<Fragment> items) {
			this.mFragments = items;
			try{
				// An IllegalStateException from the notification is logged and swallowed;
				// mFragments has already been replaced either way.
				notifyDataSetChanged();
			}catch(IllegalStateException e){
				Log.e(tag, "notifyDataSetChanged Exception", e);
			}
		}
		
		@Override
		public int getItemPosition(Object item) {
		    // A fragment still in the list keeps its index; one no longer present gets
		    // POSITION_NONE so the pager drops it after setItems.
		    Fragment fragment = (Fragment)item;
		    int position = mFragments.indexOf(fragment);
		    if (position >= 0) {
		    	return position;
		    } else {
		    	return POSITION_NONE;
		    }
		}
	}
	
	private class BigImageRetriever extends AsyncTask<Void, Void, Void>{
		private String highResUrl;
		private Bitmap bmp;
		
		public BigImageRetriever(String url) {
			this.highResUrl = url;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try{
		        // Downloads only when metadata is enabled and a connection exists; a bad URL or
		        // I/O failure is swallowed, leaving bmp null so the local image stays.
		        if(BlackPlayer.hasEnabledMetadata(NewArtistActivity.this) && BlackPlayer.hasInternet(NewArtistActivity.this)){
		        	URL url = new URL(highResUrl);
		        	bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
		        }
	        }catch(MalformedURLException e){
			} catch (IOException e) {
				// offline -> will use local art
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A skipped or failed download leaves the header unchanged; on success artistIcon is
			// updated too, so the larger image survives a rotation.
			if(bmp != null){
				ImageView imgArtist = (ImageView) findViewById(R.id.img_activity_artist_icon);
				imgArtist.setImageBitmap(bmp);
				artistIcon = bmp;
			}
		}
	}
	
	public void onRecieveArtistMeta(fm.last.api.Artist fmArtist){
		// Each call starts a new task and replaces the stored reference, so onDestroy cancels only
		// the latest one.
		artistImageLoader = new ArtistImageRetriever(fmArtist).execute((Void) null);
	}
	
	private class ArtistImageRetriever extends AsyncTask<Void, Void, Void>{
		private fm.last.api.Artist fmArtist;
		private Bitmap bmp;
		
		public ArtistImageRetriever(fm.last.api.Artist fmArtist){
			this.fmArtist = fmArtist;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// One URL is picked by array size and screen density. With three or more images,
				// low and medium density use index 2 and the rest use index 3, capped at the last
				// index: e.g. 3 images give 2 and 5 give 3. With exactly two, index 1 is used;
				// with one, index 0; with none, nothing is fetched. Failures are swallowed.
				if(fmArtist.getImages().length >= 3){
					if(BlackPlayer.hasInternet(NewArtistActivity.this)){
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						URL url;
						switch (metrics.densityDpi){
						case DisplayMetrics.DENSITY_LOW:  
							url = new URL(fmArtist.getImages()[2].getUrl());
						    break;
						case DisplayMetrics.DENSITY_MEDIUM:
							url = new URL(fmArtist.getImages()[2].getUrl());
							break;
						case DisplayMetrics.DENSITY_HIGH:
							url = new URL(fmArtist.getImages()[Math.min(3, fmArtist.getImages().length - 1)].getUrl());
							break;
						default: 
							url = new URL(fmArtist.getImages()[Math.min(3, fmArtist.getImages().length - 1)].getUrl());
						    break;
						}
			        	if(url != null){
				        	bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
			        	}
					}
				}else if(fmArtist.getImages().length > 1){
					if(BlackPlayer.hasInternet(NewArtistActivity.this)){
						URL url = new URL(fmArtist.getImages()[1].getUrl());
			        	if(url != null){
				        	bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
			        	}
					}					
				}else if(fmArtist.getImages().length == 1){
					if(BlackPlayer.hasInternet(NewArtistActivity.this)){
						URL url = new URL(fmArtist.getImages()[0].getUrl());
			        	if(url != null){
				        	bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
			        	}
					}
				}
				
	        }catch(MalformedURLException e){
	        	
			} catch (IOException e) {
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			ImageView imgArtist = (ImageView) findViewById(R.id.img_activity_artist_icon);
			// The view lookup is checked too; a null bmp leaves the header and artistIcon as they
			// were.
			if(imgArtist != null && bmp != null){
				imgArtist.setImageBitmap(bmp);
				artistIcon = bmp;
			}
		}
	}
	
	protected void onDestroy(){
		if(artistImageLoader != null){
			// cancel(true) may interrupt the downloading thread and keeps onPostExecute from
			// running, so a late result never reaches this destroyed activity.
			artistImageLoader.cancel(true);
		}
		super.onDestroy();
	}
}

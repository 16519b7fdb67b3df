/*
 * Shows one artist in a frameless dialog with a title, an artist image and a swipeable pager of
 * album, optional biography and track pages. The image first comes from a locally stored record.
 * When that record has a high-resolution URL, BigImageRetriever downloads it in the background and
 * swaps it in. onRecieveArtistMeta starts a second download from a metadata artist's image list.
 * The last task started is kept in artistImageLoader so that onDestroyView can cancel it. The
 * header text view tracks the pager's scroll offset, and the page transition is read from the
 * "scroll_effect" preference.
 */
package com.ixvivio.blackplayer.player.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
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

public class ArtistDialog extends SherlockDialogFragment {
	private final static String tag = "ArtistActivity";
	private Artist artist;
	private ViewPager vp;
	private ArtistFragmentPagerAdapter adapter;
	private TabHeaderTextView slidingTextView;
	/**
	 * Holds only the most recently started image task. Starting another one replaces the
	 * reference, so onDestroyView cancels only that latest task.
	 */
	private AsyncTask<Void, Void, Void> artistImageLoader;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The style is set here, before the dialog is built later in the fragment lifecycle. ICS
    	// devices get the Holo dialog theme, and older ones get the plain dialog theme.
    	if(BlackPlayer.isICS){
    		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);	    
    	}else 
    	    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    	super.onCreate(savedInstanceState);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.activity_artist, container, false);
		// The dialog depends on an "Artist" serializable argument. Without it the dialog dismisses
		// itself and returns the inflated view unpopulated.
		artist = (Artist) getArguments().getSerializable("Artist");
		if(artist == null){
			Log.e(tag, "No Artist in Bundle.. calling finish()");
			dismiss();
		}else{
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_activity_artist_title);
			tvTitle.setTypeface(TypefaceResources.getLight(getSherlockActivity()));
			tvTitle.setText(artist.getTitle());

			vp = (ViewPager) view.findViewById(R.id.viewpager_activity_artist);
			// String.hashCode is deterministic, so the pager gets the same id every time the view
			// is recreated.
			vp.setId("VP".hashCode());
			slidingTextView = (TabHeaderTextView) view.findViewById(R.id.slidingtextview_artist);
			ImageView imgArtist = (ImageView) view.findViewById(R.id.img_activity_artist_icon);

			// Try getting artist image from SQL
			ArtistImageSQLHandler artistSQL = new ArtistImageSQLHandler(getSherlockActivity());
			// Returns null when no record is stored for this artist title. In that case the
			// default grid drawable is shown.
			ArtistImage image = artistSQL.getArtistImage(artist.getTitle());

			if(image != null){
				Bitmap b = image.getBitmapFromLocalUrl(getSherlockActivity());
				if(b != null)
					imgArtist.setImageBitmap(b);
				else{
					imgArtist.setImageDrawable(SharedImageResources.getInstance().getArtistGrid(getSherlockActivity()));
				}
				
				// The local bitmap or default drawable stays visible until the download finishes.
				// A null or empty high-resolution URL starts no task.
				if(image.getHighResUrl() != null && image.getHighResUrl().length() != 0){
					this.artistImageLoader = new BigImageRetriever(image.getHighResUrl()).execute((Void) null);
				}
			}else
				imgArtist.setImageDrawable(SharedImageResources.getInstance().getArtistGrid(getSherlockActivity()));
			

			// The handler is needed only for this single lookup, so it is closed straight after.
			artistSQL.close();
			// The child fragment manager makes the pages belong to this dialog fragment rather
			// than to the hosting activity.
			adapter = new ArtistFragmentPagerAdapter(getChildFragmentManager());

			// Add fragments to Artist viewpager
			List<Fragment> mFragments = new ArrayList<Fragment>();

			// Albums frag
			Bundle args = new Bundle();
			args.putSerializable("Artist", artist);
			Fragment albumsFrag =  new ArtistAlbumGridFragment();
			albumsFrag.setArguments(args);
			mFragments.add(albumsFrag);
			
			// Pages and sliding textview
			List<String> pageList = new ArrayList<String>();
			pageList.add("ALBUMS");
			
			// Biography frag
			if((BlackPlayer.hasEnabledMetadata(getSherlockActivity()) && image == null) ||(image != null && image.getSummary() != null && image.getSummary().length() > 10)){
				Bundle bioArgs = new Bundle();
				bioArgs.putSerializable("Artist", artist);
				Fragment bioFrag =  new ArtistBioFragment();
				bioFrag.setArguments(args);
				
				// The leading spaces are part of the label passed to the sliding header.
				pageList.add("  BIO");
				mFragments.add(bioFrag);
			}
			
			// Tracks
			Bundle songsArgs = new Bundle();
			songsArgs.putSerializable("Artist", artist);
			Fragment songsFrag = new ArtistSongsFragment();
			albumsFrag.setArguments(songsArgs);
			mFragments.add(songsFrag);
			pageList.add("TRACKS");

			// Set page list on sliding textview
			slidingTextView.setPageList(pageList);

			// Add fragments to viewpager
			adapter.setItems(mFragments);
			// setItems runs before setAdapter, so getCount has a list to read. With a bio page the
			// pages are ALBUMS, BIO, TRACKS and setCurrentItem(1) opens BIO. Without one it opens
			// TRACKS.
			vp.setAdapter(adapter);

			// View pager
			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Passing the fractional offset lets the header slide in step with the swipe.
					// For example, position 0 with offset 0.5 means halfway between the first and
					// second pages.
					slidingTextView.setPagePosition(position, positionOffset);
				}

				@Override
				public void onPageSelected(int position) {}

			});

			// Select the second page
			vp.setCurrentItem(1);

			// setPageTransformer is only called from Honeycomb on. An unset preference means
			// "Cube-ish", while "None" and any unrecognised value clear the transformer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
				String scrollEffect = mPrefs.getString("scroll_effect", "Cube-ish");
				if(scrollEffect.equals("Cards"))
					vp.setPageTransformer(true, new DepthPageTransformer());
				else if(scrollEffect.equals("Tablet"))
					vp.setPageTransformer(true, new TabletPageTransformer());
				else if(scrollEffect.equals("Morph"))
					vp.setPageTransformer(true, new MorphPageTransformer());
				else if(scrollEffect.equals("Zoom-Out"))
					vp.setPageTransformer(true, new ZoomOutPageTransformer());
				else if(scrollEffect.equals("Cube-ish"))
					vp.setPageTransformer(true, new CubePageTransformer());
				else if(scrollEffect.equals("Fading Cube"))
					vp.setPageTransformer(true, new FadingCubePageTransformer());
				else if (scrollEffect.equals("Spin"))
					vp.setPageTransformer(true, new SpinPageTransformer());
				else if(scrollEffect.equals("Sammy style"))
					vp.setPageTransformer(true, new SammyPageAdapter());
				else if(scrollEffect.equals("Small scale"))
					vp.setPageTransformer(true, new SmallScaleTransformer());
				else if(scrollEffect.equals("None"))
					vp.setPageTransformer(true, null);
				else
					vp.setPageTransformer(true, null);
			}
		}
		return view;
	}
	
	/**
	 * Serves the prepared fragment instances in list order. FragmentStatePagerAdapter saves and
	 * restores their state as pages leave and return.
	 */
	public class ArtistFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> mFragments;

		public ArtistFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the stored instance rather than a new one. Its arguments are replaced each
			// time with a fresh bundle holding the current artist, so any arguments set earlier
			// are overwritten.
			final Fragment f = mFragments.get(position);
			// put Artist in Fragment arguments
			Bundle args = new Bundle();
			args.putSerializable("Artist", artist);
			f.setArguments(args);
			return f;
		}

		public void setItems(List<Fragment> items) {
			this.mFragments = items;
			// An IllegalStateException from the notification is logged and swallowed. mFragments
			// has already been replaced by then.
			try {
				notifyDataSetChanged();
			} catch (IllegalStateException e) {
				Log.e(tag, "notifyDataSetChanged Exception", e);
			}
		}

		@Override
		public int getItemPosition(Object item) {
			Fragment fragment = (Fragment) item;
			// A fragment no longer in the list gets POSITION_NONE, so the pager removes it on the
			// next data change. A listed fragment keeps its index.
			int position = mFragments.indexOf(fragment);
			if (position >= 0) {
				return position;
			} else {
				return POSITION_NONE;
			}
		}
	}

	
	/**
	 * Starts a download from the given metadata artist's images and replaces any earlier task
	 * reference.
	 */
	public void onRecieveArtistMeta(fm.last.api.Artist fmArtist){
		this.artistImageLoader = new ArtistImageRetriever(fmArtist).execute((Void) null);
	}
	
	private class ArtistImageRetriever extends AsyncTask<Void, Void, Void> {
		private Bitmap bmp;
		private fm.last.api.Artist fmArtist;

		public ArtistImageRetriever(fm.last.api.Artist fmArtist) {
			this.fmArtist = fmArtist;
		}

		@Override
		protected Void doInBackground(Void... params) {
			URL url;
			try {
				// With 3 or more images, low and medium density take index 2 and every other
				// density takes index 3 (index 2 when there are exactly 3). With 2 images index 1 is used, with one image index 0,
				// and with none nothing is fetched.
				if (fmArtist.getImages().length >= 3) {
					// Without a connection nothing is fetched, bmp stays null and onPostExecute
					// leaves the image unchanged.
					if (BlackPlayer.hasInternet(getSherlockActivity())) {
						DisplayMetrics metrics = new DisplayMetrics();
						getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

						switch (metrics.densityDpi) {
						case DisplayMetrics.DENSITY_LOW: // Ldpi
							url = new URL(fmArtist.getImages()[2].getUrl());
							break;

						case DisplayMetrics.DENSITY_MEDIUM: // regular
							url = new URL(fmArtist.getImages()[2].getUrl());
							break;

						case DisplayMetrics.DENSITY_HIGH: // Hdpi
							url = new URL(fmArtist.getImages()[Math.min(3, fmArtist.getImages().length - 1)].getUrl());
							break;

						default:
							url = new URL(fmArtist.getImages()[Math.min(3, fmArtist.getImages().length - 1)].getUrl());
							break;
						}

						if(url != null)
							bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
					}
				} else if (fmArtist.getImages().length > 1) {
					if (BlackPlayer.hasInternet(getSherlockActivity())) {
						url = new URL(fmArtist.getImages()[1].getUrl());
						if(url != null)
						bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
					}
				} else if (fmArtist.getImages().length == 1) {
					if (BlackPlayer.hasInternet(getSherlockActivity())) {
						url = new URL(fmArtist.getImages()[0].getUrl());
						if(url != null)
							bmp = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
					}
				} 
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			}
			// Malformed URLs and I/O failures leave bmp null, which keeps the current image.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The view is looked up only when the task finishes, so the bitmap goes into whatever
			// image view the dialog shows then.
			ImageView imgArtist = ((ImageView) getView().findViewById(R.id.img_activity_artist_icon));
			if (imgArtist != null) {
				if (bmp != null) {
					imgArtist.setImageBitmap(bmp);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute. This stops either
		// retriever from touching the view after it is destroyed.
		if(artistImageLoader != null){
			artistImageLoader.cancel(true);
		}
		super.onDestroyView();
	}
	
	private class BigImageRetriever extends AsyncTask<Void, Void, Void>{
		private String highResUrl;
		private Bitmap b;
		
		public BigImageRetriever(String highResUrl) {
			this.highResUrl = highResUrl;
		}

		@Override
		protected Void doInBackground(Void... params) {
			URL url;
			try {
				// Both the metadata setting and a live connection are required. Otherwise, or on
				// any URL or I/O error, b stays null.
				if(BlackPlayer.hasEnabledMetadata(getSherlockActivity()) && BlackPlayer.hasInternet(getSherlockActivity())){
				url = new URL(highResUrl);
				this.b = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
				}
			} catch (MalformedURLException e) {

			} catch (IOException e) {

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A failed download changes nothing, so the image chosen in onCreateView stays.
			if(b != null){
			ImageView imgArtist = (ImageView) ArtistDialog.this.getView().findViewById(R.id.img_activity_artist_icon);
			imgArtist.setImageBitmap(b);
			}
		}
	}
}

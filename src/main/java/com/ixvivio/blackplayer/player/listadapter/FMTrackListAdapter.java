/*
 * Shows an array of remote track results as ranked rows with title, artist and artwork that loads
 * in the background. getView binds the text, then takes artwork from a map keyed by each track's
 * URL, or shows the default image and queues an FMAlbumRequest on ArtistMetadataFetcher's shared
 * thread pool. The request downloads and decodes the image, stores it in that map, and posts it
 * back through a Handler to the row's ImageView. Each row's ViewHolder keeps its pending request
 * so that rebinding a recycled row can cancel it through a volatile flag.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.Track;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMTrackListAdapter extends BaseAdapter {
	private Context context;
	private Track[] albumArray;
	private Typeface typeface;
	private LayoutInflater mInflater;
	private FMTrackFetcher albumFetcher;
	private AsyncTask<Void, Void, Void> songTask;
	private BitmapDrawable defaultArtwork;
	
	/**
	 * A null result array becomes an empty one, so getView can index albumArray without a null
	 * check.
	 */
	public FMTrackListAdapter(Activity a, Track[] resultArray) {
		this.context = a;
		this.mInflater = LayoutInflater.from(a);
		this.albumArray = resultArray != null ? resultArray : new Track[0];
		this.typeface = TypefaceResources.getLight(a);
		this.defaultArtwork = SharedImageResources.getInstance().getSongSmall(a);
		// The fetcher builds its Handler here, so the adapter has to be constructed on the thread
		// that owns the list's views; downloaded images are posted back to that thread.
		this.albumFetcher = new FMTrackFetcher(a, defaultArtwork);
	}

	@Override
    public int getCount() {
        return albumArray != null ? albumArray.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return albumArray != null && position < albumArray.length ? albumArray[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	public void release() {
		if(songTask != null) songTask.cancel(true);
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        
        // A new row gets the layout inflated and its views cached in a ViewHolder tag. A recycled
        // row reuses that tag, so the typeface is applied only once per row.
        if(convertView == null) {
            if(mInflater == null) return vi;
            vi = mInflater.inflate(R.layout.listitem_topsong, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
            holder.tvArtist = (TextView)vi.findViewById(R.id.tv_singlesong_artist);
            // The duration view is hidden once at inflation because these tracks show a rank in
            // its place.
            vi.findViewById(R.id.tv_singlesong_duration).setVisibility(View.GONE);
            holder.imgAlbumArt = (ImageView)vi.findViewById(R.id.img_songlist_art);
            holder.position = (TextView)vi.findViewById(R.id.tv_singlesong_position);
            
            holder.tvTitle.setTypeface(typeface);
            holder.tvArtist.setTypeface(typeface);
            holder.position.setTypeface(typeface);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();

		Track s = albumArray[position];
        if(s != null){
        	holder.tvTitle.setText(s.getName());
        	if(s.getArtist() != null)
        		holder.tvArtist.setText(s.getArtist().getName());
        	// The rank shown is 1-based: position 0 displays "1".
        	holder.position.setText(String.valueOf(position + 1));

        	// A recycled row may still have a download pending for its previous track. Cancelling
        	// it stops that image from being placed on this row when it arrives.
        	if(holder.request != null){
        		holder.request.cancel();
        		holder.request = null;
        	}
        	
        	// Cache hits are shown at once. On a miss, the default image is shown until the
        	// background request replaces it.
        	Drawable d = albumFetcher.getFromCache(s.getUrl());
        	if(d != null)
        		holder.imgAlbumArt.setImageDrawable(d);
        	else {
        		holder.imgAlbumArt.setImageDrawable(defaultArtwork);
        		holder.request = albumFetcher.getAlbumArt(s, holder.imgAlbumArt);
        	}
        }
        
        return vi;
    }
	
	/**
	 * tvDuration and isPlaying are never set in this adapter. Only the title, artist, rank,
	 * artwork view and pending request are used.
	 */
	static class ViewHolder{
		ImageView imgAlbumArt;
		TextView tvTitle, tvArtist, tvDuration, position;
		boolean isPlaying;
		FMTrackFetcher.FMAlbumRequest request;
	}
	
	/**
	 * Integer division truncates to whole seconds, and seconds are zero-padded: 125000 ms gives
	 * m=2, s=5 and "2:05"; 59999 ms gives "0:59".
	 */
	public String msToMinSec(int durationMs){
		if(durationMs == 0) 
			return "0:00";
		int s = (durationMs / 1000) % 60 ;
		int	m = (durationMs / 1000) / 60 ;   
		StringBuilder sb = new StringBuilder();
		sb.append(m).append(':');
		if(s<10){
			sb.append(0);
		}
		sb.append(s);
		return sb.toString();
	}
    
    public int getSize(){
    	return albumArray != null ? albumArray.length : 0;
    }
    
    public void setItems(Track[] resultArray){
    	this.albumArray = resultArray != null ? resultArray : new Track[0];
    	notifyDataSetChanged();
    }
    
    private class FMTrackFetcher {
		private static final String tag = "FMAlbumFetcher";
		
		private Context c;
		private Map<String, Drawable> cache;
		private BitmapDrawable defaultArt;
		private Handler h;
		
		public FMTrackFetcher(Context c, BitmapDrawable defaultArt) {
			// The map is synchronized because pool threads write it while the UI thread reads it
			// in getView.
			this.cache = Collections.synchronizedMap(new HashMap<String, Drawable>());
			this.c = c;
			this.defaultArt = defaultArt;
			this.h = new Handler();
		}
		
		/**
		 * Submits the download and returns the request so the caller can cancel it later.
		 */
		public FMAlbumRequest getAlbumArt(Track a, ImageView img) {
			FMAlbumRequest r = new FMAlbumRequest(c, a, img);
			ArtistMetadataFetcher.threadPool.execute(r);
			return r;
		}
		
		public Drawable getFromCache(String id) {
			return cache.get(id);
		}

		private class FMAlbumRequest implements Runnable{
			private Context c;
			private Track a;
			private ImageView img;
			private int dpi;
			
			volatile boolean shouldRun = true;
			
			public FMAlbumRequest(Context c, Track a, ImageView img) {
				this.c = c;
				this.a = a;
				this.img = img;
				// The screen density is read once here and used by run() to choose between image
				// sizes.
				this.dpi = c.getResources().getDisplayMetrics().densityDpi;
			}
			
			@Override
			public void run() {
				if(shouldRun && a != null && img != null) {
					
					URL url = null;
					
					try {
						// The image index depends on how many images there are and on density.
						// With three or more images, screens of at least 320 dpi take index 2 and
						// the rest take index 1. With exactly two images, index 1 is taken. With
						// one image, index 0 is taken. With no images, nothing is downloaded.
						if(a.getImages().length > 0) {
							if (a.getImages().length >= 2) {
								if(dpi >= 320 && a.getImages().length != 2)
				    				url = new URL(a.getImages()[2].getUrl());
				    			else url = new URL(a.getImages()[1].getUrl());
				    		}
				    		else if(a.getImages().length == 1){
				    			url = new URL(a.getImages()[0].getUrl());
				    		}
				    		else url = null;
							// shouldRun is checked again before the network call so that a
							// cancelled request does not download.
							if(shouldRun && url != null){
								// Download album art based on URL and pass on to Drawable
					    		Bitmap b = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
					    		final BitmapDrawable d = new BitmapDrawable(c.getResources(), b);
					    		// The decoded image is cached even if the request has been
					    		// cancelled, so a later bind of the same track finds it without
					    		// downloading again.
					    		cache.put(a.getUrl(), d);
					    		if(shouldRun){
					    			h.post(new Runnable() {
					    				@Override
					    				public void run() {
					    					// The flag is checked a final time on the UI thread,
					    					// because the row may have been rebound between the
					    					// post and this run.
					    					if(shouldRun)
					    						new ImageSetter(img, d).run();
					    				}
					    			});
					    		}
					    	}
			    		}
					} catch (MalformedURLException e) {
						// Both exception types log the same three lines and leave the row showing
						// the default artwork.
						Log.e(tag, "Error in AlbumArtDownloader", e);
						Log.e(tag, "URL: "+url);
						Log.e(tag, "Artist: "+a.getArtist());
						
					} catch (IOException e) {
						Log.e(tag, "Error in AlbumArtDownloader", e);
						Log.e(tag, "URL: "+url);
						Log.e(tag, "Artist: "+a.getArtist());
					}
				}
			}
			
			public void cancel(){
				shouldRun = false;
			}
		}
		
		 /**
		  * Sets the drawable only when both the view and the drawable are non-null.
		  */
		 public class ImageSetter implements Runnable {
			 ImageView target;
			 Drawable albumArt;
			 
			 public ImageSetter(ImageView target, Drawable albumArt) {
				 this.target = target;
				 this.albumArt = albumArt;
			 }
			 
			 @Override
			 public void run() {
				 if(target != null && albumArt != null)
					 target.setImageDrawable(albumArt);
			 }
		}
	}
}

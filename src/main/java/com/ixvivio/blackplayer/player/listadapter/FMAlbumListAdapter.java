/*
 * Shows an array of Last.fm Album results as rows with title, artist and cover art downloaded when
 * needed. getView fills each row from the array and cancels any download still tied to a recycled
 * row. It then either uses art already in the fetcher's cache, or shows the default image and
 * queues an FMAlbumRequest on the shared ArtistMetadataFetcher pool. Each request downloads one
 * image on a worker thread and stores it in a synchronized map keyed by the album URL. It then
 * posts an ImageSetter through a Handler to apply the image on the thread that built the fetcher.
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

import fm.last.api.Album;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMAlbumListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Null when the constructor is given null, since only setItems swaps null for an empty array.
	 */
	private Album[] albumArray;
	private Typeface typeface;
	private BitmapDrawable defaultArtwork;
	
	private FMAlbumFetcher albumFetcher;
	private AsyncTask<Void, Void, Void> songTask;
	
	public FMAlbumListAdapter(Activity context, Album[] albumArray) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.albumArray = albumArray;
		typeface = TypefaceResources.getLight(context);
		defaultArtwork = SharedImageResources.getInstance().getAlbumSmall(context);
		albumFetcher = new FMAlbumFetcher(context, defaultArtwork);
	}
	
	@Override
	public int getCount() {
		return albumArray != null ? albumArray.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives null; a negative one reaches the array index unchecked.
		return albumArray != null && position < albumArray.length ? albumArray[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	public void release() {
		if(songTask != null) {
			songTask.cancel(true);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if(convertView == null) {
			// no, so inflate
			if(mInflater != null)
				vi = mInflater.inflate(R.layout.listitem_song, null);
			else
				return vi;
			
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);
			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);

			// Save reference to views
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		Album s = (Album)albumArray[position];
		
		if(s != null)
		{
			holder.tvTitle.setText(s.getTitle());
			holder.tvArtist.setText(s.getArtist());
			// A recycled row may still have a download running for the album it showed before;
			// cancelling it stops that download from posting its image to this row, provided it
			// has not posted yet.
			if(holder.request != null) {
				holder.request.cancel();
				holder.request = null;
			}
			// The cache key is the album's getUrl value, the same key the request stores under,
			// not the image URL.
			Drawable d = albumFetcher.getFromCache(s.getUrl());
			if(d != null) {
				holder.imgAlbumArt.setImageDrawable(d);
			} else {
				holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				holder.request =albumFetcher.getAlbumArt(s, holder.imgAlbumArt);
			}
		}
		return vi;
	}
	
	/**
	 * Formats milliseconds as m:ss with truncated seconds: 125000 ms gives "2:05".
	 */
	public String msToMinSec(int ms){
		String s;		
        if(ms == 0) {
        	s = "0:00";
        	return s;
        }
        int seconds = (int) (ms / 1000) % 60 ; 
        int minutes = (int) ((ms / 1000) / 60);
        StringBuilder builder = new StringBuilder();
        builder.append(minutes);
        builder.append(':');
        if(seconds < 10)
        	builder.append(0);
        builder.append(seconds);
        return builder.toString();
	}
	
	/**
	 * Holds one row's looked-up views plus the pending art request, so a recycled row can cancel
	 * it.
	 */
	static class ViewHolder
	{
		FMAlbumFetcher.FMAlbumRequest request;
		ImageView imgAlbumArt;
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		boolean isPlaying;
	}

	public int getSize() {
		return albumArray != null ? albumArray.length : 0;
	}

	public void setItems(Album[] resultArray) {
		// A null result becomes an empty array, so getCount reports zero.
		this.albumArray = resultArray != null ? resultArray : new Album[0];
		this.notifyDataSetChanged();
	}
	
	private class FMAlbumFetcher {
		private Handler h;
		/**
		 * Synchronized because pool threads write it while getView reads it; nothing here ever
		 * removes an entry.
		 */
		private Map<String, Drawable> cache= Collections.synchronizedMap(new HashMap<String, Drawable>());
		private BitmapDrawable defaultArt;
		private Context c;
		
		private static final String tag = "FMAlbumFetcher";
		
		public FMAlbumFetcher(Context c, BitmapDrawable defaultArt) {
			this.c = c;
			this.defaultArt = defaultArt;
			// Bound to the Looper of the thread that builds the fetcher, and that is where
			// ImageSetter runs.
			h = new Handler();
		}
		
		/**
		 * Returns the request so the caller can cancel it when the row is reused.
		 */
		public FMAlbumRequest getAlbumArt(Album a, ImageView img) {
			FMAlbumRequest r = new FMAlbumRequest(c, a, img);
			ArtistMetadataFetcher.threadPool.execute(r);
			return r;
		}
		
		public Drawable getFromCache(String id) {
			return cache.get(id);
		}
		
		private class FMAlbumRequest implements Runnable {
			private ImageView img;
			private Album a;
			private Context c;
			/**
			 * Volatile because cancel is called from the list's thread while run reads the flag on
			 * a pool thread.
			 */
			volatile boolean shouldRun = true;
			
			public FMAlbumRequest(Context c, Album a, ImageView img) {
				this.c = c;
				this.a = a;
				this.img = img;
			}
			
			@Override
			public void run() {
				if(!shouldRun || a == null || img == null)
					return;
		
				URL url = null;
				
				try {
					// Takes the second image when there are two or more, otherwise the only one;
					// an album with no images caches nothing, so it is requested again each time
					// its row is bound.
					if(a.getImages().length > 0) {
						if(a.getImages().length >= 2) {
							url = new URL(a.getImages()[1].getUrl());
						} else if(a.getImages().length == 1) {
							url = new URL(a.getImages()[0].getUrl());
						} else {
							url = null;
						}
						// Checked again after choosing the URL, so a row recycled in the meantime
						// skips the network download.
						if(!shouldRun || url == null)
							return;
						
						Bitmap b = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
						BitmapDrawable d = new BitmapDrawable(c.getResources(), b);
						// Cached even after cancellation, so a later bind of the same album finds
						// the image in the cache.
						cache.put(a.getUrl(), d);
						// After cancellation the image is only cached, not posted.
						if(shouldRun) {
							h.post(new ImageSetter(img, d));
						}
					}
				}
				catch (MalformedURLException e) {
					Log.e(tag, "Error in AlbumArtDownloader", e);
					Log.e(tag, "URL: " + url);
					Log.e(tag, "Artist: " + a.getArtist());
					Log.e(tag, "Album: " + a.getTitle());
				}
				catch (IOException e) {
					Log.e(tag, "Error in AlbumArtDownloader", e);
					Log.e(tag, "URL: " + url);
					Log.e(tag, "Artist: " + a.getArtist());
					Log.e(tag, "Album: " + a.getTitle());
				}
			}
			
			public void cancel() {
				shouldRun = false;
			}
		}
		
		public class ImageSetter implements  Runnable {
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

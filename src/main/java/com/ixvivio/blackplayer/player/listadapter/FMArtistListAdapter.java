/*
 * Lists Last.fm Artist results as ranked rows showing a 1-based position, the artist name and a
 * downloaded picture. getView cancels any request left on a recycled row, then either uses cached
 * art keyed by the artist URL, or shows the default image and queues a download on
 * ArtistMetadataFetcher's pool. FMTrackFetcher chooses a larger image on screens of 320 dpi and
 * up, decodes it on the worker thread, caches it and posts back through a Handler. The posted code
 * checks shouldRun once more before applying the image, so a request cancelled after posting
 * leaves the row unchanged.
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

import fm.last.api.Artist;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FMArtistListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Holds artists; the constructor and setItems both swap null for an empty array, so it is
	 * never null here.
	 */
	private Artist[] albumArray;
	private Typeface typeface;
	private BitmapDrawable defaultArtwork;
	private FMTrackFetcher albumFetcher;
	private AsyncTask<Void, Void, Void> songTask;
	
	public FMArtistListAdapter(Activity context, Artist[] albumArray) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.albumArray = (albumArray != null) ? albumArray : new Artist[0];
		this.typeface = TypefaceResources.getLight(context);
		this.defaultArtwork = SharedImageResources.getInstance().getSongSmall(context);
		this.albumFetcher = new FMTrackFetcher(context, defaultArtwork);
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
				vi = mInflater.inflate(R.layout.listitem_topsong, null);
			else
				return vi;
			
			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
			vi.findViewById(R.id.tv_singlesong_duration).setVisibility(View.GONE);
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);
			holder.position = (TextView)vi.findViewById(R.id.tv_singlesong_position);
			
			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);
			holder.position.setTypeface(typeface);
			

			// Save reference to views
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Only the name and rank are set; tvArtist is never written here.
		Artist s = albumArray[position];
		
		if(s != null)
		{
			holder.tvTitle.setText(s.getName());
			// The rank is 1-based from list order: position 0 shows "1".
			holder.position.setText(String.valueOf(position+1));
			// Cancels the download a recycled row may still have running for its previous artist,
			// so that image is not applied here.
			if(holder.request != null) {
				holder.request.cancel();
				holder.request = null;
			}
			// Looked up by the artist's getUrl value, which is also the key the request stores
			// under.
			Drawable d = albumFetcher.getFromCache(s.getUrl());
			if(d != null) {
				holder.imgAlbumArt.setImageDrawable(d);
			} else {
				holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				holder.request = albumFetcher.getAlbumArt(s, holder.imgAlbumArt);
			}
		}
		return vi;
	}
	
	/**
	 * Formats milliseconds as m:ss: 59000 gives "0:59", and 600000 gives "10:00" through the zero
	 * padding.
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
	
	static class ViewHolder
	{
		TextView position;
		FMTrackFetcher.FMAlbumRequest request;
		ImageView imgAlbumArt;
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		boolean isPlaying;
	}

	public int getSize() {
		return albumArray != null ? albumArray.length : 0;
	}

	public void setItems(Artist[] resultArray) {
		// A null result becomes an empty array, so getCount reports zero.
		this.albumArray = resultArray != null ? resultArray : new Artist[0];
		this.notifyDataSetChanged();
	}
	
	private class FMTrackFetcher {
		private Handler h;
		/**
		 * Synchronized because pool threads write it while getView reads it; entries are never
		 * removed.
		 */
		private Map<String, Drawable> cache= Collections.synchronizedMap(new HashMap<String, Drawable>());
		private BitmapDrawable defaultArt;
		private Context c;
		/**
		 * Screen density is read once in the constructor and used by every request to choose an
		 * image size.
		 */
		private int dpi;
		
		
		private static final String tag = "FMAlbumFetcher";
		
		public FMTrackFetcher(Context c, BitmapDrawable defaultArt) {
			this.c = c;
			this.defaultArt = defaultArt;
			// Bound to the Looper of the constructing thread; finished images are applied there.
			h = new Handler();
			dpi = c.getResources().getDisplayMetrics().densityDpi;
		}
		
		public FMAlbumRequest getAlbumArt(Artist a, ImageView img) {
			FMAlbumRequest r = new FMAlbumRequest(c, a, img);
			ArtistMetadataFetcher.threadPool.execute(r);
			return r;
		}
		
		public Drawable getFromCache(String id) {
			return cache.get(id);
		}
		
		private class FMAlbumRequest implements Runnable {
			private ImageView img;
			private Artist a;
			private Context c;
			volatile boolean shouldRun = true;
			
			public FMAlbumRequest(Context c, Artist a, ImageView img) {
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
					if(a.getImages().length > 0) {
						if(a.getImages().length >= 2) {
							// At 320 dpi or more with at least three images the third is taken,
							// otherwise the second: four images at 480 dpi pick index 2, while
							// exactly two at 480 dpi or five at 240 dpi pick index 1.
							if(dpi >= 320 && a.getImages().length != 2)
								url = new URL(a.getImages()[2].getUrl());
							else
								url = new URL(a.getImages()[1].getUrl());
						} else if(a.getImages().length == 1) {
							url = new URL(a.getImages()[0].getUrl());
						} else {
							url = null;
						}
						// Checked again after choosing the URL, so a cancelled request skips the
						// network download.
						if(!shouldRun || url == null)
							return;
						
						Bitmap b = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), null);
						final BitmapDrawable d = new BitmapDrawable(c.getResources(), b);
						// Cached even when cancelled, so a later bind of the same artist finds the
						// image in the cache.
						cache.put(a.getUrl(), d);
						if(shouldRun) {
							// The posted runnable reads shouldRun again on the Handler's thread,
							// so a cancel arriving between posting and running still keeps the
							// image off a reused row.
							h.post(new Runnable() {
								@Override
								public void run() {
									if(shouldRun)
										new ImageSetter(img, d).run();
								}
							});
						}
					}
				}
				catch (MalformedURLException e) {
					Log.e(tag, "Error in AlbumArtDownloader", e);
					Log.e(tag, "URL: " + url);
					Log.e(tag, "Artist: " + a.getName());
				}
				catch (IOException e) {
					Log.e(tag, "Error in AlbumArtDownloader", e);
					Log.e(tag, "URL: " + url);
					Log.e(tag, "Artist: " + a.getName());
				}
			}
			
			/**
			 * Only flips the flag; a download already in progress still finishes and is cached.
			 */
			public void cancel() {
				shouldRun = false;
			}
		}
		
		/**
		 * Applies the image only when both target and image are non-null; here it is run directly
		 * inside the posted runnable rather than posted itself.
		 */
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

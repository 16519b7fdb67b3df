/*
 * Gives each genre a picture made from up to four album covers of its songs. The picture comes
 * from a static LRU cache shared by all instances, or else from a background task.
 * getGenreDrawable clears the view and queues an ImageFetcher on MusicHelpers.extraWorkers. The
 * fetcher reads the genre's album IDs from MediaStore, collects the covers and stores them in the
 * cache. It then posts an ImageSetter through the handler, which sets the covers on the view and
 * fades it in. The first constructor call builds the shared cache, so an instance must exist
 * before any cache use.
 */
package com.ixvivio.blackplayer.player.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.animation.AlphaAnimation;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.GenreDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenreFetcher {

	private static final String tag = "GenreFetcher";
	private BitmapDrawable defaultArtwork;
	private Context context;
	
	/**
	 * Bound to the looper of the thread that builds this object, so ImageSetter runs there,
	 * usually the UI thread.
	 */
	private Handler handler = new Handler();
	
	public GenreFetcher(Context context, BitmapDrawable drawable, AlbumArtworkSQLHandler _albumSQL){
		defaultArtwork = drawable;
		this.context = context;
		// Only the first instance sizes the cache; later instances reuse it regardless of their
		// context.
		if (genreMap == null){
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memClassBytes =  am.getMemoryClass() * 1024 * 1024;
            
	    	// getMemoryClass is in megabytes, so a 64 MB class gives 67108864 / 20 = 3355443 bytes
	    	// of cache.
	    	int cacheSize = memClassBytes / 20;
	    	
	    	genreMap = new LruCache<Integer, List<Bitmap>>(cacheSize) {
	            @Override
	            @SuppressLint("NewApi")
				protected int sizeOf(Integer key, List<Bitmap> bitmaps) {
	            	// Starts at 1 so an empty list still has a nonzero size, and a null entry
	            	// counts as 10.
	            	int size = 1;
	            	if (bitmaps == null)
	            		size = 10;
	            	else
		            	for (int i = 0; i < bitmaps.size();i++){
		            		Bitmap bitmap = bitmaps.get(i);
		            		if (bitmap != null)
		            			if (Build.VERSION.SDK_INT >= 12)
		            				size += bitmap.getByteCount();
		            			else
		            				size += bitmap.getRowBytes() * bitmap.getHeight();
		            	}
	            	return size;
	            }
	    	};
		}
	
	}
	
	public static void clearCache(){
	}
	
	public static LruCache<Integer, List<Bitmap>> genreMap = null;
	
    /**
     * Returns the queued fetcher so the caller can cancel it, or null when the cache already had
     * the covers.
     */
    public ImageFetcher getGenreDrawable(GenreDrawable genreDrawable, int genreID) {
    	// Use cached album art if the genre was queried earlier, otherwise clear the albums and query in the background.
    	List<Bitmap> cached = genreMap.get(genreID);
    
    	if (cached != null)
    		genreDrawable.setAlbums(cached);
    	else {
    		genreDrawable.setAlbums(null);
    		ImageFetcher f = new ImageFetcher(genreID, genreDrawable);
            MusicHelpers.extraWorkers.execute(f);
            return f;
    	}
		return null;
    }
    
    public class ImageSetter implements Runnable {
    	
    	private List<Bitmap> bitmaps;
    	private GenreDrawable genreDrawable;
    	
    	public ImageSetter(List<Bitmap> bitmaps, GenreDrawable genreDrawable){
    		this.bitmaps = bitmaps;
    		this.genreDrawable = genreDrawable;
    	}
    	
		@Override
		public void run() {
			// Fades in over 175 ms only when BlackPlayer.isICS is set.
			if (bitmaps != null && genreDrawable != null) {
				genreDrawable.setAlbums(bitmaps);
				if (BlackPlayer.isICS){
					int animationDuration = 175;
					AlphaAnimation alpha = new AlphaAnimation(0,1);
					alpha.setDuration(animationDuration);
					genreDrawable.startAnimation(alpha);
				}
			}
		}
    }
    
    public class ImageFetcher implements Runnable {
    	
    	private int genreID;
    	private GenreDrawable genreDrawable;
    	/**
    	 * Cancelling only stops the result being posted; the covers are still fetched and cached.
    	 */
    	private boolean isCanceled;
    	
    	public ImageFetcher(int id, GenreDrawable drawable){
    		this.genreID = id;
    		genreDrawable = drawable;
    	}
    
		public void cancel() {
			isCanceled = true;
		}
		
		@Override
		public void run() {	
			// Checks the cache again, since another fetcher for the same genre may have filled it
			// while this one waited.
			List<Bitmap> bitmaps = genreMap.get(genreID);
			if (bitmaps == null){
				int[] songs = getGenreAlbumIdMembers(genreID);
				// Returns without caching, so a genre with no songs is queried again on each
				// request.
				if (songs == null || songs.length == 0){
					return;
				}
				bitmaps = getAlbumsFromSongList(4, songs);
			}
	    	// Cached even when cancelled, so a later request for this genre is served at once.
	    	genreMap.put(genreID, bitmaps);
	    	
	    	if (context != null && isCanceled == false){
	    		handler.post(new ImageSetter(bitmaps, genreDrawable));
	    	}
		}
    }
    
    private int[] getGenreAlbumIdMembers(int genreId){
    	int albumIds[] = null;
    	try {
			final Uri genresUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
			final String[] proj2 = { "album_id" };
			
			if (context != null){
					// Rows come sorted by album name, so the covers chosen are the first albums
					// alphabetically.
					final Cursor tempcursor = context.getContentResolver().query(genresUri, proj2, null, null, "album ASC");
					int ntracks = tempcursor.getCount();
					albumIds = new int[ntracks];
					int i = 0;
					if (tempcursor.moveToFirst()) {
					
					    do {
					        albumIds[i++] = tempcursor.getInt(0);
					    } while (tempcursor.moveToNext());
					}
					    
					if (tempcursor != null){
					    tempcursor.close();
					}
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
			// On any query failure it returns an empty array, which makes run return without
			// covers.
			return (new int[0]);
		}
	
    	// Stays null when context is null.
    	return albumIds;
    }
    
    /**
     * Walks the IDs in order and skips repeats until max covers are collected, or the input is
     * used up. For example, IDs [5,5,7,9,9,3,2] with max 4 yield the covers of 5, 7, 9 and 3.
     */
    public List<Bitmap> getAlbumsFromSongList(int max, int[] albumIds){
    	List<Bitmap> albums;
    	if (albumIds != null && defaultArtwork != null){
    		albums = new ArrayList<Bitmap>( albumIds.length + 1 );
    		List<Integer> albumsID = new ArrayList<Integer>( albumIds.length + 1 );
    			for (int i = 0; i < albumIds.length && albums.size() < max;i++){
    				if (albumsID.contains(albumIds[i]) == false){
    					// The ID is marked used before its bitmap is checked, so a recycled cover
    					// is not retried under the same ID.
    					albumsID.add(albumIds[i]);
    					Bitmap b = null;
    					
    					Drawable d = MusicHelpers.getHighCachedArtwork(context,albumIds[i], defaultArtwork, null);
    					
    					if (d instanceof FastBitmapDrawable)
    						b = ((FastBitmapDrawable)d).getBitmap();
    					else if (d instanceof BitmapDrawable)
    						b = ((BitmapDrawable)d).getBitmap();
    			
    					// An album without its own artwork shows the default artwork bitmap.
    					if (b == null){
    						if (defaultArtwork != null)
    							b = defaultArtwork.getBitmap();
    						else
    							continue;
    					}
    					
    					if (b != null && b.isRecycled() == false)
    							albums.add(b);
    				}
    			}
    	} else albums = Collections.emptyList();
    	
    	return albums;
    }
}

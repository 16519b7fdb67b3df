/*
 * Holds placeholder and icon bitmaps that many views share, kept in one lazily created singleton.
 * Each getter returns null for a null Context. Otherwise it returns the cached BitmapDrawable if
 * the SoftReference still holds it and its bitmap is not recycled; failing that, it decodes the
 * raw resource, wraps it in a new drawable and caches that. A miss locks on the singleton and
 * re-checks before decoding, so threads that race on a miss usually decode once. release clears
 * every referent under that same lock, so the next getter reloads, while drawables already
 * returned stay reachable through their holders.
 */
package com.ixvivio.blackplayer.player.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.util.Utils;

import java.lang.ref.SoftReference;

public class SharedImageResources {

	/**
	 * Set only by getInstance, because the constructor is private. It is also the lock for cache
	 * misses and for release.
	 */
	private static SharedImageResources instance;
	
	/**
	 * Each field caches one shared image. A null field, a cleared referent or a recycled bitmap
	 * all force a reload.
	 */
	private SoftReference<BitmapDrawable> songDrawable;
	private SoftReference<BitmapDrawable> smallArtistDrawable;
	private SoftReference<BitmapDrawable> smallAlbum;
	private SoftReference<BitmapDrawable> gridAlbum;	
	private SoftReference<BitmapDrawable> artistGrid;	 
	private SoftReference<BitmapDrawable> shuffle;
	private SoftReference<BitmapDrawable> playlistSmall;
	private SoftReference<BitmapDrawable> genreDefault;
	private SoftReference<BitmapDrawable> dragIcon;
	private SoftReference<Drawable> selectorControllerButton;
	
	private SharedImageResources() {		
	}
	
	/**
	 * The outer test avoids the class lock once the object exists. The inner test stops a thread
	 * that waited on the lock from creating a second instance.
	 */
	public static SharedImageResources getInstance() {
		if (instance == null) {
			synchronized (SharedImageResources.class) {
				if (instance == null)
					instance = new SharedImageResources();
			}
		}
		return instance;
	}

	private static final String tag = "SharedImageResources";
	
	/**
	 * Clears referents but keeps the SoftReference objects, so getters see get() == null. The
	 * bitmaps themselves are not recycled here.
	 */
	public void release() {
		synchronized (instance) {
			if (songDrawable != null) {
				songDrawable.clear();
			}
			if (smallArtistDrawable != null) {
				smallArtistDrawable.clear();
			}
			if (gridAlbum != null) {
				gridAlbum.clear();			
			}		
			if (smallAlbum != null) {
				smallAlbum.clear();	
			}
			
			if (artistGrid != null) {
				artistGrid.clear();
			}
			if (shuffle != null) {
				shuffle.clear();
			}
			if (playlistSmall != null) {
				playlistSmall.clear();
			}
			if (genreDefault != null) {
				genreDefault.clear();
			}
			if (dragIcon != null) {
				dragIcon.clear();
			}
			if (selectorControllerButton != null) {
				selectorControllerButton.clear();
			}
		}
	}
	
	/**
	 * A drawable with no bitmap still counts as a hit. A recycled bitmap counts as a miss, because
	 * drawing a recycled bitmap fails on Android.
	 */
	public BitmapDrawable getSongSmall(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (songDrawable != null && songDrawable.get() != null && (songDrawable.get() == null || songDrawable.get().getBitmap() == null || !songDrawable.get().getBitmap().isRecycled())) {			
			d = songDrawable.get();
		} else {
			// Re-check under the lock: another thread may have reloaded the image after the
			// lock-free test failed.
			synchronized (instance) {
				if (songDrawable != null && songDrawable.get() != null && (songDrawable.get().getBitmap() == null || !songDrawable.get().getBitmap().isRecycled())) {
					d = songDrawable.get();
				} else {
					// Stream and Resources both come from the application context, whose lifetime
					// matches this singleton's. The BitmapDrawable constructor decodes the stream
					// and takes its target density from those Resources.
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getApplicationContext().getResources().openRawResource(R.drawable.track_fut));
					songDrawable = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same cache pattern as getSongSmall, for the small artist image.
	 */
	public BitmapDrawable getArtistSmall(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (smallArtistDrawable != null && smallArtistDrawable.get() != null && (smallArtistDrawable.get() == null || smallArtistDrawable.get().getBitmap() == null || !smallArtistDrawable.get().getBitmap().isRecycled())) {			
			d = smallArtistDrawable.get();
		} else {
			synchronized (instance) {
				if (smallArtistDrawable != null && smallArtistDrawable.get() != null && (smallArtistDrawable.get().getBitmap() == null || !smallArtistDrawable.get().getBitmap().isRecycled())) {
					d = smallArtistDrawable.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getApplicationContext().getResources().openRawResource(R.drawable.artist_fut));
					smallArtistDrawable = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same cache pattern, for the large artist image used in grids.
	 */
	public BitmapDrawable getArtistGrid(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (artistGrid != null && artistGrid.get() != null && (artistGrid.get() == null || artistGrid.get().getBitmap() == null || !artistGrid.get().getBitmap().isRecycled())) {			
			d = artistGrid.get();
		} else {
			synchronized (instance) {
				if (artistGrid != null && artistGrid.get() != null && (artistGrid.get().getBitmap() == null || !artistGrid.get().getBitmap().isRecycled())) {
					d = artistGrid.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getApplicationContext().getResources().openRawResource(R.drawable.artist_fut_big));
					artistGrid = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	public BitmapDrawable getShuffleIcon(Context c) {
		BitmapDrawable d;
		if (c == null){
			d = null;
		} else if (shuffle != null && shuffle.get() != null && (shuffle.get() == null || shuffle.get().getBitmap() == null || !shuffle.get().getBitmap().isRecycled())) {			
			d = shuffle.get();
		} else {
			synchronized (instance) {
				if (shuffle != null && shuffle.get() != null && (shuffle.get().getBitmap() == null || !shuffle.get().getBitmap().isRecycled())) {
					d = shuffle.get();
				} else {
					// Unlike the first three getters, this one opens the stream through the
					// caller's c.getResources(). The drawable still takes the application
					// Resources.
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getResources().openRawResource(R.drawable.ic_action_shuffle));
					shuffle = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * The album_grid_fut resource is also the source for getGenreDefault, but the two are cached
	 * and loaded separately.
	 */
	public BitmapDrawable getAlbumGrid(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (gridAlbum != null && gridAlbum.get() != null && (gridAlbum.get() == null || gridAlbum.get().getBitmap() == null || !gridAlbum.get().getBitmap().isRecycled())) {			
			d = gridAlbum.get();
		} else {
			synchronized (instance) {
				if (gridAlbum != null && gridAlbum.get() != null && (gridAlbum.get().getBitmap() == null || !gridAlbum.get().getBitmap().isRecycled())) {
					d = gridAlbum.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getResources().openRawResource(R.drawable.album_grid_fut));
					gridAlbum = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same pattern as getAlbumGrid, for the small album image.
	 */
	public BitmapDrawable getAlbumSmall(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (smallAlbum != null && smallAlbum.get() != null && (smallAlbum.get() == null || smallAlbum.get().getBitmap() == null || !smallAlbum.get().getBitmap().isRecycled())) {			
			d = smallAlbum.get();
		} else {
			synchronized (instance) {
				if (smallAlbum != null && smallAlbum.get() != null && (smallAlbum.get().getBitmap() == null || !smallAlbum.get().getBitmap().isRecycled())) {
					d = smallAlbum.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getResources().openRawResource(R.drawable.album_small_fut));
					smallAlbum = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same pattern, for the drag icon.
	 */
	public BitmapDrawable getDragIcon(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (dragIcon != null && dragIcon.get() != null && (dragIcon.get() == null || dragIcon.get().getBitmap() == null || !dragIcon.get().getBitmap().isRecycled())) {			
			d = dragIcon.get();
		} else {
			synchronized (instance) {
				if (dragIcon != null && dragIcon.get() != null && (dragIcon.get().getBitmap() == null || !dragIcon.get().getBitmap().isRecycled())) {
					d = dragIcon.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getResources().openRawResource(R.drawable.ic_action_drag));
					dragIcon = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same pattern, for the single-playlist image.
	 */
	public BitmapDrawable getPlaylistSmall(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (playlistSmall != null && playlistSmall.get() != null && (playlistSmall.get() == null || playlistSmall.get().getBitmap() == null || !playlistSmall.get().getBitmap().isRecycled())) {			
			d = playlistSmall.get();
		} else {
			synchronized (instance) {
				if (playlistSmall != null && playlistSmall.get() != null && (playlistSmall.get().getBitmap() == null || !playlistSmall.get().getBitmap().isRecycled())) {
					d = playlistSmall.get();
				} else {
					d = new BitmapDrawable(c.getApplicationContext().getResources(), c.getResources().openRawResource(R.drawable.singleplaylist));
					playlistSmall = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Unlike the other getters, this one decodes album_grid_fut to a Bitmap first. It then passes
	 * the pixel size of 125 dp as both width and height to Utils.scaleToWidth before wrapping the
	 * result.
	 */
	public BitmapDrawable getGenreDefault(Context c) {
		BitmapDrawable d;
		if (c == null) {
			d = null;
		} else if (genreDefault != null && genreDefault.get() != null && (genreDefault.get() == null || genreDefault.get().getBitmap() == null || !genreDefault.get().getBitmap().isRecycled())) {			
			d = genreDefault.get();
		} else {
			synchronized (instance) {
				if (genreDefault != null && genreDefault.get() != null && (genreDefault.get().getBitmap() == null || !genreDefault.get().getBitmap().isRecycled())) {
					d = genreDefault.get();
				} else {
					// The size comes from Utils.convertDpToPixel with the caller's Context, so it
					// follows the screen density.
					int widthHeight = Utils.convertDpToPixel(125.0f, c);
					Bitmap albumArt = BitmapFactory.decodeResource(c.getApplicationContext().getResources(), R.drawable.album_grid_fut); 
					d = new BitmapDrawable(c.getApplicationContext().getResources(), Utils.scaleToWidth(c, albumArt, widthHeight, widthHeight));
					
					genreDefault = new SoftReference<BitmapDrawable>(d);
				}
			}
		}
		return d;
	}
}

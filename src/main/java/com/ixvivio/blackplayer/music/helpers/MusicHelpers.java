/*
 * Static helpers that read the device MediaStore into the app's Song and Album objects, push songs
 * into the MusicController singleton's play queue, open album, artist and genre screens, and load,
 * download and store album art. Most playback helpers call checkService first, so a MusicService
 * is started before anything is queued or played. Album art is looked up in two byte-sized LRU
 * caches created on first use, then in images kept by AlbumArtworkSQLHandler, and last through
 * getArtworkQuick, which decodes a downsampled copy from the albumart content URI and saves the
 * scaled result back through the handler. Art downloaded from the fm.last.api server ends in
 * setAlbumArt, which writes a JPEG, registers it with MediaStore and refreshes both caches. The
 * public static caches are shared with other classes, and the clear methods empty or trim them at
 * different strengths.
 */
package com.ixvivio.blackplayer.music.helpers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.MusicService;
import com.ixvivio.blackplayer.player.activities.AlbumDialog;
import com.ixvivio.blackplayer.player.activities.ArtistDialog;
import com.ixvivio.blackplayer.player.activities.GenreActivity;
import com.ixvivio.blackplayer.player.activities.NewArtistActivity;
import com.ixvivio.blackplayer.player.util.AndroidLastFmServerFactory;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import com.ixvivio.blackplayer.player.util.GenreFetcher;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.theme.ClassicTheme;
import com.ixvivio.blackplayer.player.util.theme.FuturisticTheme;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.ImageUrl;
import fm.last.api.WSError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static and the class is final, so all state below is process-wide and may be
 * reached from the UI thread and from background workers at the same time.
 */
@SuppressLint("NewApi")
public final class MusicHelpers {
	private static final String tag = "MusicHelpers";
	/**
	 * Lock object that deleteTracks holds while it removes entries from the low resolution art
	 * cache.
	 */
	private static final Object sArtCache = new Object();
	/**
	 * Created lazily by getHighCachedArtwork and sized in bytes; it stays null until that first
	 * call, so every other user, such as getLowCachedArtwork, setAlbumArt and the clear methods,
	 * checks it for null first.
	 */
	public static LruCache<Integer, FastBitmapDrawable> sHighResArtCache;
	/**
	 * Created lazily by getLowCachedArtwork; keyed by album id and holding art scaled to the
	 * caller's placeholder size, so setAlbumArt removes an album's entry rather than replacing it.
	 */
	public static LruCache<Integer, FastBitmapDrawable> sLowResArtCache;
	/**
	 * getArtworkQuick writes inJustDecodeBounds and inSampleSize into this shared object on each
	 * call, so getHighCachedArtwork holds its monitor while decoding through it.
	 */
	private static final BitmapFactory.Options sBitmapHighOptionsCache = new BitmapFactory.Options();
	/**
	 * Low resolution counterpart of the options above; getLowCachedArtwork locks on it around its
	 * getArtworkQuick call for the same reason.
	 */
	private static final BitmapFactory.Options sBitmapLowOptionsCache = new BitmapFactory.Options();
	/**
	 * Full-size decode options used by getArtwork, getArtworkOld and getArtworkNoDefault; no
	 * sampling is set, so those decodes keep the stored image's dimensions.
	 */
	private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	static {
		// RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving the memory of every
		// decoded cover, at the cost of alpha; dithering is switched off for speed.
		sBitmapHighOptionsCache.inPreferredConfig = Config.RGB_565;
		sBitmapHighOptionsCache.inDither = false;
		sBitmapLowOptionsCache.inPreferredConfig = Config.RGB_565;
		sBitmapLowOptionsCache.inDither = false;
		
		// The pool gets three threads when the isJellyBean flag is set and two otherwise;
		// extraWorkers has no initializer at its declaration, so the value set here is the one it
		// keeps.
		if(BlackPlayer.isJellyBean)
			extraWorkers = Executors.newFixedThreadPool(3);
		else {
			extraWorkers = Executors.newFixedThreadPool(2);
		}
		sBitmapOptions.inPreferredConfig = Config.RGB_565;
		sBitmapOptions.inDither = false;
		// inMutable is set only when the isKitKat flag holds, so bitmaps decoded through
		// sBitmapOptions are mutable on those devices.
		if(BlackPlayer.isKitKat) {
			sBitmapOptions.inMutable = true;
		}
	}
	/** Key is albumID; set when downloading art for that album failed. */
	public static SparseIntArray albumIgnoreCache = new SparseIntArray(10);
	/**
	 * Album ids whose decoded art came out smaller than the requested inner size in both
	 * dimensions; getArtworkQuick adds them under the class lock, and clearAllCaches and
	 * clearModerateCaches empty it.
	 */
	public static SparseBooleanArray smallAlbums = new SparseBooleanArray(10);
	/**
	 * getSongForID looks here before querying MediaStore; clearAllCaches empties it.
	 */
	public static SparseArray<Song> songSparseCache = new SparseArray<Song>(128);
	/**
	 * The soft references below let the garbage collector drop the cached arrays and lists under
	 * memory pressure, so get() on any of them can return null even after a value was stored; the
	 * clear methods call clear() on the reference and leave the referenced objects themselves
	 * untouched.
	 */
	public static SoftReference<Artist[]> artistArrayCache = null;
	public static SoftReference<Song[]> songArrayCache = null;
	public static SoftReference<List<Album>> albumListCache = null;
	public static SoftReference<Genre[]> genreArrayCache = null;
	public static SoftReference<List<Song>> bookmarkCache = null;
	public static int lastTab = 0;
	/**
	 * Assigned in the static initializer above with a fixed number of threads.
	 */
	public static ExecutorService extraWorkers;
	
	/** Queue's up all songs for a particular album.
	 * Expensive method - use only on background thread! */
	public static synchronized void queueAlbum(Context con, int id) {	
		// The method is synchronized on MusicHelpers.class, so it also waits on queueAlbumQuite,
		// setAlbumArt and the synchronized clear methods; an id of -1 is treated as no album.
		if(con == null || id == -1) {
			Log.e(tag, "Error in queueAlbum");
			return;
		}
		// Builds a plain selection such as album_id == 42, and the TRACK sort makes the queue
		// follow the album's track numbers.
		final String whereClaus = AudioColumns.ALBUM_ID + " == " + id;
		// Column 0 is the song id and column 1 its file path, matching the getInt(0) and
		// getString(1) calls in the loop.
		final String[] projection = { AudioColumns._ID, AudioColumns.DATA };
		final String sortOrder = AudioColumns.TRACK;
		Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, whereClaus, null, sortOrder);
		MusicController mc = MusicController.getInstance();
		while(cursor.moveToNext()) {
			// Each row is appended through addSong, the call that the quiet variant below swaps
			// for addSongQuite.
			mc.addSong(cursor.getString(1), cursor.getInt(0));
		}
		
		cursor.close();
	}
	/**Queue's up all songs for a particular album but doesn't prepare the MediaPlayer 
	 * or give response to caller.
	 * Expensive method - use only on background thread! */
	public static synchronized void queueAlbumQuite(Context con, int id) {
		// Same query and ordering as queueAlbum; only the controller call per row differs, which
		// lets callers that queue several albums start playback once at the end.
		if(con == null || id == -1) {
			Log.e(tag, "Error in queueAlbumQuite");
			return;
		}
		final String whereClaus = AudioColumns.ALBUM_ID + " == " + id;
		final String[] projection = { AudioColumns._ID, AudioColumns.DATA };
		final String sortOrder = AudioColumns.TRACK;
		Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, whereClaus, null, sortOrder);
		MusicController mc = MusicController.getInstance();
		while(cursor.moveToNext()) {
			mc.addSongQuite(cursor.getString(1), cursor.getInt(0));
		}
		
		cursor.close();
	}
	/**This is used to check if there is a Music Service currently running.
	 * If there isn't any, then this method will start one for you.*/
	public static void checkService(Context con) {
		if(con == null) {
			Log.e(tag, "Error in checkService Context was null");
			return;
		}
		
		// A service is started only when the controller reports none running, so repeated calls
		// from the play helpers do not issue repeated start requests.
		if(!MusicController.getInstance().isMusicServiceRunning()) {
			con.startService(new Intent(con, MusicService.class));
		}
	}
	/** Invoking this method clears the play queue and plays ONLY
	 *  the Song specified. */
	public static void playSong(Song s, Context con) {
		// A song without a title or a file path is rejected together with null arguments, and
		// nothing is queued.
		if(s == null || con == null || s.getTitle() == null
				|| s.getData() == null) {
			Log.e(tag, "Error in playSong!");
			return;
		}
		
		checkService(con);
		// The queue is cleared before the song is added, so after play() it is the only entry.
		MusicController.getInstance().clearPlayQueue();
		MusicController.getInstance().addSong(s.getData(), s.getId());
		MusicController.getInstance().play();
	}
	/** Will add the Song and play it immediately, along with all the other Songs in the 
	 *  MediaPlayer's queue, until completion of queue. Will NOT reset the queue. */
	public static void playSongWithoutClearingQueue(Song s, Context con) {
		if(s == null || con == null || s.getTitle() == null
				|| s.getData() == null) {
			Log.e(tag, "Error in playSong!");
			return;
		}
		
		checkService(con);
		// The song is inserted with addSongFirst before nextSong is called, so nextSong acts on a
		// queue that already holds it, and the songs queued earlier stay in place.
		MusicController.getInstance().addSongFirst(s.getData(), s.getId());
		MusicController.getInstance().nextSong();
	}
	public static void playSongWithoutClearingQueue(int songID, String songPath, Context con) {
		// Raw-id overload; -1 stands for no song and a null path is rejected the same way.
		if(songID == -1 || con == null || songPath == null) {
			Log.e(tag, "Error in playSong!");
			return;
		}
		
		checkService(con);
		MusicController.getInstance().addSongFirst(songPath, songID);
		MusicController.getInstance().nextSong();
	}
	public static void playSong(int songID, String songPath, Context con) {
		// Same clear, add and play sequence as the Song overload; playSong(Uri) resolves its id
		// and path and then comes here.
		if(songID == -1 || con == null || songPath == null) {
			Log.e(tag, "Error in playSong!");
			return;
		}
		
		checkService(con);
		MusicController.getInstance().clearPlayQueue();
		MusicController.getInstance().addSong(songPath, songID);
		MusicController.getInstance().play();
	}
	/** Clears the play queue and plays the specified Song List.
	 *  
	 *  Expensive method - use only on background thread! **/
	public static void playSongList(Context c, List<Song> songList) {
		// An empty list is rejected before the queue is cleared, so the current queue survives a
		// call with nothing to play.
		if(c == null || songList == null || songList.isEmpty()) {
			Log.e(tag, "Error in playSongList Context or songList was invalid");
			return;
		}
		
		checkService(c);
		MusicController mc = MusicController.getInstance();
		mc.clearPlayQueue();
		// Null entries are skipped; songs are added quietly one by one and play() is called once
		// after the whole list is in the queue.
		for(Song s : songList) {
			if(s != null)
				mc.addSongQuite(s.getData(), s.getId());
		}
		mc.play();
	}
	/** Queue the addition of a complete Song list to that Media Player's queue. */
	public static void queueSongList(Context con, List<Song> songList) {
		if(con == null || songList == null || songList.isEmpty()) {
			Log.e(tag, "Error in queueSongList Context or songList was invalid");
			return;
		}
		checkService(con);
		MusicController mc = MusicController.getInstance();
		
		// Songs are appended through the addSong(Song) overload and play() is never called, so the
		// current playback state is left alone.
		for(Song s : songList) {
			if(s != null)
				mc.addSong(s);
		}
	}
	/** Returns the Song that is currently playing  */
	public static Song getCurrentlyPlayingSong(Context c) {
		if(c == null) {
			Log.e(tag, "Error in getCurrentlyPlayingSong Context was invalid");
			return null;
		}
		// getSongForID returns null without querying when the controller's id is -1.
		return getSongForID(MusicController.getInstance().getCurrentSongID(), c);
	}
	/** Formats milliseconds as minutes:seconds, e.g. 3:05 */
	public static String msToMinSec(int ms) {
		// Worked example: 185000 ms gives seconds 185 % 60 = 5 and minutes 3, printed as 3:05;
		// minutes are not wrapped into hours, so 3725000 ms prints as 62:05.
		int seconds = (ms / 1000) % 60;
		int minutes = ms / 1000 / 60;
		StringBuilder sb = new StringBuilder();
		sb.append(minutes);
		sb.append(':');
		// Seconds below ten get a leading zero so the field is always two digits, as in 3:05
		// rather than 3:5.
		if(seconds < 10) {
			sb.append(0);
		}
		sb.append(seconds);
		return sb.toString();
	}
	/** Clears the play queue and plays the album along with its grouped albums.
	 * Expensive method - use only on background thread! */
	public static void playAlbumList(Context con, Album alb) {
		if(con == null || alb == null) {
			Log.e(tag, "Error in playAlbumList Context or Album was invalid");
			return;
		}
		
		checkService(con);
		// The grouped albums are read before the queue is cleared; the main album goes in first
		// and each grouped album follows in list order.
		List<Album> groupedAlbums = alb.getGroupedAlbums();
		MusicController.getInstance().clearPlayQueue();
		// The quiet variant is used for every album so that a single play() after the loop starts
		// the combined queue.
		queueAlbumQuite(con, alb.getId());
		if(groupedAlbums != null) {
			for(Album a : groupedAlbums) {
				Log.i("SyncSpeakr", "Playing album: " + alb.getTitle() + " id: " + alb.getId());
				queueAlbumQuite(con, a.getId());
			}
		}
		MusicController.getInstance().play();
	}
	/** Queues the album along with its grouped albums.
	 * Expensive method - use only on background thread! */
	public static void queueAlbumList(Context con, Album alb) {
		if(con == null || alb == null) {
			Log.e(tag, "Error in queueAlbumList Context or Album was invalid");
			return;
		}
		
		checkService(con);
		List<Album> groupedAlbums = alb.getGroupedAlbums();
		// The queue is not cleared and no play() follows; queueAlbum adds each album's songs after
		// whatever is already queued.
		queueAlbum(con, alb.getId());
		if(groupedAlbums != null) {
			for(Album a : groupedAlbums) {
				Log.i("SyncSpeakr", "Playing album: " + alb.getTitle() + " id: " + alb.getId());
				queueAlbum(con, a.getId());
			}
		}
	}

	public static boolean existSong(String uri, Context con) {
		return false;
	}
	/**
	 * Reads the DATA column, the file path MediaStore records for the item, from the first row the
	 * content URI resolves to.
	 */
	public static String getRealPathFromURI(Uri contentUri, Context con) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor cursor = con.getContentResolver().query(contentUri, proj, null,
		        null, null);
		int column_index = cursor
		        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream getStreamFromUri(Uri contentUri, Context con) throws FileNotFoundException {
		return con.getContentResolver().openInputStream(contentUri);
	}
	public static Uri getUriFromPath(String path, Context con) {
		int id = MusicController.getInstance().getIDForPath(path);
		Uri playableUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI,
                String.valueOf(id));
		return playableUri;
	}
	public static void playSong(Uri uri, Context con) {
		String[] proj = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media._ID };
		Cursor cursor = con.getContentResolver().query(uri, proj, null,
				null, null);
		cursor.moveToFirst();
		int id = cursor.getInt(1);
		String path = cursor.getString(0);
		cursor.close();
		// Hands off to playSong(int, String, Context), so the queue is cleared and only this song
		// plays.
		playSong(id, path, con);
	}
	@Deprecated
	public static void playSong(String path, Context applicationContext) {
		
	}
	@Deprecated
	public static void playSong(String path) {
		// Unlike the other play methods this one does not call checkService, and it adds the song
		// by path alone.
		MusicController.getInstance().clearPlayQueue();
		MusicController.getInstance().addSong(path);
		MusicController.getInstance().play();
	}
	/** Returns the Bitmap of a BitmapDrawable, or draws any other Drawable
	 * into a new Bitmap of at least 1x1 px. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable yields the Bitmap it already holds rather than a new one, so a caller
		// that recycles the result also affects the drawable.
		if(drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		
		// Drawables with no intrinsic size report -1, so both dimensions are raised to at least 1
		// px before the bitmap is created.
		int width = drawable.getIntrinsicWidth();
		if(width <= 0) {
			width = 1;
		}
		int height = drawable.getIntrinsicHeight();
		if(height <= 0) {
			height = 1;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds are set to the full canvas so the drawable fills the whole new bitmap when
		// drawn.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	
	/**
	 * Return the album art for a specic album. On failure the default Bitmap 
	 * will be returned.
	 * 
	 * Expensive method - use only on background thread!
	 */
	public static Bitmap getArtwork(Context context, int album_id, boolean smallArt) {
		// Outcomes: null context gives null, a negative id or a missing art file gives the default
		// image, and data that cannot be decoded gives the null that decodeStream returns.
		if(context == null) {
			Log.e(tag, "Error in getArtworkQuick Context was invalid");
			return null;
		}
		
		if (album_id < 0) {
			// Return default artwork
			return getDefaultArtwork(context, smallArt);
		}
		
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				Bitmap decoded = BitmapFactory.decodeStream(in, null, sBitmapOptions);
				return decoded;
				
			} catch (FileNotFoundException ex) {
				// Return default artwork
				return getDefaultArtwork(context, smallArt);
			} finally {
				// The stream is closed in finally on both the return and the fallback path, and
				// any error from close is ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Return the album art for a specic album. On failure the default Bitmap 
	 * will be returned.
	 * 
	 * Expensive method - use only on background thread!
	 */
	public static Bitmap getArtworkOld(Context context, int album_id, boolean smallArt) {
		// Same lookup and fallbacks as getArtwork, decoding full size through the shared
		// sBitmapOptions.
		if(context == null) {
			Log.e(tag, "Error in getArtworkQuick Context was invalid");
			return null;
		}
		
		if (album_id < 0) {
			return getDefaultArtwork(context, smallArt);
		}
		
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				Bitmap decoded = BitmapFactory.decodeStream(in, null, sBitmapOptions);
				return decoded;
				
			} catch (FileNotFoundException ex) {
				return getDefaultArtwork(context, smallArt);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}
	/**
	 * Return the album art for a specic album, decoded with the given options.
	 * The default Bitmap is returned for a negative album id, null if no art was found.
	 * 
	 * Expensive method - use only on background thread!
	 */
	public static Bitmap getArtworkKK(Context context, int album_id, boolean smallArt, BitmapFactory.Options options) throws IllegalArgumentException {
		// Decodes with the caller's options, so sampling and reuse settings are the caller's; a
		// negative id still yields the default image, but a missing art file yields null here.
		if(context == null) {
			Log.e(tag, "Error in getArtworkQuick Context was invalid");
			return null;
		}
		
		if (album_id < 0) {
			return getDefaultArtwork(context, smallArt);
		}
		
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				Bitmap decoded = BitmapFactory.decodeStream(in, null, options);

				return decoded;
				
			} catch (FileNotFoundException ex) {
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}
	/**
	 * Return the album art for a specic album, or null if none was found.
	 * 
	 * Expensive method - use only on background thread!
	 */
	public static Bitmap getArtworkNoDefault(Context context, int album_id) {
		// Never falls back to the default image: a negative id, a missing art file or undecodable
		// data all yield null.
		if(context == null) {
			Log.e(tag, "Error in getArtworkQuick Context was invalid");
			return null;
		}
		
		if (album_id < 0) {
			return null;
		}
		
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				Bitmap decoded = BitmapFactory.decodeStream(in, null, sBitmapOptions);
				return decoded;
				
			} catch (FileNotFoundException ex) {
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}
	/**Return the default album art Bitmap, small or grid sized.*/
	private static Bitmap getDefaultArtwork(Context context, boolean smallArt) {
		// A fresh Options object is built per call, so the shared static options are not touched;
		// smallArt picks the small placeholder, otherwise the grid one.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Bitmap b = null;
		if(smallArt) {
			InputStream is = context.getResources().openRawResource(
					R.drawable.album_small_fut);
			b = decodeAndClose(is, opts);
		} else {
			InputStream is = context.getResources().openRawResource(
					R.drawable.album_grid_fut);
			b = decodeAndClose(is, opts);
		}
		return b;
	}

	/** Decodes the stream with opts (null for the defaults) and closes it. */
	public static Bitmap decodeAndClose(InputStream is, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	/** Returns a FastBitmapDrawable from an album id.
	 * This uses a FastBitmapDrawable to save memory space.
	 * Returns defaultArt if no art was found.
	 * 
	 * The art is scaled to the size of defaultArtwork and kept in the low resolution cache. */
	public static Drawable getLowCachedArtwork(final Context context, final int albumId, final BitmapDrawable defaultArtwork,
			final AlbumArtworkSQLHandler sqlr) {
		// A null context or id -1 short-circuits to the placeholder, which may itself be null.
		if(context == null || albumId == -1) {
			Log.e(tag, "Error in getLowCachedArtwork Context OR albumID was invalid or -1, returning defaultArt.");
			return defaultArtwork;
		}
		final AlbumArtworkSQLHandler sql = AlbumArtworkSQLHandler.getInstance(context);
		FastBitmapDrawable result = null;
		// Double-checked creation: the outer test skips the lock once the cache exists, and the
		// inner test keeps two threads that both saw null from each creating a cache.
		if(sLowResArtCache == null) {
			synchronized (MusicHelpers.class) {
				if (sLowResArtCache == null) {
					// Initialize bitmap cache
					ActivityManager am = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					// The memory class is given in megabytes; e.g. 64 becomes 67108864 bytes, and
					// dividing by 12 gives a budget of 5592405 bytes for low resolution art.
					final int memClassBytes = am.getMemoryClass() * 1024 * 1024;

					final int cacheSize = memClassBytes / 12;

					sLowResArtCache = new LruCache<Integer, FastBitmapDrawable>(
							cacheSize) {
						@Override
						@SuppressLint("NewApi")
						protected int sizeOf(Integer key, FastBitmapDrawable d) {
							// Entries are weighed in bytes so the budget above is a byte count: a
							// 100x100 RGB_565 bitmap has 200 row bytes times 100 rows, 20000
							// units; on API 12 and later getByteCount gives that figure directly.
							Bitmap b = d.getBitmap();
							if(b != null) {
								if(Build.VERSION.SDK_INT >= 12) {
									return b.getByteCount();
								} else {
									return b.getRowBytes() * b.getHeight();
								}
							}
							// A drawable without a bitmap still counts as 10 units so it takes
							// some of the budget.
							return 10;
						}
					};
				}
			}
		}
		
		// Lookup order: low resolution cache, then a downscale of the high resolution entry, then
		// the small image kept by the SQL handler, then a fresh decode from MediaStore.
		result = sLowResArtCache.get(albumId);
		if(result == null) {
			if(sHighResArtCache != null) {
				FastBitmapDrawable c = sHighResArtCache.get(albumId);
				if(c != null) {
					Bitmap bit = c.getBitmap();
					// The placeholder's bitmap supplies the target size, so both it and a live,
					// unrecycled high resolution bitmap are needed before downscaling.
					if(bit != null && !bit.isRecycled() && defaultArtwork != null && defaultArtwork.getBitmap() != null) {
						Bitmap icon = defaultArtwork.getBitmap();
						// The copy is stretched to exactly the placeholder's size, e.g. a 300x200
						// cover becomes 96x96 for a 96x96 placeholder, without keeping the aspect
						// ratio.
						final Bitmap downScaled = Bitmap.createScaledBitmap(bit, icon.getWidth(), icon.getHeight(), true);				
						result = new FastBitmapDrawable(downScaled);
						sLowResArtCache.put(albumId, result);
						return result;
					}
				}
			}
			if(sql != null) {
				// Reuses a small image saved earlier, such as the scaled copy getArtworkQuick
				// stores when decoding in low resolution.
				Bitmap fromFile = sql.getSmallBitmap(albumId);
				if(fromFile != null) {
					result = new FastBitmapDrawable(fromFile);
					sLowResArtCache.put(albumId, result);
					return result;
				}
			}
			
			// Without a placeholder there is no target size, so no decode is tried and null is
			// returned.
			if(defaultArtwork == null) {
				result = null;
			} else {
				Bitmap icon = defaultArtwork.getBitmap();
				final int w = icon.getWidth();
				final int h = icon.getHeight();
				// Holding this monitor keeps two low resolution decodes from changing the shared
				// options at once; the cache is read again inside because another thread may have
				// stored this album while this one waited.
				synchronized (sBitmapLowOptionsCache) {
					
					FastBitmapDrawable newDraw = sLowResArtCache.get(albumId);
					if (newDraw != null) {
						return newDraw;
					}
					// getArtworkQuick subtracts a 2 px border, so a 96x96 placeholder yields 94x94
					// art.
					Bitmap b = getArtworkQuick(context, albumId, w, h, sql, true);
					if (b != null) {
						newDraw = new FastBitmapDrawable(b);
						
						// An entry that is already present wins over the new drawable, so the
						// cache keeps one drawable per album id.
						FastBitmapDrawable value = sLowResArtCache.get(albumId);
						if(value == null) {
							sLowResArtCache.put(albumId, newDraw);
						} else {
							newDraw = value;
						}
						result = newDraw;
					} else {
						// The placeholder is returned without being cached, so the next call for
						// this album tries the decode again.
						return defaultArtwork;
					}
				}
			}
		}
		return result;
		
	}
	/** Returns a FastBitmapDrawable from an album id.
	 * This uses a FastBitmapDrawable to save memory space.
	 * Returns defaultArt if no art was found.
	 * 
	 * The art is scaled to the size of the given drawable and kept in the high resolution cache. */
	public static Drawable getHighCachedArtwork(final Context context, final int albumId, BitmapDrawable drawable, final AlbumArtworkSQLHandler sqlr) {
		// A null context or id -1 returns the caller's placeholder unchanged.
		if(context == null || albumId == -1) {
			Log.e(tag, "Error in getHighCachedArtwork Context OR albumId was invalid");
			return drawable;
		}
		
		AlbumArtworkSQLHandler sql = AlbumArtworkSQLHandler.getInstance(context);
		
		Drawable result = null;
		if(sHighResArtCache == null) {
			synchronized (MusicHelpers.class) {		
				if (sHighResArtCache == null) {
					// Initialize bitmap cache
					ActivityManager am = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
					// Larger budget than the low resolution cache: memory class 64 gives 67108864
					// / 10 = 6710886 bytes.
					final int cacheSize = memClassBytes / 10;
					sHighResArtCache = new LruCache<Integer, FastBitmapDrawable>(
							cacheSize) {
						@Override
						@SuppressLint("NewApi")
						protected int sizeOf(Integer key, FastBitmapDrawable d) {
							Bitmap b = d.getBitmap();
							if(b != null) {
								if(Build.VERSION.SDK_INT >= 12) {
									return b.getByteCount();
								} else {
									return b.getRowBytes() * b.getHeight();
								}
							}
							// A drawable without a bitmap counts as 1 unit.
							return 1;
						}
					};
				}
			}
		}
		FastBitmapDrawable cachedDrawable = sHighResArtCache.get(albumId); 
		// A recycled bitmap can no longer be drawn, so such an entry is treated as a miss and the
		// art is loaded again.
		if (cachedDrawable != null && !cachedDrawable.getBitmap().isRecycled()) {
			result = cachedDrawable;
		} else if(drawable == null) {
			result = null;
		} else {
			if(sql != null) { 
				// A grid image kept by the handler is cached and returned without taking the
				// decode lock.
				Bitmap fromFile = sql.getGridBitmap(albumId);
				if(fromFile != null) {
					FastBitmapDrawable f = new FastBitmapDrawable(fromFile);
					sHighResArtCache.put(albumId, f);
					return f;
				}
			}
			// Serializes decodes through the shared high resolution options; the cache is checked
			// again in case another thread loaded this album while this one waited.
			synchronized (sBitmapHighOptionsCache) {
								
				FastBitmapDrawable newDraw = sHighResArtCache.get(albumId);
				if (newDraw != null && !newDraw.getBitmap().isRecycled()) {
					return newDraw;
				} else {
					Bitmap icon = drawable.getBitmap();
					int w = icon.getWidth();
					int h = icon.getHeight();
					
					// lowRes false makes getArtworkQuick use the high resolution options and save
					// its scaled result as the grid image.
					Bitmap b = getArtworkQuick(context, albumId, w, h, sql, false);
					if (b != null) {
						FastBitmapDrawable fastDrawable = new FastBitmapDrawable(b);

						sHighResArtCache.put(albumId, fastDrawable);
						result = fastDrawable;
					} else {
						// A failed decode returns the placeholder uncached, so later calls retry.
						result = drawable;
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Decodes the album art downsampled and scaled to w and h minus a 2 px border.
	 * Much faster and lighter on memory than using getArtwork.
	 * 
	 * The scaled art is saved through sql if it is given.
	 * 
	 * Expensive method - use only on background thread!
	 */
	public static Bitmap getArtworkQuick(Context context, int album_id, int w, int h, AlbumArtworkSQLHandler sql, boolean lowRes) {
		// A null context or id -1 yields null before any file is opened.
		if(context == null || album_id == -1) {
			Log.e(tag, "Error in getArtworkQuick Context OR album_id was invalid");
			return null;
		}
		// The chosen options object is shared and mutated below, which is why the two cached-art
		// methods lock on it around this call.
		Options bitmapOptions;
		if(lowRes) {
			bitmapOptions = sBitmapLowOptionsCache;
		} else {
			bitmapOptions =  sBitmapHighOptionsCache;
		}
		Bitmap b = null;
		
		// The returned art is 2 px smaller than the requested size on each axis, e.g. 96x96
		// requested gives 94x94.
		int innerWidth = w - 2;
		int innerHeight = h - 2;
		
		ContentResolver res = context.getApplicationContext().getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				// A missing art file throws here and is caught by the general handler below, which
				// turns it into a null result.
				fd = res.openFileDescriptor(uri, "r");
				
				int sampleSize = 1;

		        // Compute the closest power-of-two scale factor 
		        // and pass that to inSampleSize, which will
		        // result in faster decoding and better quality
		        bitmapOptions.inJustDecodeBounds = true;
		        // The bounds pass fills outWidth and outHeight without allocating pixels, so the
		        // sample size can be chosen before the real decode.
		        BitmapFactory.decodeFileDescriptor(
		                fd.getFileDescriptor(), null, bitmapOptions);
		        // Worked example: a 600x600 source with inner size 94 starts at 300, doubles the
		        // sample to 2 (next 150), then to 4 (next 75) and stops, decoding at 150x150; the
		        // sample is the largest power of two that still leaves the decoded image larger
		        // than the inner size on both axes.
		        int nextWidth = bitmapOptions.outWidth >> 1;
		        int nextHeight = bitmapOptions.outHeight >> 1;
		        while (nextWidth>innerWidth && nextHeight>innerHeight) {
		            sampleSize <<= 1;
		            nextWidth >>= 1;
		            nextHeight >>= 1;
		        }
		        bitmapOptions.inSampleSize = sampleSize;
		        // inJustDecodeBounds has to be turned off again or the second decode returns no
		        // pixels, and because the object is shared the flag would also carry over to the
		        // next caller.
		        bitmapOptions.inJustDecodeBounds = false;
		        b = BitmapFactory.decodeFileDescriptor(
		                fd.getFileDescriptor(), null, bitmapOptions);
		       
				if(b != null && (b.isRecycled() == false)) {
					// Remember albums whose art is smaller than the requested size
					if(b.getWidth() < innerWidth && b.getHeight() < innerHeight) {
						synchronized (MusicHelpers.class) {
							smallAlbums.put(album_id, true);
						}
					}
					// After a real decode outWidth and outHeight hold the decoded size, so any
					// mismatch with the inner size, such as 150x150 against 94x94, leads to an
					// exact rescale; art that already matches is returned as decoded and is not
					// saved through sql.
					if (bitmapOptions.outWidth != innerWidth
									||
							bitmapOptions.outHeight != innerHeight) {
						Bitmap tmp = Bitmap.createScaledBitmap(b,
								innerWidth, innerHeight, true);
						// The rescaled copy is stored as the small image for low resolution
						// requests and as the grid image otherwise, which getLowCachedArtwork and
						// getHighCachedArtwork read back before decoding again.
						if(sql != null) {
							if(lowRes) {
								sql.saveSmallImage(album_id, tmp);
							} else {
								sql.saveGridImage(album_id, tmp);
							}
						}
						
						// The sampled intermediate is recycled because only the rescaled copy is
						// returned.
						b.recycle();
						b = tmp;
					}
				} 
			} catch (Exception e) {
				// Any failure, from a missing file to a decode error, yields null.
				b = null;
			} finally {
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return b;
	}
	
	/**
	 * Remove all tracks with the _IDs specified in the integer array
	 */
	public static void deleteTracks(Context context, int[] list) {
		if(context == null || list == null || list.length == 0) {
			Log.e(tag, "Error in deleteTracks, Context or list was invalid");
			return;
		}
		final String[] cols = new String[] {
				AudioColumns._ID,
				AudioColumns.DATA, 
				AudioColumns.ALBUM_ID } ;
		final StringBuilder where = new StringBuilder();
		where.append(AudioColumns._ID + " IN (");
		for (int i = 0; i < list.length; i++) {
			where.append(list[i]);
			if (i < list.length - 1) {
				where.append(",");
			}
		}
		where.append(")");
		// The helper returns null when there is no resolver or the query is unsupported; in that
		// case only the toast and the change notification below run.
		final Cursor c = query(context, Media.EXTERNAL_CONTENT_URI, cols, where
				.toString(), null, null);

		if (c != null) {
			// step 1: remove the album art of the selected tracks from the cache
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Column 2 is the track's album id, which is the key of the art cache.
				final int artIndex = c.getInt(2);
				synchronized (sArtCache) {
					if (sLowResArtCache != null)
						sLowResArtCache.remove(artIndex);
				}
				c.moveToNext();
			}

			// step 2: remove selected tracks from the database
			context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, where.toString(), null);

			// step 3: remove files from card
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// File.delete reports failure by returning false, which is logged, while a
				// SecurityException is caught; both branches advance the cursor so the loop always
				// ends.
				final String name = c.getString(1);
				final File f = new File(name);
				try { 
					if (f.delete() == false) {
						Log.e("MusicUtils", "Failed to delete file " + name);
					}
					c.moveToNext();
				} catch (final SecurityException ex) {
					c.moveToNext();
				} 
			}
			c.close();
		}
		// The count shown is the number of ids requested, not the number of rows or files actually
		// removed.
		final String message = "Tracks removed: " + list.length;
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		// We deleted a number of tracks, which could affect any number of
		// things
		// in the media content domain, so update everything.
		context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
	}
	
	/** Returns an Album object for a specified album ID */
	public static Album getAlbumForId(int id, Context con) {
		// A null context or id -1 yields null.
		if(con == null || id == -1) {
			Log.e(tag, "Error in getAlbumForId, Context or id was invalid");
			return null;
		}
		final String[] projection = { 
				Albums._ID, 
				AlbumColumns.ALBUM, 
				AlbumColumns.NUMBER_OF_SONGS 
				};
			final String sortOrder = AlbumColumns.ALBUM;
			// Matches on the album's unique _id, e.g. _id == 42, so the loop reads at most one
			// row.
			final String whereClaus = Albums._ID + " == " + id + " ";
			
			Cursor cursor = con.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,projection,whereClaus,null, sortOrder);

			// When no row matches, the new Album is returned with nothing set by this method and
			// no grouped albums.
			Album alb = new Album();
			while(cursor.moveToNext()) {
				alb.setId(cursor.getInt(0));
				alb.setTitle(cursor.getString(1));
				alb.setAmount(cursor.getInt(2));
				
			}
			cursor.close();
			if(alb.getTitle() != null) {
				// Grouped albums are the other MediaStore albums that carry the same title, with
				// this album's own id left out.
				alb.setGroupedAlbum(MusicHelpers.getSimilarAlbums(alb.getTitle(), con, alb.getId()));
			}
			return alb;
	}
	/** Returns an Album object for the first album with that name it can find. */
	public static Album getAlbumForTitle(String s, Context con) {
		if(con == null || s == null) {
			Log.e(tag, "Error in getAlbumForTitle, Context or s was invalid");
			return null;
		}
		final String[] projection = { 
				Albums._ID, 
				AlbumColumns.ALBUM, 
				AlbumColumns.NUMBER_OF_SONGS 
				};
			final String sortOrder = AlbumColumns.ALBUM;
			// The title is bound through the ? placeholder, so quotes in it need no escaping here.
			final String whereClaus = AlbumColumns.ALBUM + " == ? ";
			
			Cursor cursor = con.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,projection,whereClaus,new String[] { s }, sortOrder);

			// The first matching row becomes the returned album and each later row with the same
			// title is added as one of its grouped albums; no match gives null.
			Album alb = null;
			while(cursor != null && cursor.moveToNext()) {
				if(alb == null) {
					alb = new Album();
					alb.setId(cursor.getInt(0));
					alb.setTitle(cursor.getString(1));
					alb.setAmount(cursor.getInt(2));
				} else {
					Album a = new Album();
					a.setId(cursor.getInt(0));
					a.setTitle(cursor.getString(1));
					a.setAmount(cursor.getInt(2));
					alb.addGroupAlbum(a);
				}
			}
			if(cursor != null) 
				cursor.close();
			return alb;
	}
	
	/** Returns a list of the other albums that have the same title as the specified album title. */
	private static List<Album> getSimilarAlbums(String albumTitle, Context con, int originalAlbumId) {
		// An empty title is rejected along with null arguments and id -1, returning null rather
		// than an empty list.
		if(con == null || originalAlbumId == -1 || albumTitle == null || albumTitle.length() == 0) {
			Log.e(tag, "Error in getSimilarAlbums, Context or id was invalid");
			return null;
		}
		// Single quotes are doubled so the title can sit inside the quoted literal below, e.g.
		// Rock 'n' Roll becomes 'Rock ''n'' Roll'.
		if(albumTitle.contains("'")) {
			albumTitle = albumTitle.replaceAll("'", "''");
		}
				List<Album> result = new ArrayList<Album>();
				
				final String whereClaus = AlbumColumns.ALBUM + " == '" + albumTitle + "' ";
				
				final String[] projection = { 
						Albums._ID, 
						AlbumColumns.ALBUM, 
						AlbumColumns.NUMBER_OF_SONGS 
						};
					final String sortOrder = AlbumColumns.ALBUM;
					
				Cursor cursor = con.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,projection,whereClaus,null, sortOrder);
				
				while(cursor.moveToNext()) {
					// The album that asked for its matches is skipped, so a title held by one
					// album only gives an empty list.
					if(cursor.getInt(0) == originalAlbumId)
						continue; // We want to ignore the same album.
					Album alb = new Album();
					alb.setId(cursor.getInt(0));
					alb.setTitle(cursor.getString(1));
					alb.setAmount(cursor.getInt(2));
					result.add(alb);
				}
				cursor.close();
		return result;
	}
	
	/** Looks up the album at the LastFM API and downloads its art. If the API reports
	 * an error, the album ID is added to the album ignore cache.
	 *  
	 * IMPORTANT: This method is very expensive and should never be run on the main thread!!!
	 * 
	 * @param a The album to add it's art to.
	 * @param c The context for file creation.
	 * @return True if new art was downloaded and set to the album.
	 */
	@SuppressLint("NewApi")
	public static boolean getNewAlbumArt(Album a, Context c) {
		try {
			String artist = a.getArtist();
			// A missing artist is replaced by an empty string before the lookup.
			if(artist == null) artist = "";
			// The lookup runs over the network on the calling thread; its result, possibly null,
			// goes to the overload below.
			fm.last.api.Album album = AndroidLastFmServerFactory.getSecureServer().getAlbumInfo(artist, a.getTitle());
			return getNewAlbumArt(album,a , c);
		} catch (IOException e) {
			// An IOException is only logged, so the album is not added to the ignore cache and can
			// be tried again.
			Log.e(tag, "Error in AlbumArtDownloader", e);
			Log.e(tag, "Artist: " + a.getArtist());
			Log.e(tag, "Album: " + a.getTitle());
			
		} catch (WSError e) {
			// A WSError marks the album in albumIgnoreCache.
			albumIgnoreCache.put(a.getId(), 1);
			Log.e(tag, "Error in AlbumArtDownloader", e);
			String artist = a.getArtist();
			Log.e(tag, "Artist: " + artist);
			Log.e(tag, "Album: " + a.getTitle());
		}
		return false;
	}
	
	/** Downloads the art of an album found at the LastFM API and sets it to the album.
	 * The largest image is used for screens of medium density or higher.
	 *  
	 * IMPORTANT: This method is very expensive and should never be run on the main thread!!!
	 * 
	 * @param album The album found from LastFM API.
	 * @return True if new art was downloaded and set to the album.
	 */
	@SuppressLint("NewApi")
	public static boolean getNewAlbumArt(fm.last.api.Album album, Album a, Context c) {
		URL url = null;
		// The screen density decides which image size is fetched.
		int dpi = c.getResources().getDisplayMetrics().densityDpi;
		if(album != null) {
			try {
				Log.e(tag, "Got LastFM Album!");
				// Choice by image count: three or more pick the last image at medium density (160
				// dpi) or above and index 2 below it; two pick index 1; one picks index 0; e.g.
				// five images at 320 dpi pick index 4. An empty image array falls through to
				// false.
				if (album.getImages().length > 0) {
					if(album.getImages().length >= 3) {
						if (dpi >= DisplayMetrics.DENSITY_MEDIUM) {
							url = new URL(album.getImages()[album.getImages().length-1].getUrl());
							for(ImageUrl s : album.getImages()) {
								Log.e(tag,"Size: " + s.getSize() + " URL: " + s.getUrl());
							}
						} else {
							url = new URL(album.getImages()[2].getUrl());
							Log.e(tag, "DENSITY_MEDIUM URL is: " + url.toString());
						}
					}  else if (album.getImages().length > 1) {
						url = new URL(album.getImages()[1].getUrl());
					}  else if (album.getImages().length == 1) {
						url = new URL(album.getImages()[0].getUrl());
					} else {
						url = null;
					}
					
					if(url != null) {
						// A fresh local options object keeps the shared static ones untouched; it
						// enables dithering and, when the isICS flag is set, quality over speed.
						Options sBitmapOptions = new BitmapFactory.Options();
						sBitmapOptions.inDither = true;
						if(BlackPlayer.isICS) {
							sBitmapOptions.inPreferQualityOverSpeed = true;
						}
						sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
						
						// decodeAndClose closes the connection's stream; a null bitmap from
						// undecodable data makes setAlbumArt return false.
						Bitmap albumArt = decodeAndClose(url.openConnection().getInputStream(), sBitmapOptions);
						if(MusicHelpers.setAlbumArt(albumArt, a, c)) {
							// The album's ignore entry is removed once its art is set.
							albumIgnoreCache.delete(a.getId());
							Log.e(tag, "Album art set successfully!");
							return true;
						} else {
							Log.e(tag, "Failed to set Bitmap to Album");
							return false;
						}
					}
					return false;
				}
			} catch (MalformedURLException e) {
				Log.e(tag, "Error in AlbumArtDownloader", e);
				Log.e(tag, "URL: " + url);
				String artist = a.getArtist();
				Log.e(tag, "Artist: " + artist);
				Log.e(tag, "Album: " + a.getTitle());
			} catch (IOException e) {
				Log.e(tag, "Error in AlbumArtDownloader", e);
				Log.e(tag, "URL: " + url);
				String artist = a.getArtist();
				Log.e(tag, "Artist: " + artist);
				Log.e(tag, "Album: " + a.getTitle());
			}
		}
		return false;
	}
	public static List<Album> getAlbumsFromArtist(int artistID, Context con) {
		if(con == null || artistID == -1) {
			Log.e(tag, "Error in getAlbumsFromArtist, Context or artistID was invalid");
			return null;
		}
		// Album ids are gathered from the artist's songs in first-seen order, each id once.
		List<Song> uniqueAlbumSongList = ArtistHelpers.getArtistSongs(artistID, con);
		List<Album> albumList = null;
		if(uniqueAlbumSongList != null) {
			List<Integer> albumIDList = new ArrayList<Integer>();
			for(Song s : uniqueAlbumSongList) {
				if(s != null && !albumIDList.contains(s.getAlbumId())) {
					albumIDList.add(s.getAlbumId());
				}
			}
			albumList = new ArrayList<Album>(albumIDList.size() + 1);
			
			for(int i : albumIDList) {
				// Each album is reloaded through getAlbumForId, which also fills in its grouped
				// albums.
				Album a = getAlbumForId(i, con);
				if(a != null)
					albumList.add(a);
			}
		}
		
		return albumList;
	}
	
	/** Attempts to get all albums from a specified artist title.
	 * Expensive method - use only on background thread!  */
	public static List<Album> getAlbumsFromArtist(String artistTitle, Context con) {
		if(artistTitle == null || con == null) {
			return null;
		}
		// Quotes are doubled because the artist title is placed inside a quoted literal in the
		// selection below.
		if(artistTitle.contains("'")) {
			artistTitle = artistTitle.replaceAll("'", "''");
		}
		final String[] projection = {
				Albums._ID,
				AlbumColumns.ALBUM,
				AlbumColumns.NUMBER_OF_SONGS
			};
		final String sortOrder = AlbumColumns.ALBUM;
		final String whereClaus = 
				AlbumColumns.ARTIST + " == '" + artistTitle + "' ";
		
		Cursor cursor = con.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,projection,whereClaus,null, sortOrder);
		List<Album> albumList  = new ArrayList<Album>(cursor.getCount());
		while(cursor.moveToNext()) {
			Album alb = new Album();
			alb.setId(cursor.getInt(0));
			alb.setTitle(cursor.getString(1));
			alb.setAmount(cursor.getInt(2));
			// Each album triggers one more query to collect albums that share its title.
			alb.setGroupedAlbum(MusicHelpers.getSimilarAlbums(alb.getTitle(), con, alb.getId()));
			albumList.add(alb);
			Log.e(tag, "found albun: " + alb.toString());
		}
		cursor.close();
		return albumList;
	}
	
	/** Returns a List of songs for a particular album id.
	 * Note: The album is getting the list of all grouped album songs.
	 * Expensive method - use only on background thread! */
	public static List<Song> getAlbumSongs(Album alb, Context con) {
		if(con == null || alb == null) {
			Log.e(tag, "Error in getAlbumSongs, Context or Album was invalid");
			return null;
		}
		// The result lists the main album's songs in track order, followed by each grouped album's
		// songs in list order.
		List<Album> groupedAlbums = alb.getGroupedAlbums();
		List<Song> songList = getAlbumSongs(alb.getId(), con);
		if(groupedAlbums != null) {
			for(Album a : groupedAlbums) {
				songList.addAll(MusicHelpers.getAlbumSongs(a.getId(), con));
			}
		}
		return songList;
	}
	
	/** Returns a List of songs for a particular album id.
	 * Expensive method - use only on background thread! */
	public static List<Song> getAlbumSongs(int id, Context con) {
		if(con == null || id == -1) {
			Log.e(tag, "Error in getAlbumSongs, Context or Album was invalid");
			return null;
		}
		
		final String whereClaus = AudioColumns.ALBUM_ID + " == " + id;
		// Only ids are read here; each Song is then built by getSongForID, which answers from
		// songSparseCache or runs one more query per song.
		final String[] projection = {AudioColumns._ID };
		final String sortOrder = AudioColumns.TRACK;
		Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, whereClaus, null, sortOrder);
		List<Song> songList = new ArrayList<Song>(cursor.getCount());
		while(cursor.moveToNext()) {
			songList.add(MusicHelpers.getSongForID(cursor.getInt(0), con));
		}
		
		cursor.close();
		return songList;
	}
	
	public static void showAlbumDetailsActivity(final int albumId, final SherlockFragmentActivity con) {
		// This overload treats 0 as the missing album id.
		if (albumId == 0|| con == null) {
			Log.e(tag, "albumId is 0 or con is null");
			return;
		}
		FragmentTransaction ft = con.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.logo_hold, R.anim.fade_in);
		// Any fragment already tagged dialog is removed in the same transaction, so one album
		// dialog shows at a time, and the back stack entry lets Back undo the transaction.
		Fragment prev = con.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		final AlbumDialog dialog = new AlbumDialog();
		final Bundle args = new Bundle();
		// The album is loaded with MediaStore queries on the calling thread before the dialog is
		// shown.
		args.putSerializable("Album", getAlbumForId(albumId, con));
		dialog.setArguments(args);
		dialog.show(ft, "dialog");
	}
	
	/** Display a Dialog with the specified Album. */
	public static void showAlbumDetailsActivity(final Album al, final SherlockFragmentActivity con) {
		if (con == null || al == null) {
			Log.e(tag, "Error in showAlbumDetailsActivity, Context or Album was invalid");
			return;
		}
		FragmentTransaction ft = con.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.logo_hold, R.anim.fade_in);
		Fragment prev = con.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		final AlbumDialog dialog = new AlbumDialog();
		final Bundle args = new Bundle();
		args.putSerializable("Album", al);
		dialog.setArguments(args);
		dialog.show(ft, "dialog");
	}
	/** Display the artist with the specified title. */
	public static void showArtistDetailsActivity(final String artistTitle, final SherlockFragmentActivity a) {
		if (a == null || artistTitle == null) {
			Log.e(tag, "Error in showArtistDetailsActivity, Context or Album was invalid");
			return;
		}
		// The artist is looked up by title; a null result is logged and dropped by the Artist
		// overload's guard.
		showArtistDetailsActivity(ArtistHelpers.getArtistForTitle(artistTitle, a), a);
	}
	@Deprecated
	public static void showArtistDetailsActivity(final int artistId, final SherlockFragmentActivity con) {
		if(con == null || artistId == -1) {
			Log.e(tag, "Error in showArtistDetailsActivity, Context or artistId was invalid");
			return;
		}
		
		showArtistDetailsActivity(ArtistHelpers.getArtistForID(artistId, con), con);
	}
	
	/** Shows the artist in an ArtistDialog on tablets, otherwise in NewArtistActivity. */
	public static void showArtistDetailsActivity(final Artist a, final SherlockFragmentActivity con) {
		if (a == null || con == null) {
			Log.e(tag, "Error in showArtistDetailsActivity, Context or artistId was invalid");
			return;
		}
		
		// Tablets get an ArtistDialog under the Artist Dialog tag; other devices start
		// NewArtistActivity with the artist as the Artist extra.
		if(BlackPlayer.isTablet(con)) {
			FragmentTransaction ft = con.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.logo_hold, R.anim.fade_in);
			Fragment prev = con.getSupportFragmentManager().findFragmentByTag("Artist Dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			
			final ArtistDialog dialog = new ArtistDialog();
			final Bundle args = new Bundle();
			args.putSerializable("Artist", a);
			dialog.setArguments(args);
			dialog.show(ft, "Artist Dialog");
		} else {
			Intent in = new Intent(con, NewArtistActivity.class);
			in.putExtra("Artist", a);
			con.startActivity(in);
		}
	}
	
	public static void showGenreDetails(final Genre g, final Context c) {
		if(c == null || g == null) {
			Log.e(tag, "Error in showGenreDetails, Context or genreId was invalid");
			return;
		}
		
		Intent in = new Intent(c, GenreActivity.class);
		in.putExtra("Genre", g);
		c.startActivity(in);
	}
	
	/** Clears the album art cache */
	public static void clearAlbumArtCache() {
		// Only the low resolution cache is evicted; high resolution art stays.
		if(sLowResArtCache != null)
			sLowResArtCache.evictAll();
	}
	
	
	public static void setRingtone(Context context, long id) {
		final ContentResolver resolver = context.getContentResolver();
		
		final Uri ringUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
		try {
			final ContentValues values = new ContentValues(2);
			// The track is flagged both as a ringtone and as an alarm.
			values.put(AudioColumns.IS_RINGTONE, "1");
			values.put(AudioColumns.IS_ALARM, "1");
			
			
			resolver.update(ringUri, values, null, null);

		} catch (UnsupportedOperationException ex) {
			// When the provider does not support the update, the method returns before the system
			// ringtone setting is touched.
			Log.e(tag, "couldn't set ringtone flag for id " + id);
			return;
		}
		
		final String[] cols = new String[] {
		AudioColumns._ID,
		AudioColumns.DATA,
		AudioColumns.TITLE };

		final String where = AudioColumns._ID + "=" + id;
		Cursor cursor = query(context, Media.EXTERNAL_CONTENT_URI, cols,
				where, null, null);
		try {
			// The system setting is written only when exactly one row has this id, and the value
			// stored is the track's content URI.
			if (cursor != null && cursor.getCount() == 1) {
				// Set the system setting to make this the current ringtone
				cursor.moveToFirst();
				Settings.System.putString(resolver, Settings.System.RINGTONE,
						ringUri.toString());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}
	
	/** Returns null if there is no ContentResolver or the query is not supported. */
	public static Cursor query(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Returns null instead of throwing when there is no resolver or the provider does not
        // support the query, so every caller must check the cursor for null.
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
        
	}
	/**
	 * The strongest clear: empties every art, song, artist, album and genre cache plus smallAlbums
	 * and the ignore list, releases theme, typeface and shared image resources, then asks the
	 * runtime for a garbage collection.
	 */
	public static synchronized void clearAllCaches() {
		if(sLowResArtCache != null)
			sLowResArtCache.evictAll();
		if(sHighResArtCache != null)
			sHighResArtCache.evictAll();
		if(artistArrayCache != null)
			artistArrayCache.clear();
		if(albumIgnoreCache != null)
			albumIgnoreCache.clear();
		if(songSparseCache != null)
			songSparseCache.clear();
		if(albumListCache != null)
			albumListCache.clear();
		if(songArrayCache != null)
			songArrayCache.clear();
		if(genreArrayCache != null)
			genreArrayCache.clear();
		if(ArtistMetadataFetcher.cache != null)
			ArtistMetadataFetcher.cache.evictAll();
		if(GenreFetcher.genreMap != null)
			GenreFetcher.genreMap.evictAll();
		smallAlbums.clear();
		albumIgnoreCache.clear();
		ClassicTheme.getTheme().release();
		FuturisticTheme.getTheme().release();
		TypefaceResources.release();
		SharedImageResources.getInstance().release();
		System.gc();
	}
	
	/**
	 * A lighter clear: keeps the low resolution art, songSparseCache, the ignore list, typefaces
	 * and shared images, while dropping high resolution art, the list caches and theme resources.
	 */
	public static synchronized void clearModerateCaches() {
		if(artistArrayCache != null)
			artistArrayCache.clear();
		if(albumListCache != null)
			albumListCache.clear();
		if(sHighResArtCache != null)
			sHighResArtCache.evictAll();
		if(songArrayCache != null)
			songArrayCache.clear();
		if(genreArrayCache != null)
			genreArrayCache.clear();
		if(ArtistMetadataFetcher.cache != null)
			ArtistMetadataFetcher.cache.evictAll();
		if(sHighResArtCache != null)
			sHighResArtCache.evictAll();
		if(GenreFetcher.genreMap != null)
			GenreFetcher.genreMap.evictAll();
		smallAlbums.clear();
		ClassicTheme.getTheme().release();
		FuturisticTheme.getTheme().release();
		System.gc();
	}
	
	/**
	 * Trims instead of emptying; e.g. memory class 64 caps high resolution art at 67108864 / 14 =
	 * 4793490 bytes and artist metadata at 67108864 / 18 = 3728270 bytes, evicting least recently
	 * used entries beyond that. Without a context only the artist array cache is cleared.
	 */
	public static synchronized void clearSafeCaches(Context c) {
		if(artistArrayCache != null)
			artistArrayCache.clear();
		if(c != null) {
			ActivityManager am = (ActivityManager) c
					.getSystemService(Context.ACTIVITY_SERVICE);
			final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
			if(ArtistMetadataFetcher.cache != null)
				ArtistMetadataFetcher.cache.trimToSize(memClassBytes / 18);
			if(sHighResArtCache != null)
				sHighResArtCache.trimToSize(memClassBytes / 14);
			if(GenreFetcher.genreMap != null)
				GenreFetcher.genreMap.trimToSize(memClassBytes / 14);
			System.gc();
		}
	}
	public static void clearSongCache() {
		if(songArrayCache != null)
			songArrayCache.clear();
	}
	public static void clearArtistCache() {
		if(artistArrayCache != null)
			artistArrayCache.clear();
	}
	/** Returns a Song object for a specific Song ID. Will return null if no Song
	 * was found. */
	public static Song getSongForID(int id, Context con) {
		// -1 means no song and returns null without touching the cache or MediaStore.
		if(id == -1) {
			return null;
		} else {
			Song s = songSparseCache.get(id);
			if(s == null) {
				final String whereClaus = AudioColumns._ID + " = " + id;
				final String[] projection = { AudioColumns.TITLE, AudioColumns.ARTIST, AudioColumns.DATA, AudioColumns._ID, AudioColumns.ALBUM_ID, AudioColumns.ALBUM, AudioColumns.TRACK, AudioColumns.DURATION };
				Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, whereClaus, null, null);
				// _ID is unique, so at most one row builds the Song; with no row, s stays null.
				while(cursor != null && cursor.moveToNext()) {
					s = new Song();
					s.setTitle(cursor.getString(0));
					s.setArtist(cursor.getString(1));
					s.setData(cursor.getString(2));
					s.setId(cursor.getInt(3));
					s.setAlbumId(cursor.getInt(4));
					s.setAlbum(cursor.getString(5));
					s.setTrackNum(cursor.getInt(6));
					s.setDuration(cursor.getInt(7));
				}
				if(cursor != null)
					cursor.close();
			}
			return s;
		}
	}
	/** Convenience method for getting a specified amount of recently added songs. */
	public static List<Song> getRecentSongs(Context con, int amountOfSongs) {
		if(con == null || amountOfSongs < 1) {
			Log.e(tag, "Error in getRecentSongs Context was invalid");
			// Bad input yields Collections.emptyList(), which cannot be added to.
			return Collections.emptyList();
		}
		// is_music != 0 leaves out MediaStore audio that is not flagged as music.
		final String whereClaus = "is_music != 0";
		// The row limit rides on the sort clause, e.g. 20 gives date_added DESC limit 20, so the
		// newest 20 songs come back.
		final String sortOrder = String.format("%s limit " + amountOfSongs, AudioColumns.DATE_ADDED + " DESC");
		final String[] projection = { 
				AudioColumns._ID, 
				AudioColumns.DATA, 
				AudioColumns.TITLE,
				AudioColumns.ARTIST, 
				AudioColumns.DURATION, 
				AudioColumns.ALBUM_ID,
				AudioColumns.ALBUM,
				AudioColumns.TRACK
				};
		
		final Cursor cursor = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, whereClaus, null, sortOrder);
		List<Song>tempList = new ArrayList<Song>(amountOfSongs + 2);
		while(cursor != null && cursor.moveToNext()) {
			// Arguments follow the constructor's order rather than the projection's: column 6
			// (ALBUM) is passed before column 5 (ALBUM_ID).
			Song newSong = new Song(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), 
					cursor.getInt(4), cursor.getString(6), cursor.getInt(5), cursor.getInt(7));
			tempList.add(newSong);
		}
		if(cursor != null) {
			cursor.close();
		}
		return tempList;
	}
	
	private static boolean ensureFileExists(String path) {
		File file = new File(path);
		if(file.exists()) {
			return true;
		} else {
			// Check if top level folder exists
			int secondSlash = path.indexOf('/', 1);
			if(secondSlash<1)
				return false;

			String directoryPath = path.substring(0, secondSlash);

			File directory = new File(directoryPath);
			if(!directory.exists())
				return false;
			// Missing parent folders are created first; if that fails, createNewFile throws and
			// the failure is logged.
			file.getParentFile().mkdirs();
			try {
				return file.createNewFile();

			} catch (IOException ioe) {
				Log.e("SyncSpeakr", "File creation failed", ioe);
			}
		}
		return false;
	}

	/**
	 * Synchronized on the class like the queue and clear methods, so two art writes never overlap.
	 */
	public static synchronized boolean setAlbumArt(Bitmap bm,Album a, Context context) {
		if(bm == null || a == null || context == null) { 
			return false;
		}
		ContentResolver res = context.getContentResolver();
		// Each call writes a new file under albumthumbs on external storage, named after the
		// current time in milliseconds.
		final String fullPath = Environment.getExternalStorageDirectory()+"/albumthumbs/"+String.valueOf(System.currentTimeMillis());
		if(ensureFileExists(fullPath)) {
			AlbumArtworkSQLHandler sql = new AlbumArtworkSQLHandler(context);
			OutputStream outstream = null;

			try {

				outstream = new FileOutputStream(fullPath);
				// A bitmap whose config getConfig cannot report is copied to RGB_565 first so it
				// can be compressed; a failed copy returns false.
				if(bm.getConfig() == null) {
					bm = bm.copy(Bitmap.Config.RGB_565, false);
					if(bm == null)
						return false;
				}
				// JPEG at quality 100; the stream is closed right away so the file is complete
				// before MediaStore is pointed at it, and the second close in finally does
				// nothing.
				boolean success = bm.compress(CompressFormat.JPEG, 100, outstream);
				outstream.close();
				if(success) {
					albumIgnoreCache.delete(a.getId());
					sql.createResizedImages(a, bm);
					if(MusicHelpers.sHighResArtCache != null) {
						// The full bitmap goes into the high resolution cache, and the low
						// resolution entry is removed so the next getLowCachedArtwork call
						// downscales from this new high resolution entry.
						MusicHelpers.sHighResArtCache.put(a.getId(), new FastBitmapDrawable(bm));
					}
					if(MusicHelpers.sLowResArtCache != null){
						MusicHelpers.sLowResArtCache.remove(a.getId());
					}
					// First try to insert single album id, skipping the need of getting it's existing artwork id.
					int album_id = a.getId();
					ContentValues values = new ContentValues();
					values.put("album_id", album_id);
					values.put("_data", fullPath);
					// A null result from insert is taken to mean the album already has art; that
					// row is deleted and the insert is tried once more.
					Uri uri = res.insert(MusicHelpers.sArtworkUri, values);
					if(uri == null) {
						uri = ContentUris.withAppendedId(MusicHelpers.sArtworkUri, album_id);
						// If we failed to insert the album id, then there is already album artwork attached
						// for that particular album. So delete that exising bitmap from MediaStore first,
						// then insert.
						int lines = res.delete(uri, null, null);
						if(lines < 1) {
							Log.e(tag, "Did not found any existing album art for id: " + album_id);
							success = false;
						} else {
							Log.e(tag, "Found album art and updated it for id: " + album_id + " Trying to insert again.");
							Uri newUri = res.insert(MusicHelpers.sArtworkUri, values);
							if(newUri != null) {
								Log.e(tag, "Success!");
								success = true;
							} else {
								Log.e(tag, "Failed!");
								success = false;
							}
						}
					} // Now deal with all grouped albums as well
					// Grouped albums are pointed at the same JPEG path through the same insert,
					// delete and retry steps.
					List<Album> grouped = a.getGroupedAlbums();
					if(grouped != null && !grouped.isEmpty()) {
						FastBitmapDrawable bitmapDrawable = new FastBitmapDrawable(bm);
						for(Album b : grouped) {
							
							
							album_id = b.getId();
							values = new ContentValues();
							values.put("album_id", album_id);
							values.put("_data", fullPath);
							uri = res.insert(MusicHelpers.sArtworkUri, values);
							if(uri == null) {
								uri = ContentUris.withAppendedId(MusicHelpers.sArtworkUri, album_id);
								// If we failed to insert the album id, then there is already album artwork attached
								// for that particular album. So delete that exising bitmap from MediaStore first,
								// then insert.
								int lines = res.delete(uri, null, null);
								if(lines < 1) {
									Log.e(tag, "Did not found any existing album art for id: " + album_id);
									success = false;
								} else {
									Log.e(tag, "Found album art and updated it for id: " + album_id + " Trying to insert again.");
									if(MusicHelpers.sHighResArtCache != null) {
										MusicHelpers.sHighResArtCache.put(b.getId(), bitmapDrawable);
									}
									if(MusicHelpers.sLowResArtCache != null){
										MusicHelpers.sLowResArtCache.remove(b.getId());
									}
									Uri newUri = res.insert(MusicHelpers.sArtworkUri, values);
									if(newUri != null) {
										Log.e(tag, "Success!");
										success = true;
									} else {
										Log.e(tag, "Failed!");
										success = false;
									}
								}
							}
						}
					}
				}
				sql.close();
				// When the final outcome is a failure, the JPEG just written is deleted.
				if(!success) {
					Log.e(tag, "Was not successfull putting bitmap to file, deleting...");
					new File(fullPath).delete();
				}
				return success;

			} catch (FileNotFoundException ex) {
				// File errors are logged and the method falls through to return false.
				Log.e(tag, "error creating file", ex);
			} catch (IOException ex) {
				Log.e(tag, "error creating file", ex);
			} finally {
				if(outstream != null) {
					try {
						outstream.close();
					} catch (IOException e) {
						Log.e(tag, "error creating file", e);
					}
				}
			}
		}
		return false;
	}
	
}

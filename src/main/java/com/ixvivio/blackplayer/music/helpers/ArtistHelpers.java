/*
 * Static helpers that query the Android MediaStore for one artist's tracks or artist rows. The
 * results are either fed to the MusicController singleton queue or built into Song and Artist
 * objects. Each entry point rejects a null context or an id of -1 by logging and returning, and
 * the getters return null in that case. Only the two playArtist methods call
 * MusicHelpers.checkService before using the controller. The artist lookups keep the last matching
 * row, so they return null when nothing matches.
 */
package com.ixvivio.blackplayer.music.helpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;

import java.util.ArrayList;
import java.util.List;

public final class ArtistHelpers {
	private static final String tag = "ArtistHelpers";


	public static void queueArtist(final Context con, int ID) {
		if (con == null || ID == -1) {
			Log.e(tag, "Error in queueArtist, Context or ID was invalid.");
			return;
		}
		final String selection = MediaStore.Audio.Media.ARTIST_ID + " == " + ID;
		final String[] projection = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA
		};
		// Rows are grouped by album id only, with no track order inside an album, unlike the
		// id-based playArtist.
		final String orderBy = MediaStore.Audio.Media.ALBUM_ID;
		Cursor cursor = con.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, selection, null, orderBy);

		// Only the final row goes through addSong and every earlier row uses addSongQuite, so
		// addSong runs once per call, or never when the query is empty.
		while (cursor.moveToNext()) {
			if (cursor.isLast()) {
				MusicController.getInstance().addSong(cursor.getString(1), cursor.getInt(0));
			} else {
				MusicController.getInstance().addSongQuite(cursor.getString(1), cursor.getInt(0));
			}
		}
		cursor.close();
	}

	/**
	 * Replaces the play queue with all tracks of the given artist and starts playback.
	 * @param con
	 * @param ID
	 */
	public static void playArtist(final Context con, int ID) {
		if (con == null || ID == -1) {
			Log.e(tag, "Error in queueArtist, Context or ID was invalid.");
			return;
		}
		MusicHelpers.checkService(con);
		String selection = MediaStore.Audio.Media.ARTIST_ID + " == " + ID;
		String[] projection = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA
		};
		// Album by album, each in track order.
		String orderBy = MediaStore.Audio.Media.ALBUM_ID + ", " + MediaStore.Audio.Media.TRACK;
		Cursor cursor = con.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, selection, null, orderBy);

		// Only clear the queue when there is something to replace it with
		if (cursor.getCount() > 0)
			MusicController.getInstance().clearPlayQueue();
		while(cursor.moveToNext()) {
			MusicController.getInstance().addSongQuite(cursor.getString(1), cursor.getInt(0));
		}
		cursor.close();
		// Play is called even when the query found nothing, in which case the existing queue was
		// left in place.
		MusicController.getInstance().play();
	}

	public static void playArtist(final Context con, Artist art) {
		if (con == null || art == null) {
			Log.e(tag, "Error in playArtist, Context or Artist was invalid.");
			return;
		}
		MusicHelpers.checkService(con);
		// The queue is stopped and cleared first so that it holds only this artist, and
		// queueArtist appends to it. If the artist id is -1, queueArtist just logs, so play still
		// runs on a cleared queue.
		MusicController.getInstance().stopMusic();
		MusicController.getInstance().clearPlayQueue();
		queueArtist(con, art.getId());
		MusicController.getInstance().play();
	}
	
	/**
	 * No sort order is passed, so rows come in the provider's default order. Track numbers are not
	 * read, so each Song keeps 0. A null cursor or no rows gives an empty list, and null is
	 * returned only for invalid arguments.
	 */
	public static List<Song> getArtistSongs(int artistID, Context con) {
		if (con == null || artistID == -1) {
			Log.e(tag, "Error in getArtistSongs, Context or Artist was invalid.");
			return null;
		}
		
        final String selection = MediaStore.Audio.Media.ARTIST_ID + " == " + artistID;
        String[] proj = {
        		MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
        		MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
        		MediaStore.Audio.Media.DURATION
        };
		
        Cursor cursor = con.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		proj, selection, null, null);
        
 		List<Song> songList = new ArrayList<Song>();
 		while (cursor != null && cursor.moveToNext()) {
			// Column indexes follow the proj array, from 0 for title through 6 for duration, so
			// reordering proj means changing these reads.
			Song cachedSong = new Song();
			cachedSong.setTitle(cursor.getString(0));
			cachedSong.setArtist(cursor.getString(1));
			cachedSong.setData(cursor.getString(2));
			cachedSong.setId(cursor.getInt(3));
			cachedSong.setAlbumId(cursor.getInt(4));
			cachedSong.setAlbum(cursor.getString(5));
			cachedSong.setDuration(cursor.getInt(6));
			
			songList.add(cachedSong);
		}

		if (cursor != null)
			cursor.close();
		return songList;
	}
	
	public static Artist getArtistForID(int artistID, Context con) {
		if (con == null || artistID == -1) {
			Log.e(tag, "Error in getArtistForID, Context or Artist was invalid.");
			return null;
		}
		Artist art = null;
		String[] proj = { 
				MediaStore.Audio.Artists._ID, 
				MediaStore.Audio.Artists.ARTIST, 
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, 
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
		Cursor cursor = con.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
				proj, "artist_id == " + artistID, null, MediaStore.Audio.Artists.ARTIST + " ASC");
		
		// When several rows match, each one overwrites art and the last row wins.
		while (cursor.moveToNext()) {
			// Index 3 is the track count and index 2 the album count, which matches the
			// constructor's track-then-album order.
			art = new Artist(cursor.getInt(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(2));
		}
		if (cursor != null)
			cursor.close();
		return art;
	}
	
	public static Artist getArtistForTitle(String artistTitle, Context context) {
		if (context == null || artistTitle == null || artistTitle.length() == 0) {
			Log.e(tag, "Error in getArtistForTitle, Context or artistTitle was invalid.");
			return null;
		}
		
		Artist art = null;
		// For example, Rock 'n' Roll becomes Rock ''n'' Roll inside the quoted literal built
		// below.
		String selection = artistTitle;
		// Escape single quotes for the SQL string literal
		if (selection.contains("'"))
			selection = selection.replaceAll("'", "''");
		
		String[] proj = { 
				MediaStore.Audio.Artists._ID, 
				MediaStore.Audio.Artists.ARTIST, 
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, 
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
		// The whole title must match exactly, and no wildcard is added here.
		selection = MediaStore.Audio.Artists.ARTIST + "  == '" + selection + "'";
	
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				proj, selection, null, MediaStore.Audio.Artists.ARTIST + " ASC");
		
		while (cursor != null && cursor.moveToNext()) {
			art = new Artist(cursor.getInt(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(2));
		}
		
		if (cursor != null)
			cursor.close();
		return art;
	}
	
}

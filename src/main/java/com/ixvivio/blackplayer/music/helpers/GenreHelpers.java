/*
 * Reads genre data for the external volume from MediaStore. getGenreTitleForTrack finds the genre
 * names of one audio ID. getGenreMembers turns a genre's member rows into Song objects. playGenre
 * and queueGenre pass each member's file path and ID to the MusicController singleton; playGenre
 * first replaces the queue and then starts playback. Every member query sorts by album in
 * ascending order, and a genreID of -1 is rejected as invalid. getGenreForName returns null for
 * every input.
 */
package com.ixvivio.blackplayer.music.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple helper-class to retrieve music for a specific genre
 * 
 * 
 */
public final class GenreHelpers {

	private static final String tag = "GenreHelpers";

	/**
	 * Returns null whatever the arguments are.
	 */
	public static Genre getGenreForName(String title, Context c) {

		return null;
	}

	/**
	 * Queries the genres of the track ordered by name and returns the name of
	 * the last one.
	 * 
	 * @param c
	 * @return the genre name, or null if nothing was read.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getGenreTitleForTrack(int trackID, Context c) {
		final Uri genresOfTrack = MediaStore.Audio.Genres.getContentUriForAudioId("external", trackID);
		String title = null;
		final String orderBy = MediaStore.Audio.Genres.NAME;
		String[] projection = new String[] { MediaStore.Audio.Genres.NAME };

		Cursor cursor = c.getContentResolver().query(
				genresOfTrack, projection, null, null, orderBy);
		if (cursor != null) {
			// Each row overwrites title, so if the names sort as "Jazz", "Rock", the result is
			// "Rock"; with no rows it stays null.
			while (cursor != null && cursor.moveToNext()) {
				title = cursor.getString(0);
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		return title;
	}

	/**
	 * Returns null when c is null or genreID is -1, and an empty list when the genre has no
	 * members.
	 */
	public static final List<Song> getGenreMembers(Context c, final int genreID) {

		List<Song> songList = null;

		// Sanity checks
		if (c == null || genreID == -1) {
			Log.e(tag, "Error in getGenreMembers, c or genreID is invalid");
		} else {
			// "external" selects the external storage volume's member table for this genre.
			final Uri uri = MediaStore.Audio.Genres.Members.getContentUri(
					"external", genreID);
			final String[] proj = { Media.TITLE, Media.ARTIST, Media.ALBUM,
					Media.ALBUM_ID, Media._ID, Media.DATA, Media.DURATION };

			final Cursor tempcursor = c.getContentResolver().query(uri, proj,
					null, null, Media.ALBUM + " ASC");

			songList = new ArrayList<Song>();
			if (tempcursor.moveToFirst()) {
				do {
					Song s = new Song();

					// Each column index is looked up by name; getColumnIndexOrThrow throws
					// IllegalArgumentException if the column is not in proj.
					int index = tempcursor.getColumnIndexOrThrow(Media.TITLE);
					s.setTitle(tempcursor.getString(index));

					index = tempcursor.getColumnIndexOrThrow(Media.ALBUM);
					s.setAlbum(tempcursor.getString(index));

					index = tempcursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
					s.setAlbumId(tempcursor.getInt(index));

					index = tempcursor.getColumnIndexOrThrow(Media.ARTIST);
					s.setArtist(tempcursor.getString(index));

					index = tempcursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
					s.setId(tempcursor.getInt(index));

					index = tempcursor.getColumnIndexOrThrow(Media.DATA);
					s.setData(tempcursor.getString(index));

					index = tempcursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
					s.setDuration(tempcursor.getInt(index));

					// Songs are added in cursor order, which is by album, ascending.
					songList.add(s);

				} while (tempcursor.moveToNext());
			}

			if (tempcursor != null) {
				tempcursor.close();
			}
		}
		return songList;
	}

	/**
	 * Returns true only when the genre has at least one member, and the queue is cleared only in
	 * that case, so an empty genre leaves the current queue untouched.
	 */
	public final static boolean playGenre(Context c, final int genreID) {
		boolean succes = false;
		if (c == null || genreID == -1) {
			Log.e(tag, "Error in getGenreMembers, c or genreID is invalid");
		} else {
			final Uri uri = MediaStore.Audio.Genres.Members.getContentUri(
					"external", genreID);
			// Column order matters: addSong gets DATA from index 1 and _ID from index 0.
			final String[] proj = { Media._ID, Media.DATA };

			final Cursor tempcursor = c.getContentResolver().query(uri, proj,
					null, null, Media.ALBUM + " ASC");

			if (tempcursor.moveToFirst()) {
				succes = true;
				MusicController.getInstance().clearPlayQueue();
				do {
					MusicController.getInstance().addSong(
							tempcursor.getString(1), tempcursor.getInt(0));

				} while (tempcursor.moveToNext());

				if (tempcursor != null) {
					tempcursor.close();
				}
				// Playback starts only after the whole genre has been added to the cleared queue.
				MusicController.getInstance().play();
			} else {
				tempcursor.close();
			}
		}

		return succes;

	}

	/**
	 * Like playGenre, but appends to the existing queue without clearing it or starting playback;
	 * returns true only if at least one song was added.
	 */
	public final static boolean queueGenre(Context c, final int genreID) {
		boolean succes = false;

		if (c == null || genreID == -1) {
			Log.e(tag, "Error in getGenreMembers, c or genreID is invalid");
		} else {
			final Uri uri = MediaStore.Audio.Genres.Members.getContentUri(
					"external", genreID);
			final String[] proj = { Media._ID, Media.DATA };

			final Cursor tempcursor = c.getContentResolver().query(uri, proj,
					null, null, Media.ALBUM + " ASC");

			if (tempcursor.moveToFirst()) {
				succes = true;
				do {
					MusicController.getInstance().addSong(
							tempcursor.getString(1), tempcursor.getInt(0));

				} while (tempcursor.moveToNext());
			}

			if (tempcursor != null) {
				tempcursor.close();
			}
		}

		return succes;

	}

}

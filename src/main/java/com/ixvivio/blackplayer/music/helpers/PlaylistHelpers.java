package com.ixvivio.blackplayer.music.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.PlaylistActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helpers for working with Playlists, including reading/creating/updating/and
 * deleting playlists.
 * 
 * 
 */
public final class PlaylistHelpers {

	private static final String tag = "PlaylistHelpers";

	/**
	 * Creates the favorites playlist when it is missing, then appends mediaId. Returns false for a
	 * null context, or when the playlist still cannot be found after creating it.
	 */
	public static boolean addFavorite(int mediaId, Context con) {
		boolean success = false;
		if (con != null) {
			Playlist favoritesPlaylist = getFavoritesPlaylistWithoutMembers(con);
			if (favoritesPlaylist == null) {
				// Created empty: the song is added below, once.
				if (createNewPlaylist("BlackPlayer Favorites", new int[0], con)) {
					favoritesPlaylist = getFavoritesPlaylistWithoutMembers(con);
					if (favoritesPlaylist == null) {
						return false;
					}
				} else {
					Log.e(tag, "Failed to Create Favorites Playlist");
				}
			}
			if (favoritesPlaylist != null) {
				ContentResolver resolver = con.getContentResolver();
				addToPlaylist(resolver, mediaId, favoritesPlaylist.getId());
				// Listeners are told about the change only after the member insert.
				MusicController.getInstance().notifyFavoritesChanged();
				success = true;

			}
		}

		return success;
	}

	public static Playlist getFavoritesPlaylistWithoutMembers(Context con) {
		if (con == null) {
			return null;
		}
		Playlist favorites = getPlaylistWithoutMembersByExactName(con,
				"BlackPlayer Favorites");

		if (favorites == null) {
			Log.e(tag, "Favorites playlist not found!");
		}

		return favorites;
	}
	
	/**
	 * Returns -1 when the favorites playlist does not exist.
	 */
	public static int getFavoritesPlaylistId(Context con) {
		return idForPlaylistName("BlackPlayer Favorites", con);
	}

	/**
	 * @return A List of Songs in the Favorites playlist, empty list if no songs
	 *         were found.
	 */
	public static List<Song> getFavoriteSongs(Context c) {
		// Null only for a null context. Otherwise the result is a list, possibly empty.
		List<Song> songs;
		if (c == null) {
			songs = null;
		} else {
			int favoritesId = getFavoritesPlaylistId(c);
			// A missing favorites playlist is created empty, so the caller gets an empty list
			// instead of null.
			if (favoritesId == -1) {
				Log.e(tag, "Favorites playlist not found, creating...");
				if (createFavoritesPlaylist(c)) {
					Log.e(tag, "Favorites playlist created.");
				} else {
					Log.e(tag, "Failed to create.");
				}
				songs = new ArrayList<Song>(0);
			} else {
				songs = getSongsForPlaylist(c, favoritesId);
			}
		}
		return songs;
	}

	/**
	 * Creates a new Favorites playlist and removes any previous favorite
	 * lists/playlist.
	 * 
	 * @param c
	 *            A Context for Android
	 * @return boolean for whether the playlist was created successfully or not.
	 */
	private static boolean createFavoritesPlaylist(Context c) {
		// Uses the List overload with an empty list, which replaces any existing playlist of this
		// name with an empty one.
		return PlaylistHelpers.createNewPlaylist("BlackPlayer Favorites",
				new ArrayList<Song>(0), c);

	}

	/**
	 * Removes a song from the favorites playlist.
	 * 
	 * @param mediaId
	 *            The id for the MediaStore entry.
	 * @param con
	 *            A Context for Android
	 * @return A boolean for whether the song was successfully removed or not.
	 */
	public static boolean removeFavorite(int mediaId, Context con) {
		boolean success = false;
		if (con != null) {
			Playlist favoritesPlaylist = PlaylistHelpers
					.getPlaylistWithoutMembersByExactName(con,
							"BlackPlayer Favorites");
			if (favoritesPlaylist == null) {
				Log.e(tag, "Error in removeFavorite, favoritesPlaylist was NULL!");
				BugSenseHandler.sendEvent("Error in removeFavorite, favoritesPlaylist was NULL!");
			} else if(removeFromPlaylist(con.getContentResolver(), mediaId,
					favoritesPlaylist.getId())) {
				
				// Listeners are notified only when at least one row was actually removed.
				MusicController.getInstance().notifyFavoritesChanged();
			
				success = true;
			}
		}
		return success;
	}

	/**
	 * Checks if a song is in the favorites playlist.
	 * 
	 * @param s
	 *            The song to look for in the playlist.
	 * @param con
	 *            A Context for Android.
	 * @return <code>true</code> if the song is in the favorites playlist.
	 */
	public static boolean isFavorite(Song s, Context con) {
		boolean isFavorite = false;
		if (con != null) {
			List<Song> favList = PlaylistHelpers.getFavoriteSongs(con);
			if (favList != null) {
				// Membership uses List.contains, so it depends on how Song defines equals.
				isFavorite = favList.contains(s);
			}
		}

		return isFavorite;
	}

	/**
	 * Reads the users playlists together with the ids of their songs.
	 * 
	 * @param context
	 *            The context for Android
	 * @return A List with the playlists, empty otherwise.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public static List<Playlist> getAllPlaylists(Context context) {

		List<Playlist> tempList;
		if (context == null) {
			tempList = null;
		} else {
			// Every column is requested, and column 0 is read as the playlist id.
			final String[] STAR = { "*" };

			Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			Cursor cursor = context.getContentResolver().query(playlist_uri,
					STAR, null, null, null);
			if (cursor != null) {
				tempList = new ArrayList<Playlist>(cursor.getCount());
				cursor.moveToFirst();

				for (int index = 0; index < cursor.getCount(); index++) {
					Playlist p = new Playlist();

					p.setTitle(cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
					p.setId(cursor.getInt(0));

					Uri newuri = MediaStore.Audio.Playlists.Members
							.getContentUri("external", cursor.getInt(0));
					Cursor mcursor;
					mcursor = context.getContentResolver().query(newuri, STAR,
							null, null, null);
					mcursor.moveToFirst();

					for (int x = 0; x < mcursor.getCount(); x++) {
						int id = mcursor.getInt(0);
						p.addSong(id);
						mcursor.moveToNext();
					}
					mcursor.close();
					tempList.add(p);
					cursor.moveToNext();
				}

				cursor.close();
			} else {
				tempList = new ArrayList<Playlist>();
			}

		}
		return tempList;
	}
	
	public static List<Playlist> getAllPlaylistsWithMembersCount(Context context) {
		List<Playlist> tempList;
		if (context == null) {
			Log.wtf(tag,
					"Context was NULL in getAllPlaylistsWithoutMembers(Context)");
			tempList = null;
		} else {

			String[] playlistSelection = { MediaStore.Audio.Playlists._ID,
					MediaStore.Audio.Playlists.NAME };

			Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			Cursor cursor = context.getContentResolver().query(playlist_uri,
					playlistSelection, null, null, null);
			if (cursor != null) {
				tempList = new ArrayList<Playlist>(cursor.getCount());
				cursor.moveToFirst();
				final String[] STAR = { "_id" };
				
				for (int index = 0; index < cursor.getCount(); index++) {
					final String title = cursor.getString(1);
					// The internal queue and favorites playlists are hidden from the user's
					// playlist list.
					if (!title.equals("BlackPlayer Queue") && !title.equals("BlackPlayer Favorites")) {
						Playlist p = new Playlist();

						p.setTitle(title);
						p.setId(cursor.getInt(0));
						
						Uri newuri = MediaStore.Audio.Playlists.Members
								.getContentUri("external", p.getId());
						
						Cursor mcursor = context.getContentResolver().query(newuri, STAR,
								null, null, null);
						// Only the member count is kept. The members cursor projects just _id to
						// keep the query small.
						p.setCount(mcursor.getCount());
						mcursor.close();
						tempList.add(p);
					}
					
					cursor.moveToNext();
				}

				cursor.close();
			} else {
				tempList = new ArrayList<Playlist>();
			}
		}
		return tempList;
	}
	
	public static List<Playlist> getAllPlaylistsWithoutMembers(Context context) {
		List<Playlist> tempList;
		if (context == null) {
			tempList = null;
			Log.wtf(tag,
					"Context was NULL in getAllPlaylistsWithoutMembers(Context)");
		} else {

			String[] selection = {MediaStore.Audio.Playlists._ID,
					MediaStore.Audio.Playlists.NAME };

			Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			Cursor cursor = context.getContentResolver().query(playlist_uri,
					selection, null, null, null);
			if (cursor != null) {
				tempList = new ArrayList<Playlist>(cursor.getCount());
				cursor.moveToFirst();
				

				for (int index = 0; index < cursor.getCount(); index++) {
					final String name = cursor.getString(1);
					// The same two internal playlists are excluded here as well.
					if (!name.equals("BlackPlayer Queue") && !name.equals("BlackPlayer Favorites")) {
						Playlist p = new Playlist();
						p.setTitle(name);
						p.setId(cursor.getInt(0));
						tempList.add(p);
					}
					cursor.moveToNext();
				}

				cursor.close();
			} else {
				tempList = new ArrayList<Playlist>(0);
			}

		}
		return tempList;
	}
	public static Playlist getPlaylistWithoutMembersByExactName(Context context,
			String findName) {
		Playlist p = null;
		if (context == null) {
			Log.e(tag,
					"Context was NULL in getPlaylistWithoutMembersByExactName(Context)");
			
		} else {
			final String[] playlistArgument = {findName};
			final String[] STAR = { "*" };
			
			Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			Cursor cursor = context.getContentResolver().query(
					playlist_uri, 
					STAR,
					MediaStore.Audio.PlaylistsColumns.NAME
							+ " =?", 
					playlistArgument, 
					null);
			
			if (cursor != null) {
				cursor.moveToFirst();

				final int nameColIndex = cursor
						.getColumnIndex(MediaStore.Audio.Playlists.NAME);

				// If several playlists share the name, the last row wins. Null is returned when
				// there is no match or the context is null.
				for (int index = 0; index < cursor.getCount(); index++) {
					p = new Playlist();
					p.setTitle(cursor.getString(nameColIndex));
					p.setId(cursor.getInt(0));
					cursor.moveToNext();
				}

				cursor.close();
			}

		}
		return p;
	}
	
	private static boolean addSonglistToPlaylist(Context context, int[] mediaStoreId,
			int playlistId) {
		boolean success;
		// Rejects a null id array, a null context, or playlist id -1 before touching the resolver.
		if (mediaStoreId == null || context == null || playlistId == -1) {
			success = false;
			Log.e(tag,
					"int[] mediaStoreId is NULL in addSonglistToPlaylist or Context is null");
		} else {
			
			ContentValues values[] = new ContentValues[mediaStoreId.length];
			ContentResolver resolver = context.getContentResolver();
			// Play order for new members continues after the current highest. The query is sorted
			// by PLAY_ORDER descending, so its first row holds the maximum. If the highest is 7,
			// three ids get 8, 9 and 10. An empty playlist keeps base 1, so its first entry gets
			// 2.
			int base = 1;
			try {
				final String[] cols = new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER };
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
						"external", playlistId);
				Cursor cur = resolver.query(uri, cols, null, null,
						MediaStore.Audio.Playlists.Members.PLAY_ORDER
								+ " DESC ");
				if (cur != null) {
					if (cur.moveToFirst()) {
						base = cur
								.getInt(cur
										.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
					}
					cur.close();
				}
				for (int i = 0; i < mediaStoreId.length; i++) {
					values[i] = new ContentValues();
					values[i].put(
							MediaStore.Audio.Playlists.Members.PLAY_ORDER,
							base + i + 1);
					
					values[i].put(
							MediaStore.Audio.Playlists.Members.AUDIO_ID,
							mediaStoreId[i]);
				}
				resolver.bulkInsert(uri, values);
				success = true;

			} catch (Exception e) {
				BugSenseHandler.sendException(e);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Creates a new playlist.
	 * 
	 * @param name	 The name for the new playlist.
	 * @param mediaIdArray Array with the Songs MediaStore ids or <code>null</code>. 
	 * @param con a Context for Android.
	 * @return boolean for whether a Playlist was created or not.
	 */
	public static boolean createNewPlaylist(String name, int[] mediaIdArray,
			Context con) {
		boolean playlistcreated = false;
		// This only logs. A null context with a non-empty name fails inside the try block and
		// returns false.
		if(con == null || name == null) {
			Log.e(tag, "Error in createNewPlaylist, con == null || name == null");
		}
		try {
			// A null or empty name creates nothing and returns false.
			if (name != null && name.length() > 0) {
				ContentResolver resolver = con.getContentResolver();
				// A playlist with the same name is deleted first, so that the name lookup after
				// the insert resolves to the new playlist. Only the first match is deleted here.
				final int existingPlaylistId = idForPlaylistName(name, con);
				if (existingPlaylistId >= 0) {
					if (!deletePlaylist(con, existingPlaylistId)) {
						Log.e(tag, "Failed to delete playlist: " + name);
					}
				}

				ContentValues values = new ContentValues(3);
				values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
				// Both timestamps are seconds since the epoch, derived from System.currentTimeMillis.
				values.put(MediaStore.Audio.PlaylistsColumns.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				values.put(MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED,
						System.currentTimeMillis() / 1000);

				// insertion of a new record in the Playlists
				Uri newuri = resolver
						.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								values);

				// Without songs, success means the insert returned a Uri. With songs, it means the
				// songs were added.
				if(mediaIdArray == null || mediaIdArray.length == 0) {
					if(newuri != null) {
						playlistcreated = true;
					}
				} else {
					// The new playlist's id is found again by name rather than read from newuri.
					// This only finds the new row because any playlist with the same name was
					// deleted just before.
					playlistcreated = addSonglistToPlaylist(con, mediaIdArray, idForPlaylistName(name, con));
				}
				
				
				
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
		return playlistcreated;
	}

	/**
	 * Creates a new playlist.
	 * 
	 * @param name the name for the playlist.
	 * @param songList a List with Songs to be added to the playlist.
	 * @param con a Context for Android.
	 * @return boolean for whether a Playlist was created or not.
	 */
	public static boolean createNewPlaylist(String name, List<Song> songList,
			Context con) {
		// Starts as true and is only cleared on a failure path.
		boolean playlistcreated = true;
		if (name != null && name.length() > 0) {
			ContentResolver resolver = con.getContentResolver();
			
			int existingPlaylistId = idForPlaylistName(name, con);
			
			// Repeats until no playlist with this name is left, so duplicate names are all removed
			// before the new one is inserted.
			while (existingPlaylistId >= 0) {
				Log.v(tag, "Deleting playlist: " + name + " id: " + existingPlaylistId);

				if (!deletePlaylist(con, existingPlaylistId)) {
					Log.e(tag, "Failed to delete playlist: " + name);

				}
				existingPlaylistId = idForPlaylistName(name, con);

			}

			try {
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
				Uri newuri = resolver
						.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								values);

				// Without songs, success depends only on the insert returning a Uri.
				if(songList != null && !songList.isEmpty()) {
					playlistcreated = addSonglistToPlaylist(con, songList,
							idForPlaylistName(name, con));
				} else {
					Log.i(tag, "Created playlist uri: " + newuri);
					if(newuri == null) {
						playlistcreated = false;
					}
				}
				
			} catch (UnsupportedOperationException e) {
				BugSenseHandler.sendException(e);
				playlistcreated = false;
			}

		} else {
			playlistcreated = false;
		}
		return playlistcreated;
	}

	/**
	 * Get the id of a playlist from the name.
	 * 
	 * @param name The name of the playlist.
	 * @param con A Context for Android.
	 * @return The id of the playlist.
	 */
	public static int idForPlaylistName(String name, Context con) {
		Cursor c = MusicHelpers.query(con,
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Playlists._ID },
				MediaStore.Audio.PlaylistsColumns.NAME + "=?", new String[] {
						name }, MediaStore.Audio.PlaylistsColumns.NAME);
		// -1 means no playlist has this exact name. When several match, the first in name order is
		// used.
		int id = -1;
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * Adds a list of songs to a playlist.
	 * 
	 * @param context
	 *            A context for Android
	 * @param songList
	 *            The list with Songs to add, songList should not be null or
	 *            empty
	 * @param playlistId
	 *            The target playlist ID, LEGAL ID NEVER -1 or 0!
	 * @return boolean for whether the songs were moved successfully
	 */

	public static boolean addSonglistToPlaylist(Context context,
			List<Song> songList, int playlistId) {
		boolean success;
		if (songList == null || songList.isEmpty()) {
			success = false;
			Log.e(tag, "In addSonglistToPlaylist() ");
			Log.e(tag, "songList is NULL or EMPTY");
			Log.e(tag, "songList: " + songList);
		} else if (playlistId == -1 || playlistId == 0 || context == null) {
			success = false;
			Log.e(tag, "In addSonglistToPlaylist() ");
			Log.e(tag,
					"playlistId == -1 || playlistId == 0 || context == null in addSonglistToPlaylist");
			Log.e(tag, "Context: " + context);
			Log.e(tag, "playlistId: " + playlistId);
		} else {

			ContentValues values[] = new ContentValues[songList.size()];
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				success = false;
			} else {
				// The same play order rule as the array overload applies: the highest existing
				// PLAY_ORDER plus i + 1.
				int base = 1;
				final String[] cols = new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER };
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
						"external", playlistId);

				// Falls back to the internal volume only when no external members Uri was built.
				if (uri == null) {
					uri = MediaStore.Audio.Playlists.Members.getContentUri(
							"internal", playlistId);
				}

				Cursor cur = resolver.query(uri, cols, null, null,
						MediaStore.Audio.Playlists.Members.PLAY_ORDER
								+ " DESC ");
				if (cur != null) {
					if (cur.moveToFirst()) {
						base = cur
								.getInt(cur
										.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
					}
					cur.close();
				}

				for (int i = 0; i < songList.size(); i++) {
					values[i] = new ContentValues();
					values[i].put(
							MediaStore.Audio.Playlists.Members.PLAY_ORDER,
							base + i + 1);
					Song song = songList.get(i);
					// Songs that are null or have id 0 or -1 get no AUDIO_ID, but their
					// ContentValues still carry a PLAY_ORDER and are still passed to bulkInsert.
					if (song != null && song.getId() != 0
							&& song.getId() != -1) {
						values[i]
								.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
										song.getId());
					}

				}
				try {
					resolver.bulkInsert(uri, values);
					success = true;
				} catch (Exception e) {
					BugSenseHandler.sendException(e);
					success = false;
				}

			}

		}
		return success;
	}

	/**
	 * Adds a Music File to a playlist.
	 * 
	 * @param resolver
	 *            The ContentResolver to use.
	 * @param audioId
	 *            The Music MediaStoreEntry.
	 * @param playlistId
	 *            The playlist MediaStoreEntry.
	 */
	public static void addToPlaylist( ContentResolver resolver, int audioId,
			int playlistId) {
		// The single new member gets the current highest PLAY_ORDER plus 1, or 2 for an empty
		// playlist.
		int base = 1;
		String[] cols = new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER };
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				playlistId);

		Cursor cur = resolver.query(uri, cols, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC ");
		if (cur != null) {
			if (cur.moveToFirst()) {
				base = cur
						.getInt(cur
								.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
			}
			cur.close();
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + 1);
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
		resolver.insert(uri, values);
	}

	/**
	 * Queue the songs in a playlist quietly.
	 * 
	 * @param c
	 *            A Context for android.
	 * @param id
	 *            The MediaId for the playlist.
	 * @return boolean for whether the content was queued or not.
	 */
	public static boolean queuePlaylistQuite(Context c, int id) {

		final String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };

		Cursor cursor = MusicHelpers.query(c, MediaStore.Audio.Playlists.Members.getContentUri("external", id), ccols, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		if (cursor != null) {
			int[] list = PlaylistHelpers.getSongListForCursor(cursor);
			cursor.close();
			MusicController instance = MusicController.getInstance();
			for (int i = 0; i < list.length; i++) {

				Song song = MusicHelpers.getSongForID(list[i], c);
				if (song != null) {
					instance.addSongQuite(song.getData(), song.getId());
				}
			}
			// True when the playlist had any member rows, even if none of them resolved to a Song.
			return list.length > 0;
		}
		return false;
	}

	/**
	 * Get the songs for a playlist.
	 * 
	 * @param context
	 *            The context for Android.
	 * @param playlist_id
	 *            The playlist to read songs for, may be -1.
	 * @return A list with the songs. If the playlist_id was -1 the list
	 *         will be empty.
	 */
	public static List<Song> getSongsForPlaylist(Context context,
			long playlist_id) {
		List<Song> list;
		// -1 yields an empty list without querying. Member ids that do not resolve to a Song are
		// skipped, so the list can be shorter than the playlist.
		if (playlist_id == -1) {
			list = new ArrayList<Song>();
		} else {
			final String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };

			final Cursor cursor = MusicHelpers.query(context, MediaStore.Audio.Playlists.Members
					.getContentUri("external", playlist_id), ccols, null, null,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER);
			if (cursor != null) {
				list = new ArrayList<Song>(cursor.getCount());
				
				final int[] idList = PlaylistHelpers.getSongListForCursor(cursor);
				cursor.close();
				Song song;
				
				for (int i = 0; i < idList.length; i++) {
					song = MusicHelpers.getSongForID(idList[i], context);
					if (song != null) {
						list.add(song);
					}
				}
			} else {
				list = new ArrayList<Song>();
			}
		}

		return list;

	}

	/**
	 * Reads the audio ids of a cursor and returns them as an array.
	 */
	public static int[] getSongListForCursor(Cursor cursor) {
		int[] list;
		if (cursor == null) {
			list = new int[0];
		} else {
			final int len = cursor.getCount();
			list = new int[len];
			cursor.moveToFirst();
			int colidx;
			try {
				// The cursor may come from a members query, which has AUDIO_ID, or from an audio
				// query, which only has _ID. The fallback lets both work.
				colidx = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
				
			} catch (IllegalArgumentException ex) {
				colidx = cursor
						.getColumnIndexOrThrow(BaseColumns._ID);
			}
			for (int i = 0; i < len; i++) {
				list[i] = cursor.getInt(colidx);
				cursor.moveToNext();
			}
		}
		return list;
	}

	// removes a specific Song instance for a specific Playlist
	public static boolean removeFromPlaylist(ContentResolver resolver,
			int audioId, int playlistId) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				playlistId);
		String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
		String[] whereVal = { Integer.toString(audioId) };
		// This removes every member row with this audio id, so a song added twice is removed
		// entirely. It returns true if at least one row went.
		int numrowsdeleted = resolver.delete(uri, where, whereVal);
		return numrowsdeleted >= 1;
	}

	// removes a playlist
	public static boolean deletePlaylist(Context context, int playlistid) {
		// Members are removed before the playlist row itself. The return value only reflects the
		// second delete.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				playlistid);
		context.getContentResolver().delete(uri, null, null);

		ContentResolver resolver = context.getContentResolver();
		String where = MediaStore.Audio.Playlists._ID + "=?";
		String[] whereVal = { "" + playlistid };

		boolean succed = true;
		try {
			int numrowsdeleted = resolver.delete(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where,
					whereVal);
			// Success means exactly one playlist row was deleted. Zero rows, for an unknown id,
			// counts as failure.
			if (numrowsdeleted != 1) {
				succed = false;
			}
		} catch (IllegalStateException e) {
			Log.e(tag, "Error in deletePlaylist", e);
			BugSenseHandler.sendException(e);
			succed = false;
		}

		return succed;
	}

	/**
	 * Adds a song to a playlist.
	 * 
	 * @param s
	 *            The song to add.
	 * @param p
	 *            The playlist to add to.
	 * @param con
	 *            A Context for Android.
	 * @return boolean for whether the song was added to the playlist.
	 */
	public static boolean addSongToPlaylist(Song s, Playlist p, Context con) {
		ContentResolver resolver = con.getContentResolver();
		addToPlaylist(resolver, s.getId(), p.getId());
		// Always returns true. The insert result is not checked.
		return true;
	}

	/**
	 * Checks if a playlist with a certain name exists.
	 * @param name
	 * NOTE: The name is case sensitive.
	 * @param con
	 * A Context for Android.
	 * @return boolean for whether the playlist exists or not.
	 */
	public static boolean existPlaylistName(String name, Context con) {
		// Uses > 0, so an id of 0 is treated as not existing, like the -1 from a failed lookup.
		return idForPlaylistName(name, con) > 0;
	}

	/**
	 * Queues all songs for a playlist.
	 * 
	 * @param con
	 *            A Context for Android.
	 * @param p
	 *            A Playlist to queue.
	 */
	@Deprecated
	public static void queuePlaylist(Context con, Playlist p) {
		if (con == null || p == null) {
			Log.e(tag, "Error in queuePlaylist, Context or Playlist was invalid.");
		} else {
			MusicController instance = MusicController.getInstance();
			for (Song song : getSongsForPlaylist(con, p.getId())) {
				instance.addSong(song.getData(), song.getId());
			}
		}
		
	}
	
	public static void playPlaylist(Context con, int playlistId) {
		// Ids 0 and -1 are rejected as invalid playlist ids, the same as a null context.
		if (playlistId == 0 || playlistId == -1 || con == null) {
			Log.e(tag ,"Error while playPlaylist()");
		} else {
			final List<Song> songList = getSongsForPlaylist(con, playlistId);
			MusicHelpers.playSongList(con, songList);
		}
	}
	
	public static void queuePlaylist(Context con, int playlistId) {
		// Same rules as playPlaylist, but the songs are queued instead of played.
		if (playlistId == 0 || playlistId == -1 || con == null) {
			Log.e(tag ,"Error while queuePlaylist()");
		} else {
			final List<Song> songList = getSongsForPlaylist(con, playlistId);
			MusicHelpers.queueSongList(con, songList);
		}
	}
	/**
	 * Starts the PlaylistActivity to view detailed playlist
	 * @param p The playlist.
	 * @param con A Context for Android.
	 */
	public static void showPlaylistDetailsActivity(Playlist p, Context con) {
		if (p != null && con != null) {
			final Intent i = new Intent(con, PlaylistActivity.class);
			// The Playlist is passed as an extra under the key "Playlist".
			i.putExtra("Playlist", p);
			con.startActivity(i);
		} else {
			Log.e(tag, "Error while showPlaylistDetailsActivity()");
		}
	}

	public static boolean moveItem(ContentResolver resolver,
			long mPlaylistId, int from, int to) {
		boolean worked = false;
		Uri uri;
		try {
			// The source position is appended to the members path and move=true is set. The target
			// position travels as PLAY_ORDER in the update values.
			uri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", mPlaylistId).buildUpon()
					.appendEncodedPath(String.valueOf(from))
					.appendQueryParameter("move", "true").build();

		final ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, to);
		final int rows = resolver.update(uri, values, null, null);
		// Reports success when the provider updated any row. An unsupported move is reported and
		// yields false.
		worked = rows != 0;
		} catch (UnsupportedOperationException e) {
			BugSenseHandler.sendException(e);
		}
		
		return worked;
	}

}

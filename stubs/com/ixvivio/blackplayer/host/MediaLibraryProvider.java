/*
 * Answers the platform media provider's external-volume audio URIs from a local SQLite database
 * that the app's own code fills, and scans no files. album_id and artist_id are therefore worked
 * out when rows are inserted or updated: one album per title within one folder, one artist per
 * name. Only the fifteen registered paths are matched, and the internal volume is not among them.
 * Any other URI makes query, insert, update and delete throw UnsupportedOperationException.
 */
package com.ixvivio.blackplayer.host;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the phone's media provider (content authority "media"), for running the app on a
 * host without one. It serves the MediaStore audio URIs of the external volume that the app uses:
 * audio/media, albums, artists, genres and their members, playlists and their members (with the
 * "?move=true" reorder) and albumart (rows plus the art files through openFile). Everything lives
 * in SQLite; albums and artists are views over the audio rows, and album_id / artist_id are
 * assigned like a media scan does: one id per distinct album (title in one folder) and per artist.
 * MediaLibrary fills it from a catalogue file.
 */
public class MediaLibraryProvider extends ContentProvider {

	public static final String AUTHORITY = "media";

	private static final String AUDIO_COLUMNS = "title, artist, artist_id, album, album_id, _data, duration, "
			+ "track, date_added, is_music, is_ringtone, is_alarm, is_notification, is_podcast";

	private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6,
			GENRES = 7, GENRES_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10, PLAYLISTS_ID = 11,
			PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBERS_ID = 13, ALBUMART = 14, ALBUMART_ID = 15;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "external/audio/media", MEDIA);
		sMatcher.addURI(AUTHORITY, "external/audio/media/#", MEDIA_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/albums", ALBUMS);
		sMatcher.addURI(AUTHORITY, "external/audio/albums/#", ALBUMS_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/artists", ARTISTS);
		sMatcher.addURI(AUTHORITY, "external/audio/artists/#", ARTISTS_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/genres", GENRES);
		sMatcher.addURI(AUTHORITY, "external/audio/genres/#", GENRES_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/genres/#/members", GENRE_MEMBERS);
		sMatcher.addURI(AUTHORITY, "external/audio/playlists", PLAYLISTS);
		sMatcher.addURI(AUTHORITY, "external/audio/playlists/#", PLAYLISTS_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
		sMatcher.addURI(AUTHORITY, "external/audio/playlists/#/members/#", PLAYLIST_MEMBERS_ID);
		sMatcher.addURI(AUTHORITY, "external/audio/albumart", ALBUMART);
		sMatcher.addURI(AUTHORITY, "external/audio/albumart/#", ALBUMART_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "media_library.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, "
						+ "artist_id INTEGER, album TEXT, album_id INTEGER, _data TEXT, duration INTEGER, "
						+ "track INTEGER, date_added INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, "
						+ "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
				db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))");
				db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
						+ "_data TEXT, date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
				db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER UNIQUE, _data TEXT)");
				// This view gives only _id, album, artist and numsongs. The platform's albums
				// table also has columns such as album_key and album_art, so a projection or sort
				// order naming them fails here with an SQLite error.
				db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, MIN(album) AS album, MIN(artist) AS artist, "
						+ "COUNT(*) AS numsongs FROM audio WHERE is_music != 0 GROUP BY album_id");
				// This view has no artist_key column, unlike the platform's artists table, so a
				// query that sorts or selects by it fails here.
				db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, MIN(artist) AS artist, "
						+ "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
						+ "FROM audio WHERE is_music != 0 GROUP BY artist_id");
				db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, " + AUDIO_COLUMNS
						+ ", audio_id, genre_id FROM audio JOIN audio_genres_map ON audio._id = audio_id");
				db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, audio_id, playlist_id, "
						+ "play_order, " + AUDIO_COLUMNS + " FROM audio_playlists_map JOIN audio ON audio._id = audio_id");
				db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN "
						+ "DELETE FROM audio_genres_map WHERE audio_id = old._id; "
						+ "DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
				db.execSQL("CREATE TRIGGER genres_cleanup AFTER DELETE ON genres BEGIN "
						+ "DELETE FROM audio_genres_map WHERE genre_id = old._id; END");
				db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists BEGIN "
						+ "DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table or view a URI reads, and the restriction its path gives (where, args). */
	private static final class Target {
		String table;
		String where;
		List<String> args = new ArrayList<String>();

		Target(String table) {
			this.table = table;
		}

		Target restrict(String column, String value) {
			where = where == null ? column + " = ?" : where + " AND " + column + " = ?";
			args.add(value);
			return this;
		}

		String where(String selection) {
			if (selection == null || selection.trim().length() == 0) {
				return where;
			}
			return where == null ? selection : where + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			List<String> all = new ArrayList<String>(args);
			if (selectionArgs != null) {
				for (String a : selectionArgs) {
					all.add(a);
				}
			}
			return all.toArray(new String[all.size()]);
		}
	}

	private static Target target(Uri uri, int match) {
		List<String> seg = uri.getPathSegments();
		switch (match) {
		case MEDIA: return new Target("audio");
		case MEDIA_ID: return new Target("audio").restrict("_id", seg.get(3));
		case ALBUMS: return new Target("albums");
		case ALBUMS_ID: return new Target("albums").restrict("_id", seg.get(3));
		case ARTISTS: return new Target("artists");
		case ARTISTS_ID: return new Target("artists").restrict("_id", seg.get(3));
		case GENRES: return new Target("genres");
		case GENRES_ID: return new Target("genres").restrict("_id", seg.get(3));
		case GENRE_MEMBERS: return new Target("genre_members").restrict("genre_id", seg.get(3));
		case PLAYLISTS: return new Target("audio_playlists");
		case PLAYLISTS_ID: return new Target("audio_playlists").restrict("_id", seg.get(3));
		case PLAYLIST_MEMBERS: return new Target("playlist_members").restrict("playlist_id", seg.get(3));
		case PLAYLIST_MEMBERS_ID:
			return new Target("playlist_members").restrict("playlist_id", seg.get(3)).restrict("_id", seg.get(5));
		case ALBUMART: return new Target("album_art");
		case ALBUMART_ID: return new Target("album_art").restrict("album_id", seg.get(3));
		default: throw new UnsupportedOperationException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri, sMatcher.match(uri));
		Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.where(selection),
				t.args(selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, unlike the platform provider, which gives a MIME type for
		// the URIs it serves, such as vnd.android.cursor.dir/audio for the audio list.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initial) {
		int match = sMatcher.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues(initial);
		long id;
		switch (match) {
		case MEDIA:
			if (!values.containsKey("date_added")) {
				values.put("date_added", System.currentTimeMillis() / 1000);
			}
			assignIds(db, values);
			id = db.insert("audio", null, values);
			break;
		case GENRES:
			id = db.insert("genres", null, values);
			break;
		case GENRE_MEMBERS:
			values.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
			id = db.insertWithOnConflict("audio_genres_map", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			break;
		case PLAYLISTS:
			long now = System.currentTimeMillis() / 1000;
			if (!values.containsKey("date_added")) {
				values.put("date_added", now);
			}
			if (!values.containsKey("date_modified")) {
				values.put("date_modified", now);
			}
			id = db.insert("audio_playlists", null, values);
			break;
		case PLAYLIST_MEMBERS:
			values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			id = db.insert("audio_playlists_map", null, values);
			break;
		case ALBUMART:
			// One art row per album: a second insert for the same album is refused (null).
			id = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (id != -1) {
				id = values.getAsLong("album_id");
			}
			break;
		default:
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		if (id == -1) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues initial, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues(initial);
		Target t = target(uri, match);
		int count;
		switch (match) {
		case MEDIA:
		case MEDIA_ID:
			db.beginTransaction();
			try {
				Map<Long, String[]> before = names(db, ids(db, t, "_id", selection, selectionArgs));
				count = db.update("audio", values, t.where(selection), t.args(selectionArgs));
				rescan(db, values, before);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		case GENRES:
		case GENRES_ID:
		case PLAYLISTS:
		case PLAYLISTS_ID:
		case ALBUMART:
		case ALBUMART_ID:
			count = db.update(t.table, values, t.where(selection), t.args(selectionArgs));
			break;
		case PLAYLIST_MEMBERS_ID:
			if ("true".equals(uri.getQueryParameter("move"))) {
				count = move(db, Long.parseLong(uri.getPathSegments().get(3)),
						Integer.parseInt(uri.getPathSegments().get(5)), values.getAsInteger("play_order"));
				break;
			}
			// fall through: a plain update of the member row
		case PLAYLIST_MEMBERS:
			count = updateMap(db, "audio_playlists_map", "_id", ids(db, t, "_id", selection, selectionArgs), values);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Target t = target(uri, match);
		int count;
		switch (match) {
		case GENRE_MEMBERS:
			count = deleteIn(db, "audio_genres_map", "genre_id = ? AND audio_id",
					uri.getPathSegments().get(3), ids(db, t, "_id", selection, selectionArgs));
			break;
		case PLAYLIST_MEMBERS:
		case PLAYLIST_MEMBERS_ID:
			count = deleteIn(db, "audio_playlists_map", "playlist_id = ? AND _id",
					uri.getPathSegments().get(3), ids(db, t, "_id", selection, selectionArgs));
			break;
		case ALBUMS:
		case ALBUMS_ID:
		case ARTISTS:
		case ARTISTS_ID:
			throw new UnsupportedOperationException("Cannot delete from " + uri);
		default:
			count = db.delete(t.table, t.where(selection), t.args(selectionArgs));
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sMatcher.match(uri) != ALBUMART_ID) {
			throw new FileNotFoundException("No file for " + uri);
		}
		Target t = target(uri, ALBUMART_ID);
		Cursor c = mHelper.getReadableDatabase().query(t.table, new String[] { "_data" }, t.where(null),
				t.args(null), null, null, null);
		String path = null;
		if (c.moveToFirst()) {
			path = c.getString(0);
		}
		c.close();
		if (path == null || !new File(path).exists()) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	private void notifyChange(Uri uri) {
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/** The values of one column over the rows a target and selection give. */
	private static List<Long> ids(SQLiteDatabase db, Target t, String column, String selection, String[] selectionArgs) {
		Cursor c = db.query(t.table, new String[] { column }, t.where(selection), t.args(selectionArgs),
				null, null, null);
		List<Long> ids = new ArrayList<Long>(c.getCount());
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	private static int deleteIn(SQLiteDatabase db, String table, String where, String owner, List<Long> ids) {
		int count = 0;
		for (Long id : ids) {
			count += db.delete(table, where + " = ?", new String[] { owner, String.valueOf(id) });
		}
		return count;
	}

	private static int updateMap(SQLiteDatabase db, String table, String column, List<Long> ids, ContentValues values) {
		int count = 0;
		for (Long id : ids) {
			count += db.update(table, values, column + " = ?", new String[] { String.valueOf(id) });
		}
		return count;
	}

	/**
	 * Moves the member at position from (0-based, in play order) of a playlist to position to,
	 * shifting those between. The play_order values the playlist holds are kept, only handed out
	 * again in the new order. Returns the number of members that moved.
	 */
	private static int move(SQLiteDatabase db, long playlist, int from, Integer to) {
		Cursor c = db.query("audio_playlists_map", new String[] { "_id", "play_order" }, "playlist_id = ?",
				new String[] { String.valueOf(playlist) }, null, null, "play_order, _id");
		List<Long> ids = new ArrayList<Long>();
		List<Integer> orders = new ArrayList<Integer>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			orders.add(c.getInt(1));
		}
		c.close();
		if (to == null || from < 0 || to < 0 || from >= ids.size() || to >= ids.size() || from == to) {
			return 0;
		}
		ids.add(to, ids.remove(from));
		db.beginTransaction();
		try {
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				ContentValues v = new ContentValues(1);
				v.put("play_order", orders.get(i));
				db.update("audio_playlists_map", v, "_id = ?", new String[] { String.valueOf(ids.get(i)) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return Math.abs(from - to) + 1;
	}

	private static final String ALBUM_KEY = "IFNULL(album, '') = ? AND "
			+ "rtrim(IFNULL(_data, ''), replace(IFNULL(_data, ''), '/', '')) = ?";
	private static final String ARTIST_KEY = "IFNULL(artist, '') = ?";

	/** Sets album_id and artist_id of a new row the way a scan does, unless the values give them. */
	private static void assignIds(SQLiteDatabase db, ContentValues values) {
		if (values.containsKey("album") && !values.containsKey("album_id")) {
			values.put("album_id", idFor(db, "album_id", ALBUM_KEY, albumKey(values.getAsString("album"),
					values.getAsString("_data")), null));
		}
		if (values.containsKey("artist") && !values.containsKey("artist_id")) {
			values.put("artist_id", idFor(db, "artist_id", ARTIST_KEY, artistKey(values.getAsString("artist")), null));
		}
	}

	/** album, folder, artist, album_id, artist_id of each row, read before an update. */
	private static Map<Long, String[]> names(SQLiteDatabase db, List<Long> rows) {
		Map<Long, String[]> names = new HashMap<Long, String[]>();
		for (Long row : rows) {
			Cursor c = db.query("audio", new String[] { "album", "_data", "artist", "album_id", "artist_id" },
					"_id = ?", new String[] { String.valueOf(row) }, null, null, null);
			if (c.moveToFirst()) {
				names.put(row, new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4) });
			}
			c.close();
		}
		return names;
	}

	/**
	 * After an update of album or artist names, as a rescan would see it: a row whose name did not
	 * change keeps its id; a renamed row joins the album / artist that other rows already have under
	 * the new name, else the renamed rows that share the new name get a new id together.
	 */
	private static void rescan(SQLiteDatabase db, ContentValues values, Map<Long, String[]> before) {
		boolean album = values.containsKey("album") && !values.containsKey("album_id");
		boolean artist = values.containsKey("artist") && !values.containsKey("artist_id");
		if (!album && !artist) {
			return;
		}
		List<Long> rows = new ArrayList<Long>(before.keySet());
		Map<String, Long> given = new HashMap<String, Long>();
		for (Long row : rows) {
			String[] old = before.get(row);
			String[] now = names(db, Collections.singletonList(row)).get(row);
			ContentValues ids = new ContentValues();
			if (album) {
				ids.put("album_id", rescanId(db, "album_id", ALBUM_KEY, albumKey(now[0], now[1]),
						albumKey(old[0], old[1]), old[3], rows, given));
			}
			if (artist) {
				ids.put("artist_id", rescanId(db, "artist_id", ARTIST_KEY, artistKey(now[2]), artistKey(old[2]),
						old[4], rows, given));
			}
			db.update("audio", ids, "_id = ?", new String[] { String.valueOf(row) });
		}
	}

	private static long rescanId(SQLiteDatabase db, String column, String where, String[] key, String[] oldKey,
			String oldId, List<Long> rows, Map<String, Long> given) {
		if (oldId != null && Arrays.equals(key, oldKey)) {
			return Long.parseLong(oldId);
		}
		String name = column + Arrays.toString(key);
		Long id = given.get(name);
		if (id == null) {
			id = idFor(db, column, where, key, rows);
			given.put(name, id);
		}
		return id;
	}

	private static String[] albumKey(String album, String path) {
		return new String[] { album == null ? "" : album, folder(path) };
	}

	private static String[] artistKey(String artist) {
		return new String[] { artist == null ? "" : artist };
	}

	/** The id other rows (not in exclude) have for this name, else the next free one. */
	private static long idFor(SQLiteDatabase db, String column, String where, String[] args, List<Long> exclude) {
		StringBuilder sel = new StringBuilder(where);
		if (exclude != null && !exclude.isEmpty()) {
			sel.append(" AND _id NOT IN (");
			for (int i = 0; i < exclude.size(); i++) {
				sel.append(i == 0 ? "" : ",").append(exclude.get(i).longValue());
			}
			sel.append(")");
		}
		Cursor c = db.query("audio", new String[] { column }, sel.toString(), args, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private static String folder(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash + 1);
	}
}

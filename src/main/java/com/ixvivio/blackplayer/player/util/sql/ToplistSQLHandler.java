/*
 * Keeps per-week play counts of tracks in a SQLite table and builds the current week's most-played
 * list from them. addPlayedTrack looks up the count for the cached week through getTimesPlayed,
 * then either raises it through updateTrackPlayed or inserts a new row with count 1; this
 * update-or-insert step is what keeps one row per media store id and week. getWeekToplist reads
 * the highest counts for that same cached week and turns each id into a Song through MusicHelpers.
 * The week number is read from the calendar when the handler is built and is re-read only inside
 * addPlayedTrack. getInstance shares one handler among callers.
 */
package com.ixvivio.blackplayer.player.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ToplistSQLHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "MostPlayed";

	// Number of added tracks after which the week number is refreshed
	private static final int REFRESH_RATE = 40;
	/**
	 * Counts addPlayedTrack calls since weekNumber was last re-read. When it passes REFRESH_RATE
	 * it goes back to 0.
	 */
	private int tracksAdded = 0;

	// Tracks table name
	private static final String TABLE_TRACKS = "tracks";

	// Tracks Table Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_MEDIASTORE_ID = "mediastoreId";
	private static final String KEY_PLAYEDTIME = "playedTime";
	private static final String KEY_WEEK_NR = "weekNr";

	private String tag = "AristImageSQLite";
	private static ToplistSQLHandler instance;
	/**
	 * Cached week of the year, used for adds, the toplist and deleteTracksNotCurrentWeek. It can
	 * lag behind the real calendar week until the next refresh in addPlayedTrack.
	 */
	private int weekNumber;

	public ToplistSQLHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		weekNumber = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Returns the shared handler, locking only when a new one may be needed. A new handler is
	 * built when none exists or when the cached one's readable database reports closed; it is
	 * built from the application context of c.
	 */
	public static ToplistSQLHandler getInstance(Context c) {
		if (instance == null || !instance.getReadableDatabase().isOpen()) {
			synchronized (ToplistSQLHandler.class) {
				if (instance == null
						|| (!instance.getReadableDatabase().isOpen() && c != null)) {
					instance = new ToplistSQLHandler(c.getApplicationContext());
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is filled automatically as the primary key. Nothing in the schema makes
		// the id/week pair unique.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_TRACKS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_MEDIASTORE_ID + " INTEGER," + KEY_PLAYEDTIME + " INTEGER,"
				+ KEY_WEEK_NR + " INTEGER)";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.i(tag, "onUpgrade oldVersion: " + oldVersion + " newVersion: "
					+ newVersion);
		} catch (SQLException e) {
			BugSenseHandler.sendException(e);
			Log.e(tag, "Error in onUpgrade!", e);
		}

	}

	/**
	 * Get times played for a track in the database
	 * 
	 * @param mediastoreId
	 *            ID of track
	 * @return number of times played - returns -1 if error / no info in
	 *         database
	 */
	public int getTimesPlayed(int mediastoreId) {
		// -1 marks an invalid id here and is also this method's "no data or error" result. A
		// stored count is never below 1.
		if (mediastoreId == -1) {
			Log.e(tag, "Error in getTimesPlayed, invalid mediastoreId");
			return -1;
		}

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db.isOpen() == false)
				return -1;
			// Matches rows from every week. The count returned is taken from the first matching
			// row, so when a track has rows in several weeks it is one week's count and not a
			// total.
			Cursor cursor = db.query(TABLE_TRACKS,
					new String[] { KEY_PLAYEDTIME }, KEY_MEDIASTORE_ID + "=?",
					new String[] { String.valueOf(mediastoreId) }, null, null,
					null, null);
			if (cursor != null)
				cursor.moveToFirst();

			int count = -1;

			// Zero rows means the track was never recorded, so the -1 set above is returned.
			if (cursor.getCount() != 0) {
				count = cursor.getInt(0);
			}

			cursor.close();

			return count;
		} catch (Exception e) {
			Log.e(tag, "Exception when getTimesPlayed", e);
			BugSenseHandler.sendException(e);
			return -1;
		}
	}

	/**
	 * Get times played for a track in the database during a given week
	 * 
	 * @param mediastoreId
	 *            ID of track
	 * @param week
	 *            week number
	 * @return number of times played - returns -1 if error / no info in
	 *         database
	 */
	public int getTimesPlayed(int mediastoreId, int week) {
		if (mediastoreId == -1) {
			Log.e(tag, "Error in getTimesPlayed, invalid mediastoreId");
			return -1;
		}

		// Unlike the one-argument version, this does not check isOpen, and its failure path logs
		// without reporting the exception.
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TRACKS,
					new String[] { KEY_PLAYEDTIME }, KEY_MEDIASTORE_ID
							+ "=? AND " + KEY_WEEK_NR + "=?", new String[] {
							String.valueOf(mediastoreId), String.valueOf(week) },
					null, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();

			int count = -1;

			if (cursor.getCount() != 0) {
				count = cursor.getInt(0);
			}

			cursor.close();

			return count;
		} catch (Exception e) {
			Log.e(tag, "Exception when getTimesPlayed", e);
			return -1;
		}
	}

	/**
	 * Returns up to trackCount songs for the cached week, ordered by play count with the highest
	 * first, because the query passes trackCount as the SQL LIMIT. Ids that MusicHelpers can't
	 * resolve are skipped, so the list can be shorter. For example, trackCount 10 with 3 rows this
	 * week gives at most 3 songs. Returns null for a null context, a closed database or any error.
	 */
	public List<Song> getWeekToplist(int trackCount, Context c) {
		if (c == null) {
			Log.e(tag, "Exception in getWeekToplist, CONTEXT IS NULL");
			return null;
		}
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			if (db.isOpen() == false)
				return null;

			Cursor cursor = db.query(TABLE_TRACKS,
					new String[] { KEY_MEDIASTORE_ID }, KEY_WEEK_NR + "=?",
					new String[] { String.valueOf(weekNumber) }, null, null,
					KEY_PLAYEDTIME + " DESC", String.valueOf(trackCount));
			if (cursor != null)
				cursor.moveToFirst();

			List<Song> toplist = new ArrayList<Song>(cursor.getCount());

			if (cursor.getCount() != 0) {
				do {
					int mediastoreId = cursor.getInt(0);
					Song s = MusicHelpers.getSongForID(mediastoreId, c);
					if (s != null)
						toplist.add(s);
				} while (cursor.moveToNext());
			}

			cursor.close();

			return toplist;
		} catch (IllegalStateException throwaway) {
			// Database was closed, do nothing
			return null;
		} catch (Exception e) {
			Log.e(tag, "Exception in getWeekToplist", e);
			BugSenseHandler.sendException(e);
			return null;
		}
	}

	/**
	 * Synchronized so that reading the count and then writing it happens as one step for this
	 * handler. For example, a stored count of 3 becomes 4; a result of -1, meaning no row or an
	 * error, leads to an insert with count 1.
	 */
	public synchronized boolean addPlayedTrack(int mediaStoreID) {
		tracksAdded++;
		// With REFRESH_RATE 40, calls 1 to 40 keep the old week. The 41st call re-reads the
		// calendar and resets the counter to 0.
		if (tracksAdded > REFRESH_RATE) {
			weekNumber = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			tracksAdded = 0;
		}

		int timesPlayed = getTimesPlayed(mediaStoreID, weekNumber);
		if (timesPlayed > 0) {
			// True only when exactly one row (this id in this week) was updated.
			return (updateTrackPlayed(mediaStoreID, timesPlayed + 1,
					weekNumber) == 1);
		} else {
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db.isOpen() == false)
					return false;

				ContentValues values = new ContentValues();
				values.put(KEY_MEDIASTORE_ID, mediaStoreID);
				values.put(KEY_PLAYEDTIME, 1);
				values.put(KEY_WEEK_NR, weekNumber);

				if (db.insert(TABLE_TRACKS, null, values) == -1) {
					return false;
				} else {
					return true;
				}

			} catch (Exception e) {
				Log.e(tag, "Exception when addPlayedTrack", e);
				BugSenseHandler.sendException(e);
				return false;
			}
		}
	}

	/**
	 * Deletes every row of every week.
	 */
	public void clearHistory() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_TRACKS);
	}

	/**
	 * Get number of Track entries
	 * 
	 * @return count
	 */
	public int getTrackPlayedCount() {
		// Counts rows, not plays. A track played in two weeks counts twice, however often it was
		// played.
		String countQuery = "SELECT  * FROM " + TABLE_TRACKS;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	/**
	 * @param mediaStoreId
	 * @param timesPlayed
	 *            - the new amount of times a song has been played
	 * @return number of tracks updated.
	 */
	public int updateTrackPlayed(int mediaStoreId, int timesPlayed) {
		// With no week filter, this sets the same count on every week's row for this id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PLAYEDTIME, timesPlayed);

		// updating row
		return db.update(TABLE_TRACKS, values, KEY_MEDIASTORE_ID + " = ?",
				new String[] { String.valueOf(mediaStoreId) });
	}

	/**
	 * @param mediaStoreId
	 * @param timesPlayed
	 *            - the new amount of times a song has been played
	 * @param week
	 *            - week number of the entry
	 * @return number of tracks updated.
	 */
	public int updateTrackPlayed(int mediaStoreId, int timesPlayed, int week) {
		// Limits the update to the row for this id and this week, which is the form addPlayedTrack
		// uses.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PLAYEDTIME, timesPlayed);

		// updating row
		return db.update(TABLE_TRACKS, values, KEY_MEDIASTORE_ID
				+ " = ? AND " + KEY_WEEK_NR + " = ?", new String[] {
				String.valueOf(mediaStoreId), String.valueOf(week) });
	}

	public boolean deleteTrackPlayed(int mediaStoreId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// True when at least one row, from any week, was removed.
		return (db.delete(TABLE_TRACKS, KEY_MEDIASTORE_ID + " = ?",
				new String[] { String.valueOf(mediaStoreId) }) > 0);
	}

	public boolean deleteTracksPlayedNotForWeek(int week) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Keeps only the rows of the given week and removes all the others.
		return (db.delete(TABLE_TRACKS, KEY_WEEK_NR + " != ?",
				new String[] { String.valueOf(week) }) > 0);
	}

	public boolean deleteTracksNotCurrentWeek() {
		// Uses the cached weekNumber, so it keeps whichever week was last read by the constructor
		// or by addPlayedTrack.
		return deleteTracksPlayedNotForWeek(weekNumber);
	}
}

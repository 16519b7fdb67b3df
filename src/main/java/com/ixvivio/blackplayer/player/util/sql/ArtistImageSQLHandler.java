/*
 * Stores artist image records in a SQLite table: a title, a local file path, a remote URL, a
 * high-resolution URL, a summary and a small local path, under an id that SQLite assigns on
 * insert. Records are added and updated from ArtistImage objects and read back by title, by id or
 * all at once, in the column order that onCreate defines. Only table rows are read or changed; no
 * image files are opened or deleted here, and no instance is shared between callers.
 */
package com.ixvivio.blackplayer.player.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvivio.blackplayer.player.util.ArtistImage;

import java.util.ArrayList;
import java.util.List;

public class ArtistImageSQLHandler extends SQLiteOpenHelper {

	private String tag = "AristImageSQLite";
	/**
	 * Version 3 schema; onUpgrade adds the columns that databases created at versions 1 and 2
	 * lack.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "ArtistImages";

	private static final String TABLE_IMAGES = "images";

	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "photo_title";
	private static final String KEY_LOCALURL = "photo_local_url";
	private static final String KEY_URL = "photo_url";
	private static final String KEY_HIGHRESURL = "photo_high_res_url";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_LOCALURL_SMALL = "photo_local_url_small";

	public ArtistImageSQLHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// New installs get all seven columns at once, so onUpgrade runs only for databases created
		// at an older version.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_LOCALURL + " TEXT," + KEY_URL + " TEXT,"
				+ KEY_HIGHRESURL + " TEXT," + KEY_SUMMARY + " TEXT,"
				+ KEY_LOCALURL_SMALL  +" TEXT"
				+ ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Log.i(tag, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
			// Only the three exact version pairs below are handled. Each ALTER appends columns in
			// the same order that onCreate declares them, which keeps the index-based reads of
			// SELECT * aligned. An SQLException is logged and the remaining steps are skipped.
			if (oldVersion == 1 && newVersion == 2) {
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_HIGHRESURL
						+ " TEXT;");
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_SUMMARY
						+ " TEXT;");
			}
			if (oldVersion == 1 && newVersion == 3) {
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_HIGHRESURL
						+ " TEXT;");
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_SUMMARY
						+ " TEXT;");
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_LOCALURL_SMALL
						+ " TEXT;");
			}
			if (oldVersion == 2 && newVersion == 3) {
				db.execSQL("ALTER TABLE "
						+ TABLE_IMAGES + " ADD COLUMN " + KEY_LOCALURL_SMALL
						+ " TEXT;");
			}
		} catch (SQLException e) {
			Log.e(tag, "Error in onUpgrade!", e);
			
		}
	}

	/**
	 * Inserts a new row without an id, so SQLite assigns one; duplicate titles are not checked,
	 * and any exception, including one from a null argument, is only logged.
	 */
	public void addArtistImage(ArtistImage singleImage) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_TITLE, singleImage.getTitle());
			values.put(KEY_LOCALURL, singleImage.getLocalURL());
			values.put(KEY_URL, singleImage.getURL());
			values.put(KEY_HIGHRESURL, singleImage.getHighResUrl());
			values.put(KEY_SUMMARY, singleImage.getSummary());
			values.put(KEY_LOCALURL_SMALL, singleImage.getLocalUrlSmall());
			// Inserting Row

			db.insert(TABLE_IMAGES, null, values);
		} catch (Exception e) {
			Log.e(tag, "Exception when searching for artist-images", e);
		}

	}

	/**
	 * Returns null for a null or empty title, when no row matches, or on an exception; when
	 * several rows share the title, the first row the query returns is used.
	 */
	public ArtistImage getArtistImage(String title) {
		ArtistImage artistImage = null;
		if (title == null || title.length() == 0) {
			Log.e(tag, "Error in getARtistImage, invalid title");
			return artistImage;
		}
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_IMAGES,
					new String[] { KEY_ID, KEY_TITLE, KEY_LOCALURL, KEY_URL,
							KEY_HIGHRESURL, KEY_SUMMARY, KEY_LOCALURL_SMALL },
							KEY_TITLE + "=?", new String[] { title }, null,
							null, null, null);
			if (cursor != null)
				cursor.moveToFirst();

			if (cursor.getCount() != 0) {
				// Columns 0 to 5 go to the constructor in query order, and the small path is set
				// separately.
				artistImage = new ArtistImage(cursor.getInt(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5));
				artistImage.setLocalUrlSmall(cursor.getString(6));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(tag, "Exception when searching for artist-images", e);
		}
		return artistImage;
	}

	/**
	 * Unlike the title lookup, this reads the cursor without checking the row count or catching
	 * exceptions, so a row with this id is expected to exist.
	 */
	public ArtistImage getArtistImage(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
				TABLE_IMAGES,
				new String[] { KEY_ID, KEY_TITLE, KEY_LOCALURL, KEY_URL, KEY_HIGHRESURL,
						KEY_SUMMARY, KEY_LOCALURL_SMALL }, KEY_ID + "=?",
						new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		ArtistImage artistImage = new ArtistImage(cursor.getInt(0),
				cursor.getString(1), cursor.getString(2), cursor.getString(3),
				cursor.getString(4), cursor.getString(5));
		artistImage.setLocalUrlSmall(cursor.getString(6));
		cursor.close();
		return artistImage;
	}

	public void removeAllArtistImages() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Clears the table; the local files named in the rows stay in place.
		db.execSQL("DELETE FROM " + TABLE_IMAGES);
	}

	public List<ArtistImage> getAllArtistImages() {
		List<ArtistImage> artistImageList = new ArrayList<ArtistImage>();
		// SELECT * is read by index, so this relies on the table's column order matching onCreate.
		String selectQuery = "SELECT  * FROM " + TABLE_IMAGES;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ArtistImage artistImage = new ArtistImage(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5));
				artistImage.setLocalUrlSmall(cursor.getString(6));

				artistImageList.add(artistImage);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return artistImageList;
	}

	/**
	 * Counts by fetching every row and reading the cursor's size.
	 */
	public int getArtistImageCount() {
		String countQuery = "SELECT  * FROM " + TABLE_IMAGES;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Changes only the local path, remote URL and small local path of the row with this id; title,
	 * high-resolution URL and summary stay as they are. Returns the number of rows updated, which
	 * is 0 when the id is unknown.
	 */
	public int updateArtistImage(ArtistImage artistImage) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_LOCALURL, artistImage.getLocalURL());
		values.put(KEY_URL, artistImage.getURL());
		values.put(KEY_LOCALURL_SMALL, artistImage.getLocalUrlSmall());

		return db.update(TABLE_IMAGES, values, KEY_ID + " = ?",
				new String[] { String.valueOf(artistImage.getID()) });
	}

	/**
	 * Deletes only the row whose id matches the image's id; other rows with the same title remain.
	 */
	public void deleteContact(ArtistImage artistImage) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_IMAGES, KEY_ID + " = ?",
				new String[] { String.valueOf(artistImage.getID()) });

	}
}

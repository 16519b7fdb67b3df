/*
 * Keeps downscaled album artwork as JPEG files in the app's external cache directory and records
 * their paths in a SQLite table keyed by MediaStore album id, with one grid path and one small
 * path per row. The save methods first write a bitmap to a new file through dumpBitmapToFile. They
 * then look up the album's row, delete the files that row pointed to and update it, or insert a
 * row if none exists. The getters read a path back and decode the file with the shared RGB_565
 * options. Methods that write files or rows lock on the static sOptions object; the getters and
 * the count do not take that lock, and callers normally reach the class through getInstance.
 */
package com.ixvivio.blackplayer.player.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;

import java.io.File;
import java.io.FileOutputStream;

public class AlbumArtworkSQLHandler extends SQLiteOpenHelper {

	/**
	 * Shared handler returned by getInstance; it is replaced when its database is found closed.
	 */
	private static AlbumArtworkSQLHandler instance;

	/**
	 * Directory prefix for dumped images, ending in a separator, so a file path is basePath
	 * followed by a numeric name.
	 */
	private final String basePath;

	private String tag = "AlbumSQL";
	/**
	 * Default small and grid artwork; createResizedImages only uses their bitmap sizes as target
	 * dimensions.
	 */
	private BitmapDrawable defaultSmallArt;
	private BitmapDrawable defaultGridArt;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "AlbumArtworkImages";
    /**
     * Decode options used by both getters; the same object is also the lock for every method that
     * writes files or rows.
     */
    private static final BitmapFactory.Options sOptions;

	private static final String TABLE_ALBUMTHUMBS = "artworkimages";

	private static final String KEY_ID = "id";
	private static final String KEY_MEDIASTORE_ALBUM_ID = "mediastorealbumId";
	private static final String KEY_GRID_PATH = "gridpath";
	private static final String KEY_SMALL_PATH = "smallpath";

    static {
        // RGB_565 takes two bytes per pixel and has no alpha, half the memory of ARGB_8888, and
        // JPEG files carry no alpha to lose.
        sOptions = new BitmapFactory.Options();
        sOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

	/**
	 * Double-checked lazy creation: the outer test avoids locking when an open instance exists,
	 * and the inner test stops two threads that both passed it from building two handlers. If c is
	 * null when a new instance is needed, nothing is created and the current field value is
	 * returned, which may be null or a handler whose database is closed. The helper is built with
	 * the application context rather than the caller's context.
	 */
	public static AlbumArtworkSQLHandler getInstance(Context c) {
		if (instance == null || !instance.getReadableDatabase().isOpen()) {
			synchronized (AlbumArtworkSQLHandler.class) {
				if (instance == null || !instance.getReadableDatabase().isOpen()) {
					if (c != null)
						instance = new AlbumArtworkSQLHandler(c.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public AlbumArtworkSQLHandler(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
		defaultSmallArt = SharedImageResources.getInstance().getAlbumSmall(c);
		defaultGridArt = SharedImageResources.getInstance().getAlbumGrid(c);

		// The separator is appended once here so that every path built later is plain
		// concatenation.
		basePath = c.getExternalCacheDir() + File.separator;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is an INTEGER PRIMARY KEY, so SQLite fills it on insert; the album id column has no
		// uniqueness constraint, so the save methods keep one row per album by looking the row up
		// before inserting.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_ALBUMTHUMBS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_MEDIASTORE_ALBUM_ID + " INTEGER," + KEY_GRID_PATH
				+ " TEXT," + KEY_SMALL_PATH + " TEXT" + ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Only logs; at version 1 there is no schema change to apply.
			Log.i(tag, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
		} catch (SQLException e) {
			BugSenseHandler.sendException(e);
			Log.e(tag, "Error in onUpgrade!", e);

		}
	}

	/** Delete all stored Artwork */
	public boolean deleteAllImages() {
		// Deletes every referenced file, grid path then small path, and only then empties the
		// table; an exception at any point returns false and leaves the rows in place even if some
		// files were already deleted.
		synchronized (sOptions) {
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor cursor = db.query(TABLE_ALBUMTHUMBS, new String[] {
						KEY_GRID_PATH, KEY_SMALL_PATH }, null, null, null,
						null, null, null);

				if (cursor != null)
					cursor.moveToFirst();

				// A row can hold a null path when only one size was saved, which is why each
				// column is checked separately.
				if (cursor.getCount() != 0) {
					do {
						String path = cursor.getString(0);
						if (path != null) {
							File imageFile = new File(path);
							imageFile.delete();
						}
						path = cursor.getString(1);
						if (path != null) {
							File imageFile = new File(path);
							imageFile.delete();
						}

					} while (cursor.moveToNext());
				}
				cursor.close();
				db.execSQL("DELETE FROM " + TABLE_ALBUMTHUMBS);

				return true;
			} catch (Exception e) {
				Log.e(tag, "Error when deleteAllImages", e);
				return false;
			}
		}
	}

	/**
	 * Get the number of stored album artwork rows
	 */
	public int getAlbumArtworkCount() {
		// Counts by selecting every row and reading the cursor's row count.
		String countQuery = "SELECT  * FROM " + TABLE_ALBUMTHUMBS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/** Save small artwork for album.
	 * This will overwrite the previous bitmap if it exists for the Album.*/
	public boolean saveSmallImage(int mediastorealbumId, Bitmap smallImage) {
		boolean succesful = false;
		// An album id of -1 or a null or recycled bitmap is rejected before any file is written;
		// these cases log and return false.
		if (mediastorealbumId != -1 && smallImage != null && !smallImage.isRecycled()) {
			try {
				synchronized (sOptions) {
					String localUrl;
					// The new file is written before the database is touched, so the old file is
					// deleted only once a replacement exists.
					localUrl = dumpBitmapToFile(smallImage);
					if (localUrl == null) {
						Log.e(tag, "Error in dumpBitmapToFile with small bitmap");
						return false;
					} else {
						SQLiteDatabase db = getWritableDatabase();
						Cursor cursor = db.query(
								TABLE_ALBUMTHUMBS,
								new String[] { KEY_ID, KEY_SMALL_PATH }
								, KEY_MEDIASTORE_ALBUM_ID + "=?", 
								new String[] { String.valueOf(mediastorealbumId) },
								null, null, null, null);
						if (cursor != null)
							cursor.moveToFirst();

						// Only the first matching row is updated: its old small file is deleted
						// and only the small path changes, so a grid path in that row is kept.
						if (cursor.getCount() != 0) {
							int oldId = cursor.getInt(0);
							String oldPath = cursor.getString(1);
							if (oldPath != null) {
								File temp = new File(oldPath);
								temp.delete();
							}
							cursor.close();

							ContentValues values = new ContentValues();
							values.put(KEY_SMALL_PATH, localUrl);

							int result = db.update(TABLE_ALBUMTHUMBS, values,
									KEY_ID + " =?",
									new String[] { String.valueOf(oldId) });
							succesful = result > 0;
						} else {
							// With no row yet, one is inserted with the grid path left null, so
							// getGridBitmap returns null for this album until a grid image is
							// saved.
							cursor.close();
							ContentValues values = new ContentValues();
							values.put(KEY_MEDIASTORE_ALBUM_ID, mediastorealbumId);
							values.put(KEY_SMALL_PATH, localUrl);
							long id = db.insert(TABLE_ALBUMTHUMBS, null, values);
							if (id != -1)
								succesful = true; 
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, "Error when createResizedImages", e);
				BugSenseHandler.sendException(e);
			}
		} else {
			Log.e(tag, "Error in createResizedImages, INPUT was invalid!!");
		}
		return succesful;
	}

	/** Save grid artwork for album.
	 * This will overwrite the previous bitmap if it exists for the Album.*/
	public boolean saveGridImage(int mediastorealbumId, Bitmap gridImage) {
		boolean succesful = false;
		// Mirrors saveSmallImage, but writes and replaces the grid path column and leaves the
		// small path untouched.
		if (mediastorealbumId != -1 && gridImage != null && !gridImage.isRecycled()) {
			try {
				synchronized (sOptions) {
					String localUrl;
					localUrl = dumpBitmapToFile(gridImage);
					if (localUrl == null) {
						Log.e(tag, "Error in dumpBitmapToFile with small bitmap");
						return false;
					} else {
						SQLiteDatabase db = getWritableDatabase();
						Cursor cursor = db.query(
								TABLE_ALBUMTHUMBS,
								new String[] { KEY_ID, KEY_GRID_PATH }
								, KEY_MEDIASTORE_ALBUM_ID + "=?", 
								new String[] { String.valueOf(mediastorealbumId) },
								null, null, null, null);
						if (cursor != null)
							cursor.moveToFirst();

						if (cursor.getCount() != 0) {
							int oldId = cursor.getInt(0);
							String oldPath = cursor.getString(1);
							if (oldPath != null) {
								File temp = new File(oldPath);
								temp.delete();
							}
							cursor.close();

							ContentValues values = new ContentValues();
							values.put(KEY_GRID_PATH, localUrl);

							int result = db.update(TABLE_ALBUMTHUMBS, values,
									KEY_ID + " =?",
									new String[] { String.valueOf(oldId) });
							succesful = result > 0;
						} else {
							cursor.close();
							ContentValues values = new ContentValues();
							values.put(KEY_MEDIASTORE_ALBUM_ID, mediastorealbumId);
							values.put(KEY_GRID_PATH, localUrl);
							long id = db.insert(TABLE_ALBUMTHUMBS, null, values);
							if (id != -1) {
								succesful = true;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, "Error when createResizedImages", e);
				BugSenseHandler.sendException(e);
			}
		} else {
			Log.e(tag, "Error in createResizedImages, INPUT was invalid!!");
		}
		return succesful;
	}

	/**
	 * Saves new resized versions of artwork associated with Album-object for
	 * retrieval later on.
	 */
	public boolean createResizedImages(Album album, Bitmap origImage) {
		// Needs a non-null album whose id is not -1 and a live original bitmap; otherwise it logs
		// and returns false.
		if (album != null && album.getId() != -1 && origImage != null && !origImage.isRecycled()) {
			try {
				synchronized (sOptions) {
					String largeUrl;
					String smallUrl;

					// Target sizes come from the default artwork, and aspect ratio is not kept.
					// For example, with a 300x300 default grid and a 100x100 default small image,
					// a 1000x800 original becomes 300x300 and then 100x100.
					Bitmap defaultArtwork = defaultGridArt.getBitmap();
					int width = defaultArtwork.getWidth();
					int height = defaultArtwork.getHeight();

					Bitmap largeImage = Bitmap.createScaledBitmap(origImage,
							width, height, true);
					defaultArtwork = null;
					// If this write fails, the method returns false and makes no database change.
					largeUrl = dumpBitmapToFile(largeImage);
					if (largeUrl == null) {
						Log.e(tag,
								"Error in dumpBitmapToFile with Grid bitmap");
						return false;
					}

					defaultArtwork = defaultSmallArt.getBitmap();
					width = defaultArtwork.getWidth();
					height = defaultArtwork.getHeight();

					// The small image is scaled from the grid image rather than from the original,
					// so the second scale works on the smaller source.
					Bitmap smallImage = Bitmap.createScaledBitmap(largeImage,
							width, height, true);
					defaultArtwork = null;
					largeImage = null;
					smallUrl = dumpBitmapToFile(smallImage);
					if (smallUrl == null) {
						Log.e(tag,
								"Error in dumpBitmapToFile with small bitmap");
						return false;
					} else {
						SQLiteDatabase db = getWritableDatabase();
						Cursor cursor = db.query(
								TABLE_ALBUMTHUMBS,
								new String[] { KEY_ID, KEY_GRID_PATH, KEY_SMALL_PATH }
								, KEY_MEDIASTORE_ALBUM_ID + "=?", 
								new String[] { String.valueOf(album.getId()) },
								null, null, null, null);
						if (cursor != null)
							cursor.moveToFirst();

						boolean succesful;
						// For an existing row, both old files are deleted, each in its own try so
						// a failure on the grid file does not stop deletion of the small file, and
						// then both new paths are written.
						if (cursor.getCount() != 0) {
							int id = cursor.getInt(0);
							// Delete gridImage if it exists
							try {
								String oldPath = cursor.getString(1);
								if (oldPath != null) {
									File temp = new File(oldPath);
									temp.delete();
								}
							} catch (Exception e) {
							}
							// Delete smallImage if it exists
							try {
								String oldPath = cursor.getString(2);
								if (oldPath != null) {
									File temp = new File(oldPath);
									temp.delete();
								}
							} catch (Exception e) {
							}
							cursor.close();

							ContentValues values = new ContentValues();
							values.put(KEY_MEDIASTORE_ALBUM_ID, album.getId());
							values.put(KEY_GRID_PATH, largeUrl);
							values.put(KEY_SMALL_PATH, smallUrl);

							int result = db.update(TABLE_ALBUMTHUMBS, values,
									KEY_ID + " =?",
									new String[] { String.valueOf(id) });
							if (result > 0) {
								succesful = true;
							} else {
								succesful = false;
							}
						} else {
							cursor.close();
							ContentValues values = new ContentValues();
							values.put(KEY_MEDIASTORE_ALBUM_ID, album.getId());
							values.put(KEY_GRID_PATH, largeUrl);
							values.put(KEY_SMALL_PATH, smallUrl);
							long id = db.insert(TABLE_ALBUMTHUMBS, null, values);
							if (id != -1) {
								succesful = true;
							} else {
								succesful = false;
							}
						}
						// Grouped albums are processed only after the main album was stored. Each
						// one gets a row pointing at the same two files, and their update or
						// insert results do not affect the return value.
						if (succesful && album.getGroupedAlbums() != null && !album.getGroupedAlbums().isEmpty()) {
							for (Album alb : album.getGroupedAlbums()) {
								// Null entries in the group are skipped.
								if (alb == null) continue;

								cursor = db.query(
										TABLE_ALBUMTHUMBS,
										new String[] { KEY_ID, KEY_GRID_PATH, KEY_SMALL_PATH }
										, KEY_MEDIASTORE_ALBUM_ID + "=?", 
										new String[] { String.valueOf(alb.getId()) },
										null, null, null, null);
								if (cursor != null)
									cursor.moveToFirst();

								if (cursor.getCount() != 0) {
									int id = cursor.getInt(0);
									// Delete gridImage if it exists
									try {
										String oldPath = cursor.getString(1);
										if (oldPath != null) {
											File temp = new File(oldPath);
											temp.delete();
										}
									} catch (Exception e) {
									}
									// Delete smallImage if it exists
									try {
										String oldPath = cursor.getString(2);
										if (oldPath != null) {
											File temp = new File(oldPath);
											temp.delete();
										}
									} catch (Exception e) {
									}
									cursor.close();

									ContentValues values = new ContentValues();
									values.put(KEY_MEDIASTORE_ALBUM_ID, alb.getId());
									values.put(KEY_GRID_PATH, largeUrl);
									values.put(KEY_SMALL_PATH, smallUrl);

									db.update(TABLE_ALBUMTHUMBS, values,
											KEY_ID + " =?",
											new String[] { String.valueOf(id) });
								} else {
									cursor.close();
									ContentValues values = new ContentValues();
									values.put(KEY_MEDIASTORE_ALBUM_ID, alb.getId());
									values.put(KEY_GRID_PATH, largeUrl);
									values.put(KEY_SMALL_PATH, smallUrl);

									db.insert(TABLE_ALBUMTHUMBS, null, values);
								}
							}
						}
						return succesful;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a failed scale or a database error, is logged and
				// reported, and the method then ends in the false return below.
				Log.e(tag, "Error when createResizedImages", e);
				BugSenseHandler.sendException(e);
			}
		} else {
			Log.e(tag, "Error in createResizedImages, INPUT was invalid!!");
		}
		return false;
	}

	/** Deletes a album from the database */
	public boolean deleteAlbumImage(int mediastoreAlbumId) {
		// Deletes the image files of the rows for this album, then the rows themselves; returns
		// true only when at least one row was removed, and false on any exception.
		synchronized (sOptions) {
			boolean succesful;
			try {
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.query(
						TABLE_ALBUMTHUMBS,
						new String[] { KEY_GRID_PATH, KEY_SMALL_PATH }
						, KEY_MEDIASTORE_ALBUM_ID + "=?", 
						new String[] { String.valueOf(mediastoreAlbumId) },
						null, null, null, null);

				if (cursor != null)
					cursor.moveToFirst();

				if (cursor.getCount() != 0) {
					do {
						Log.e(tag, "Deleted old row for albumid "
								+ mediastoreAlbumId);
						String path = cursor.getString(0);
						File imageFile;
						if (path != null) {
							imageFile = new File(path);
							imageFile.delete();
						}
						path = cursor.getString(1);
						if (path != null) {
							imageFile = new File(path);
							imageFile.delete();
						}
						cursor.close();

					} while (cursor.moveToNext());

				}
				// Rows are deleted by album id, so all rows for that album are removed.
				int result = db.delete(TABLE_ALBUMTHUMBS, KEY_MEDIASTORE_ALBUM_ID
						+ " = ?", new String[] { String.valueOf(mediastoreAlbumId) });
				if (result > 0) {
					succesful = true;
				} else {
					succesful = false;
				}
			} catch (Exception e) {
				succesful = false;
			}
			return succesful;
		}
	}

	/**
	 * @param mediastorealbumId MediaStoreAlbumID
	 * @return Return the album grid artwork as Bitmap if available.
	 */
	public Bitmap getGridBitmap(int mediastorealbumId) { 
		// Returns null when there is no row, when the stored path is null, or when the file can't
		// be decoded; exceptions are logged and also give null. This read does not take the
		// sOptions lock that the writers hold.
		Bitmap result = null;
		String path;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(
					TABLE_ALBUMTHUMBS,

					new String[] { KEY_GRID_PATH }
					, KEY_MEDIASTORE_ALBUM_ID + "=?", 
					new String[] { String.valueOf(mediastorealbumId) },

					null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() != 0) {
					path = cursor.getString(0);
					cursor.close();
					if (path != null)
						result = BitmapFactory.decodeFile(path, sOptions);
				} else {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Exception when getTimesPlayed", e);
		}
		return result;
	}

	/**
	 * @param mediastorealbumId MediaStoreAlbum ID
	 * @return Return the album small artwork as Bitmap if available.
	 */
	public Bitmap getSmallBitmap(int mediastorealbumId) {
		// Same lookup as getGridBitmap, but it reads the small path column.
		Bitmap result = null;
		String path;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_ALBUMTHUMBS,
					new String[] { KEY_SMALL_PATH }
					, KEY_MEDIASTORE_ALBUM_ID + "=?", 
					new String[] { String.valueOf(mediastorealbumId) },
					null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() != 0) {
					path = cursor.getString(0);
					cursor.close();
					if (path != null) 
						result = BitmapFactory.decodeFile(path, sOptions);
				} else {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Exception when getTimesPlayed", e);
		}
		return result;
	}

	/**
	 * @return Bitmap-object file-path from local dump, NULL if there was an
	 *         error.
	 */
	private String dumpBitmapToFile(Bitmap bmp) {
		// A null or recycled bitmap can't be compressed, so it yields null.
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		// The file name is the current time in milliseconds, raised past any existing file, with
		// no extension, for example basePath + "123456789".
		long name = System.currentTimeMillis();
		while (new File(basePath + name).exists())
			name++;
		String localUrl = basePath + name;

		try {
			FileOutputStream out = new FileOutputStream(localUrl);
			// Writes JPEG at quality 85 out of 100; when compress returns false or any exception
			// occurs, null is returned, so every caller stops before touching the database.
			boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			if (!compressed) {
				out.close();
				out = null;
				Log.e(tag, "Error while dumpBitmapToFile, url: " + localUrl);
				localUrl = null;
			} else {
				out.close();
			}
		} catch (Exception e) {
			Log.e(tag, "Error while dumpBitmapToFile, url: " + localUrl, e);
			localUrl = null;
		}
		return localUrl;
	}
}

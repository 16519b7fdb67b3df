package com.ixvivio.blackplayer.player.util.deprecated.lastfm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling the database of articles, categories and countries.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "SystembolagArtiklar";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every table, so all
	 * stored rows are lost on a version bump.
	 */
	private static final int DATABASE_VERSION = 9;

	private static final String TABLE_ITEMS = "artiklar";
	private static final String TABLE_CATEGORY = "kategorier";
	private static final String TABLE_COUNTRY = "lander";

	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "namn";
	private static final String KEY_ALC = "Alkoholhalt";
	private static final String KEY_PACKAGE = "Forpackning";
	private static final String KEY_PRODUCER = "Producent";
	private static final String KEY_PRICE = "Prisinklmoms";
	private static final String KEY_VOLUME = "Volymiml";
	private static final String KEY_PPL = "PrisPerLiter";
	private static final String KEY_COUNTRY = "Ursprunglandnamn";
	private static final String KEY_APK = "apk";
	private static final String KEY_CATEGORY = "Varugrupp";

	/**
	 * Constructor needed for database
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except id is TEXT, including price, volume and alcohol, so SQL comparisons
		// on them are string comparisons.
		String CREATE_ITEMS_TABLE = "CREATE TABLE " + TABLE_ITEMS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_PRICE + " TEXT," + KEY_ALC + " TEXT," + KEY_PACKAGE
				+ " TEXT," + KEY_VOLUME + " TEXT," + KEY_PPL + " TEXT,"
				+ KEY_COUNTRY + " TEXT," + KEY_CATEGORY + " TEXT,"
				+ KEY_PRODUCER + " TEXT," + KEY_APK + " TEXT" + ")";

		db.execSQL(CREATE_ITEMS_TABLE);

		String CREATE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_CATEGORY + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT" + ")";

		db.execSQL(CREATE_CATEGORY_TABLE);

		String CREATE_COUNTRY_TABLE = "CREATE TABLE " + TABLE_COUNTRY + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT" + ")";

		db.execSQL(CREATE_COUNTRY_TABLE);

		// SQLiteOpenHelper also records the version once onCreate returns; setting it here repeats
		// that.
		db.setVersion(DATABASE_VERSION);
	}

	/**
	 * No data is migrated: all three tables are dropped and recreated whatever oldVersion and
	 * newVersion are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Clears entire database on categories, countries and articles.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Reset all tables

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);

		// This schema repeats the one in onCreate; a column added in one place must be added in
		// the other or the tables will differ after a clear.
		String CREATE_ITEMS_TABLE = "CREATE TABLE " + TABLE_ITEMS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_PRICE + " TEXT," + KEY_ALC + " TEXT," + KEY_PACKAGE
				+ " TEXT," + KEY_VOLUME + " TEXT," + KEY_PPL + " TEXT,"
				+ KEY_COUNTRY + " TEXT," + KEY_CATEGORY + " TEXT,"
				+ KEY_PRODUCER + " TEXT," + KEY_APK + " TEXT" + ")";

		db.execSQL(CREATE_ITEMS_TABLE);

		String CREATE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_CATEGORY + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT" + ")";

		db.execSQL(CREATE_CATEGORY_TABLE);

		String CREATE_COUNTRY_TABLE = "CREATE TABLE " + TABLE_COUNTRY + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT" + ")";

		db.execSQL(CREATE_COUNTRY_TABLE);
		// Closes the shared connection; later calls reopen it through getWritableDatabase.
		db.close();
	}

	/**
	 * Adds a List of Articles to database. The list is added in one
	 * Transaction. Transaction is started in beginning of runnig this method
	 * and ended in end of method.
	 * 
	 * @param dataList
	 */
	public void addArtistMetas(List<ArtistMeta> dataList) {
		Log.i("Alkohol+", "Inserting " + dataList.size()
				+ " articles into database.");
		SQLiteDatabase db = this.getWritableDatabase();
		// The inserts are committed together at endTransaction, because setTransactionSuccessful
		// runs only after the loop has finished.
		db.beginTransaction();

		for (ArtistMeta artikel : dataList) {
			ContentValues values = new ContentValues();
			values.put(KEY_TITLE, artikel.title);

			db.insert(TABLE_ITEMS, null, values);
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		db.close();
	}

	/**
	 * Adds a list of categories to database. This list is also added in one
	 * transaction. Entries equal to "Alla" are skipped.
	 * 
	 * @param categories
	 */
	public void addCategories(List<String> categories) {
		Log.i("Alkohol+",
				"Inserting " + categories.size()
						+ " categories into database.");
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		for (String cat : categories) {
			// "Alla" is left out so only concrete categories are stored. Duplicates become
			// separate rows, since the title column has no unique constraint, and a null entry
			// throws here.
			if (!cat.equals("Alla")) {
				ContentValues values = new ContentValues();
				values.put(KEY_TITLE, cat);

				db.insert(TABLE_CATEGORY, null, values);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Adds a list of countries to database. This list is also added in one
	 * transaction. Entries equal to "Alla" are skipped.
	 * 
	 * @param countries
	 */
	public void addCountries(List<String> countries) {
		Log.i("Alkohol+",
				"Inserting " + countries.size() + " countries into database.");
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		for (String country : countries) {
			// "Alla" is left out as in addCategories; duplicates are stored as separate rows.
			if (!country.equals("Alla")) {
				ContentValues values = new ContentValues();
				values.put(KEY_TITLE, country);

				db.insert(TABLE_COUNTRY, null, values);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Method gets a single item by ID.
	 * 
	 * @param id
	 * @return
	 */
	ArtistMeta getArtistMeta(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_ITEMS, new String[] { KEY_ID, KEY_TITLE,
				KEY_PRICE, KEY_ALC, KEY_PACKAGE, KEY_VOLUME, KEY_PPL,
				KEY_COUNTRY, KEY_CATEGORY, KEY_PRODUCER, KEY_APK }, KEY_ID
				+ "=?", new String[] { String.valueOf(id) }, null, null, null,
				null);

		if (cursor != null)
			cursor.moveToFirst();
		ArtistMeta artikel = new ArtistMeta(
				
				);
		cursor.close();
		db.close();
		return artikel;
	}

	/**
	 * Returns a list of all items. The query is split in two.
	 * 
	 * @return
	 */
	public List<ArtistMeta> getAllArtistMetas() {
		List<ArtistMeta> dataList = new ArrayList<ArtistMeta>();

		// Rows are read in two id ranges, below 5000 and then from 5000 up. Together the ranges
		// cover every id, so each row appears once.
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS + " WHERE "
				+ KEY_ID + "<5000";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ArtistMeta artikel = new ArtistMeta();
				dataList.add(artikel);
			} while (cursor.moveToNext());
		}

		cursor.close();

		selectQuery = "SELECT  * FROM " + TABLE_ITEMS + " WHERE " + KEY_ID
				+ ">=5000";

		// A second getWritableDatabase call returns the same open connection, not a new one.
		cursor = this.getWritableDatabase().rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				ArtistMeta artikel = new ArtistMeta();
				dataList.add(artikel);
			} while (cursor.moveToNext());
		}

		cursor.close();
		Log.i("Alkohol+", "Got " + dataList.size() + " items from database.");
		return dataList;
	}

	/**
	 * Gets a list of items filtered by category
	 * 
	 * @param category
	 *            name of category
	 * @return List of items within category
	 */
	public List<ArtistMeta> getAllArtistMetasCategory(
			String category) {
		List<ArtistMeta> dataList = new ArrayList<ArtistMeta>();
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS + " WHERE "
				+ KEY_CATEGORY + "=?";

		// String.valueOf turns a null category into the text "null", so a null argument matches
		// that literal text instead of raising an error.
		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(category) });

		if (cursor.moveToFirst()) {
			do {
				ArtistMeta artikel = new ArtistMeta();
				dataList.add(artikel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return dataList;
	}

	/**
	 * Gets a list of items by search fields category and country
	 * 
	 * @param categorySearch
	 * @param countrySearch
	 * @return
	 */
	public List<ArtistMeta> getAllArtistMetas(
			String categorySearch, String countrySearch) {
		List<ArtistMeta> dataList = new ArrayList<ArtistMeta>();
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS + " WHERE "
				+ KEY_CATEGORY + "=? AND " + KEY_COUNTRY
				+ "= ?";

		// Both filters must match. Each value is bound as a parameter, not concatenated into the
		// SQL.
		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(categorySearch),
						String.valueOf(countrySearch) });

		if (cursor.moveToFirst()) {
			do {
				ArtistMeta artikel = new ArtistMeta();
				dataList.add(artikel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return dataList;
	}

	/**
	 * Gets a list of items filtered by country
	 * 
	 * @param country
	 * @return
	 */
	public List<ArtistMeta> getAllArtistMetasCountry(
			String country) {
		List<ArtistMeta> dataList = new ArrayList<ArtistMeta>();
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS + " WHERE "
				+ KEY_COUNTRY + "= ?";

		Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery,
				new String[] { String.valueOf(country) });

		if (cursor.moveToFirst()) {
			do {
				ArtistMeta artikel = new ArtistMeta();
				dataList.add(artikel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return dataList;
	}

	/**
	 * Gets all the categories from db
	 * 
	 * @return Categories as string list
	 */
	public List<String> getAllCategories() {
		List<String> dataList = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_CATEGORY;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Column 1 is the title, because onCreate puts id first and name second.
				dataList.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		Log.i("Alkohol+", "Got " + dataList.size()
				+ " categories from database.");
		return dataList;
	}

	/**
	 * Gets all the countries from db
	 * 
	 * @return Countries as string list
	 */
	public List<String> getAllCountries() {
		List<String> dataList = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_COUNTRY;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				dataList.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		Log.i("Alkohol+", "Got " + dataList.size()
				+ " countries from database.");
		return dataList;
	}

	/**
	 * Updates a single artikel.
	 * 
	 * @param artikel
	 * @return
	 */
	public int updateArtistMeta(ArtistMeta artikel) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, artikel.title);
		// Returns the number of rows changed, 0 when none match.
		return db.update(TABLE_ITEMS, values, KEY_TITLE + " = ?",
				new String[] { String.valueOf(artikel.title) });
	}

	/**
	 * Deletes a single item
	 * 
	 * @param artikel
	 */
	public void deleteArtistMeta(ArtistMeta artikel) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ITEMS, KEY_TITLE + " = ?",
				new String[] { String.valueOf(artikel.title) });
		db.close();
	}

	/**
	 * Gets total count of articles.
	 * 
	 * @return
	 */
	public int getArtistMetasCount() {
		// The count comes from loading every row into a cursor, so its cost grows with the table
		// size.
		String countQuery = "SELECT  * FROM " + TABLE_ITEMS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

}

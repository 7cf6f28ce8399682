/*
 * Keeps suggestion words in one SQLite table whose unique index on the word column stores each
 * word once. Words are added singly or in bulk, read back, counted, cleared, or matched by prefix
 * or pattern, with the number of matches capped by a stored preference. The add and clear methods
 * close the database when done, while getSuggestions returns an open cursor for the caller to
 * close.
 */
package com.belledor.dictaide.helper.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "words";
	public static final String KEY_ID = "_id";
	public static final String KEY_WORD = "word";
	public static final String DATABASE_NAME = "suggestion_manager";
	public static final int DATABASE_VERSION = 5;

	Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
				+ KEY_ID + " INTEGER PRIMARY KEY, " + KEY_WORD + " TEXT )";
		db.execSQL(CREATE_TABLE);

		final String CREATE_INDEX = "CREATE UNIQUE INDEX index_" + TABLE_NAME + " ON " + TABLE_NAME + " (" + KEY_WORD + ")";
		db.execSQL(CREATE_INDEX);
	}

	/**
	 * Any version change drops the table and recreates it empty, so stored words are lost on
	 * upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		
		onCreate(db);
	}

	/**
	 * Because of the unique index, inserting a word already present fails; SQLiteDatabase.insert
	 * reports this by returning -1 rather than throwing, so the word is simply not added.
	 */
	public void addWord(String item) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_WORD, item);

		db.insert(TABLE_NAME, null, values);
		db.close();
	}
	
	public void addWord(List<String> list) {
		// OR REPLACE makes a duplicate word replace its existing row instead of failing the batch.
		final String INSERT_MULTI = "INSERT OR REPLACE INTO " + TABLE_NAME + " ( " + KEY_WORD + " ) VALUES ( ? )";
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The whole list commits as one transaction; a failed insert rolls it back.
		db.beginTransactionNonExclusive();
		SQLiteStatement statement = db.compileStatement(INSERT_MULTI);
		try {
			for (String item : list) {
				statement.bindString(1, item);
				statement.execute();
				// Clearing the bindings lets the one compiled statement be reused for the next
				// word.
				statement.clearBindings();
			}
			db.setTransactionSuccessful();
		} finally {
			statement.close();
			db.endTransaction();

			db.close();
		}
	}

	public List<String> getAllWords() {
		List<String> words = new ArrayList<>();
		String selectQuery = "SELECT * FROM " + TABLE_NAME;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Column 1 is the word, since SELECT * returns _id then word in table order.
				words.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return words;
	}

	public void clearDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_NAME);
		db.close();
	}

	public int getCount() {
		String countQuery = "SELECT * FROM " + TABLE_NAME;

		SQLiteDatabase db = this.getReadableDatabase();
		// The count comes from fetching every row and reading the cursor's row count.
		Cursor cursor = db.rawQuery(countQuery, null);	
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public Cursor getSuggestions(String query) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor;

		// Single quotes are doubled so the query stays a valid SQL string literal, e.g. don't
		// becomes don''t.
		query = query.replaceAll("'", "''");

		// Above API 17, GLOB is used, which is case-sensitive and takes * and ? as wildcards; a
		// query without them becomes a prefix match, e.g. cat gives word GLOB 'cat*'. Older
		// versions use LIKE and % the same way.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			String sql;
			if (query.contains("*") || query.contains("?"))
				sql = KEY_WORD + " GLOB '" + query + "'";
			else
				sql = KEY_WORD + " GLOB '" + query + "*'";
			cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_WORD}, sql, null, null, null, null, limit());			
		} else {
			String sql;
			if (query.contains("%"))
				sql = KEY_WORD + " LIKE '" + query + "'";
			else
				sql = KEY_WORD + " LIKE '" + query + "%'";
			cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_WORD}, sql, null, null, null, null, limit());
		}

		return cursor;
	}

	/**
	 * Returns the LIMIT clause as text from the valSuggestLimit preference, or 150 when it is
	 * unset.
	 */
	private String limit() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("valSuggestLimit", "150");
	}
}

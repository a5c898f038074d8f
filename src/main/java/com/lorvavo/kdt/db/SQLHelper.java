/*
 * Opens the app's SQLite database kdt with empty create and upgrade hooks, so every table comes
 * from the copied file; getToken reads the login token from user_info.
 */
package com.lorvavo.kdt.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database "kdt" that KDTApplication copies from the asset of the same name. VERSION
 * agrees with the asset's user_version, so onCreate runs only when no asset was copied.
 */
public class SQLHelper extends SQLiteOpenHelper {

	public static final String NAME = "kdt";
	public static final int VERSION = 1;

	public SQLHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The login token stored in user_info by LOGIN; empty when logged out.
	 */
	public String getToken() {
		// Looks up the row keyed token. With no row, or a null value, token stays "" and callers
		// see logged out. The cursor is closed before returning.
		Cursor c = getWritableDatabase().query("user_info", new String[] { "value" }, "key=?", new String[] { "token" }, null, null, null);
		String token = "";
		if (c.moveToFirst() && c.getString(0) != null) {
			token = c.getString(0);
		}
		c.close();
		return token;
	}
}

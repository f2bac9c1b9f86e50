/*
 * Stores the app's monitoring data in one SQLite file and serves it through content URIs. A static
 * UriMatcher gives each table two codes. Every operation first turns its URI into a table and a
 * selection through SqlArguments, then runs the matching SQLiteDatabase call. That call goes
 * through a DatabaseHelper that onCreate builds and that opens the database only on first use.
 * Writes tell observers only when the caller adds notify=true to the URI. Queries register their
 * cursor on the URI they were given.
 */
package com.solnono.android.mobmon.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The content provider of authority com.solnono.android.mobmon.db. Each table of DbSettings is
 * reached as content://com.solnono.android.mobmon.db/TABLE, one row as .../TABLE/ID. A notify
 * query value of "true" tells the observers of the table after each change.
 */
public class DbProvider extends ContentProvider {
	public static final String AUTHORITY = "com.solnono.android.mobmon.db";
	private static final String DATABASE_NAME = "mobmon.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The order of TABLES fixes the matcher codes, so reordering the entries changes which code
	 * maps to which table. Each name must equal a table created in SCHEMA.
	 */
	private static final String[] TABLES = { "server_info", "software_info",
			"system_under_monitor", "severity", "login_id", "alarm", "message" };

	/**
	 * Runs once, in array order, when the database file is first created. Every table has an
	 * autoincrement _id, which row URIs and ContentUris.parseId rely on.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE server_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, system_id TEXT, "
					+ "name TEXT, ip TEXT, os TEXT, kernel TEXT, update_flag INTEGER, login_id TEXT)",
			"CREATE TABLE software_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip TEXT, "
					+ "version TEXT, update_flag INTEGER, login_id TEXT)",
			"CREATE TABLE system_under_monitor (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, "
					+ "name TEXT, description TEXT, type TEXT, flag INTEGER DEFAULT 1, caller_uri TEXT DEFAULT '', "
					+ "update_flag INTEGER, login_id TEXT)",
			"CREATE TABLE severity (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, "
					+ "monitor INTEGER DEFAULT 1, update_flag INTEGER, login_id TEXT)",
			"CREATE TABLE login_id (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, "
					+ "expiry INTEGER DEFAULT 16)",
			"CREATE TABLE alarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, sysId TEXT, sysName TEXT, "
					+ "sysType TEXT, alarmId TEXT, alarmIp TEXT, instance INTEGER, severity TEXT, "
					+ "description TEXT, rcvTime INTEGER, source TEXT, flag INTEGER, login_id TEXT, "
					+ "type INTEGER, unread INTEGER DEFAULT 0, timeZone TEXT)",
			"CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, company TEXT, "
					+ "messageId TEXT, description TEXT, rcvTime INTEGER, login_id TEXT, type INTEGER, "
					+ "unread INTEGER DEFAULT 0, timeZone TEXT)" };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// The even code 2*i is the whole table and the odd code 2*i+1 is a single row. For
			// alarm, at index 5, the codes are 10 and 11, and 11/2 gives back index 5.
			MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
			MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The table and the selection of a URI; a row URI adds its id to the selection. */
	private static class SqlArguments {
		final String table;
		final String where;
		final String[] args;

		SqlArguments(Uri uri, String where, String[] args) {
			int match = MATCHER.match(uri);
			// UriMatcher.NO_MATCH is -1, so a URI with an unknown authority or table name fails
			// here, before the database is touched.
			if (match < 0) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			table = TABLES[match / 2];
			if (match % 2 == 0) {
				this.where = where;
				this.args = args;
			} else {
				// A row URI such as .../alarm/12 with the selection severity=? becomes _id=12 AND
				// (severity=?). The parentheses keep an OR in the caller's selection from escaping
				// the id test.
				this.where = "_id=" + ContentUris.parseId(uri)
						+ (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
				this.args = args;
			}
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		SqlArguments a = new SqlArguments(uri, null, null);
		// getType passes no selection, so where stays null only for table URIs. Row URIs always
		// carry the _id clause and are reported as single items.
		return (a.where == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + a.table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SqlArguments a = new SqlArguments(uri, selection, selectionArgs);
		Cursor c = mHelper.getReadableDatabase().query(a.table, projection, a.where, a.args, null,
				null, sortOrder);
		// Ties the cursor to the URI it was asked for, so a later notifyChange on that URI tells
		// its observers to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SqlArguments a = new SqlArguments(uri, null, null);
		long id = mHelper.getWritableDatabase().insert(a.table, null, values);
		if (id < 0) {
			return null;
		}
		sendNotify(uri);
		// Strips the query, such as notify=true, before appending the new id, so the returned URI
		// has the form .../TABLE/ID.
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SqlArguments a = new SqlArguments(uri, null, null);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		// One transaction around all the rows makes the batch commit together. Rows that insert
		// rejects, where it returns -1, are skipped and not counted.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (db.insert(a.table, null, v) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Unlike update and delete, this notifies even when no row was inserted.
		sendNotify(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SqlArguments a = new SqlArguments(uri, selection, selectionArgs);
		int count = mHelper.getWritableDatabase().update(a.table, values, a.where, a.args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments a = new SqlArguments(uri, selection, selectionArgs);
		int count = mHelper.getWritableDatabase().delete(a.table, a.where, a.args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	private void sendNotify(Uri uri) {
		if ("true".equals(uri.getQueryParameter("notify"))) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}

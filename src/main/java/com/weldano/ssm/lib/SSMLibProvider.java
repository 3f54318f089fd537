/*
 * Backs SSMLib's small key/value store with a one-table SQLite database, and also serves files to
 * other apps by path. The table is created with one row: _id 1, keyed ssmlib_ssaid, with an empty
 * value, so readers can count on it existing. query, update, insert and delete pass straight to
 * the table and ignore the URI. getFileUri and openFile work as a pair: the content URI carries
 * the file's absolute path, and openFile opens that path read-only.
 */
package com.weldano.ssm.lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SSMLib 저장소 (key_1, value_1)
 * _id=1 행(key_1 "ssmlib_ssaid")에 SSAID를 보관한다. 행은 DB 생성 시 만들어진다.
 * 설치 프로그램에 넘기는 APK 파일도 content:// URI로 읽기 전용으로 내준다.
 */
public class SSMLibProvider extends ContentProvider {
	public static final String AUTHORITY = "com.weldano.ssm.lib.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ssmlib");

	private static final String DB_NAME = "ssmlib.db";
	private static final String TABLE = "ssmlib";

	private SQLiteOpenHelper dbHelper = null;

	/** 설치 프로그램에 넘길 파일 URI. API 24부터 file:// URI는 앱 밖으로 넘길 수 없다. */
	public static Uri getFileUri(File file) {
		// Below API 24 the plain file URI is returned. From 24 on, the absolute path becomes the
		// path of a content URI under AUTHORITY, so /files/ssm.apk keeps that same path.
		if (Build.VERSION.SDK_INT < 24) {
			return Uri.fromFile(file);
		}
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
	}

	@Override
	public boolean onCreate() {
		// The helper is built here, but the database is only created on the first
		// getReadableDatabase or getWritableDatabase call. That is when the table and its seed row
		// are made.
		dbHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, key_1 TEXT, value_1 TEXT)");
				ContentValues values = new ContentValues();
				values.put("_id", 1);
				values.put("key_1", "ssmlib_ssaid");
				values.put("value_1", "");
				db.insert(TABLE, null, values);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert gives -1 on failure, which yields a URI ending in -1.
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only read access is ever granted, whatever mode is asked for. A missing file throws
		// FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

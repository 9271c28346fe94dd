/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks.
 * It keeps the phone's images and audio files in a SQLite table each, found in the DCIM and Music
 * folders of the external storage when it is created (date and place from the pictures' EXIF),
 * and answers queries on content://media/<volume>/{images,audio}/media[/<id>] with the columns
 * that the app reads. insert adds a file's row as the phone's media scanner would.
 */
package phone;

import java.io.File;
import java.io.IOException;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = SQLiteDatabase.create(null);
		mDB.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " _display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " orientation INTEGER DEFAULT 0, latitude REAL, longitude REAL, bucket_id TEXT, bucket_display_name TEXT)");
		mDB.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " _display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, album TEXT,"
				+ " album_id INTEGER DEFAULT 0, artist TEXT, artist_id INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1,"
				+ " duration INTEGER DEFAULT 0)");
		File root = Environment.getExternalStorageDirectory();
		scan(new File(root, Environment.DIRECTORY_DCIM), "images");
		scan(new File(root, Environment.DIRECTORY_MUSIC), "audio");
		return true;
	}

	private void scan(File folder, String table) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scan(file, table);
			} else {
				ContentValues values = new ContentValues();
				values.put(ImageColumns.DATA, file.getAbsolutePath());
				insert(table, values);
			}
		}
	}

	/** Fills the columns a media scanner reads from the file itself, unless given. */
	private long insert(String table, ContentValues values) {
		File file = new File(values.getAsString(ImageColumns.DATA));
		String name = file.getName();
		long modified = file.lastModified() / 1000;
		putIfAbsent(values, ImageColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
		putIfAbsent(values, ImageColumns.DISPLAY_NAME, name);
		putIfAbsent(values, ImageColumns.DATE_ADDED, modified);
		putIfAbsent(values, ImageColumns.DATE_MODIFIED, modified);
		if ("images".equals(table)) {
			putIfAbsent(values, ImageColumns.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
			putIfAbsent(values, ImageColumns.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
			putIfAbsent(values, ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
			putIfAbsent(values, ImageColumns.DATE_TAKEN, modified * 1000);
			try {
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				float[] latLong = new float[2];
				if (exif.getLatLong(latLong)) {
					putIfAbsent(values, ImageColumns.LATITUDE, latLong[0]);
					putIfAbsent(values, ImageColumns.LONGITUDE, latLong[1]);
				}
				long taken = exif.getDateTimeOriginal();
				if (taken > 0) {
					values.put(ImageColumns.DATE_TAKEN, taken);
				}
			} catch (IOException e) {
				// not a picture the EXIF reader knows: no date taken nor place
			}
		} else {
			putIfAbsent(values, AudioColumns.MIME_TYPE, "audio/mp4");
			putIfAbsent(values, AudioColumns.ALBUM, file.getParentFile().getName());
			putIfAbsent(values, AudioColumns.ARTIST, "<unknown>");
		}
		return mDB.insert(table, null, values);
	}

	private static void putIfAbsent(ContentValues values, String key, Object value) {
		if (!values.containsKey(key)) {
			values.put(key, String.valueOf(value));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// the query builder puts the selection in parentheses, as the phone's provider does
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(uri.getPathSegments().get(1));
		if (uri.getPathSegments().size() > 3) {
			builder.appendWhere("_id = " + ContentUris.parseId(uri));
		}
		return builder.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, insert(uri.getPathSegments().get(1), values));
	}

	@Override
	public String getType(Uri uri) {
		Cursor cursor = query(uri, new String[] { ImageColumns.MIME_TYPE }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

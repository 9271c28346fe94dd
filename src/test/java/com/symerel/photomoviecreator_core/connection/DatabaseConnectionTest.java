/*
 * Checks that DatabaseConnection brings an older database up to date, and that EntrySchema's row
 * calls behave. An old movies table gains its missing columns and the photos table appears. An
 * insert or update keyed by _id keeps a single row, and a delete reports whether a row was
 * removed.
 */
package com.symerel.photomoviecreator_core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.models.EntrySchema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's tables, as DatabaseConnection keeps them through EntrySchema. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectionTest {

	@Test
	public void upgradeAddsMissingTablesAndColumnsAndRowsAreKeptByTheirId() {
		Context context = RuntimeEnvironment.getApplication();
		// an older version's database: a movies table without most of today's columns, no photos table
		SQLiteDatabase old = context.openOrCreateDatabase("pics.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE movies (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
		// This is version 5 with only _id and title. The insert below writes edit_id and the last
		// query reads photos, so both rely on DatabaseConnection adding that column and creating
		// that table when it opens.
		old.setVersion(5);
		old.close();

		DatabaseConnection connection = new DatabaseConnection(context);
		connection.open();
		SQLiteDatabase db = connection.getDatabase();
		EntrySchema movies = DatabaseConnection.MOVIES_SCHEMA;
		ContentValues values = new ContentValues();
		values.put("title", "Spring");
		values.put("edit_id", "e1");
		// Without _id the values insert a new row and its id comes back. With that _id added, the
		// same call updates the row from e1 to e2 and returns the same id.
		long id = movies.insertOrUpdate(db, values);
		values.put("_id", id);
		values.put("edit_id", "e2");
		assertEquals(id, movies.insertOrUpdate(db, values));

		Cursor cursor = movies.query(db, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("e2", cursor.getString(movies.getColumnIndex("edit_id")));
		assertEquals("Spring", cursor.getString(movies.getColumnIndex("title")));
		cursor.close();
		assertEquals(0, DatabaseConnection.PHOTOS_SCHEMA.query(db, null, null).getCount());

		assertTrue(movies.deleteById(db, id));
		// A second delete of the same id finds no row and returns false.
		assertFalse(movies.deleteById(db, id));
		assertEquals(0, movies.query(db, null, null).getCount());
		connection.close();
	}
}

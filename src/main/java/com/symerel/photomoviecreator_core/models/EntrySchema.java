package com.symerel.photomoviecreator_core.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.service.DatabaseTables;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The schema of a database table, read from the {@link DatabaseTables.Table} and
 * {@link DatabaseTables.Column} annotations of a class of {@link DatabaseTables}, and the
 * statements on this table. The key of a row is its "_id" column.
 */
public final class EntrySchema {

    private static final String ID_COLUMN = DatabaseTables.BaseColumns._ID;

    private final String mTableName;
    /** The names of the columns: "_id", then the columns of the super classes, then the class's own. */
    private final String[] mColumnNames;
    private final String[] mColumnTypes;

    public EntrySchema(Class<?> tableClass) {
        mTableName = tableClass.getAnnotation(DatabaseTables.Table.class).name();

        // Walk from the base class down to the table class.
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = tableClass; c != null; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                DatabaseTables.Column column = field.getAnnotation(DatabaseTables.Column.class);
                if (column != null) {
                    names.add(column.name());
                    types.add(column.type());
                }
            }
        }
        mColumnNames = names.toArray(new String[names.size()]);
        mColumnTypes = types.toArray(new String[types.size()]);
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * @return The position of the column in the schema, or -1 when there is no such column.
     */
    public int getColumnIndex(String column) {
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mColumnNames[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mTableName).append(" (");
        for (int i = 0; i < mColumnNames.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columnDefinition(i));
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    /**
     * Adds the columns of the schema which the existing table does not have yet.
     */
    public void alterTable(SQLiteDatabase db) {
        ArrayList<String> existing = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < mColumnNames.length; i++) {
            if (!existing.contains(mColumnNames[i])) {
                db.execSQL("ALTER TABLE " + mTableName + " ADD COLUMN " + columnDefinition(i));
            }
        }
    }

    private String columnDefinition(int index) {
        if (ID_COLUMN.equals(mColumnNames[index])) {
            return ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT";
        }
        return mColumnNames[index] + " " + mColumnTypes[index];
    }

    public Cursor query(SQLiteDatabase db, String where, String orderBy) {
        return query(db, where, null, orderBy);
    }

    public Cursor query(SQLiteDatabase db, String where, String[] whereArgs, String orderBy) {
        return db.query(mTableName, mColumnNames, where, whereArgs, null, null, orderBy);
    }

    public long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(mTableName, null, values);
    }

    /**
     * Updates the row whose "_id" is in the values, or inserts a new row when the values have no
     * "_id" or no row has it.
     * 
     * @return The "_id" of the row.
     */
    public long insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        Long id = values.getAsLong(ID_COLUMN);
        if (id != null && update(db, values, ID_COLUMN + "=?", new String[] {
            String.valueOf(id)
        }) > 0) {
            return id;
        }
        return insert(db, values);
    }

    public int update(SQLiteDatabase db, String where, ContentValues values) {
        return update(db, values, where, null);
    }

    public int update(SQLiteDatabase db, ContentValues values, String where) {
        return update(db, values, where, null);
    }

    public int update(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs) {
        return db.update(mTableName, values, where, whereArgs);
    }

    public int delete(SQLiteDatabase db, String where) {
        return delete(db, where, null);
    }

    public int delete(SQLiteDatabase db, String where, String[] whereArgs) {
        return db.delete(mTableName, where, whereArgs);
    }

    public boolean deleteById(SQLiteDatabase db, long id) {
        return delete(db, ID_COLUMN + "=?", new String[] {
            String.valueOf(id)
        }) > 0;
    }
}

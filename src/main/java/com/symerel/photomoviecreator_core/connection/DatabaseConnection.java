/*
 * Wraps the SQLite database "pics.db" through a nested SQLiteOpenHelper and offers queries and
 * updates on photos, albums, movies, movie photos and music. Most of them work through EntrySchema
 * table descriptions. open() must be called before any query or update because they all use mDB,
 * and close() releases it. Updates that touch many rows run inside one transaction, so when an
 * exception escapes the loop, endTransaction runs without success and the batch is rolled back.
 * DatabaseHelper creates all eight tables on a fresh install; on upgrade it probes each table,
 * calls alterTable on those that answer, creates those that raise SQLException, and may set the
 * static mIsNeededInnit flag.
 */
package com.symerel.photomoviecreator_core.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.service.DatabaseTables;
import com.symerel.photomoviecreator_core.service.ReverseGeocoder;

import java.util.ArrayList;

public class DatabaseConnection {

    /**
     * Set in onUpgrade only when upgrading from version 1 and the Music query returns null or no
     * rows; otherwise it keeps its current value.
     */
    public static Boolean     mIsNeededInnit        = false;
    private final static String  DATABASE_NAME         = "pics.db";
    /**
     * Raising this number makes SQLiteOpenHelper call DatabaseHelper.onUpgrade on the next open,
     * passing the version the stored file had.
     */
    private final static int     DATABASE_VERSION      = 6;
    private final static String  TAG                   = "DatabaseConnection";
    private final Context        mContext;
    /**
     * Static, filled by onUpgrade with the schemas to probe; each new DatabaseConnection replaces
     * it with an empty list.
     */
    private static ArrayList<EntrySchema> mTableList   = null;
    private SQLiteDatabase       mDB;
    private DatabaseHelper       mOpenHelper;
    
    public final static EntrySchema ALBUMS_SCHEMA     = new EntrySchema(DatabaseTables.Albums.class);
    public final static EntrySchema PHOTOS_SCHEMA      = new EntrySchema(DatabaseTables.Photos.class);
    public final static EntrySchema MOVIES_SCHEMA      = new EntrySchema(DatabaseTables.Movies.class);
    public final static EntrySchema MOVIEPHOTO_SCHEMA  = new EntrySchema(
                                            DatabaseTables.MoviePhoto.class);
    public final static EntrySchema USERS_SCHEMA       = new EntrySchema(DatabaseTables.Users.class);
    public final static EntrySchema MUSIC_SCHEMA       = new EntrySchema(DatabaseTables.Musics.class);
    public final static EntrySchema AUTO_MOVIEPHOTO_SCHEMA  = new EntrySchema(
                                            DatabaseTables.AutoMoviePhoto.class);
    public final static EntrySchema FB_UPLOAD_ALBUM_SCHEMA  = new EntrySchema(
                                            DatabaseTables.FBUploadAlbums.class);

    /**
     * Column positions looked up once from the photos schema, for reading cursors over that table
     * by index.
     */
    public final static int DATE_TAKEN_COLUMN_INDEX      = PHOTOS_SCHEMA
                                                                 .getColumnIndex("date_created");
    public final static int CITY_COLUMN_INDEX            = PHOTOS_SCHEMA
                                                                 .getColumnIndex("city");
    public final static int COUNTRY_COLUMN_INDEX         = PHOTOS_SCHEMA
                                                                 .getColumnIndex("country");
    public final static int ALBUM_ID_COLUMN_INDEX        = PHOTOS_SCHEMA
                                                                 .getColumnIndex("album_id");
    public final static int THUMBNAIL_COLUMN_INDEX       = PHOTOS_SCHEMA.getColumnIndex("thumbnail_url");

    public DatabaseConnection(Context context) {
        mContext = context;

        mOpenHelper = new DatabaseHelper(mContext);
        mTableList = new ArrayList<EntrySchema>();
    }

    public final Context getContext() {
        return mContext;
    }

    public final SQLiteDatabase getDatabase() {
        return mDB;
    }

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade first when the file is new or
     * older than DATABASE_VERSION, so the first open may do schema work.
     */
    public final void open() {
        mDB = mOpenHelper.getWritableDatabase();
    }

    public final void close() {
        if (mDB != null) {
            mDB.close();
        }
    }

    public final Cursor getPhotos(String user_id, Filter.Type type) {
        // The SQL comes entirely from the filter type and is run with no bound arguments.
        return mDB.rawQuery(type.getPhotoQuery(), null);
    }

    /**
     * Gets the photos matching the given selection.
     * 
     * @param user_id ID for user.
     * @param strSelectItems Where clause for the photos.
     * 
     * @return A cursor of photos, newest first.
     */
    public final Cursor getPhotos(String user_id
            , String strSelectItems) {

        // strSelectItems is passed as the where clause; rows come back newest first by
        // date_created.
        Cursor myCursor = PHOTOS_SCHEMA.query(mDB, strSelectItems
                , "date_created desc");

        return myCursor;
    }
    
    public final Cursor getPicasaAddedAlbum() {        

        // LIKE 'PIC%' matches every album whose user_id starts with "PIC".
        String query = "select *  from albums where albums.user_id like 'PIC%'";
        
        return mDB.rawQuery(query, null);
    }
    
    /**
     * This function will update the caption of each changed photo at database.
     * 
     * @param cursor
     * @param captions
     */
    public final int updateMoviePhoto(Cursor cursor, String[] captions) {
        // Returns -1 for a null or closed cursor; otherwise returns the cursor's row count,
        // including rows whose caption was unchanged and therefore not written.
        int success = -1;
        
        if ((cursor == null) || (cursor.isClosed())) {
            return success;
        }

        int count = cursor.getCount();
        success = count;
        
        ContentValues values = new ContentValues();
        // captions is read by cursor position, so captions[i] must belong to row i, and the array
        // needs at least count entries.
        int ionIndex = cursor.getColumnIndex("caption");
        int idIndex = cursor.getColumnIndex("content_id");
        
        StringBuffer query = new StringBuffer();
        String id = null;
        String oldCaption = null;
        
        mDB.beginTransaction();
        
        try {
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                oldCaption = cursor.getString(ionIndex);
                // Unchanged captions are skipped. Example: stored captions "a","b" and array
                // "a","c" write only the second row.
                if (oldCaption.equals(captions[i])) {
                    continue;
                }

                // get content 
                values.put("caption", captions[i]);
                // The row is matched by the content_id read from the same cursor row, passed as a
                // bound argument.
                id = cursor.getString(idIndex);
                // query statement
                query.append("content_id");
                query.append("=?");

                // update
                MOVIEPHOTO_SCHEMA.update(mDB, values, query.toString(), new String[]{String.valueOf(id)});
                // Clears the buffer so the next iteration builds "content_id=?" again instead of
                // appending to it.
                query.setLength(0);
            }
            
            mDB.setTransactionSuccessful();

        } finally {
            mDB.endTransaction();
        }
        
        return success;
    }
    
    /**
     * Writes each photo's selected flag, plus position and caption unless onlyUpdateSlected is
     * true, to the movie-photo row with the same content_id. Returns the list size, whatever
     * number of rows matched.
     */
    public final int updateMoviePhoto(ArrayList<Photo> photos, boolean onlyUpdateSlected) {
        int count = photos.size();
        
        ContentValues values = new ContentValues();
        
        StringBuffer query = new StringBuffer();
        Photo photo = null;
        
        mDB.beginTransaction();
        
        try {
            
            // set all database value selected to false
            values.put("selected", false);
            // This update runs before the loop, with a null selection and selected=false, inside
            // the same transaction as the per-photo writes.
            MOVIEPHOTO_SCHEMA.update(mDB, null, values);
            
            for (int i = 0; i < count; i++) {
                photo = photos.get(i);
                
                // values is reused across iterations; each put overwrites the key, so a row gets
                // only this photo's values.
                values.put("selected", photo.getSelected());
                if (!onlyUpdateSlected) {
                    values.put("position", photo.getOrderNumber());
                    values.put("caption", photo.getCaption());
                }
                
                query.append("content_id");
                query.append("=?");

                // update
                MOVIEPHOTO_SCHEMA.update(mDB, values, query.toString(),
                        new String[]{String.valueOf(photo.getId())});
                query.setLength(0);
            }
            
            mDB.setTransactionSuccessful();

        } finally {
            mDB.endTransaction();
        }
        
        return count;
    }
    
    /**
     * Writes each music entry's selected flag to the row with the matching content_id, all in one
     * transaction; the method returns nothing.
     */
    public final void updateMusics(ArrayList<Music> musics) {
        int count = musics.size();
        
        ContentValues values = new ContentValues();
        
        StringBuffer query = new StringBuffer();
        Music music = null;
        
        mDB.beginTransaction();
        
        try {
            
            for (int i = 0; i < count; i++) {
                music = musics.get(i);
                
                values.put("selected", music.getSelected());
                
                query.append("content_id");
                query.append("=?");

                // update
                MUSIC_SCHEMA.update(mDB, values, query.toString(),
                        new String[]{String.valueOf(music.getId())});
                query.setLength(0);
            }
            
            mDB.setTransactionSuccessful();

        } finally {
            mDB.endTransaction();
        }
    }
    
    /**
     * Only rows whose url equals the argument are touched; other rows keep their selected value,
     * which unselectedAllMusic can clear.
     */
    public final void updateSelectedMusicByUrl(String url) {
        ContentValues values = new ContentValues();
        
        StringBuffer query = new StringBuffer();
        
        values.put("selected", 1);
                
        query.append("url");
        query.append("=?");

        // update
        MUSIC_SCHEMA.update(mDB, values, query.toString(), new String[]{url});
        query.setLength(0);
    }
    
    public final void unselectedAllMusic() {
        ContentValues values = new ContentValues();
        
        values.put("selected", 0);
        MUSIC_SCHEMA.update(mDB, null, values);
    }

    /**
     * Checks whether any selected movie photo is stored locally.
     * 
     * @return true if at least one selected photo is not a remote URL.
     */
    public final boolean hasLocalPhotos() {

        // Builds the clause: selected=1 and orginal_url not like 'http%'.
        StringBuffer strSelectItems = new StringBuffer();
        
        strSelectItems.append("selected");
        strSelectItems.append("=1 and ");
        strSelectItems.append("orginal_url");
        strSelectItems.append(" not like 'http%'");

        Cursor myCursor = MOVIEPHOTO_SCHEMA.query(mDB
                , strSelectItems.toString(), "position");

        boolean rVal = false;
        // The cursor is used only for its row count.
        if(null != myCursor && myCursor.getCount() > 0) {
            myCursor.close();
            rVal = true;
        }
        return rVal;
    }
    
    /**
     * Returns distinct latitude, longitude and place_taken triples for photos that have
     * coordinates but no place, or a place containing "Unknown". updatePhotoLocation uses the same
     * place condition, so a pair stops appearing once it is given a known place.
     */
    public final Cursor getPhotoLocations ()
    {
        String[] projection = new String[]
                              {
                               "latitude",
                               "longitude",
                               "place_taken"
                              };
    
        StringBuffer selection = new StringBuffer();
        selection.append("latitude").append(" not null and ");
        selection.append("longitude").append(" not null and (");
        selection.append("place_taken").append(" is null or ");
        selection.append("place_taken").append(" like '%");
        selection.append("Unknown").append("%')");
        
        return  mDB.query(true, PHOTOS_SCHEMA.getTableName(), projection,
                selection.toString(), null,
                null, null, null, null); 
    }
    
    public final int updatePhotoLocation (double latitude, double longitude, ReverseGeocoder.PhotoLocation photoLoc) {
        
        // Coordinates are appended as Java double text, so they must equal the stored values
        // exactly; for example, 48.85 produces "latitude=48.85".
        StringBuffer where = new StringBuffer();
        where.append("latitude").append("=").append(latitude).append(" and ");
        where.append("longitude").append("=").append(longitude).append(" and (");
        where.append("place_taken").append(" is null or ");
        where.append("place_taken").append(" like '%");
        where.append("Unknown").append("%')");
        
        ContentValues values = new ContentValues();
        values.put("place_taken", photoLoc.placeTaken);
        values.put("country", photoLoc.country);
        values.put("admin", photoLoc.admin);
        values.put("sub_admin", photoLoc.subAdmin);
        values.put("city", photoLoc.city);
       return PHOTOS_SCHEMA.update(mDB,where.toString(),values);
    }
             
    public final void resetMoviePhotoCaption() {
        ContentValues values = new ContentValues();
        values.put("caption", "");
        
        // A null where clause in SQLiteDatabase.update sets caption to an empty string on every
        // movie-photo row.
        mDB.update(MOVIEPHOTO_SCHEMA.getTableName(), values, null, null);
    }
    
    /**
     * Newest movie by date_created, limited to "1" and excluding rows whose title equals one fixed
     * literal; the cursor holds zero or one row.
     */
    public Cursor getLatestMovie() {
        Cursor cursor = mDB.query(
                true,
                MOVIES_SCHEMA.getTableName(),
                null,
                "title<> 'abddfagasdwq5yh378aafjkf'",
                null,null,null,
                "date_created Desc",
                "1");
        return cursor;
    }

    /**
     * Static nested class, so it reaches only static state: the schema constants, mTableList and
     * mIsNeededInnit.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Builds every table on a fresh database; onUpgrade is not called in that case.
            ALBUMS_SCHEMA.createTable(database);
            PHOTOS_SCHEMA.createTable(database);
            MOVIES_SCHEMA.createTable(database);
            USERS_SCHEMA.createTable(database);
            MOVIEPHOTO_SCHEMA.createTable(database);
            MUSIC_SCHEMA.createTable(database);
            AUTO_MOVIEPHOTO_SCHEMA.createTable(database);
            FB_UPLOAD_ALBUM_SCHEMA.createTable(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase mydb, int oldVersion, int newVersion) {
            
            // The order of these adds is the order in which tables are probed and altered below.
            mTableList.add(ALBUMS_SCHEMA);
            mTableList.add(PHOTOS_SCHEMA);
            mTableList.add(MOVIEPHOTO_SCHEMA);
            mTableList.add(MOVIES_SCHEMA);
            mTableList.add(USERS_SCHEMA);
            mTableList.add(AUTO_MOVIEPHOTO_SCHEMA);
            mTableList.add(MUSIC_SCHEMA);
            mTableList.add(FB_UPLOAD_ALBUM_SCHEMA);

            mydb.beginTransaction();
            String mTable_name = null;
            Cursor cursor = null;
            StringBuffer strCheckTable = null;
            try {
                for (int i = 0; i < mTableList.size(); i++) {
                    
                    try {
                        mTable_name = mTableList.get(i).getTableName();
                        // Probe query; if the table is missing, rawQuery throws SQLiteException, a
                        // subclass of android.database.SQLException, which the catch below turns
                        // into createTable.
                        strCheckTable = new StringBuffer("SELECT * FROM ");
                        strCheckTable.append("'");
                        strCheckTable.append(mTable_name);
                        strCheckTable.append("'");

                        cursor = mydb.rawQuery(strCheckTable.toString(), null);

                        if (cursor != null) {
                            // Table already exists, check if we need to add any
                            // columns
                            mTableList.get(i).alterTable(mydb);

                            // Applies only to the table named "Music" on an upgrade from version
                            // 1, where mIsNeededInnit records whether that table is empty.
                            if (TextUtils.equals(mTableList.get(i).getTableName(),
                                    "Music")
                                    && oldVersion == 1) {
                                // when upgrading from version 1, the music data
                                // needs to be initialised if there is no data
                                // in the music table.
                                cursor = MUSIC_SCHEMA.query(mydb, null, "title");
                                mIsNeededInnit = cursor == null || cursor.getCount() == 0;
                            }

                            TextUtils.equals(mTableList.get(i).getTableName(), "Movies");
                        }
                    } catch (SQLException e) {
                        // Table does not exist, create it.
                        mTableList.get(i).createTable(mydb);
                    }

                }

                // The whole upgrade commits at once; any exception other than SQLException leaves
                // this line unreached, and endTransaction rolls everything back.
                mydb.setTransactionSuccessful();
            } finally {
                mydb.endTransaction();
                // Closes the cursor held last, from either the final probe or the Music query.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}

package com.symerel.photomoviecreator_core.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class describe database's tables (metadata).
 * 
 */
public class DatabaseTables {

    /**
     * Marks classes to be stored as database's table.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        /**
         * @return The name of database's table.
         */
        String name();
    }

    /**
     * Marks attributes to be stored as database's columns.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        /**
         * @return The name of database's column.
         */
        String name();

        /**
         * @return The type of database's column.
         */
        String type() default "TEXT";
    }

    /**
     * Defines a basic set of database columns.
     */
    public abstract class BaseColumns {
        /** The unique ID for a row. */
        @Column(name = "_id", type = "INTEGER")
        public static final String _ID = "_id";

    }

    /**
     * The table for folder. It contain album ID, album name and other
     * information.
     */
    @Table(name = "albums")
    public final class Albums extends ContentColumns {
        /** The number of photos of this album. */
        @Column(name = "num_photos", type = "INTEGER")
        public static final String NUM_PHOTOS = "num_photos";

        /**
         * The date last updated photos. It, also, is last modify photos in
         * folder.
         */
        @Column(name = "date_updated", type = "TEXT")
        public static final String DATE_UPDATED = "date_updated";

        /**
         * Flag to check album's photos has been changed or not.
         */
        @Column(name = "photos_dirty", type = "INTEGER")
        public static final String PHOTOS_DIRTY = "photos_dirty";
    }

    /**
     * The table for photos stored on device.
     */
    @Table(name = "photos")
    public final class Photos extends ContentColumns {
        /**
         * The path of content which refer to a photo. An array of bytes stored
         * on file system.
         */
        @Column(name = "content")
        public static final String CONTENT = "content";

        /** The id of album which contained this photo. */
        @Column(name = "album_id")
        public static final String ALBUM_ID = "album_id";

        /** The address info of photo. The city info of photo. */
        @Column(name = "city")
        public static final String CITY = "city";

        /** The address info of photo. The country info of photo. */
        @Column(name = "country")
        public static final String COUNTRY = "country";

        /**
         * The address info of photo. The "administrative_area_level_1" of
         * photo.
         */
        @Column(name = "admin")
        public static final String ADMIN = "admin";

        /**
         * The address info of photo. The "administrative_area_level_2" of
         * photo.
         */
        @Column(name = "sub_admin")
        public static final String SUB_ADMIN = "sub_admin";

        /** The latitude info of photo. */
        @Column(name = "latitude")
        public static final String LATITUDE = "latitude";

        /** The longitude info of photo. */
        @Column(name = "longitude")
        public static final String LONGITUDE = "longitude";

        /** The width info of photo. */
        @Column(name = "width", type = "INTEGER")
        public static final String WIDTH = "width";

        /** The height info of photo. */
        @Column(name = "height", type = "INTEGER")
        public static final String HEIGHT = "height";

        /** The orientation info of photo. */
        @Column(name = "orientation", type = "INTEGER")
        public static final String ORIENTATION = "orientation";

        /** The facebook album ID which cantained this photo. */
        @Column(name = "facebookAlbumId")
        public static final String FACEBOOK_ALBUM__ID = "facebookAlbumId";

        /** The facebook ID of this photo. */
        @Column(name = "facebookId")
        public static final String FACEBOOK_ID = "facebookId";

        /** The url of this photo on facebook. */
        @Column(name = "facebookUrl")
        public static final String FACEBOOK_URL = "facebookUrl";

        /** Its place taken info. */
        @Column(name = "place_taken")
        public static final String PLACE_TAKEN = "place_taken";

        /** Its local content url. */
        @Column(name = "local_content")
        public static final String LOCAL_CONTENT = "local_content";

        /** The date last updated this photo. */
        @Column(name = "date_updated", type = "TEXT")
        public static final String DATE_UPDATED = "date_updated";
    }

    /**
     * The table for users.
     */
    @Table(name = "users")
    public final class Users extends ContentColumns {
        /**
         * E-mail of the user. It has no type, so it takes the Column default of TEXT.
         */
        @Column(name = "email")
        public static final String EMAIL = "email";
        /**
         * Name of the user, a column of its own apart from the inherited title.
         */
        @Column(name = "name")
        public static final String NAME = "name";
    }

    public abstract class ContentColumns extends BaseColumns {
        /** The ID of content after synced. */
        @Column(name = "content_id")
        public static final String CONTENT_ID = "content_id";

        /** The title of content (photo/album/video/...). */
        @Column(name = "title")
        public static final String TITLE = "title";

        /** The Japanese title of content (photo/album/video/...). */
        @Column(name = "title_jp")
        public static final String TITLE_JP = "title_jp";

        /** The date created to database of content (photo/album/video/...). */
        @Column(name = "date_created")
        public static final String DATE_CREATED = "date_created";

        /**
         * The id of user which created content (photo/album/video/....).
         */
        @Column(name = "user_id")
        public static final String USER_ID = "user_id";

        /**
         * The url of thumbnail of content (photo/album/video/...).
         */
        @Column(name = "thumbnail_url")
        public static final String THUMBNAIL_URL = "thumbnail_url";

        /**
         * The level of public: private, user, ...
         */
        @Column(name = "public_level", type = "TEXT")
        public static final String PUBLIC_LEVEL = "public_level";
    }

    /*-------------New tables for autoMovies-----*/

    @Table(name = "autoMoviephoto")
    public final class AutoMoviePhoto extends ContentColumns {
        /**
         * Selection flag, declared INTEGER like the other flags in this file. A boolean put
         * through ContentValues is stored as 0 or 1.
         */
        @Column(name = "selected", type = "INTEGER")
        public static final String SELECTED = "selected";

        /**
         * Position of the photo. INTEGER makes ORDER BY position give 1, 2, 10; as TEXT the order
         * would be 1, 10, 2.
         */
        @Column(name = "position", type = "INTEGER")
        public static final String POSITION = "position";

        /** The width info of photo. */
        @Column(name = "width", type = "INTEGER")
        public static final String WIDTH = "width";

        /** The height info of photo. */
        @Column(name = "height", type = "INTEGER")
        public static final String HEIGHT = "height";

        /** The orientation info of photo. */
        @Column(name = "orientation", type = "INTEGER")
        public static final String ORIENTATION = "orientation";

        /** The original url info of photo. */
        @Column(name = "orginal_url")
        public static final String ORGINAL_URL = "orginal_url";

        /** Its local content url. */
        @Column(name = "local_content")
        public static final String LOCAL_CONTENT = "local_content";

        /**
         * Caption of the photo. It has no type, so it is TEXT.
         */
        @Column(name = "caption")
        public static final String CAPTION = "caption";
    }

    /*-------------New tables for autoMovies-----*/

    /**
     * The table for photos of a movie.
     */
    @Table(name = "moviephoto")
    public final class MoviePhoto extends ContentColumns {
        /**
         * Selection flag, kept INTEGER as in autoMoviephoto so both tables can be filtered the
         * same way.
         */
        @Column(name = "selected", type = "INTEGER")
        public static final String SELECTED = "selected";

        /**
         * Position of the photo. INTEGER makes it sort numerically, so 10 follows 9 instead of
         * coming before 2.
         */
        @Column(name = "position", type = "INTEGER")
        public static final String POSITION = "position";

        /** The original url info of photo. */
        @Column(name = "orginal_url")
        public static final String ORGINAL_URL = "orginal_url";

        /** The width info of photo. */
        @Column(name = "width", type = "INTEGER")
        public static final String WIDTH = "width";

        /** The height info of photo. */
        @Column(name = "height", type = "INTEGER")
        public static final String HEIGHT = "height";

        /** The orientation info of photo. */
        @Column(name = "orientation", type = "INTEGER")
        public static final String ORIENTATION = "orientation";

        /** The facebook album ID which cantained this photo. */
        @Column(name = "facebookAlbumId")
        public static final String FACEBOOK_ALBUM__ID = "facebookAlbumId";

        /** The facebook ID of this photo. */
        @Column(name = "facebookId")
        public static final String FACEBOOK_ID = "facebookId";

        /** The url of this photo on facebook. */
        @Column(name = "facebookUrl")
        public static final String FACEBOOK_URL = "facebookUrl";

        /** Its local content url. */
        @Column(name = "local_content")
        public static final String LOCAL_CONTENT = "local_content";

        /**
         * Caption of the photo, TEXT by default. Unlike autoMoviephoto, this table also carries
         * the facebook columns above.
         */
        @Column(name = "caption")
        public static final String CAPTION = "caption";
    }

    /**
     * The table for movies. Besides the shared content columns it holds the video file paths, the
     * BGM and template settings, view data and flags. Columns declared without a type take the
     * Column default of TEXT, and that includes the flag-like uploaded and friend. Only
     * external_name declares INTEGER here.
     */
    @Table(name = "movies")
    public final class Movies extends ContentColumns {
        /** Movie status. */
        @Column(name = "movie_status")
        public static final String MOVIE_STATUS = "movie_status";

        /** The default BGM of movie. */
        @Column(name = "bgm_default")
        public static final String BGM_DEFAULT = "bgm_default";

        /** The template id for movie */
        @Column(name = "template_id")
        public static final String TEMPLATE_ID = "template_id";

        /** The template thumb frame path for movie */
        @Column(name = "template_thumb_frame_path")
        public static final String TEMPLATE_THUMB_FRAME_PATH = "template_thumb_frame_path";

        /** BGM original name */
        @Column(name = "original_name")
        public static final String ORIGINAL_NAME = "original_name";

        /** BGM edit ID */
        @Column(name = "edit_id")
        public static final String EDIT_ID = "edit_id";

        /**
         * BGM external name
         */
        @Column(name = "external_name", type = "INTEGER")
        public static final String EXTERNAL_NAME = "external_name";

        /** The path of video file on device. */
        @Column(name = "file_path")
        public static final String FILE_PATH = "file_path";

        /**
         * Path of the movie thumbnail on the device, kept apart from the inherited thumbnail_url.
         */
        @Column(name = "local_thumb_path")
        public static final String LOCAL_THUMB_PATH = "local_thumb_path";

        /** The date last viewed this video. */
        @Column(name = "date_last_viewed")
        public static final String DATE_LAST_VIEWED = "date_last_viewed";

        /** The date last modify this file on file system. */
        @Column(name = "date_last_updated")
        public static final String DATE_LAST_UPDATED = "date_last_updated";

        /** The date modify this file on file system. */
        @Column(name = "date_modify")
        public static final String DATE_MODIFY = "date_modify";

        /**
         * Free-text description of the movie, TEXT by default.
         */
        @Column(name = "description")
        public static final String DESCRIPTION = "description";

        /** The number of viewing video. */
        @Column(name = "view_num")
        public static final String VIEWING_NUM = "view_num";

        /** Flag to check movie has been uploaded or not. */
        @Column(name = "uploaded")
        public static final String UPLOADED = "uploaded";

        /** check is movie for friend or self */
        @Column(name = "friend")
        public static final String FRIEND = "friend";

        /** Type of edit movie */
        @Column(name = "service_type")
        public static final String SERVICE_TYPE = "service_type";

        /**
         * Privacy setting of the movie, TEXT by default. It is a separate column from the
         * inherited public_level.
         */
        @Column(name = "privacy")
        public static final String PRIVACY = "privacy";
    }

    /**
     * The table for music.
     */
    @Table(name = "Music")
    public final class Musics extends ContentColumns {
        /** Flag to check music is selected or not. */
        @Column(name = "selected", type = "INTEGER")
        public static final String SELECTED = "selected";

        /**
         * Kind of music entry, stored as INTEGER.
         */
        @Column(name = "type", type = "INTEGER")
        public static final String TYPE = "type";

        /** The url of music. */
        @Column(name = "url")
        public static final String URL = "url";

        /**
         * Name of the music entry, a separate column from the inherited title.
         */
        @Column(name = "name")
        public static final String NAME = "name";

        /**
         * Artist name of the track.
         */
        @Column(name = "artist_name", type = "STRING")
        public static final String ARTIST_NAME = "artist_name";

        /**
         * Japanese artist name, paired with artist_name the way title_jp pairs with title.
         */
        @Column(name = "artist_name_jp", type = "STRING")
        public static final String ARTIST_NAME_JP = "artist_name_jp";

        /**
         * Time value of the track, declared INTEGER so it compares and sorts numerically.
         */
        @Column(name = "time", type = "INTEGER")
        public static final String TIME = "time";
    }

    /**
     * The track table for album of facebook upload.
     */
    @Table(name = "fbuploadAlbums")
    public class FBUploadAlbums extends BaseColumns {
        /** The content id of facebook album for upload. */
        @Column(name = "fb_upload_album_id")
        public static final String FB_UPLOAD_ALBUM_ID = "fb_upload_album_id";

        /** The name of facebook album for upload. */
        @Column(name = "fb_upload_album_name", type = "INTEGER")
        public static final String FB_UPLOAD_ALBUM_NAME = "fb_upload_album_name";

        /** The number of photos upload. */
        @Column(name = "fb_upload_photo_num", type = "INTEGER")
        public static final String FB_UPLOAD_PHOTO_NUM = "fb_upload_photo_num";
    }

}

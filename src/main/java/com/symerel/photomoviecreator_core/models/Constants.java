package com.symerel.photomoviecreator_core.models;

import android.content.res.Resources;
import android.os.Environment;

/**
 * Constants and application wide state.
 */
public class Constants {

    /*------------- Folders on the SD card, each ends with "/" -------------*/

    /** The application folder (made by CommonUtils.createAppFolders). */
    private static final String PMC_SDCARD_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/pmc/";

    /** The folder of the local photo thumbnails and of the trial version's timelines. */
    public static final String PICS_SDCARD_PATH = PMC_SDCARD_PATH;

    /** The cache of the downloaded public images. */
    public static final String CACHE_SDCARD_PATH = PMC_SDCARD_PATH + "cache/";

    /** The saved timelines (.pctx). */
    public static final String SAVED_TIME_LINE_SDCARD_PATH = PMC_SDCARD_PATH + "timeline/";

    /** The timelines of the movies shared with the user. */
    public static final String SHARED_TIME_LINE_SDCARD_PATH = PMC_SDCARD_PATH + "shared/";

    /** The theme folders, one per BGM. */
    public static final String THEME_SDCARD_PATH = PMC_SDCARD_PATH + "theme/";

    public static final String OTHER_SDCARD_PATH = PMC_SDCARD_PATH + "other/";

    /** The rotated photos made before an upload. */
    public static final String UPLOAD_TEMP_PATH = PMC_SDCARD_PATH + "upload_temp/";

    /*------------- Keys and values -------------*/

    /** Intent extra: the name of the katamary. */
    public static final String KATAMARY_NAME = "katamary_name";

    /** Intent extra: the movie is a friend's movie. */
    public static final String IS_FRIEND_MOVIE = "is_friend_movie";

    public static final int INVALID_VALUE = -1;

    /** Photo orientations, in degrees. */
    public static final int ORIENTATION_LANSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 90;

    /** The number of tries to upload a photo. */
    public static final int UPLOAD_DUPLICATE_COUNT = 3;

    /** Marks the language of a text in ";<prefix><language>:<text>". */
    public static final String LANGUAGE_PARCING_PREFIX = "lang_";

    /** Error codes of moving the data of the trial version. */
    public static final String MOVING_DATA_NO_FILE = "moving_data_no_file";
    public static final String MOVING_DATA_ERROR_OCCURRED = "moving_data_error_occurred";

    /** The site id of the AMoAd view. */
    public static final String AMOAD_PUBLIC_KEY = "YOUR_AMOAD_SID";

    /** The density of the display. */
    public static float PIXEL_DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /*------------- Application state -------------*/

    /** The time the application started, in milliseconds. */
    public static long APPLICATION_STARTED_TIME;

    public static boolean FLAG_IS_FROM_MOVIE_LIST_BUTTON;
    public static boolean FLAG_IS_RETURN_FROM_PLAYER_ACTIVITY;
    public static boolean FLAG_IS_RETURN_FROM_SHARE_ACTIVITY;
    public static boolean FLAG_IS_UPLOAD_NO_NEED_SAVE;

    public static String RETURN_FROM_PLAYER_ACTIVITY_MOVIE_TITLE;
    public static String RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE;

    /** The timeline path of the movie to upload. */
    public static String UPLOAD_MOVIE_PATH_NAME;
}

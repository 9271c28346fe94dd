/*
 * Static helpers shared across the app: they turn streams, JSON replies and cursor rows into
 * strings, JSON objects and Photo lists, build multipart request bodies, format durations and
 * dates for the device language, prepare MediaPlayer instances for bundled or phone music, and
 * manage folders and files on external storage. There is no instance state; the only shared state
 * is the three static date formatters, which several date methods reuse. Date display runs through
 * getContryMode, which maps the device locale to a mode number, and then
 * convertToSettingDateFormat, which formats a yyyy-MM-dd string for that mode; formatDateTaken and
 * getFilterName both use this pair. Photo rows come either from a table with original and
 * thumbnail URL columns or from the media content provider, and the converters for the two sources
 * store the taken date in different forms.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.view.PMCButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    
    /**
     * Produces and reads the "yyyy-MM-dd HH:mm:ss" form that the SQL date helpers return. This
     * instance is shared by every caller of those helpers.
     */
    private static final SimpleDateFormat sSQLiteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * First pattern tried when parsing incoming date strings: date and time separated by a literal
     * 'T', such as "2012-02-12T09:15:00".
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Fallback pattern, tried only after the 'T' pattern fails: colons in the date part and a
     * space before the time, such as "2012:02:12 09:15:00".
     */
    private static final DateFormat sAltDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    
    /**
     * Reads the whole stream as UTF-8 text in 1024-char chunks. A null stream gives "" rather than
     * an exception. The stream is closed in every case, and a read or close failure surfaces as
     * UnexpectedException.
     */
    public static String convertStreamToString(InputStream is) throws UnexpectedException {
        String result = "";
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                // read returns -1 only at end of stream, so every chunk, including a short last
                // one, is written using its real length n.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                logError(TAG, "message: " + e.getMessage());
                throw new UnexpectedException();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        throw new UnexpectedException();
                    }
                }
            }
            result = writer.toString();
        }
        return result;
    }
    
    /**
     * Writes the three arrays in order: hyphen prefix, boundary, then line break. Together they
     * form one delimiter line of a multipart body.
     */
    public static void writeBoundaryExtra(OutputStream baos, byte[] twoHyphens,
            byte[] boundary, byte[] newline) throws IOException {
        baos.write(twoHyphens);
        baos.write(boundary);
        baos.write(newline);
    }

    /**
     * Writes nothing when contentValue is null. The charset part is added only when charSetValue
     * is also non-null. Both values are written as ASCII bytes, and no line break is written after
     * them; writeData supplies it.
     */
    public static void writeContentTypeHeader(OutputStream baos,
            byte[] contentDisposition, byte[] charSet, byte[] newline,
            String contentValue, String charSetValue) throws UnexpectedException {
        if (null != contentValue) {
            try {
                baos.write(contentDisposition);
                baos.write(EncodingUtils.getAsciiBytes(contentValue));
                if (null != charSetValue) {
                    baos.write(charSet);
                    baos.write(EncodingUtils.getAsciiBytes(charSetValue));
                }
            } catch (IOException e) {
                throw new UnexpectedException();
            }
        }
    }

    /**
     * The first line break ends the header line written before this call. The second leaves the
     * blank line that separates a part's headers from its data, and the final one ends the data
     * before the next boundary.
     */
    public static void writeData(OutputStream baos, byte[] newline, byte[] data) throws UnexpectedException {
        try {
            baos.write(newline);
            baos.write(newline);
            baos.write(data);
            baos.write(newline);
        } catch (IOException e){
            throw new UnexpectedException();
        }
    }
    
    /**
     * Precondition: response must not be null, since equals is called on it. A bare "false" reply
     * counts as failure. A bare "true" is wrapped into an object with a single "value" key so that
     * callers always get a JSONObject.
     */
    public static JSONObject parseJson(String response) throws UnexpectedException {
        if (response.equals("false")) {
            throw new UnexpectedException();
        }
        String str = response.equals("true") ? "{value : true}" : response;

        JSONObject json;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            throw new UnexpectedException();
        }

        // errors reported by the server through error keys
        if (json != null) {
            // Any one of the error keys is enough to reject the reply. The combined error_code and
            // error_msg test is already covered by the single-key tests that follow it.
            if (json.has("error") || 
                    (json.has("error_code") && json.has("error_msg")) ||
                    json.has("error_code") ||
                    json.has("error_msg") ||
                    json.has("error_reason")) {
                throw new UnexpectedException();                
            }
        }
        return json;
    }

    /**
     * Returns "" for null parameters. Otherwise the text starts directly with a
     * Content-Disposition header, and each field ends with a "--boundary" line. An opening
     * boundary therefore has to be written before this text.
     */
    public static String encodePostBody(Bundle parameters, String boundary) {
        if (parameters == null)
        	return "";
        StringBuilder sb = new StringBuilder();

        for (String key : parameters.keySet()) {
            sb.append("Content-Disposition: form-data; name=\"" + key +
                              "\"\r\n\r\n" + parameters.getString(key));
            sb.append("\r\n" + "--" + boundary + "\r\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Turns milliseconds into a zero-padded mm:ss string, dropping leftover milliseconds. Example:
     * 125000 gives min 2 and sec 5, so the result is "02:05". Minutes are not capped at 59, so 61
     * minutes gives "61:00".
     */
    public static String formatTime(long duration) {
        int min = (int) duration / (60 * 1000);
        int sec = (int) (duration % (60 * 1000)) / 1000;

        StringBuilder strTime = new StringBuilder();
        if (min < 10)
            strTime.append("0");

        strTime.append(min);
        strTime.append(":");

        if (sec < 10)
            strTime.append("0");

        strTime.append(sec);

        return strTime.toString();

    }

    /**
     * Format a duration given in frames (30 per second) as mm:ss.
     * @param _duration
     * @return
     */
    public static String formatDuration(String _duration) {
        // A non-numeric string makes parseLong throw NumberFormatException, which is not caught
        // here.
        long duration = Long.parseLong(_duration);
        // Multiplying before dividing keeps precision. Example: 3750 frames gives 3750000 / 30 =
        // 125000 ms, which formatTime renders as "02:05".
        long durationInMiliSecond = (duration * 1000) / 30;
        String durationString = formatTime(durationInMiliSecond);
        return durationString;
    }
    
    public static void logError(String tagname, String message) {
        if (!TextUtils.isEmpty(message)) {
        }
    }
    public static void logDebug(String tagname, String message) {
    }
    public static void logInfo(String tagname, String message) {
    }

    /** YYYY-mm-dd -> YYYY/mm/dd **/
    public static String convertToKatamaryDate(String strMinDay) {
        if (TextUtils.isEmpty(strMinDay))
            return "";
        
        String[] temps = strMinDay.split("-");
        return  (temps == null || temps.length != 3) ? "" : 
            temps[0]+"/"+temps[1]+"/"+temps[2];
    }
    
    /**
     * Parse a date string to a long value.
     * @param strDate The date string need to be parsed.
     * @return The date in long format.
     */
    public static String parseDateToLong(String strDate) {
        // Returns epoch milliseconds as a string. Example: "2012-02-12T09:15:00" matches the first
        // pattern. Input that neither pattern accepts gives "0", and so does a null input, through
        // the NullPointerException branch.
        try {
            Date date = sDateFormat.parse(strDate);             
            return String.valueOf(date.getTime());             
        } catch (ParseException e) {
            try {
                Date date = sAltDateFormat.parse(strDate);             
                return String.valueOf(date.getTime());                
            } catch (ParseException ex) {
                logInfo(TAG,"Unalble to parse date string to long");
                return "0";
            }
        } catch (NullPointerException ne) {
            logInfo(TAG,"Unalble to parse empty date string");
            return "0";
        }
    }
    
    /**
     * Parse Json string date format to sql date string.
     * @param strDate The date string need to be formatted.
     * @return String value in sql date format.
     */
    public static String parserDateToSqlDate(String strDate) {
        // Reformats an incoming date into the SQL form. It tries the 'T' pattern first and then
        // the colon pattern, and it returns "" when neither parses.
        String dateSql = "";
        try {
            Date date = sDateFormat.parse(strDate);             
            dateSql = sSQLiteFormat.format(date);
        } catch (ParseException e) {
            try {
                Date date = sAltDateFormat.parse(strDate);             
                dateSql = sSQLiteFormat.format(date);
            } catch (ParseException ex) {
                Log.i(TAG,"Unalble to parse date string to sqlite date string");
            }
        }        
        return dateSql;
    }
    
    /**
     * Parse a date in long miliseconds value to sql date string format.
     * @param calendar The default calendar.
     * @param longDateTaken Date need to be parsed.
     * @return String value in SQL date format.
     */
    public static String parserLongToSqlDate(Calendar calendar, long longDateTaken) {
        // The passed calendar is changed: it keeps the new time after the call. The result uses
        // that calendar's time zone.
        calendar.setTimeInMillis(longDateTaken);
        return sSQLiteFormat.format(calendar.getTime());
    }
    
    /**
     * Check valid URL
     * @param url
     * @return
     */
    public static boolean isValidURL(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        
        // The "https" check can never add anything, since every string starting with "https"
        // already starts with "http". Any text with the "http" prefix is accepted, with no further
        // checks.
        return (url.startsWith("http") || url.startsWith("https")) ? true : false;
    }
    
    /**
     * Convert the dateTaken string to the setting date format followed by HH:mm.
     * @param dateTaken The date String get by content provider module.
     * @return The formatted date and time.
     */
    public static String formatDateTaken(Context mContext,String dateTaken, Boolean isSetFormatOfEnglish) {
        // Expects at least "yyyy-MM-dd HH:mm", because the hour and minute are cut from fixed
        // offsets 11-13 and 14-16. Shorter non-empty input throws StringIndexOutOfBoundsException.
        if (TextUtils.isEmpty(dateTaken))
            return "";
        
        String str = new String(dateTaken);
        logError(TAG,"[formatDateTaken] dateTaken = " + dateTaken);
        /*"2010-11-24 09:15:00"*/
        String mstrMinDay = null;
        int iMode = -1;
        Boolean isMonthFlags;
        iMode = getContryMode(mContext);
        // The month-style (full date) flag is used only in the Japanese mode. For the other modes
        // the date part is built without that flag, so each mode's layout comes from
        // convertToSettingDateFormat. Example: "2010-11-24 09:15:00" gives "2010/11/24 09:15" in
        // mode 0 and "24/11/2010 09:15" in mode 1.
        isMonthFlags = iMode == 0 ? true : false;
        
        //country mode:0(japanese);1(english);2(Frence);3(German);
        mstrMinDay = convertToSettingDateFormat(dateTaken.substring(0, 13),iMode,0, isMonthFlags);
        StringBuffer mDateTime = new StringBuffer();
        mDateTime.append(mstrMinDay);
        mDateTime.append(" ");
        mDateTime.append(str.substring(11, 13));
        mDateTime.append(":");
        mDateTime.append(str.substring(14, 16));
        return mDateTime.toString();
    }
    
    /**
     * Create the pictures folder on the SD card.
     */
    public static void createFolder(String _strPath) {
        
        // Always creates the fixed pictures path from Constants, together with any missing parent
        // folders.
        File file = new File(Constants.PICS_SDCARD_PATH);
        if (!file.exists())
            file.mkdirs();
        
    }
    
    /**
     * Creates the "pmc" root on external storage first, then each app subfolder. mkdirs also
     * creates missing parents, and a folder that already exists is left alone.
     */
    public static void createAppFolders() {

        File rootFile = new File(Environment.getExternalStorageDirectory(), "pmc");
        if (!rootFile.exists())
            rootFile.mkdirs();
        String[] paths = {
                Constants.CACHE_SDCARD_PATH, Constants.SAVED_TIME_LINE_SDCARD_PATH,
                Constants.SHARED_TIME_LINE_SDCARD_PATH,Constants.THEME_SDCARD_PATH,
                Constants.OTHER_SDCARD_PATH
        };

        File file;
        for (String path : paths) {
            file = new File(path);
            if (!file.exists())
                file.mkdirs();           
        }
    }
    
    /**
     * Type 1 means a bundled BGM asset, which is copied once into the theme folder and then played
     * from that file. Any other type is treated as a URI. Returns null for an empty URL. The
     * method is synchronized on the class, so two calls cannot interleave a copy of the same
     * asset.
     */
    public static synchronized MediaPlayer getMusic(Context context, String musicUrl, int type) throws UnexpectedException {
        logDebug(TAG, "[getMusic]: music url = "+musicUrl);

        MediaPlayer audioPlayer = null;
        if (TextUtils.isEmpty(musicUrl)) {
            audioPlayer = null;
        } else {
            if (1 == type) {
                long startTime = System.currentTimeMillis();
                String musicPath = musicUrl;
                // Drops the last four characters, the length of ".m4a", whatever the actual
                // extension is. Example: "song.m4a" maps to THEME_SDCARD_PATH + "/song/song".
                musicPath = musicPath.substring(0, musicPath.length()-".m4a".length());
                musicPath = Constants.THEME_SDCARD_PATH + "/" + musicPath + "/" + musicPath;

                File musicFile = new File(musicPath);
                if (!musicFile.exists()) {
                    // copy the bundled BGM asset to the theme folder before playing it
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        long isTime = System.currentTimeMillis();
                        is = context.getAssets().open("BGM/" + musicUrl);
                        fos = new FileOutputStream(musicFile);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        // The loop stops once read returns -1. A zero-length read writes nothing
                        // and simply loops again.
                        while (len >= 0) {
                            len = is.read(buf, 0, 1024);
                            if (len > 0) {
                                fos.write(buf, 0, len);
                            }
                        }
                        logDebug(TAG, "[getMusic]: write BGM "+musicUrl+"is "+(System.currentTimeMillis() - isTime));

                        // The player is prepared from a file descriptor of the copy just written,
                        // so prepare must finish before fis is closed in the finally block.
                        audioPlayer = new MediaPlayer();
                        fis = new FileInputStream(musicFile);
                        audioPlayer.setDataSource(fis.getFD());
                        audioPlayer.prepare();
                        
                    } catch (IOException e) {
                        throw new UnexpectedException();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                } else {
                    // The copy already exists, so the asset is not read again and playback comes
                    // straight from the file.
                    logError(TAG+"[getMusic]","exits: "+musicPath);
                    FileInputStream fis = null;
                    try {
                        audioPlayer = new MediaPlayer();
                        fis = new FileInputStream(musicFile);
                        audioPlayer.setDataSource(fis.getFD());
                        audioPlayer.prepare();

                    } catch(IOException e) {
                        logError(TAG+"getMusic", "Don't read music.");
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    logDebug(TAG, "[getMusic]: read BGM "+musicUrl+"is "+(System.currentTimeMillis() - startTime));
                }
            } else {
                try {
                    // MediaPlayer.create returns an already prepared player, or null when it
                    // cannot open the URI. Any exception is also turned into null.
                    audioPlayer = MediaPlayer.create(context, Uri.parse(musicUrl));
                } catch(Exception e) {
                    audioPlayer = null;
                    logError(TAG+"getMusic", "Can't read music.");
                }
            } 
        }
         
        return audioPlayer;
    }

    public static int getMusicType(String musicPath) {
        int type = 1;
        if (!TextUtils.isEmpty(musicPath)) {
                if (musicPath.startsWith("content://media/external")) {
                        type = 0;
                }
        }
        return type;
    }
    
    /**
     * Clears the given list and refills it with one Photo per row, reading every row from first to
     * last. Returns the same list instance.
     */
    public static ArrayList<Photo> convertCursorToPhotos(Cursor cur, ArrayList<Photo> phs) {
        
        // The column names must match the table exactly, including the "orginal_url" spelling.
        // getColumnIndex returns -1 for a missing column.
        int org_urlIndex = cur.getColumnIndex("orginal_url");
        int loacl_contentIndex = cur.getColumnIndex("local_content");
        int orientationIndex = cur.getColumnIndex("orientation");
        int captionIndex = cur.getColumnIndex("caption");
        int dateIndex = cur.getColumnIndex("date_created");
        int titleIndex = cur.getColumnIndex("title");
        int widthIndex = cur.getColumnIndex("width");
        int heightIndex = cur.getColumnIndex("height");
        int contnentIdIndex = cur.getColumnIndex("content_id");
        int photoUrlIndex = cur.getColumnIndex("thumbnail_url");
        
        phs.clear();
        Photo ph = null;
        int selectedCount = cur.getCount();
        for (int i = 0; i < selectedCount; i++) {
            ph = new Photo();
            
            cur.moveToPosition(i);
            ph.setContent(cur.getString(org_urlIndex));
            ph.setLocalContent(cur.getString(loacl_contentIndex));
            ph.setCaption(cur.getString(captionIndex));
            ph.setOrientation(cur.getInt(orientationIndex));
            ph.setThumbnail(cur.getString(photoUrlIndex));
            String dateTake = cur.getString(dateIndex);
            // The taken date is stored as epoch milliseconds. Example: "2012-02-12 09:15:00"
            // becomes the getTime() value of that local time.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = format.parse(dateTake);
                ph.setTakenDate(String.valueOf(date.getTime()));
            } catch (ParseException e) {
                // On a parse failure the photo keeps whatever taken date it had by default, and
                // the row is still added.
                logError(TAG, "[convertCursorToPhoto] Parse date time error!");
            }
            
            ph.setWidth(cur.getInt(widthIndex));
            ph.setHeight(cur.getInt(heightIndex));
            ph.setTitle(cur.getString(titleIndex));
            ph.setId(cur.getString(contnentIdIndex));
            phs.add(ph);
        }
        
        return phs;
    }

    /**
     * Delete files.
     * @param path The path of the folder.
     */
    public static void deleteFiles(String path) {
        // Removes the path recursively by starting an external "rm -r" process. exec returns
        // without waiting, so the files may still be present when this method returns. Failures
        // are ignored, and nothing happens if the path does not exist.
        File file = new File(path);
        if(file.exists()) {
            String[] cmd = {"rm", "-r", path};
            
            Runtime runtime = Runtime.getRuntime();  
            try {  
                runtime.exec(cmd);  
            } catch (IOException e) {  
            } 
        }
    }
    
    /**
     * Appends to phs without clearing it, unlike convertCursorToPhotos. It reads media-store
     * columns, and both content and thumbnail come from the "_data" file path.
     */
    public static void convertToPhotoFromContentProvider(Cursor cur, ArrayList<Photo>phs) {
        
        int count = cur.getCount();
        int filePathIndex = cur.getColumnIndex("_data");
        int idIndex = cur.getColumnIndex("_id");
        int orientationIndex = cur.getColumnIndex("orientation");
        int takenDateIndex = cur.getColumnIndex("datetaken");
        Photo ph = null;
        
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A single calendar is reused for every row, so each iteration must set its time before
        // formatting.
        Calendar calendar = new GregorianCalendar();
        long longDate;
        for (int i = 0; i < count; i++) {
            ph = new Photo();
            cur.moveToPosition(i);
            ph.setContent(cur.getString(filePathIndex));
            ph.setThumbnail(cur.getString(filePathIndex));
            ph.setCaption("");
            ph.setSelected(0);
            ph.setId(cur.getString(idIndex));
            ph.setPublicLevel("public");
            ph.setOrientation(cur.getInt(orientationIndex));
            longDate = cur.getLong(takenDateIndex);
            calendar.setTimeInMillis(longDate);
            // Here the taken date is a formatted "yyyy-MM-dd HH:mm:ss" string, not epoch
            // milliseconds as in the table-based converters.
            ph.setTakenDate(format.format(calendar.getTime()));
            phs.add(ph);
        } 
    }
    
    /**
     * Builds one Photo from the media-store row at position, with the same field mapping as
     * convertToPhotoFromContentProvider.
     */
    public static Photo cursorToPhoto(Cursor cur, int position) {
        Photo ph = new Photo();        
        int filePathIndex = cur.getColumnIndex("_data");
        int idIndex = cur.getColumnIndex("_id");
        int orientationIndex = cur.getColumnIndex("orientation");
        int takenDateIndex = cur.getColumnIndex("datetaken");
        
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = new GregorianCalendar();
        
            cur.moveToPosition(position);
            ph.setContent(cur.getString(filePathIndex));
            ph.setThumbnail(cur.getString(filePathIndex));
            ph.setCaption("");
            ph.setSelected(0);
            ph.setId(cur.getString(idIndex));
            ph.setPublicLevel("public");
            ph.setOrientation(cur.getInt(orientationIndex));
            long longDate = cur.getLong(takenDateIndex);
            
            calendar.setTimeInMillis(longDate);
            ph.setTakenDate(format.format(calendar.getTime()));
        return ph;
    }
    /**
     * Maps one row of the table with original and thumbnail URL columns, without local content.
     * The cursor is never moved, so the row read is whichever one the cursor is currently on, and
     * the caller must position it first.
     */
    public static Photo cursorOfAutoMovieToPhoto(Cursor cur, int position) {
        Photo ph = new Photo();        
        int org_urlIndex = cur.getColumnIndex("orginal_url");
        int orientationIndex = cur.getColumnIndex("orientation");
        int captionIndex = cur.getColumnIndex("caption");
        int dateIndex = cur.getColumnIndex("date_created");
        int titleIndex = cur.getColumnIndex("title");
        int widthIndex = cur.getColumnIndex("width");
        int heightIndex = cur.getColumnIndex("height");
        int contnentIdIndex = cur.getColumnIndex("content_id");
        int photoUrlIndex = cur.getColumnIndex("thumbnail_url");
        
            ph.setContent(cur.getString(org_urlIndex));
            ph.setCaption(cur.getString(captionIndex));
            ph.setOrientation(cur.getInt(orientationIndex));
            ph.setThumbnail(cur.getString(photoUrlIndex));
            String dateTake = cur.getString(dateIndex);
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = format.parse(dateTake);
                ph.setTakenDate(String.valueOf(date.getTime()));
            } catch (ParseException e) {
                logError(TAG, "[convertCursorToPhoto] Parse date time error!");
            }
            
            ph.setWidth(cur.getInt(widthIndex));
            ph.setHeight(cur.getInt(heightIndex));
            ph.setTitle(cur.getString(titleIndex));
            ph.setId(cur.getString(contnentIdIndex));
    
        return ph;
    }

    /**Check if the template is allowed, just for the free version. **/
    public static boolean isAllowedTemplate(Context context, String fileName) {
        String mAllowedTemplates = PreferenceUtils
                .getAllowedTemplates(context);
        return (TextUtils.isEmpty(mAllowedTemplates) || !mAllowedTemplates
                .contains(fileName)) ? false : true;
        
    }
    
    /**Return false if this local path is invalid. **/
    public static boolean isValidLocalPath(String localPath) {
        // Returns false for an empty path and for the three fixed status strings. Any other text
        // counts as valid.
        return (TextUtils.isEmpty(localPath)
                || TextUtils.equals("PHOTO_NO_NETWORK_CONNECT", localPath)
                || TextUtils.equals("photo is deleted", localPath)
                || TextUtils.equals("PHOTO_PATH_REQUEST_TIME_OUT", localPath)) ? false
                : true;
    }
    
    
    /**
     * Convert a date time string(yyyy-MM-dd) to setting date format string.
     * @param strSetDay
     * @param iMode
     * @return
     */
    public static String convertToSettingDateFormat(String strSetDay,int iMode) {
        // Precondition: strSetDay starts with "yyyy-MM-dd", because year, month and day are cut at
        // fixed offsets.
        Log.e("MyTag","strSetDay2 " + strSetDay);
        DateFormat mDataFormat;
        Calendar mCalendar;
        mDataFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The calendar comes from a MEDIUM date formatter. Only year, month and day are set, so
        // the time of day stays at the value the calendar already had.
        mCalendar = mDataFormat.getCalendar();
        
        if(iMode==3){
            mCalendar.set(Integer.parseInt(strSetDay.substring(0,4)), Integer.parseInt(strSetDay.substring(5,7))-1, 
                    Integer.parseInt(strSetDay.substring(8,10)));
        }
        else
        {
            mCalendar.set(Integer.parseInt(strSetDay.substring(0,4)), Integer.parseInt(strSetDay.substring(5,7))-1, 
                    Integer.parseInt(strSetDay.substring(8,10)));
        }
        int[] DATE_FLAGS = new int[] {
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE,
                DateUtils.FORMAT_UTC
                
        };
             
        //country mode:0(japanese);1(english);2(Frence);3(German);4(other language);
        String mDate = null;
        // Each mode picks one flag set, so mode 0 shows the year and mode 1 drops it. Any mode
        // outside 0-4 leaves mDate null.
        switch(iMode)
        {
            case 0:
                //On Japanese
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[0]);
            break;
            case 1:
                //On English
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
            break;
            case 2:
                //On Frence
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[2]);
            break;
            case 3:
                //On German
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
            break;
            case 4:
                //On other language
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[4]);
            break;
            
            default:
        }

        return mDate;
    }
    
    /******************************************************
     * Get Current Phone Language
     * @return
     ******************************************************/
    public static int getContryMode(Context mContext)
    {
        int iModeResult=-1;
        // Both codes come from the current configuration locale, so the result follows the device
        // language setting.
        String languageCode = mContext.getResources().getConfiguration().locale.getLanguage();
        String countryCode = mContext.getResources().getConfiguration().locale.getCountry();
        //country mode:0(japanese);1(english);2(Frence);3(German);4(other english);
        if("ja".equals(languageCode))
        {
            iModeResult = 0;
        }
        else if(("en".equals(languageCode)) && ("US".equals(countryCode)))
        {
            iModeResult = 1;
        }
        else if("fr".equals(languageCode))
        {
            iModeResult = 2;
        }
        else if("de".equals(languageCode))
        {
            iModeResult = 3;
        }
        else if("en".equals(languageCode))
        {
            iModeResult = 4;
        }
        else
        {
            // Languages with no branch of their own fall back to mode 1.
            iModeResult = 1;
        }
        
        return iModeResult;
    }
    
    /******************************************************
     * Build the display name of a date range category.
     * @param minValue
     * @param maxValue
     * @param typeGroup
     * @return
     ******************************************************/
    public static String getFilterName(Context mContext,Object minValue, Object maxValue,int typeGroup) {
        // Both values must be Strings of at least 10 characters, because only their yyyy-MM-dd
        // prefix is compared and formatted. The result is the start date, and when the range needs
        // it, a "-" followed by the end date.
        String mstrMinDay = null;
        String strMinDay = ((String)minValue).substring(0, 10);
        String strMaxDay = ((String)maxValue).substring(0, 10);
        //country mode:0(japanese);1(english);2(Frence);3(German);
        int iMode = CommonUtils.getContryMode(mContext);
        Log.e("MyTag","countryCode iMode " +iMode);
        // A single-day range outside the Japanese mode is formatted without the start flag, so the
        // full date is shown once. Example: mode 1, type 0, "2012-02-12" gives "12/2/2012".
        if(strMinDay.equals(strMaxDay) && iMode !=0)//the same days
        {
            mstrMinDay  = convertToSettingDateFormat(strMinDay,iMode,typeGroup,false);
        }
        else
        {
            String minMonth = strMinDay.substring(5, 7);
            String mxnMonth = strMaxDay.substring(5, 7);
            // In the French and German modes, a same-month range grouped by month uses the
            // non-start layout for the start date.
            if(iMode==2 || iMode==3)
            {
                if(minMonth.equals(mxnMonth))
                {
                    if(typeGroup==2)
                    {
                        mstrMinDay  = convertToSettingDateFormat(strMinDay,iMode,typeGroup,false);
                    }
                    else
                    {
                        mstrMinDay  = convertToSettingDateFormat(strMinDay,iMode,typeGroup,true);
                    }
                }
                else
                {
                    mstrMinDay  = convertToSettingDateFormat(strMinDay,iMode,typeGroup,true);
                }
            }
            else
            {
                mstrMinDay  = convertToSettingDateFormat(strMinDay,iMode,typeGroup,true);
            }
        }
    
        String mstrMaxDay  = convertToSettingDateFormat(strMaxDay,iMode,typeGroup,false);
        
        StringBuffer strName = new StringBuffer(mstrMinDay);
        
        // For type 2, the end date is appended only when the months differ. Example: type 0, mode
        // 1, from 2012-02-12 to 2012-02-15 gives "12/2" + "-" + "15/2/2012" = "12/2-15/2/2012".
        if(!strMinDay.equals(strMaxDay))
        {
            if(typeGroup == 2)
            {
                String minMonth = strMinDay.substring(5, 7);
                String maxMonth = strMaxDay.substring(5, 7);
                
                if(!minMonth.equals(maxMonth))
                {
                    if(iMode==1)
                        strName.append("-");
                    else
                        strName.append("-");
                    
                    strName.append(mstrMaxDay);
                }
            }
            else
            {
                if(iMode==1)
                    strName.append("-");
                else
                    strName.append("-");
                strName.append(mstrMaxDay);
            }
        }
    
        Log.e("MyTag","Final result " +strName.toString());
        return strName.toString();
    }
    
    /**
     * Convert a date time string(yyyy-MM-dd) to setting date format string.
     * @param strSetDay the date string.
     * @param iMode country mode.
     * @param typeGroup grouping type: 0, 1 or other.
     * @param isMonthFlags whether the date is the start of a range.
     * @return
     */
    public static String convertToSettingDateFormat(String strSetDay,int iMode,int typeGroup,boolean isMonthFlags) {
        // isMonthFlags marks the start of a range. In most modes the start date is shortened and
        // the end date carries the year. typeGroup 0 and 1 format a day and 2 or other values
        // format a month. An unknown iMode returns null.
        Log.d("convertToSettingDateFormat", "strSetDay " +strSetDay);
        Log.d("convertToSettingDateFormat", "isMin " +isMonthFlags);
        Log.d("convertToSettingDateFormat", "iMode " +iMode);
        DateFormat mDataFormat;
        Calendar mCalendar;
        mDataFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        mCalendar = mDataFormat.getCalendar();
    
        if(iMode==0 || iMode==1 )
        {
            // Modes 0 and 1 build their text from the string parts further down, so the calendar
            // value set here does not reach their result.
            mCalendar.set(Integer.parseInt(strSetDay.substring(0,4)), Integer.parseInt(strSetDay.substring(5,7))+1, 
                    Integer.parseInt(strSetDay.substring(8,10)));
        }
        else
        {
            mCalendar.set(Integer.parseInt(strSetDay.substring(0,4)), Integer.parseInt(strSetDay.substring(5,7))-1, 
                    Integer.parseInt(strSetDay.substring(8,10)));
        }
        
        // These pieces keep their zero padding. Modes 0, 1 and 3 pass them through parseInt to
        // drop it, while modes 2 and 4 keep "02" as is.
        String year = strSetDay.substring(0, 4);
        String month = strSetDay.substring(5, 7);
        String day = strSetDay.substring(8,10);
        int[] DATE_FLAGS = new int[] {
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_NUMERIC_DATE,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH,
                DateUtils.FORMAT_NUMERIC_DATE,
                DateUtils.FORMAT_UTC
                
        };
        
        //country mode:0(japanese);1(english);2(Frence);3(German);4(other english);
        String mDate = null;
        switch(iMode)
        {
            case 0:
                //On Japanese
                DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
                if(typeGroup == 0)
                {
                    // Example for the Japanese mode: "2012-02-05" gives "2012/2/5" as a range
                    // start and "5" as an end. A month grouping gives "2012/02" as start and "2"
                    // as end.
                    if(isMonthFlags)
                        mDate=year+"/"+Integer.parseInt(month)+"/"+Integer.parseInt(day);
                    else
                        mDate=""+Integer.parseInt(day);
                }
                else if(typeGroup == 1)
                {
                    if(isMonthFlags)
                        mDate=year+"/"+Integer.parseInt(month)+"/"+Integer.parseInt(day);
                    else
                        mDate=""+Integer.parseInt(month)+"/"+Integer.parseInt(day);
                }
                else
                {
                    if(isMonthFlags)
                        mDate = year+"/"+month;
                    else
                        mDate = ""+Integer.parseInt(month);
                }
            break;
            
            case 1:
                //On English and number month
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
                // The range start leaves out the year and the end adds it. Example: "2012-02-05"
                // gives "5/2" and "5/2/2012". A month grouping gives "2/2012" in both cases.
                if(typeGroup==0 ||
                        typeGroup==1)
                {
                    //2/12 or 2/12/2012
                    if(isMonthFlags)
                        {mDate = Integer.parseInt(day)+"/"+Integer.parseInt(month);}
                    else
                        {mDate = Integer.parseInt(day)+"/"+Integer.parseInt(month)+"/"+year;}
                }
                else
                {
                    mDate = Integer.parseInt(month)+"/"+year;
                }
            break;
            
            case 2:
                //On Frence
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
                Log.e("MyTag", "mDate " +mDate);
                if(typeGroup==0)
                {
                    if(isMonthFlags)
                        mDate = day;
                    else
                        mDate=day+"/"+month+" "+year;
                }
                else if(typeGroup==1)
                {
                    if(isMonthFlags)
                        mDate = day + "/" + month;
                    else
                        mDate=day+"/"+month+" "+year;
                }
                else
                {
                    // A month grouping uses the first three characters of the month text that the
                    // calendar formatted with month-only flags, followed by the year for a range
                    // end. That text must be at least three characters long.
                    if(isMonthFlags)
                        mDate = mDate.substring(0, 3);
                    else
                        mDate=mDate.substring(0, 3)+" "+year;
                }
                
            break;
            
            case 3:
                //On German
                mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
                if(typeGroup==0)
                {
                    // German day grouping: "2012-02-05" gives "5." as a range start and "5.2.2012"
                    // as an end.
                    if(isMonthFlags)
                        mDate = Integer.parseInt(day) +".";
                    else
                        mDate=Integer.parseInt(day) +"."+Integer.parseInt(month)+"."+year;
                }
                else if(typeGroup==1)
                {
                    if(isMonthFlags)
                        mDate = Integer.parseInt(day) +"."+Integer.parseInt(month)+".";
                    else
                        mDate=Integer.parseInt(day) +"."+Integer.parseInt(month)+"."+year;
                }
                else
                {
                    if(isMonthFlags)
                        mDate = mDate.substring(0, 3);
                    else
                        mDate=mDate.substring(0, 3)+" "+year;
                }
            break;
            
            case 4:
            //On other language
            //DD/MM/YYYY or MM/YYYY
                if(typeGroup==0 ||
                        typeGroup==1)
                {
                    mDate = day+"/"+month+"/"+year;
                }
                else
                {
                    mDate = month+"/"+year;
                }
            break;
            
            default:
        }
        
        Log.d("convertToSettingDateFormat", "mDate " +mDate);
        return mDate;
    }
    
    public static boolean isMusicFromPhone(Music music) {
        // True only for a non-null Music whose type is 0.
        return (music != null && music.getType() == 0) ? true : false;
    }
    
    public static boolean isSameLangueTempateAndDevice(String templateLanguage, String deviceLanguage) {
        return TextUtils.equals(templateLanguage, deviceLanguage);
    }
    
    /**
     * The title holds one segment per language, each made of the prefix constant, a language code,
     * ':' and the text, ended by ';' or by the end of the string. The device language is used if
     * present, and English otherwise. If neither segment exists, the result is "".
     */
    public static String parseBGMInfoByLocale(String originalTitle, String language) {
        String finalTitle = "";
        String currentInfo = originalTitle;
        if (!TextUtils.isEmpty(currentInfo)) {
            /**If not string match current device locale, use English string**/
            final boolean isMatched = currentInfo.contains(Constants.LANGUAGE_PARCING_PREFIX+language+":");
            final String local = isMatched ? language : "en";
            final String prefix = Constants.LANGUAGE_PARCING_PREFIX+local+":";
            int index = currentInfo.indexOf(prefix);
            if (index < 0) {
                CommonUtils.logDebug(TAG, "Index is out of bound at: "+currentInfo);
            } else {
                finalTitle = currentInfo.substring(index);
            }
            // The cut works on the text from the chosen segment onward, so it runs from the first
            // ':' after the segment start up to the next ';', or to the end when no ';' follows.
            if (finalTitle.contains(";")) {
                finalTitle = finalTitle.substring(finalTitle.indexOf(":")+1,
                        finalTitle.indexOf(";"));
            } else {
                finalTitle = finalTitle.substring(finalTitle.indexOf(":")+1);
            }
            currentInfo = finalTitle;
        }
        return currentInfo;
    }
    
    /**
     * Measures the button text with the button's own Paint. Returns null for a null button or
     * empty text, which getButtonWidthByTextContent turns into 0.
     */
    public static Rect getButtonBoundByTextContent(PMCButton button) {
        Rect bounds = new Rect();
        if (button != null && !TextUtils.isEmpty(button.getText())) {
            Paint textPaint = button.getPaint();
            textPaint.getTextBounds(button.getText().toString(), 0, button.getText().length(), bounds);
        } else {
            bounds = null;
        }
        return bounds;
    }
    
    public static int getButtonWidthByTextContent(PMCButton button) {
        Rect bounds = getButtonBoundByTextContent(button);
        // Adds a fixed 70 pixels to the measured text width. Example: text 120 px wide gives 190.
        return (bounds != null) ? bounds.width() + 70 : 0;
    }
    
    /**
     * The free version chooses from the comma-separated allowed list in preferences, and other
     * versions choose from the entries of the "PCTX" asset folder. When there is nothing to pick,
     * the Template comes back with no file name set.
     */
    public static Template randomTemplate(Context context) {
        Template template = new Template();
        String[] list = null;
        if (PreferenceUtils.isFreeVersion(context)) {
            String allowTemplates = PreferenceUtils.getAllowedTemplates(context);
            if (!TextUtils.isEmpty(allowTemplates)) {
                list = allowTemplates.split(",");
            }
        } else {
            try {
                list = context.getAssets().list("PCTX");
            } catch (IOException e) {
                
            }
        }
        if (list == null || list.length == 0) {
            return template;
        }
        Random rand = new Random();
        // nextInt(length) is uniform over 0 to length-1, so each entry is equally likely, and the
        // pick is always a valid index once the empty case has returned.
        int randNum = rand.nextInt(list.length);
        String fileName = "PCTX/" + list[randNum];
        template.setFileName(fileName);
        return template;
    }
    
    /**
     * Returns the text after the first occurrence of the marker sequence. Text without the marker,
     * or null or empty text, comes back unchanged.
     */
    public static String removeSecretKey(String thumbnail) {
        String thumb = thumbnail;
        if (!TextUtils.isEmpty(thumbnail) && thumbnail.contains("*?*?*?***")) {
            thumb = thumbnail.substring(thumbnail.indexOf("*?*?*?***")
                    + "*?*?*?***".length());
        }
        return thumb;
    }
    
    /**
     * This method converts dp unit to equivalent pixels, depending on device density. 
     * 
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent dp equivalent to px value
     */
    public static int applyDimension(double dp){
        // Rounds up so that a fractional result never shrinks. Example: density 1.5 and 10.3 dp
        // give 15.45, which becomes 16.
        return (int) Math.ceil(Constants.PIXEL_DENSITY * dp);
    }

    /**
     * Replaces every '.' with "%2e". Example: "a.b.c" becomes "a%2eb%2ec". Null and empty input
     * are returned as is.
     */
    public static String parseDot(String str) {
        String strAfterParse = str;
        if (!TextUtils.isEmpty(str) && str.contains(".")) {
            strAfterParse = str.replace(".", "%2e");
        }
        return strAfterParse;
    }

    public static String parseEmptySpace(String str) {
        String strAfterParse = str;
        if (!TextUtils.isEmpty(str) && str.contains(" ")) {
            strAfterParse = str.replace(" ", "%20");
        }
        return strAfterParse;
    }
    
    /**
     * Decodes only the uppercase "%3F" form back to '?'. A lowercase "%3f" is left unchanged.
     */
    public static String parseQuestionMark(String str) {
        String strAfterParse = str;
        if (!TextUtils.isEmpty(str) && str.contains("%3F")) {
            strAfterParse = str.replace("%3F", "?");
        }
        return strAfterParse;
    }

    /**
     * Decodes every uppercase "%2F" back to '/'. A lowercase "%2f" is left unchanged.
     */
    public static String parseBevelMark(String str) {
        String strAfterParse = str;
        if (!TextUtils.isEmpty(str) && str.contains("%2F")) {
            strAfterParse = str.replace("%2F", "/");
        }
        return strAfterParse;
    }
    
    /** Copy a timeline file from source to target */
    public static void copyTimelineFile(String source, String target) {
        logDebug(TAG, "copyTimelineFile...");
        boolean result = isFileExist(source);
        if (!result) {
            logError(TAG, "file not exist...");
        }
        OutputStream baos = null;
        InputStream bais = null;
        final int BUFFER_SIZE = 4096;
        try {
            bais = new FileInputStream(new File(source));
            baos = new FileOutputStream(new File(target));

            // BUFFER_SIZE to represent the byte buffer size
            byte[] buffer = new byte[BUFFER_SIZE];

            int length = bais.read(buffer, 0, BUFFER_SIZE);
            // read returns -1 at end of file, which ends the loop. Each block is written using the
            // count actually read, so a short final block is copied exactly.
            while (length > 0) {
                baos.write(buffer, 0, length);
                length = bais.read(buffer, 0, BUFFER_SIZE);
                baos.flush();
            }
            baos.close();
            bais.close();
        } catch (IOException e) {
            logError(TAG+"[saveToTimeLineFile]", "write timeline error!");
        } finally {
            // release the resources.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /** Check if file exist */
    public static boolean isFileExist(String filePath) {
        // Null or empty paths count as not existing, so File is never built from them.
        boolean result;
        if (TextUtils.isEmpty(filePath)) {
            result = false;
        } else {
            File file = new File(filePath);
            result = file.exists();
        }
        return result;
    }
}

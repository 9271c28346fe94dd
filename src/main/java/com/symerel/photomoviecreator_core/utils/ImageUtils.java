/*
 * Caches remote images as files named after the URL's hash code, decodes image files into
 * downsampled or resized bitmaps, draws rotated, framed and shadowed copies, and writes
 * square-free JPEG thumbnails of local photos. Downloads go to an external cache folder for
 * "public" images or to the app's internal files directory for other levels. The path builders
 * (generateLocalPath, generateLocalThumbPath) produce the same names the writers use, so lookups
 * such as getLocalPath and getThumbPathOfLocalPhoto find files written earlier. The Paint objects
 * and the Random are shared by every caller and are set up once in the static initializer. Most
 * bitmap methods log an OutOfMemoryError and return null rather than throwing.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.BitmapValue;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * All members are static; several writers are static synchronized, so they lock on the class and
 * run one at a time against each other.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Passed to JPEG compression; 100 is the highest quality, so thumbnails keep the most detail
     * at the largest file size.
     */
    private static final int QUALITY_COMPRESS_IMAGE = 100;

    /**
     * A random rotation magnitude is this minimum plus up to ROTATION_ANGLE_EXTRA, so it falls in
     * [5.5, 11) degrees.
     */
    private static final float ROTATION_ANGLE_MIN = 5.5f;
    private static final float ROTATION_ANGLE_EXTRA = 5.5f;

    /**
     * Added to both sides of the source when sizing the rotated canvas, leaving room for the frame
     * stroke.
     */
    private static final float STROKE_WIDTH = 2;
    private static final int STROKE_COLOR = 0xFFFFFFFF; // white
    private static final float SHADOW_RADIUS = 4.5f;
    /**
     * ARGB value whose alpha byte is 0xEE, so the shadow is nearly but not fully opaque.
     */
    private static final int SHADOW_COLOR = 0xEE000000; // translucent black

    /**
     * Filtering smooths the source bitmap when it is drawn on a rotated canvas.
     */
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Has only a shadow layer and the default fill style, so drawing a rectangle with it fills the
     * rectangle and casts the shadow; the bitmap drawn afterwards covers the fill and leaves only
     * the shadow visible.
     */
    private static final Paint sStrokeShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Random sRandom = new Random();

    /**
     * Sentinel meaning a limit does not apply in the sample-size calculation.
     */
    private static final int UNCONSTRAINED = -1;

    static {
        // Stroke style makes drawRect outline the image instead of filling it.
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(STROKE_COLOR);
        sStrokePaint.setStrokeWidth(STROKE_WIDTH);

        // The shadow is offset 2 px right and 2 px down from the rectangle it follows.
        sStrokeShadow.setShadowLayer(SHADOW_RADIUS, 2, 2, SHADOW_COLOR);
    }

    /**
     * Chooses the storage place from the level: "public" goes to the external cache, "private",
     * "protected" and "only_you" go to internal storage, and any other value (null included, since
     * TextUtils.equals accepts null) returns null without touching the network. A non-null result
     * is a file path or one of the marker strings "PHOTO_NO_NETWORK_CONNECT" and "photo is
     * deleted", which callers must tell apart from paths.
     */
    public static String cacheImage(Context context, String url, ImageOptions options)
            throws ConnectException {
        if (TextUtils.equals("public", options.getPulicLevel())) {
            return cachePublicImage(context, url, options.isThumb());
        }
        else if (TextUtils.equals("private", options.getPulicLevel())
            || TextUtils.equals("protected", options.getPulicLevel())
            || TextUtils.equals("only_you", options.getPulicLevel())) {
            return cachePrivateImage(context, url, options.isThumb());
        }
        return null;
    }

    /** Downloads the image into the SD card cache unless a non-empty cached copy already exists. */
    private static String cachePublicImage(Context context, String url, boolean isThumbMode)
            throws ConnectException {

        CommonUtils.logDebug(TAG, "cachePublicImage : url = " + url);

        InputStream is = null;
        FileOutputStream fos = null;
        String filePath = "";
        final String folderPath = Constants.CACHE_SDCARD_PATH;
        // String hash codes can be negative, giving names such as "-1234"; two URLs with the same
        // hash share one cache file.
        filePath += folderPath + url.hashCode();

        if (isThumbMode) {
            // The thumb variant is a separate file holding the same downloaded bytes under a
            // different name.
            filePath += "thumb";
        }

        CommonUtils.logDebug(TAG, "cachePublicImage : filePath = " + filePath);

        try {
            File imgFile = new File(filePath);

            // A zero-length file counts as not cached, so an earlier empty write is downloaded
            // again.
            if (imgFile == null || !imgFile.exists() || imgFile.length() == 0) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means no connection; a marker string is returned instead
                // of a path and nothing is written.
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    return "PHOTO_NO_NETWORK_CONNECT";
                }

                // check if photo is deleted.
                if (url.startsWith("https")) {
                    is = ServerConnectionUtils.getStreamHttps(url);
                } else if (url.startsWith("http")) {
                    is = ServerConnectionUtils.getStream(url);
                }
                // "https" is tested first because such URLs also start with "http"; a URL with
                // neither prefix leaves the stream null and is reported as deleted.
                if (is == null) {
                    return "photo is deleted";
                }

                // Opening the stream creates or truncates the file, so the copy replaces whatever
                // was there.
                fos = new FileOutputStream(imgFile);
                // write file.
                byte[] buffer = new byte[1024];
                int len = 0;
                // Ends only when read returns -1 at end of stream; reads of zero bytes simply loop
                // again.
                while (len >= 0) {
                    len = is.read(buffer, 0, 1024);
                    if (len > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            // Also reached when a non-empty cached file already exists, in which case no download
            // happens.
            return filePath;
        } catch (ConnectException e) {
            // Rethrown as-is so callers see a connection failure as an exception, unlike I/O
            // errors, which end in a null result.
            throw e;
        } catch (IOException e) {
            // a failed download yields no cached path
            CommonUtils.logError(TAG, e.getMessage());
            // Removes the partly written file so the next call's exists/length check does not take
            // it as a complete cached copy.
            new File(filePath).delete();
        } catch (OutOfMemoryError oom) {
            // After an OutOfMemoryError the method logs and falls through to return null; the file
            // is not deleted on this path.
            System.gc();
            Runtime.getRuntime().gc();
            CommonUtils.logError("ImageUtils" + "savePublicImage ", oom.getMessage());
        } finally {
            // Runs after every return, including the early marker returns, where both streams are
            // still null and are skipped.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    CommonUtils.logError(TAG, e.getMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CommonUtils.logError(TAG, e.getMessage());
                }
            }
        }
        return null;
    }
    
    /**
     * Same flow and return values as cachePublicImage, but the file lives in the app's internal
     * files directory, and calls are serialized by the class lock.
     */
    private synchronized static String cachePrivateImage(Context context, String url, boolean isThumbMode) throws ConnectException {
        
        InputStream is = null;
        FileOutputStream fos = null;
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + url.hashCode();
        
        if (isThumbMode) {
            filePath += "thumb";
        }
        
        try {
            File imgFile = new File(filePath);
            
            if (imgFile == null || !imgFile.exists() || imgFile.length() == 0) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    return "PHOTO_NO_NETWORK_CONNECT";
                }
        
                // check if photo is deleted.
                if (url.startsWith("https")) {
                    is = ServerConnectionUtils.getStreamHttps(url);
                } else if (url.startsWith("http")) {
                    is = ServerConnectionUtils.getStream(url);
                }
                if (is == null) {
                    return "photo is deleted";
                }
                
                // write file.
                fos = new FileOutputStream(imgFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while (len >= 0) {
                    len = is.read(buffer, 0, 1024);
                    if (len > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            return filePath;
        } catch (IOException e) {
            // a failed download yields no cached path
            CommonUtils.logError(TAG, e.getMessage());
            new File(filePath).delete();
        } catch (OutOfMemoryError oom) {
            // Unlike the public variant, this path does not log the error before returning null.
            System.gc();
            Runtime.getRuntime().gc();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    CommonUtils.logError(TAG, e.getMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CommonUtils.logError(TAG, e.getMessage());
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null when decoding runs out of memory.
     */
    public static Bitmap getBitmapFromResource(Resources res, int resID) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, resID);
        } catch (OutOfMemoryError oom) {
            CommonUtils.logError(TAG, oom.getMessage());
            System.gc();
            Runtime.getRuntime().gc();
        }
        return bitmap;
    }

    /**
     * Calculate bitmap sample size base on approximate resolution
     * 
     * @param filePath : photo path
     * @param approxResolutionX : approximate resolution on X direction
     * @param approxResolutionY : approximate resolution on Y direction
     * @return sample size
     */
    public static int computeSampleSize(String filePath, int approxResolutionX, int approxResolutionY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        if (options != null) {
            CommonUtils.logDebug(TAG, "[computeSampleSize]: original x = " + options.outWidth);
            CommonUtils.logDebug(TAG, "[computeSampleSize]: original y = " + options.outHeight);
        }

        int maxNumOfPixels = approxResolutionX * approxResolutionY;
        int minSideLength = Math.min(approxResolutionX, approxResolutionY) / 2;
        // When the file cannot be decoded, BitmapFactory sets both out sizes to -1; the upper
        // bound then floors to -1, which is below the lower bound of 1, so the result is 1.
        return ImageUtils.computeSampleSize(options, minSideLength, maxNumOfPixels);
    }
    
    /**
     * Rounds the raw factor up: values up to 8 become the next power of two (3 to 4, 5 to 8),
     * larger values the next multiple of 8 (9 to 16, 17 to 24).
     */
    private static int computeSampleSize(
            BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize = 1;
        if (initialSize <= 8) {
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }
    
    /**
     * The lower bound is the smallest factor keeping the decoded pixel count within the limit; the
     * upper bound is the largest factor keeping both sides at least minSideLength, or 128 when
     * that side is unconstrained.
     */
    private static int computeInitialSampleSize(
            BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == UNCONSTRAINED) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        // When the two ranges do not meet, the pixel limit takes priority over keeping the minimum
        // side.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == UNCONSTRAINED) && (minSideLength == UNCONSTRAINED)) {
            return 1;
        } else if (minSideLength == UNCONSTRAINED) {
            return lowerBound;
        }

        // With both limits in effect the coarsest allowed factor, the upper bound, is used.
        return upperBound;
    }
    
    /**
     * Create a resized bitmap from bitmap
     * 
     * @param bm : source bitmap
     * @param maxHeight desired height
     * @param maxWidth desired width
     * 
     * @return resized bitmap
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int maxHeight, int maxWidth) {
        if (bm == null) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) maxWidth) / width;
        float scaleHeight = ((float) maxHeight) / height;
        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // Recreate the new Bitmap
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }
    
    /**
     * Return a resized bitmap with the specified filepath
     * 
     * @param pathName: path of file
     * @param option: options holding the desired size of the image
     * @return resized bitmap
     */
    public static Bitmap getBitmapFromFile(String pathName, ImageOptions option) {
        if (TextUtils.isEmpty(pathName)) {
            return null;
        }
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(pathName);
            bm = getResizedBitmap(bm, option.getHeight(), option.getWidth());
        } catch (OutOfMemoryError oom) {
            CommonUtils.logError(TAG, oom.getMessage());
            System.gc();
            Runtime.getRuntime().gc();
            bm = null;
        }
        return bm;
    }
    
    /**
     * Decodes the photo, doubling the sample size until its longest side is below
     * scaleSize * maxTarget. Returns null when no decoding is needed and alwaysDecode is false.
     */
    public static Bitmap resizePhoto(String file, float maxTarget, float scaleSize, boolean alwaysDecode,
            BitmapFactory.Options optOut) {

        if (TextUtils.isEmpty(file)) {
            return null;
        }

        if (optOut == null) {
            optOut = new BitmapFactory.Options();
        }
        optOut.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(file, optOut);
        } catch (Exception e) {
            CommonUtils.logError(TAG, "Error in decode file " + file);
            return null;
        }

        // For an unreadable file both sizes are -1, so the loop below does not run and any forced
        // decode returns null.
        int scaleTo = Math.max(optOut.outWidth, optOut.outHeight);

        if (scaleTo == 0) {
            return null;
        }
        int sampleSize = 1;

        while (scaleTo >= scaleSize * maxTarget) {
            sampleSize *= 2;
            scaleTo /= 2;
        }

        // With alwaysDecode false, null means the image is already small enough and the caller can
        // use the file unchanged.
        if (alwaysDecode || sampleSize > 1) {
            optOut.inSampleSize = sampleSize;
            optOut.inJustDecodeBounds = false;

            Bitmap b = BitmapFactory.decodeFile(file, optOut);
            return b;
        } else {
            return null;
        }
    }
    
    /**
     * Returns an empty string, not null, when the expected cache file is absent.
     */
    public static String getLocalPath(Context context, String path, ImageOptions option) {
        String newFilePath = generateLocalPath(context, path, option);
        File file = new File(newFilePath);
        if (!file.exists()) {
            newFilePath = "";
        }
        return newFilePath;
    }

    /**
     * Rebuilds the exact name the download methods write for the same URL, level and thumb flag,
     * so it must change together with them.
     */
    public static String generateLocalPath(Context context, String url, ImageOptions option) {
        String newFilePath = "";
        if (TextUtils.isEmpty(url)) {
            return newFilePath;
        }
        if (TextUtils.equals("public", option.getPulicLevel())) {
            newFilePath = Constants.CACHE_SDCARD_PATH + url.hashCode();
        } else if (TextUtils.equals("private", option.getPulicLevel())
                || TextUtils.equals("protected", option.getPulicLevel())
                || TextUtils.equals("only_you", option.getPulicLevel())) {
            newFilePath = context.getFilesDir().getAbsolutePath() + "/" + url.hashCode();
        }
        if (option.isThumb()) {
            newFilePath += "thumb";
        }
        return newFilePath;
    }
    
    /**
     * A nonzero sign picks a random angle; for example nextFloat 0.4 gives 5.5 + 2.2 = 7.7
     * degrees, negated for a negative sign. Sign 0 draws unrotated but still onto a new, larger
     * canvas.
     */
    public static Bitmap rotateAndFrame(Bitmap src, int rotationSign, boolean addFrame, boolean addShadow) {
        if (src == null) {
            return null;
        }

        float angle = 0f; // 0 or [-11 ; -5.5] U [5.5 ; 11]
        if (rotationSign != 0) {
            angle = (ROTATION_ANGLE_MIN
                    + (sRandom.nextFloat() * ROTATION_ANGLE_EXTRA));
            angle = rotationSign > 0 ? angle : -angle;
        }

        return rotateAndFrame(src, angle, addFrame, addShadow);
    }

    /**
     * For any non-null input the drawing method returns a new bitmap, so the source is recycled
     * and the caller must not use it afterwards.
     */
    public static Bitmap rotate(Bitmap src, float angle) {
        Bitmap rotateBitmap = rotateAndFrame(src, angle, false, false);
        if (rotateBitmap != src) {
            src.recycle();
        }
        return rotateBitmap;
    }

    /**
     * Builds a new ARGB_8888 bitmap large enough to hold the rotated image plus stroke margins;
     * the source is never changed or recycled here.
     */
    public static Bitmap rotateAndFrame(Bitmap src, float angle, boolean addFrame,
        boolean addShadow) {
        if (src == null) {
            return null;
        }

        double rad = Math.toRadians(angle);
        int w = src.getWidth();
        int h = src.getHeight();

        double cx = Math.abs(Math.cos(rad));
        double cy = Math.abs(Math.sin(rad));

        int intermediateWidth = (int) (w + STROKE_WIDTH * 2);
        int intermediateHeight = (int) (h + STROKE_WIDTH * 2);
        // Bounding box of the rotated (w+4) x (h+4) rectangle. Example: 100x50 at 0 degrees gives
        // 104x54; at 90 degrees it gives 54x104.
        int dstW = (int) (intermediateHeight * cy + intermediateWidth * cx);
        int dstH = (int) (intermediateWidth * cy + intermediateHeight * cx);

        // Offsets that centre the unrotated image in the destination; at 0 degrees with the
        // example above both are 2, the stroke margin.
        float dx = (dstW - w) / 2f;
        float dy = (dstH - h) / 2f;

        Bitmap dst = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);

        // The canvas is rotated before any drawing so the shadow, bitmap and frame all turn
        // together about the centre.
        canvas.rotate(angle, dstW / 2f, dstH / 2f);
        if (addShadow){
            // Drawing with the shared shadow paint is done under its lock.
            synchronized (sStrokeShadow){
                canvas.drawRect(dx, dy, dx + w, dy + h, sStrokeShadow);
            }
        }
        // Order matters: shadow first so the bitmap covers its fill, frame last so the stroke lies
        // on top of the image edges.
        canvas.drawBitmap(src, dx, dy, sPaint);
        if (addFrame) {
            canvas.drawRect(dx, dy, dx + w, dy + h, sStrokePaint);
        }
        return dst;
    }
    
    /**
     * Returns "" for empty input, null when decoding or writing fails, and otherwise the path of a
     * JPEG saved under the external cache with the same naming as a public download, so a public
     * lookup on the same string finds it. The longest decoded side stays below twice the option
     * width.
     */
    public static synchronized String createThumbnail(String sources, int orientation, ImageOptions option) {
        if (TextUtils.isEmpty(sources)) {
            return "";
        }
        Bitmap source = null;
        String saveThumnailFilePath = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        try {
            String temp = sources;
            // When the marker sequence is present, it and everything before it are dropped and the
            // remainder is used as the file path; the output name still hashes the full string.
            int index = temp.indexOf("*?*?*?***");
            if ( index >= 0) {
                temp = temp.substring(index + "*?*?*?***".length());
            }
            source = resizePhoto(temp, option.getWidth(), 2.0f, true, opt);
            if (source == null) {
                // do nothing.
            } else {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                Bitmap bitmapThumb = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), m, true);
                // createBitmap can hand back the source itself when the matrix changes nothing
                // (orientation 0), so the source is recycled only when a new bitmap was made.
                if (bitmapThumb != source) {
                    source.recycle();
                }

                if (bitmapThumb != null) {
                    saveThumnailFilePath = Constants.CACHE_SDCARD_PATH + sources.hashCode();
                    if (option.isThumb()) {
                        saveThumnailFilePath += "thumb";
                    }
                    File dataDir = new File(saveThumnailFilePath);
                    FileOutputStream outStream;
                    outStream = new FileOutputStream(dataDir);
                    bitmapThumb.compress(Bitmap.CompressFormat.JPEG, QUALITY_COMPRESS_IMAGE, outStream);
                    outStream.flush();
                    outStream.close();
                    // The thumbnail bitmap is released after saving; only its path is returned.
                    bitmapThumb.recycle();
                    bitmapThumb = null;
                }
            }
        } catch (OutOfMemoryError oom) {
            CommonUtils.logInfo(TAG, "OutOfMemoryError>> Can not create thumbnail for " + sources);
        } catch (FileNotFoundException e) {
            CommonUtils.logInfo(TAG, "FileNotFoundException>> Can not create thumbnail for " + sources);
        } catch (IOException e) {
            CommonUtils.logInfo(TAG, "IOException>> Can not create thumbnail for " + sources);
        }
        return saveThumnailFilePath;
    }
    
    public static Bitmap rotatePortraitPhoto(Bitmap bitmapThumbDefault, int degrees) {
        CommonUtils.logInfo(TAG, "rotatePortraitPhoto " + degrees);
        // Any value other than the landscape constant rotates, which also recycles the input
        // bitmap.
        if (degrees != Constants.ORIENTATION_LANSCAPE) {
            return rotate(bitmapThumbDefault, degrees);
        }
        return bitmapThumbDefault;
    }
    
    /**
     * Exact integer test: 640x480 gives 1920 == 1920, true.
     */
    public static boolean is43Ratio(int width, int height) {
        return width * 3 == height * 4;
    }
    
    /**
     * Exact integer test: 1366x768 gives 12294 against 12288, false.
     */
    public static boolean is169Ratio(int width, int height) {
        return width * 9 == height * 16;
    }
    
    /**
     * Get local path for public url
     */
    public static String getLocalPathForPublic(Context context, String path, ImageOptions opt) {
        String filePath = null;
        if (CommonUtils.isValidURL(path)) {
            filePath = getLocalPathOfNetworkPhoto(context, path, opt);
        } else {
            filePath = getThumbPathOfLocalPhoto(path, opt);
        }
        return filePath;
    }
    
    /**
     * Get local path of network photo
     */
    public static String getLocalPathOfNetworkPhoto(Context context, String path, ImageOptions opt) {
        String newFilePath = generateLocalPath(context, path, opt);
        File file = new File(newFilePath);
        if (!file.exists()) {
            newFilePath = "";
        }
        return newFilePath;
    }
    
    /**
     * Get thumb path of local photo
     */
    public static String getThumbPathOfLocalPhoto(String photo, ImageOptions opt) {
        if (TextUtils.isEmpty(photo)) {
            return null;
        }
        String thumbnailFilePath = generateLocalThumbPath(photo, opt);
        if (!CommonUtils.isFileExist(thumbnailFilePath)) {
            thumbnailFilePath = null;
        }
        return thumbnailFilePath;
    }
    
    /**
     * Generate local thumb path
     */
    public static String generateLocalThumbPath(String photo, ImageOptions opt) {
        // The name hashes the full photo string, marker prefix included, and sits under the
        // pictures folder rather than the cache folder.
        String thumbnailFilePath = Constants.PICS_SDCARD_PATH + photo.hashCode();
        if (opt.isThumb()) {
            thumbnailFilePath += "thumb";
        }
        return thumbnailFilePath;
    }
    
    /*
     * Get thumnail of local photo
     * and save to local.
     */
    public synchronized static String createThumbForLocalPhoto(String photo, ImageOptions option) {
        if (TextUtils.isEmpty(photo)) {
            return "";
        }
        
        String path = getThumbPathOfLocalPhoto(photo, option);
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        
        Bitmap source = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        try {
            String temp = photo;
            int index = temp.indexOf("*?*?*?***");
            if ( index >= 0) {
                temp = temp.substring(index + "*?*?*?***".length());
            }
            
            File file = new File(temp);
            if (!file.exists()) {
                // Checked on the stripped path, since only that part names a real file.
                return "photo is deleted";
            }
            
            source = resizePhoto(temp, option.getWidth(), 2.0f, true, opt);
            if (source == null) {
                // do nothing.
            } else {
                Matrix m = new Matrix();
                m.postRotate(option.getOrientation());
                Bitmap bitmapThumb = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), m, true);
                if (bitmapThumb != source) {
                    source.recycle();
                }

                if (bitmapThumb != null) {
                    path = generateLocalThumbPath(photo, option);
                    File dataDir = new File(path);
                    FileOutputStream outStream;
                    outStream = new FileOutputStream(dataDir);
                    bitmapThumb.compress(Bitmap.CompressFormat.JPEG, QUALITY_COMPRESS_IMAGE, outStream);
                    outStream.flush();
                    outStream.close();
                    bitmapThumb.recycle();
                    bitmapThumb = null;
                }
            }
        } catch (OutOfMemoryError oom) {
            CommonUtils.logInfo(TAG, "OutOfMemoryError>> Can not create thumbnail for " + photo);
        } catch (FileNotFoundException e) {
            CommonUtils.logInfo(TAG, "FileNotFoundException>> Can not create thumbnail for " + photo);
        } catch (IOException e) {
            CommonUtils.logInfo(TAG, "IOException>> Can not create thumbnail for " + photo);
        }
        return path;
    }
    
    /**
     * Decodes the cached public thumbnail of a photo, fitted to the thumbnail size and framed.
     */
    public static BitmapValue decodePublicThumb(Context context, String photo) {
        ImageOptions option = new ImageOptions();
        option.setPulicLevel("public");
        option.setThumb(true);
        
        String filePath = ImageUtils.getLocalPath(context, photo, option);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            int photoThumbSize = context.getResources().getDimensionPixelSize(R.dimen.katamary_thumbnail_size);

            // resize and fit photo then frame it
            Bitmap thumbnailBitmap = ImageUtils.resizeAndFitBimap(bitmap, photoThumbSize, true);
            Bitmap frameBitmap = rotateAndFrame(thumbnailBitmap, 0, true, true);
            // The framed result is a separate bitmap, so the cropped square can be released.
            if (thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
                thumbnailBitmap = null;
            }
            if (frameBitmap != null) {
                BitmapValue bitmapValue = new BitmapValue();
                bitmapValue.bitmap = frameBitmap;
                return bitmapValue;
            }
        } catch (OutOfMemoryError oom) {
            CommonUtils.logError(TAG, "[decodePublicThumb] out of memory");
        }

        return null;
    }
    
    /**
     * Scales by the larger of the two ratios so both sides reach at least fitSize, then crops the
     * centre square. Example: 400x300 with fitSize 100 gives scale 1/3, size 133x100, crop origin
     * (16, 0).
     */
    public static Bitmap resizeAndFitBimap(Bitmap source, int fitSize, boolean recycleSource) {
        if (source == null) {
            return null;
        }
        
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        
        // resize bitmap sacle to fit image
        float maxScale = Math.max((float) fitSize / bitmapWidth,
                (float) fitSize / bitmapHeight);
        
        // The side whose ratio was chosen is set to fitSize exactly, so float rounding cannot
        // leave it one pixel short of the crop.
        int desWidth = maxScale == ((float) fitSize / bitmapWidth) ? fitSize
                : (int) (bitmapWidth * maxScale);
        int desHeight = maxScale == ((float) fitSize / bitmapHeight) ? fitSize
                : (int) (bitmapHeight * maxScale);
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(source, desWidth, desHeight, true);
        if (recycleSource && scaleBitmap != source) {
            source.recycle();
            source = null;
        }

        // crop image
        int x = (int) ((desWidth - fitSize) / 2.0f);
        int y = (int) ((desHeight - fitSize) / 2.0f);
        // Clamped to zero so the crop origin is never negative.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        Bitmap desBitmap = Bitmap.createBitmap(scaleBitmap, x, y, fitSize, fitSize);
        // The scaled bitmap is freed when it is a distinct intermediate, or when it is the source
        // itself and the caller allowed recycling; it is kept when the crop returned it unchanged.
        if (desBitmap != scaleBitmap && (scaleBitmap != source || (scaleBitmap == source && recycleSource))) {
            scaleBitmap.recycle();
        }
        
        return desBitmap;
    }
}

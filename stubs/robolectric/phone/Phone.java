/*
 * The phone's part of a run under Robolectric (stand-in for a real device): the SD card is mounted,
 * the MediaStore stand-in serves the pictures and music in the external storage's DCIM and Music
 * folders, and the media player knows every source, so music can be set and played.
 */
package phone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import android.media.ExifInterface;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Phone {

	private Phone() {
	}

	/** Mounts the SD card and makes its DCIM and Music folders, where the phone's media go. */
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, Environment.DIRECTORY_DCIM).mkdirs();
		new File(root, Environment.DIRECTORY_MUSIC).mkdirs();
	}

	/** Starts the phone's media library over the files put in the folders so far. */
	public static void startMediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * The camera: a picture of one colour with a white band, taken at dateTime ("yyyy:MM:dd HH:mm:ss")
	 * and at the place latitude, longitude, saved in DCIM with its EXIF.
	 */
	public static File takePicture(String name, Color color, String dateTime, double latitude, double longitude)
			throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 100, 320, 40);
		graphics.dispose();
		File file = new File(dcim(), name + ".jpg");
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
		exif.saveAttributes();
		return file;
	}

	private static String rational(double degrees) {
		return Math.round(Math.abs(degrees) * 1000000) + "/1000000,0/1,0/1";
	}

	public static File dcim() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
	}

	public static File music() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
	}
}

/*
 * Each test fills the phone with photos through AppRun or Phone, starts the home screen through
 * the agreement and then walks from screen to screen. Robolectric only records a started intent,
 * so every next activity is built from that intent, which the test reads with
 * getNextStartedActivity. MovieRun supplies the taps, the waits on the app's threads and the
 * phone's clock, the movie view's surface and a frame to look at. A frame passes when enough
 * sampled pixels are near a test photo's colour, so effects and scaling do not break the checks.
 */
package com.symerel.photomoviecreator_core.movie;

import static com.symerel.photomoviecreator_core.movie.MovieRun.frame;
import static com.symerel.photomoviecreator_core.movie.MovieRun.playFor;
import static com.symerel.photomoviecreator_core.movie.MovieRun.settle;
import static com.symerel.photomoviecreator_core.movie.MovieRun.shows;
import static com.symerel.photomoviecreator_core.movie.MovieRun.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.service.PiCsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/**
 * The app's first job: the phone's photos piled by term, event and place, a pile played as a movie
 * with its theme's music, the player's controller, the auto movie of the home screen, photos shared
 * from another app and a new camera picture. AppRun's photos: red and green on 2012-04-01 in Tokyo,
 * blue on 2012-08-15 in Osaka, yellow on 2012-12-24 in Paris.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieTest {
	@Before
	public void newProcess() {
		// a new process: not the database of an earlier test, which PiCsService keeps in a static field
		ReflectionHelpers.setStaticField(PiCsService.class, "mDataConnection", null);
	}

	/**
	 * Taps the home screen's create button and builds the GroupActivity it started; settle then
	 * lets the grouping work reach the grids before any pile is read.
	 */
	private static GroupActivity openCreate(MainActivity home) throws InterruptedException {
		home.findViewById(R.id.main_createslideshow).performClick();
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle();
		return group;
	}

	/**
	 * containsAll ignores the order and any other piles, and the failure message lists every pile
	 * the grid showed.
	 */
	private static void assertPiles(GroupActivity group, int grid, String... piles) {
		List<String> shown = MovieRun.piles((GridView) group.findViewById(grid));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(piles)));
	}

	/** Photos shared from another app: the home screen hands them to GroupActivity, which plays them. */
	private static ActivityController<PlayerActivity> playShared(ArrayList<Uri> shared) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		// setup runs onCreate with the shared intent, and the home screen passes it on by starting
		// GroupActivity, which the next line checks.
		MainActivity home = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		Intent groupIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(GroupActivity.class.getName(), groupIntent.getComponent().getClassName());
		// the screen finishes in onCreate, which a phone follows with onDestroy only
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class, groupIntent).create().get();
		assertTrue(group.isFinishing());
		// GroupActivity started the player while it was being created, so openPlayer follows that
		// intent from the finished screen.
		return MovieRun.openPlayer(group);
	}

	/**
	 * TownGeocoder turns each photo's coordinates into a town, which gives the location grid names
	 * to pile by.
	 */
	@Test
	@Config(shadows = MovieRun.TownGeocoder.class)
	public void photosArePiledByTermEventAndLocation() throws Exception {
		AppRun.preparePhone();
		GroupActivity group = openCreate(AppRun.startAndAgree().get());
		assertPiles(group, R.id.pg_gv_event, "DCIM: 4 photos");

		// The term grid starts at one day, so each date is its own pile, read as day/month/year:
		// 1/4/2012 holds the red and green photos.
		tapText(group, "Term");
		settle();
		assertPiles(group, R.id.pg_gv_term, "24/12/2012: 1 photo", "15/8/2012: 1 photo", "1/4/2012: 2 photos");
		assertTrue(AppRun.visibleTexts(group).contains("1 day"));
		// Twelve taps on Longer take the term from "1 day" to "1 year(s)", so the three dated
		// piles merge into one 2012 pile of all four photos.
		for (int i = 0; i < 12; i++) {
			tapText(group, "Longer");
		}
		settle();
		assertTrue(AppRun.visibleTexts(group).contains("1 year(s)"));
		assertPiles(group, R.id.pg_gv_term, "2012: 4 photos");

		tapText(group, "Location");
		settle();
		assertPiles(group, R.id.pg_gv_location, "Tokyo: 2 photos", "Osaka: 1 photo", "Paris: 1 photo");
	}

	@Test
	public void tappedPileIsPlayedWithItsPhotosAndTheThemesMusic() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The listener is called for every MediaPlayer the app creates, so the test can ask later
		// whether one of them is playing the theme's music.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppRun.preparePhone();
		GroupActivity group = openCreate(AppRun.startAndAgree().get());
		tapText(group, "Term");
		settle();
		// The 1/4/2012 pile holds only the red and green photos, so blue or yellow on screen would
		// mean photos of other piles.
		MovieRun.tapPile((GridView) group.findViewById(R.id.pg_gv_term), "1/4/2012");
		ActivityController<PlayerActivity> player = MovieRun.openPlayer(group);

		Drawer drawer = MovieRun.drawer(player.get());
		boolean[] seen = new boolean[4];
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		// Eight frames one second apart; the |= keeps a colour marked once any frame showed it.
		for (int t = 0; t < 8; t++) {
			Bitmap shown = frame(drawer);
			for (int i = 0; i < colors.length; i++) {
				seen[i] |= shows(shown, colors[i].getRGB());
			}
			// At t == 2 the movie has run about three seconds (one in openPlayer, two in this
			// loop), so its music should have started by then.
			if (t == 2) {
				assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
			}
			playFor(1000);
		}
		assertTrue("red photo of the pile", seen[0]);
		assertTrue("green photo of the pile", seen[1]);
		assertFalse("photos of other piles", seen[2] || seen[3]);
		player.pause().stop();
	}

	@Test
	public void controllerPausesResumesAndSeeksTheMovie() throws Exception {
		AppRun.preparePhone();
		GroupActivity group = openCreate(AppRun.startAndAgree().get());
		MovieRun.tapPile((GridView) group.findViewById(R.id.pg_gv_event), "DCIM");
		ActivityController<PlayerActivity> controller = MovieRun.openPlayer(group);
		PlayerActivity player = controller.get();
		TextView time = player.findViewById(R.id.pb_tv_time);

		// A tap on the screen brings up the controller; it may hide itself again, which the check
		// further down allows for.
		MovieRun.touch(player.findViewById(R.id.player_mainlayout));
		playFor(300);
		assertTrue(player.findViewById(R.id.pb_btn_play).isShown());
		// The first tap on the play button pauses the movie, so the shown time must stay put
		// through three seconds of the phone's clock.
		MovieRun.touch(player.findViewById(R.id.pb_btn_play));
		playFor(300);
		CharSequence paused = time.getText();
		playFor(3000);
		assertEquals(paused, time.getText());

		if (!player.findViewById(R.id.pb_btn_play).isShown()) {
			// the controller hid itself meanwhile: a tap on the screen brings it back
			MovieRun.touch(player.findViewById(R.id.player_mainlayout));
			playFor(300);
		}
		assertTrue(player.findViewById(R.id.pb_btn_play).isShown());
		// A second tap resumes the movie. Both texts start with the same fixed mm:ss form, so
		// comparing the strings compares the times.
		MovieRun.touch(player.findViewById(R.id.pb_btn_play));
		MovieRun.playUntilChanged(time);
		assertTrue(time.getText() + " after " + paused, time.getText().toString().compareTo(paused.toString()) > 0);

		SeekBar seekBar = player.findViewById(R.id.pb_seek_bar);
		// six tenths of the way, far from where the thumb is
		MovieRun.touch(seekBar, seekBar.getWidth() * 6 / 10f);
		playFor(200);
		// the movie had played two seconds at most: the seek took it past the middle
		assertTrue(time.getText().toString(), time.getText().toString().matches("00:0[4-8]/.*"));
		controller.pause().stop();
	}

	@Test
	public void autoMovieOfTodaysPhotosPlaysOnTheHomeScreenAndOpensInThePlayer() throws Exception {
		Phone.mountSdCard();
		SimpleDateFormat exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };
		// Each picture is dated 50 − 10 × i minutes ago: red 50 minutes ago, then 40, 30 and 20,
		// down to magenta 10 minutes ago, all today.
		for (int i = 0; i < colors.length; i++) {
			long taken = System.currentTimeMillis() - (50 - 10 * i) * 60000L;
			Phone.takePicture("today" + i, colors[i], exifDate.format(new Date(taken)), 35.6895, 139.6917);
		}
		// The five pictures are on the card before the media store starts and before the app runs,
		// so the home screen finds them when it opens.
		Phone.startMediaStore();
		ActivityController<MainActivity> main = AppRun.startAndAgree();
		// back from the EULA screen
		main.pause().resume();
		settle();
		MainActivity home = main.get();
		// The home screen has its own movie view; it plays only once it has a surface, which the
		// next line gives it.
		Drawer drawer = MovieRun.drawer(home);
		MovieRun.createSurface(drawer);
		settle();
		playFor(2500);
		Bitmap shown = frame(drawer);
		assertTrue(Arrays.stream(colors).anyMatch(color -> shows(shown, color.getRGB())));

		// A tap on the auto movie opens the player. The home screen is paused and stopped next, as
		// the phone does when the player covers it.
		home.findViewById(R.id.fr_autoMovie).performClick();
		settle();
		main.pause().stop();
		ActivityController<PlayerActivity> player = MovieRun.openPlayer(home);
		playFor(1500);
		Bitmap played = frame(MovieRun.drawer(player.get()));
		assertTrue(Arrays.stream(colors).anyMatch(color -> shows(played, color.getRGB())));
		player.pause().stop();
	}

	@Test
	public void photosSharedFromTheGalleryBecomeAMovie() throws Exception {
		AppRun.preparePhone();
		AppRun.startAndAgree();
		ArrayList<Uri> shared = new ArrayList<Uri>();
		// Blue and yellow, the Osaka and Paris photos; mediaUri finds each by the MediaStore path
		// that ends in its name plus .jpg.
		for (String name : new String[] { "osaka_summer", "paris_winter" }) {
			shared.add(MovieRun.mediaUri(name));
		}
		ActivityController<PlayerActivity> player = playShared(shared);

		boolean blue = false;
		boolean yellow = false;
		for (int t = 0; t < 8; t++) {
			Bitmap shown = frame(MovieRun.drawer(player.get()));
			blue |= shows(shown, Color.BLUE.getRGB());
			yellow |= shows(shown, Color.YELLOW.getRGB());
			// A red or green frame would mean photos the user did not share, so every frame is
			// checked, not just the last one.
			assertFalse(shows(shown, Color.RED.getRGB()) || shows(shown, Color.GREEN.getRGB()));
			playFor(1000);
		}
		assertTrue(blue && yellow);
		MovieRun.touch(player.get().findViewById(R.id.player_mainlayout));
		// After the tap the controller shows the date and time of the photo on screen, here
		// 15/8/2012 at 12:00.
		assertTrue(AppRun.visibleTexts(player.get()).contains("15/8/2012 12:00"));
		player.pause().stop();
	}

	@Test
	public void sharedJpegPhotoIsInTheMovie() throws Exception {
		AppRun.preparePhone();
		MainActivity app = AppRun.startAndAgree().get();
		File jpg = Phone.takePicture("harbour", Color.CYAN, "2013:01:01 09:00:00", 35.6895, 139.6917);
		// Renaming the picture to .jpeg and giving MediaStore only its path checks that a photo
		// with that extension still reaches the movie.
		File jpeg = new File(jpg.getPath().replace(".jpg", ".jpeg"));
		assertTrue(jpg.renameTo(jpeg));
		ContentValues scanned = new ContentValues();
		scanned.put(MediaStore.Images.ImageColumns.DATA, jpeg.getAbsolutePath());
		ArrayList<Uri> shared = new ArrayList<Uri>();
		shared.add(MovieRun.mediaUri("osaka_summer"));
		shared.add(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned));
		ActivityController<PlayerActivity> player = playShared(shared);

		boolean cyan = false;
		// Stops as soon as one frame shows cyan, after at most eight seconds of the movie.
		for (int t = 0; t < 8 && !cyan; t++) {
			cyan = shows(frame(MovieRun.drawer(player.get())), Color.CYAN.getRGB());
			playFor(1000);
		}
		assertTrue(cyan);
		player.pause().stop();
	}

	@Test
	public void newCameraPictureIsAddedToThePiles() throws Exception {
		AppRun.preparePhone();
		GroupActivity group = openCreate(AppRun.startAndAgree().get());
		assertPiles(group, R.id.pg_gv_event, "DCIM: 4 photos");

		// A fifth picture, added to MediaStore by path as a scan would add it; the grid must still
		// say 4 photos until the receiver below runs.
		File picture = Phone.takePicture("new_year", Color.CYAN, "2013:01:01 09:00:00", 35.6895, 139.6917);
		ContentValues scanned = new ContentValues();
		scanned.put(MediaStore.Images.ImageColumns.DATA, picture.getAbsolutePath());
		Uri uri = group.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
		// the camera's broadcast, its type resolved as the phone's MediaStore gives it; Robolectric registers
		// manifest receivers by action only, so it is handed, as the system does, to the receiver the manifest names
		Intent newPicture = new Intent("com.android.camera.NEW_PICTURE").setDataAndType(uri, "image/jpeg");
		List<ResolveInfo> receivers = group.getPackageManager().queryBroadcastReceivers(newPicture, 0);
		// Exactly one receiver in the manifest matches the action and type; its class is then
		// built with its no-argument constructor.
		assertEquals(1, receivers.size());
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(group.getApplicationContext(), newPicture);
		settle();
		// The receiver's work has run through settle, and the DCIM pile has gone from 4 to 5
		// photos.
		assertPiles(group, R.id.pg_gv_event, "DCIM: 5 photos");
	}
}

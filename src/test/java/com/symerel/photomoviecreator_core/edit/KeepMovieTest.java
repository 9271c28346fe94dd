/*
 * Follows a kept movie from saving to deletion. The playing movie is saved through its share
 * screen, and My movies then lists it with its date, frame and thumbnail. A tap plays it again
 * from its saved timeline file, and confirming the delete empties the list and removes that file.
 * Each step goes through MovieRun, which opens and closes the screens in the order the system
 * would.
 */
package com.symerel.photomoviecreator_core.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.ListMoviesActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A movie kept: saved from its Controller, then listed, played and deleted in My movies. */
@RunWith(RobolectricTestRunner.class)
public class KeepMovieTest {

	@After
	public void quit() {
		MovieRun.quit();
	}

	@Test
	public void movieSavedListedPlayedAndDeleted() throws Exception {
		MovieRun run = MovieRun.play();
		// The theme is noted now so the replayed movie can be checked to have kept it.
		String theme = run.engine().getMovie().getTemplate().getId();
		run.save();
		assertEquals("DCIM has been saved.", ShadowToast.getTextOfLatestToast());

		run.main.get().findViewById(R.id.main_slideshow).performClick();
		ActivityController<ListMoviesActivity> list = MovieRun.open(run.main, ListMoviesActivity.class);
		MovieRun.settle(1500);
		ListView movies = (ListView) list.get().findViewById(R.id.list_movies);
		View row = movies.getChildAt(0);
		assertEquals(1, movies.getCount());
		List<String> shown = AppRun.visibleTexts(list.get());
		assertEquals("DCIM", shown.get(0));
		// The second text is the save time in a shape such as 24/12/2012 18:00. Only the shape is
		// matched, as the value depends on when the test runs.
		assertTrue(shown.get(1), shown.get(1).matches("\\d+/\\d+/\\d{4} \\d\\d:\\d\\d"));
		assertNotNull(row.findViewById(R.id.iv_listMovie_template_frame).getBackground());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.list_movies_item_imgthumb);
		// Robolectric describes a bitmap decoded from a file as Bitmap for file:, so the thumbnail
		// was loaded from a file.
		assertTrue(shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription().startsWith("Bitmap for file:"));

		row.performClick();
		ActivityController<PlayerActivity> player = MovieRun.open(list, PlayerActivity.class);
		// The player is started with the path of the saved timeline, which must exist while the
		// movie is kept.
		String timeline = player.getIntent().getStringExtra("time_line_path");
		assertTrue(new File(timeline).isFile());
		MovieRun.settle(500);
		// The surfaces are created by hand, as Robolectric's SurfaceView makes none, so the
		// replayed movie can draw.
		MovieRun.surfaces(player.get(), true);
		String frame = MovieRun.watch(player.get(), "DCIM|");
		RenderingEngine engine = MovieRun.engine(player.get());
		assertTrue(engine.isPlaying());
		assertEquals(theme, engine.getMovie().getTemplate().getId());
		assertTrue(frame, frame.contains("DCIM|"));
		MovieRun.pressBack(player.get());
		MovieRun.close(player, list);

		row.findViewById(R.id.list_movies_item_fldelete).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this movie?", shadowOf(delete).getMessage());
		// The positive button confirms the delete. The settle then lets the list reload before it
		// is read.
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MovieRun.settle(500);
		assertEquals(List.of("There are no movies."), AppRun.visibleTexts(list.get()));
		// Deleting the movie also removes its timeline file.
		assertFalse(new File(timeline).exists());
	}
}

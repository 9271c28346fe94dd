/*
 * Drives a playing movie's Controller through its edit screens with MovieRun, then checks what the
 * movie plays afterwards. Each test starts from MovieRun.play(), opens one edit screen with
 * edit(), and works it with taps, text and touch events. It returns with back(), which hands the
 * screen's result to the player. The engine, read by reflection, and the frames that watch() draws
 * then show the change. The After method closes every screen a test opened, so movies still
 * drawing do not run on into the next test.
 */
package com.symerel.photomoviecreator_core.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.EditBGMActivity;
import com.symerel.photomoviecreator_core.activity.EditCaptionActivity;
import com.symerel.photomoviecreator_core.activity.EditTheme01Activity;
import com.symerel.photomoviecreator_core.activity.EditTheme02Activity;
import com.symerel.photomoviecreator_core.activity.EditTitleActivity;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.musicpicker.MusicPickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Controller's edits of a playing movie: theme, music, titles and photos, and the mistakes they check. */
@RunWith(RobolectricTestRunner.class)
public class EditMovieTest {

	@After
	public void quit() {
		MovieRun.quit();
	}

	@Test
	public void themeChanged() throws Exception {
		MovieRun run = MovieRun.play();
		// The pile's movie may start on either theme, so the test reads the playing one and picks
		// the other.
		String playing = run.engine().getMovie().getTemplate().getId();
		ActivityController<EditTheme01Activity> themes = run.edit(R.id.btn_edit_theme, EditTheme01Activity.class);
		assertTrue(AppRun.visibleTexts(themes.get()).containsAll(List.of("Basic", "Simple", "Motion", "Slide")));
		// the theme not playing: Simple (T001) is the list's second row, Slide (T002) its fourth
		String other = "T001".equals(playing) ? "T002" : "T001";
		((ListView) themes.get().findViewById(R.id.edittheme_list)).performItemClick(null, "T001".equals(other) ? 1 : 3, 0);
		// The item click starts the detail screen. open() stops the list and builds that screen
		// from the started intent.
		ActivityController<EditTheme02Activity> theme = MovieRun.open(themes, EditTheme02Activity.class);
		List<String> shown = AppRun.visibleTexts(theme.get());
		// The detail page lists the chosen theme's description, name, length, photo count and
		// music. Simple runs 00:10 and Slide 00:11, each with three photos.
		assertEquals("T001".equals(other)
				? List.of("Three photos fading in and out", "Simple", "Time:", " 00:10", "Photos:", " 3", "Music:", "Simple", "[button] Select")
				: List.of("An opening card, then three photos sliding in", "Slide", "Time:", " 00:11", "Photos:", " 3", "Music:", "Slide", "[button] Select"),
				shown);

		theme.get().findViewById(R.id.edit_theme02_buttonselect).performClick();
		AlertDialog saveFirst = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save the current movie before changing the theme?", shadowOf(saveFirst).getMessage());
		// The negative button declines saving first, and the theme still changes, as the engine
		// checks below show.
		saveFirst.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MovieRun.settle(500);
		MovieRun.close(theme, themes);
		// back() closes the list and returns its result to the player, then waits for the movie to
		// start again.
		run.back(themes);

		RenderingEngine engine = run.engine();
		assertEquals(other, engine.getMovie().getTemplate().getId());
		assertTrue(engine.isPlaying());
		// An offset under two seconds means the new theme's movie began again from its start
		// rather than going on from the old position.
		assertTrue(engine.getCurrentOffset() < 2000);
		// A built-in theme's music is named after its id, e.g. T002.m4a when Slide was picked.
		assertEquals(other + ".m4a", engine.getBGM().getUrl());
		// The frame names a photo file under DCIM/, so the new theme draws the pile's photos.
		assertTrue(MovieRun.watch(run.player.get(), "DCIM/").contains("DCIM/"));
	}

	@Test
	public void musicChangedToPickedFile() throws Exception {
		MovieRun run = MovieRun.play();
		String playing = run.engine().getMovie().getTemplate().getId();
		ActivityController<EditTheme01Activity> themes = run.edit(R.id.btn_edit_theme, EditTheme01Activity.class);
		((ListView) themes.get().findViewById(R.id.edittheme_list)).performItemClick(null, "T001".equals(playing) ? 1 : 3, 0);
		ActivityController<EditTheme02Activity> theme = MovieRun.open(themes, EditTheme02Activity.class);
		theme.get().findViewById(R.id.edit_theme02_fr_BGMtitle).performClick();
		ActivityController<EditBGMActivity> bgm = MovieRun.open(theme, EditBGMActivity.class);
		bgm.get().findViewById(R.id.btn_selectBgm).performClick();
		ActivityController<MusicPickerActivity> picker = MovieRun.open(bgm, MusicPickerActivity.class);
		assertTrue(AppRun.visibleTexts(picker.get()).contains("My Song"));
		ListView songs = (ListView) picker.get().findViewById(R.id.listView1);
		// The first row, My Song, is selected before OK.
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		picker.get().findViewById(R.id.button_ok).performClick();
		// OK finishes the picker with the song's Uri as its result data. The Uri is read here,
		// before close() destroys the picker.
		Uri song = shadowOf(picker.get()).getResultIntent().getData();
		// close() hands that result to EditBGMActivity. The screen then lists the song right after
		// its Music on this phone heading, as the next lines check.
		MovieRun.close(picker, bgm);
		MovieRun.settle(500);
		List<String> bgms = AppRun.visibleTexts(bgm.get());
		assertEquals("My Song", bgms.get(bgms.indexOf("Music on this phone") + 1));

		bgm.get().findViewById(R.id.btn_Done).performClick();
		MovieRun.close(bgm, theme);
		assertEquals("My Song", ((TextView) theme.get().findViewById(R.id.edit_theme02_tv_BGMtitle)).getText().toString());
		theme.get().findViewById(R.id.edit_theme02_buttonselect).performClick();
		MovieRun.close(theme, themes);
		run.back(themes);

		RenderingEngine engine = run.engine();
		// The engine's music now points at the picked Uri instead of a theme's m4a.
		assertEquals(song.toString(), engine.getBGM().getUrl());
		// mPlayer is read by reflection. Its data source, as Robolectric's shadow records it, must
		// equal the Uri resolved in the player's context, and it must be playing.
		MediaPlayer music = ReflectionHelpers.getField(engine.getBGM(), "mPlayer");
		assertEquals(DataSource.toDataSource(run.player.get(), song), shadowOf(music).getDataSource());
		assertTrue(music.isPlaying());
	}

	@Test
	public void titlesShownInMovie() throws Exception {
		MovieRun run = MovieRun.play();
		ActivityController<EditTitleActivity> titles = run.edit(R.id.btn_edit_title, EditTitleActivity.class);
		// The title field starts with DCIM, the movie's title before the edit.
		assertEquals(List.of("Main title", "[button] DCIM", "Description", "[button] Done"), AppRun.visibleTexts(titles.get()));
		((EditText) titles.get().findViewById(R.id.tt_ed_title_value)).setText("Spring in Tokyo");
		((EditText) titles.get().findViewById(R.id.tt_ed_description)).setText("Cherry blossoms");
		titles.get().findViewById(R.id.btn_done).performClick();
		run.back(titles);

		// The player's own title view takes the new title at once, and the description is kept on
		// the movie.
		assertEquals("Spring in Tokyo", ((TextView) run.player.get().findViewById(R.id.player_slideshowtitle)).getText().toString());
		assertEquals("Cherry blossoms", run.engine().getMovie().getDescription());
		// Rewinding replays the opening, where the title is drawn as text. watch() looks for it
		// followed by the | that frame() appends after each text.
		run.rewind();
		assertTrue(MovieRun.watch(run.player.get(), "Spring in Tokyo|").contains("Spring in Tokyo|"));
	}

	@Test
	public void photosReorderedAndCaptionKept() throws Exception {
		MovieRun run = MovieRun.play();
		ActivityController<EditCaptionActivity> photos = run.edit(R.id.btn_edit_photos, EditCaptionActivity.class);
		EditCaptionActivity screen = photos.get();
		ListView list = (ListView) screen.findViewById(R.id.lv_photos);
		// the movie uses the second Tokyo, the Osaka and the Paris photos: a tap toggles a photo
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			if ((i == 0) == (row.findViewById(R.id.v_checkbox).getVisibility() == View.VISIBLE)) {
				row.findViewById(R.id.fr_photoArea).performClick();
			}
		}
		assertEquals("3/3", ((TextView) screen.findViewById(R.id.permitPhotoNum)).getText().toString());
		// Paris, the last row, dragged by its grabber to the top
		View grabber = list.getChildAt(3).findViewById(R.id.imv_grabber);
		int x = (int) (grabber.getX() + grabber.getWidth() / 2);
		int y = (int) (list.getChildAt(3).getTop() + grabber.getY() + grabber.getHeight() / 2);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving to y 10, inside the first row, and then releasing drops Paris there.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		MovieRun.settle(300);
		// The top row now shows the Paris photo's date taken, which proves the drag moved it.
		assertEquals("24/12/2012 18:00", ((TextView) list.getChildAt(0).findViewById(R.id.cap_tv_date_taken)).getText().toString());
		((EditText) list.getChildAt(0).findViewById(R.id.cap_ed_caption)).setText("Christmas in Paris");
		screen.findViewById(R.id.btn_done).performClick();
		run.back(photos);

		run.rewind();
		// After the rewind, the frame that draws the new caption must contain the Paris file and
		// not tokyo_spring.jpg.
		String frame = MovieRun.watch(run.player.get(), "Christmas in Paris|");
		assertTrue(frame, frame.contains("DCIM/paris_winter.jpg"));
		assertFalse(frame, frame.contains("DCIM/tokyo_spring.jpg"));
	}

	@Test
	public void mistakesChecked() throws Exception {
		MovieRun run = MovieRun.play();
		ActivityController<EditTitleActivity> titles = run.edit(R.id.btn_edit_title, EditTitleActivity.class);
		EditText mainTitle = (EditText) titles.get().findViewById(R.id.tt_ed_title_value);
		// A title of spaces alone counts as empty: Done shows a toast and the screen stays open.
		mainTitle.setText("  ");
		titles.get().findViewById(R.id.btn_done).performClick();
		assertEquals("Please enter the main title.", ShadowToast.getTextOfLatestToast());
		assertFalse(titles.get().isFinishing());
		mainTitle.setText("Our spring in Tokyo and Osaka");
		// The field holds at most 20 characters, so the longer title is cut to "Our spring in
		// Tokyo " with its trailing space.
		assertEquals("Our spring in Tokyo ", mainTitle.getText().toString());
		titles.get().findViewById(R.id.btn_done).performClick();
		run.back(titles);
		// The saved title has that trailing space trimmed.
		assertEquals("Our spring in Tokyo", run.engine().getMovie().getTitle());

		ActivityController<EditCaptionActivity> photos = run.edit(R.id.btn_edit_photos, EditCaptionActivity.class);
		ListView list = (ListView) photos.get().findViewById(R.id.lv_photos);
		TextView used = (TextView) photos.get().findViewById(R.id.permitPhotoNum);
		assertEquals("3/3", used.getText().toString());
		// With three of three already chosen, tapping each unchecked row must leave it unchecked,
		// and the count must stay 3/3.
		for (int i = 0; i < 4; i++) {
			View checkbox = list.getChildAt(i).findViewById(R.id.v_checkbox);
			if (checkbox.getVisibility() != View.VISIBLE) {
				list.getChildAt(i).findViewById(R.id.fr_photoArea).performClick();
				assertNotEquals(View.VISIBLE, checkbox.getVisibility());
			}
		}
		assertEquals("3/3", used.getText().toString());
	}
}

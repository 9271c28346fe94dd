/*
 * Fills the T001 template asset with three photos and captions, writes the result as a timeline
 * file through PiCsService.parseToTimeLine, then parses that file back with EngineParser in
 * timeline mode. The round trip must give back each photo's path and caption in order, list each
 * index 0 to 2 among the slots, and produce as many animations as the template gave.
 * EngineParser's timeline flag is static, so it is on only around the second parse.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;

import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** A theme filled with photos becomes a timeline, which the engine reads back into those photos' animations. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	@Test
	public void themeAndPhotosMakeATimelineThatParsesBackIntoTheirAnimations() throws Exception {
		Phone.mountSdCard();
		CommonUtils.createAppFolders();
		Context context = RuntimeEnvironment.getApplication();
		// the parser's state is static: a movie played before in this process may have left it paused
		EngineParser.setForcePauseStatus(false);
		EngineParser.setIsTimeline(false);
		Movie movie = new Movie();
		ArrayList<Integer> slots = new ArrayList<Integer>();
		// The same 3, 480 and 320 are passed to the second parse, so the two movies are built
		// alike.
		EngineParser.parseTemplate(context.getAssets().open("PCTX/T001.pctx"), movie, slots, 3, 480, 320, null, false);
		movie.getTemplate().setFileName("PCTX/T001.pctx");

		MovieUploader.TimeLineInfo info = new MovieUploader.TimeLineInfo();
		info.movie = movie;
		info.materialPhotos = new HashMap<String, Integer>();
		info.textIdValues = new HashMap<String, String>();
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < 3; i++) {
			// Keys m1 to m3 map to photo indexes 0 to 2 and keys c1 to c3 to captions; for
			// example, m2 picks photo 1 and c2 is "caption 1", which photo 1 must carry after the
			// round trip.
			info.materialPhotos.put("m" + (i + 1), i);
			info.textIdValues.put("c" + (i + 1), "caption " + i);
			Photo photo = new Photo();
			photo.setWidth(320);
			photo.setHeight(240);
			// Taken dates are 86400000 ms apart, so each photo is later than the one before.
			photo.setTakenDate(String.valueOf(1333245600000L + i * 86400000L));
			photo.setLocalContent("/sdcard/DCIM/photo" + i + ".jpg");
			photos.add(photo);
		}
		info.musicUrl = "T001.m4a";
		info.musicType = 1;
		info.mGroupType = "0";
		File timeline = new File(context.getFilesDir(), "movie.pctx");
		new PiCsService(context).parseToTimeLine(photos, info, timeline.getAbsolutePath(), -1);
		// A non-empty file only shows that something was written; the parse below checks its
		// content.
		assertTrue(timeline.length() > 0);

		EngineParser.setIsTimeline(true);
		Movie played = new Movie();
		ArrayList<Integer> playedSlots = new ArrayList<Integer>();
		ArrayList<Photo> playedPhotos = new ArrayList<Photo>();
		EngineParser.parseTemplate(new FileInputStream(timeline), played, playedSlots, 3, 480, 320, playedPhotos, false);
		// The flag is cleared again so later parses in this process read plain templates.
		EngineParser.setIsTimeline(false);
		assertEquals(3, playedPhotos.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("/sdcard/DCIM/photo" + i + ".jpg", playedPhotos.get(i).getLocalContent());
			assertEquals("caption " + i, playedPhotos.get(i).getCaption());
			assertTrue(playedSlots.contains(i));
		}
		assertEquals(movie.getAnimations().size(), played.getAnimations().size());
	}
}

/*
 * Checks that the packed layouts, ids and assets load under Robolectric. The main layout must
 * inflate with its upload frame view, and the settings file in assets, once parsed, must set the
 * preferences the app reads.
 */
package com.symerel.photomoviecreator_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;
import com.symerel.photomoviecreator_core.xmlparser.SettingFileParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources and assets, as aapt packs them, load under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PackagingTest {

	@Test
	public void resourcesAndSettingsFileLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		View main = LayoutInflater.from(context).inflate(R.layout.main, null);
		assertNotNull((UploadFrameView) main.findViewById(R.id.main_upload_view));

		// Parsing pmcfunctions.xml writes the preferences that the next two assertions read, so it
		// has to run before them.
		new SettingFileParser(context).parse(context.getAssets().open("pmcfunctions.xml"));
		assertFalse(PreferenceUtils.isFreeVersion(context));
		assertEquals("true", PreferenceUtils.getFaceBookSetting(context));
	}
}

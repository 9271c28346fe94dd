package com.symerel.photomoviecreator_core;

import java.io.File;

import com.symerel.photomoviecreator_core.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (not a test): the phone with a few photos and a song, MainActivity's
 * first run with the EULA agreed, then what the home screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The phone comes first, because MainActivity closes itself when no card is mounted.
		AppRun.preparePhone();
		MainActivity home = AppRun.startAndAgree().get();
		System.out.println("== Photo Movie Creator: home screen ==");
		for (String text : AppRun.visibleTexts(home)) {
			System.out.println(text);
		}
		// The path is relative to the working directory, so the PNG lands in target/ of the module
		// the run starts from.
		File png = new File("target/home-screen.png");
		AppRun.saveScreen(home, png);
		System.out.println("== screen saved as " + png.getPath());
	}
}

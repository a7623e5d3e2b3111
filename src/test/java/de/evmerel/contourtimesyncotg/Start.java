/*
 * Copies a sample camera file into target/camera, stores its path and registers that folder's real
 * disk sizes with ShadowStatFs so the free-space text has numbers. It then starts the activity
 * through its full lifecycle. Each of the four pages is shown without scrolling, the looper is
 * run, and the window's decor view is drawn into an ARGB bitmap. The bitmap is saved as a numbered
 * PNG under target/screens. Native graphics mode makes the drawing produce real pixels.
 */
package de.evmerel.contourtimesyncotg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a phone would, on a copy of the camera stand-in, and writes a screenshot of
 * each page to target/screens/. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	
	@Test
	public void start() throws Exception {
		File cameraDir = new File("target/camera").getAbsoluteFile();
		cameraDir.mkdirs();
		File cameraFile = new File(cameraDir, "FW_RTC.txt");
		Files.copy(new File("stubs/camera/FW_RTC.txt").toPath(), cameraFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The return value is not checked, so a rejected sample file shows up in the screenshots
		// as a missing camera.
		Storage.setPreferencesFile(RuntimeEnvironment.getApplication(), cameraFile.getPath());
		// ShadowStatFs takes block counts, so each byte size is divided by BLOCK_SIZE.
		ShadowStatFs.registerStats(cameraDir, (int)(cameraDir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
			(int)(cameraDir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int)(cameraDir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		
		// visible() attaches the window, which the decor view needs before it can be laid out with
		// a size to draw at.
		ContourTimesyncOTG activity = Robolectric.buildActivity(ContourTimesyncOTG.class).create().start().resume().visible().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("Camera file: " + cameraFile);
		
		File screens = new File("target/screens").getAbsoluteFile();
		screens.mkdirs();
		ViewPager pager = (ViewPager)activity.findViewById(R.id.viewpager);
		String[] names = {"main", "camsettings", "settings", "about"};
		for (int page = 0; page < names.length; page++) {
			// Passing false skips the scroll animation, so the page sits fully in place after
			// idling.
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			View decor = activity.getWindow().getDecorView();
			// Robolectric runs no drawable animations: show their end state
			decor.jumpDrawablesToCurrentState();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// For example, page index 1 gives 2-camsettings.png.
			File png = new File(screens, (page + 1) + "-" + names[page] + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png);
		}
	}
}

/*
 * Checks Storage and Main directly, without the activity. The tests cover how the camera file is
 * read, accepted and rewritten, how time differences are formatted, and how free space is shown.
 * setUp flushes the Storage cache so each test starts with nothing read.
 */
package de.evmerel.contourtimesyncotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules of the camera file, the time difference and the free space that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context ctx;
	private File camera;
	
	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		camera = new File(folder.getRoot(), "FW_RTC.txt");
		Storage.flushCache();
	}
	
	/**
	 * Returns whether Storage accepted the file as the camera file.
	 */
	private boolean attachCamera(String... lines) throws Exception {
		Files.write(camera.toPath(), Arrays.asList(lines));
		return Storage.setPreferencesFile(ctx, camera.getPath());
	}
	
	@Test
	public void readsKeyValueLines() throws Exception {
		// A line without a colon is skipped, trailing spaces are cut from values, and with a
		// repeated key the last line wins, so FPS is 30.
		assertTrue(attachCamera("A comment without colon", "CAMERA NAME:My cam   ", "DT:2020/01/02 03:04:05", "UPDATE:N", "FPS:25", "FPS:30"));
		
		assertEquals("My cam", Storage.getContourPrefsValue(ctx, "CAMERA NAME"));
		assertEquals("30", Storage.getContourPrefsValue(ctx, "FPS"));
		assertNull(Storage.getContourPrefsValue(ctx, "A comment without colon"));
	}
	
	@Test
	public void fileWithoutDateOrUpdateIsNoCameraFile() throws Exception {
		assertFalse(attachCamera("CAMERA NAME:My cam", "UPDATE:N"));
		// The cache is flushed between the two attempts so the second file is read anew; after a
		// refused file no path is stored.
		Storage.flushCache();
		assertFalse(attachCamera("CAMERA NAME:My cam", "DT:2020/01/02 03:04:05"));
		assertNull(Storage.getStoredPreferencesFilePath(ctx));
	}
	
	@Test
	public void preferencesFileIsTheStoredValidOne() throws Exception {
		assertNull(Storage.getPreferencesFile(ctx));
		attachCamera("DT:2020/01/02 03:04:05", "UPDATE:N");
		assertEquals(camera, Storage.getPreferencesFile(ctx));
		
		camera.delete();
		// Without the flush, the earlier result could still be returned after the file is deleted.
		Storage.flushCache();
		assertNull(Storage.getPreferencesFile(ctx));
	}
	
	@Test
	public void setValueReplacesOnlyNamedKeys() throws Exception {
		attachCamera("CAMERA NAME:My cam", "DT:2020/01/02 03:04:05", "UPDATE:N", "1BR:H");
		
		// Values are replaced where their lines stand, so the line order stays the same.
		assertTrue(Storage.setContourPrefsValue(ctx, new String[][]{{"1BR", "L"}, {"UPDATE", "Y"}}));
		assertEquals(Arrays.asList("CAMERA NAME:My cam", "DT:2020/01/02 03:04:05", "UPDATE:Y", "1BR:L"), Files.readAllLines(camera.toPath()));
		assertEquals("L", Storage.getContourPrefsValue(ctx, "1BR"));
		
		// A key absent from the file makes the call return false and leaves the file unchanged.
		assertFalse(Storage.setContourPrefsValue(ctx, new String[][]{{"1MIC", "3"}}));
		assertEquals(4, Files.readAllLines(camera.toPath()).size());
	}
	
	@Test
	public void timeDiffForms() {
		// Second minus first: 03:00:00 to 04:02:05 is 1 h 2 min 5 s. The hours are dropped when
		// zero, a negative difference gets a leading minus, and an unparsable time gives "-".
		assertEquals("01:02:05", Storage.getTimeDiff("2020/01/02 03:00:00", "2020/01/02 04:02:05"));
		assertEquals("01:05", Storage.getTimeDiff("2020/01/02 03:00:00", "2020/01/02 03:01:05"));
		assertEquals("-01:05", Storage.getTimeDiff("2020/01/02 03:01:05", "2020/01/02 03:00:00"));
		assertEquals("-", Storage.getTimeDiff("yesterday", "2020/01/02 03:00:00"));
	}
	
	@Test
	public void spaceLeftWithPrefixAndPercentage() {
		// 5 GiB free of 10 GiB
		ShadowStatFs.registerStats(folder.getRoot(), 2621440, 1310720, 1310720);
		// 1310720 free of 2621440 blocks is 50%; at or above 1 GiB the amount is shown in GiB with
		// one decimal.
		assertEquals("5.0<small>GiB (50%)</small>", new Main().getSpaceLeftOnDevice(folder.getRoot().getPath()));
		// 200 MiB free of 1 GiB
		ShadowStatFs.registerStats(folder.getRoot(), 262144, 51200, 51200);
		// 51200 of 262144 blocks is 19.53%, shown as 20%; below 1 GiB the amount is shown in MiB
		// without decimals.
		assertEquals("200<small>MiB (20%)</small>", new Main().getSpaceLeftOnDevice(folder.getRoot().getPath()));
	}
}

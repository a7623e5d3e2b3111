/*
 * Drives the activity in Robolectric the way a user would, against a camera file written into a
 * fresh temporary folder for each test. Each test writes the file, stores its path through
 * Storage, launches the activity and switches pages through the ViewPager. It then checks the
 * shown texts, the toasts and the file's lines after clicks, selections, touches and focus
 * changes. The Storage cache is flushed before every test, so no test sees another's file.
 */
package de.evmerel.contourtimesyncotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's jobs, run through the activity as a user drives it, on a camera file in a temporary
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ContourTimesyncOTGTest {
	/**
	 * Same form as the value after DT: in the camera file, parsed in the default time zone so it
	 * compares with phone time.
	 */
	private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context ctx;
	private File camera;
	private ContourTimesyncOTG activity;
	
	/**
	 * Runs before each test; the camera file is only named here, and writeCamera creates it.
	 */
	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		camera = new File(folder.getRoot(), "FW_RTC.txt");
		Storage.flushCache();
	}
	
	/**
	 * Overwrites the file, ending each given line with the platform line separator.
	 */
	private void writeCamera(String... lines) throws Exception {
		Files.write(camera.toPath(), Arrays.asList(lines));
	}
	
	/**
	 * Asserts the path is accepted; StorageTest shows acceptance needs both a DT and an UPDATE
	 * line.
	 */
	private void attachCamera(String... lines) throws Exception {
		writeCamera(lines);
		assertTrue(Storage.setPreferencesFile(ctx, camera.getPath()));
	}
	
	private List<String> cameraLines() throws Exception {
		return Files.readAllLines(camera.toPath());
	}
	
	/**
	 * setup() takes the activity through create, start, resume and visible, so every fragment on
	 * the first page has its views.
	 */
	private void launch() {
		activity = Robolectric.buildActivity(ContourTimesyncOTG.class).setup().get();
	}
	
	private void showPage(int page) {
		((ViewPager)activity.findViewById(R.id.viewpager)).setCurrentItem(page);
		// Runs the pending page change and fragment work before the test looks up views on that
		// page.
		ShadowLooper.idleMainLooper();
	}
	
	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	/**
	 * Positive when dt lies ahead of now; for example, a time 30 s ahead gives 30, and integer
	 * division drops the milliseconds.
	 */
	private long secondsFromNow(String dt) throws Exception {
		return (DATEFORMAT.parse(dt).getTime() - System.currentTimeMillis()) / 1000;
	}
	
	/**
	 * Only the most recent toast is checked, so earlier ones in the same test pass unseen.
	 */
	private void assertToast(int stringId) {
		assertEquals(ctx.getString(stringId), ShadowToast.getTextOfLatestToast());
	}
	
	/**
	 * Without a stored camera file, the first page shows phone time, placeholders and a sync
	 * button that cannot be clicked.
	 */
	@Test
	public void startsWithoutCamera() {
		// The first ten characters are the yyyy/MM/dd date part of the time string.
		String today = Storage.getActualTimeString(0).substring(0, 10);
		launch();
		
		PagerAdapter pages = (PagerAdapter)((ViewPager)activity.findViewById(R.id.viewpager)).getAdapter();
		// The pager holds four pages in this order, which Start and showPage rely on for their
		// indexes.
		assertEquals(4, pages.getCount());
		assertEquals(Arrays.asList(Main.class, CamSettings.class, Settings.class, About.class),
			Arrays.asList(pages.getItem(0).getClass(), pages.getItem(1).getClass(), pages.getItem(2).getClass(), pages.getItem(3).getClass()));
		assertEquals(today, text(R.id.main_actualTime_date));
		assertTrue(text(R.id.main_actualTime_time).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(ctx.getString(R.string.main_contourTime), text(R.id.main_contourTime_headline));
		assertEquals(ctx.getString(R.string.contourNotFound), text(R.id.main_contourTime_time));
		assertEquals("n/a", text(R.id.main_offset));
		assertEquals("n/a", text(R.id.space_left));
		assertFalse(activity.findViewById(R.id.contour_sync).isClickable());
	}
	
	/**
	 * A camera running 3725 s, that is 1 h 2 min 5 s, behind the phone shows its name, date, time
	 * and that offset.
	 */
	@Test
	public void firstPageShowsCamera() throws Exception {
		String dt = Storage.getActualTimeString(-3725);
		attachCamera("CAMERA NAME:Helmet cam", "DT:" + dt, "UPDATE:N");
		launch();
		
		assertEquals("Helmet cam", text(R.id.main_contourTime_headline));
		// Characters 0 to 9 hold the date, and characters 11 on hold the time after the space.
		assertEquals(dt.substring(0, 10), text(R.id.main_contourTime_date));
		assertEquals(dt.substring(11), text(R.id.main_contourTime_time));
		// Phone time less camera time, in getTimeDiff's form: 1 h 2 min 5 s and the seconds the launch takes
		assertTrue(text(R.id.main_offset), text(R.id.main_offset).matches("01:02:(0[5-9]|1[0-5])"));
		assertTrue(activity.findViewById(R.id.contour_sync).isClickable());
	}
	
	/**
	 * Syncing rewrites only the DT and UPDATE lines, keeping the other lines in place.
	 */
	@Test
	public void syncWritesPhoneTimeWithOffset() throws Exception {
		attachCamera("CAMERA NAME:Helmet cam", "DT:2020/01/02 03:04:05", "UPDATE:N", "FPS:30");
		launch();
		
		activity.findViewById(R.id.contour_sync).performClick();
		
		List<String> lines = cameraLines();
		assertEquals(Arrays.asList("CAMERA NAME:Helmet cam", "UPDATE:Y", "FPS:30"), Arrays.asList(lines.get(0), lines.get(2), lines.get(3)));
		// Drops the "DT:" prefix.
		String dt = lines.get(1).substring(3);
		// With no clock offset stored, the written time lies about 30 s after now; the 5 s allow
		// for the test's run time.
		assertTrue(dt, Math.abs(secondsFromNow(dt) - 30) <= 5);
		assertToast(R.string.info_syncSuccessful);
		// The main page shows the newly written camera time without a relaunch.
		assertEquals(dt.substring(11), text(R.id.main_contourTime_time));
	}
	
	/**
	 * Each widget reads its key on entry and writes it back on change, setting UPDATE:Y. On entry,
	 * 1RES:P/5 selects position 5, FPS:30 checks high, 1BR:H checks high, 1MIC:0 gives progress 0,
	 * and 1SILENT:1 leaves the switch unchecked.
	 */
	@Test
	public void camSettingsShowAndWriteTheFile() throws Exception {
		attachCamera("DT:2020/01/02 03:04:05", "UPDATE:N", "1RES:P/5", "FPS:30", "1BR:H", "1MIC:0", "1SILENT:1");
		launch();
		showPage(1);
		
		Spinner resolution = (Spinner)activity.findViewById(R.id.camsettings_resolution);
		SeekBar microphone = (SeekBar)activity.findViewById(R.id.camsettings_microphone_sensitivity);
		CompoundButton silent = (CompoundButton)activity.findViewById(R.id.camsettings_silent_mode);
		assertEquals(5, resolution.getSelectedItemPosition());
		assertTrue(((CompoundButton)activity.findViewById(R.id.camsettings_framerate_high)).isChecked());
		assertFalse(((CompoundButton)activity.findViewById(R.id.camsettings_framerate_low)).isChecked());
		assertTrue(((CompoundButton)activity.findViewById(R.id.camsettings_bitrate_high)).isChecked());
		assertEquals(0, microphone.getProgress());
		assertEquals("0", text(R.id.camsettings_microphone_sensitivity_text));
		assertFalse(silent.isChecked());
		
		resolution.setSelection(1, false);
		// The selection listener runs on the looper, so the file is written and the toast shown
		// only after idling.
		ShadowLooper.idleMainLooper();
		assertToast(R.string.info_saved);
		// Low frame rate is written as FPS:25, and low bit rate as 1BR:L.
		activity.findViewById(R.id.camsettings_framerate_low).performClick();
		activity.findViewById(R.id.camsettings_bitrate_low).performClick();
		silent.performClick();
		// A tap near the bar's right end, as a finger gives it
		long now = SystemClock.uptimeMillis();
		// Touch coordinates are relative to the bar, so 0.9 of its laid-out width lands near the
		// maximum.
		float x = microphone.getWidth() * 0.9f, y = microphone.getHeight() / 2f;
		microphone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		microphone.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(microphone.getProgress() > 50);
		
		// Checks the whole file after the edits: position 1 is B, the tap's progress becomes 1MIC,
		// and checking the switch writes 1SILENT:0.
		assertEquals(Arrays.asList("DT:2020/01/02 03:04:05", "UPDATE:Y", "1RES:B", "FPS:25", "1BR:L", "1MIC:" + microphone.getProgress(), "1SILENT:0"), cameraLines());
		assertEquals(microphone.getProgress() + "", text(R.id.camsettings_microphone_sensitivity_text));
	}
	
	/**
	 * A key missing from the file disables its widgets, and loading the page alone writes nothing.
	 */
	@Test
	public void camSettingsMissingKeyDisablesWidget() throws Exception {
		attachCamera("DT:2020/01/02 03:04:05", "UPDATE:N", "1RES:P/2", "FPS:30", "1SILENT:0");
		launch();
		showPage(1);
		
		assertTrue(activity.findViewById(R.id.camsettings_framerate_high).isEnabled());
		assertFalse(activity.findViewById(R.id.camsettings_bitrate_high).isEnabled());
		assertFalse(activity.findViewById(R.id.camsettings_bitrate_low).isEnabled());
		assertFalse(activity.findViewById(R.id.camsettings_microphone_sensitivity).isEnabled());
		// A resolution the list lacks stays in the file until the user picks one
		assertEquals(Arrays.asList("DT:2020/01/02 03:04:05", "UPDATE:N", "1RES:P/2", "FPS:30", "1SILENT:0"), cameraLines());
		((Spinner)activity.findViewById(R.id.camsettings_resolution)).setSelection(2, false);
		ShadowLooper.idleMainLooper();
		// Position 2 writes 1RES:C and sets UPDATE:Y.
		assertEquals(Arrays.asList("DT:2020/01/02 03:04:05", "UPDATE:Y", "1RES:C", "FPS:30", "1SILENT:0"), cameraLines());
	}
	
	/**
	 * Path and clock offset are stored when their field loses focus. A path to a missing file is
	 * refused with a toast, and the reset button clears the stored path.
	 */
	@Test
	public void settingsStorePathAndOffset() throws Exception {
		File other = folder.newFile("other.txt");
		Files.write(other.toPath(), Arrays.asList("DT:2020/01/02 03:04:05", "UPDATE:N"));
		attachCamera("DT:2020/01/02 03:04:05", "UPDATE:N");
		launch();
		showPage(2);
		EditText location = (EditText)activity.findViewById(R.id.preferences_location);
		EditText offset = (EditText)activity.findViewById(R.id.clock_offset);
		assertEquals(camera.getPath(), location.getText().toString());
		
		// Leaving a field stores it
		location.requestFocus();
		location.setText(other.getPath());
		offset.requestFocus();
		// Moving focus to the offset field stored the typed path.
		assertEquals(other.getPath(), Storage.getStoredPreferencesFilePath(ctx));
		assertToast(R.string.info_saved);
		offset.setText("-10");
		location.requestFocus();
		assertEquals(-10, Storage.getClockOffset(ctx));
		location.setText(folder.getRoot() + "/missing.txt");
		offset.requestFocus();
		// The missing file was refused, so the previously stored path remains.
		assertEquals(other.getPath(), Storage.getStoredPreferencesFilePath(ctx));
		assertToast(R.string.info_fileNotFound);
		
		showPage(0);
		// Sync writes into the newly stored file using the stored offset, so its time lies about
		// 10 s before now.
		activity.findViewById(R.id.contour_sync).performClick();
		String dt = Files.readAllLines(other.toPath()).get(0).substring(3);
		assertTrue(dt, Math.abs(secondsFromNow(dt) + 10) <= 5);
		
		showPage(2);
		activity.findViewById(R.id.preferences_location_reset).performClick();
		// After the reset no path is stored and the field is emptied.
		assertNull(Storage.getStoredPreferencesFilePath(ctx));
		assertEquals("", ((EditText)activity.findViewById(R.id.preferences_location)).getText().toString());
		assertToast(R.string.info_reset);
	}
	
	@Test
	public void aboutShowsTextsAndVersion() {
		launch();
		showPage(3);
		
		// In toString(), the HTML's br becomes a newline and the bold markup is dropped.
		assertEquals(ctx.getString(R.string.about_usage_title) + "\n" + ctx.getString(R.string.about_usage_text), text(R.id.about_usage));
		assertEquals(ctx.getString(R.string.about_about_title) + "\n" + ctx.getString(R.string.about_about_text), text(R.id.about_about));
		assertEquals("1.0", text(R.id.about_version));
	}
	
	/**
	 * Tab and pager selections follow each other in both directions.
	 */
	@Test
	public void tabsAndPagesFollowEachOther() {
		launch();
		TabHost tabs = (TabHost)activity.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager)activity.findViewById(R.id.viewpager);
		
		tabs.setCurrentTab(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, pager.getCurrentItem());
		showPage(1);
		assertEquals(1, tabs.getCurrentTab());
		
		// A field that has the focus loses it, and is saved, when the tab changes
		showPage(2);
		EditText offset = (EditText)activity.findViewById(R.id.clock_offset);
		offset.requestFocus();
		offset.setText("12");
		// No looper idling follows, so the focus loss and the save happen within setCurrentTab
		// itself.
		tabs.setCurrentTab(0);
		assertFalse(offset.hasFocus());
		assertEquals(12, Storage.getClockOffset(ctx));
	}
	
	/**
	 * The main page picks up the file appearing and vanishing within a second, without a relaunch.
	 */
	@Test
	public void refresherFollowsTheCamera() throws Exception {
		attachCamera("CAMERA NAME:Helmet cam", "DT:2020/01/02 03:04:05", "UPDATE:N");
		// The file must exist while its path is stored, so it is deleted only afterwards, leaving
		// a stored path with no file behind it.
		camera.delete();
		launch();
		assertEquals(ctx.getString(R.string.contourNotFound), text(R.id.main_contourTime_time));
		
		writeCamera("CAMERA NAME:Helmet cam", "DT:2020/01/02 03:04:05", "UPDATE:N");
		// Advancing the main looper by one second lets the periodic refresh run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Helmet cam", text(R.id.main_contourTime_headline));
		assertEquals("03:04:05", text(R.id.main_contourTime_time));
		
		camera.delete();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ctx.getString(R.string.contourNotFound), text(R.id.main_contourTime_time));
	}
}

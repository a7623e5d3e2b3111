/*
 * Static helpers that keep two settings in the default SharedPreferences: the path to the camera's
 * settings file and a clock offset. That file holds "KEY:value" lines, which are read into an
 * in-memory map per path and served from there until the cache is flushed. A path counts as valid
 * when it is a readable file containing the DT and UPDATE keys. When the stored path is not valid,
 * three fixed mount paths are tried and the first valid one is stored. Writes go to a temporary
 * file that replaces the original; time formatting and time differences are also handled here.
 */
package de.evmerel.contourtimesyncotg;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Storage { 

	/**
	 * SharedPreferences keys for the stored path and the offset.
	 */
	private static final String PREFS_PREFERENCES = "preferences";
	/**
	 * Fallback locations, tried in the order 1, 2, 3 by getPreferencesFile.
	 */
	private static final String PREFS_PREFERENCES_DEFAULT1 = "/mnt/usbdisk/FW_RTC.txt";
	private static final String PREFS_PREFERENCES_DEFAULT2 = "/sdcard/usbStorage/sda1/FW_RTC.txt";
	private static final String PREFS_PREFERENCES_DEFAULT3 = "/mnt/UsbDriveA/FW_RTC.txt";
	private static final String PREFS_CLOCKOFFSET = "clockoffset";
	/**
	 * A string because the offset is stored as text; getClockOffset parses it.
	 */
	private static final String PREFS_CLOCKOFFSET_DEFAULT = "30";

	/**
	 * Keys as they appear before the colon in the file's lines.
	 */
	public static final String CS_UPDATE_CONST = "UPDATE";
	public static final String CS_CAMERA_NAME_CONST = "CAMERA NAME";
	public static final String CS_DATETIME_CONST = "DT";
	public static final String CS_RESOLUTION_CONST = "1RES";
	public static final String CS_FRAMERATE_CONST = "FPS";
	public static final String CS_SILENT_CONST = "1SILENT";
	public static final String CS_MIC_SENS_CONST = "1MIC";
	public static final String CS_BITRATE_CONST = "1BR";
	
	/**
	 * Outer key is the exact path string passed in, inner map is key to value, so one file reached
	 * through two different path strings gets two entries.
	 */
	private static final HashMap<String, HashMap<String, String>> prefsCache = new HashMap<String, HashMap<String,String>>();
	private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public static boolean setPreferencesFile(Context ctx, String preferencesFilePath) {
		if (isValidPreferencesFile(ctx, preferencesFilePath)) {
			// The result depends on the commit, because flushCache always returns true; if the
			// commit fails, the short-circuit skips the flush.
			return PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PREFS_PREFERENCES, preferencesFilePath).commit()
				&& flushCache();
			
		} else {
			return false;
		}
	}
	
	public static void resetPreferencesFile(Context ctx) {
		// reset to default
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(PREFS_PREFERENCES).commit();
		
		// Afterwards getStoredPreferencesFilePath returns null until a path is set again.
		flushCache();
	}
	
	public static String getStoredPreferencesFilePath(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_PREFERENCES, null);
	}
	
	public static File getPreferencesFile(Context ctx) {
		// get set preferences file
		String preferencesFilePath = Storage.getStoredPreferencesFilePath(ctx);
		// if valid, return
		if (isValidPreferencesFile(ctx, preferencesFilePath)) {
			return new File(preferencesFilePath);
		}
		
		// if not valid, try default paths
		// default path #1
		preferencesFilePath = PREFS_PREFERENCES_DEFAULT1;
		// setPreferencesFile validates again, stores the path and clears the cache, so the next
		// lookup reads the file afresh.
		if (isValidPreferencesFile(ctx, preferencesFilePath)) {
			setPreferencesFile(ctx, preferencesFilePath);
			return new File(preferencesFilePath);
		}
		
		// default path #2
		preferencesFilePath = PREFS_PREFERENCES_DEFAULT2;
		if (isValidPreferencesFile(ctx, preferencesFilePath)) {
			setPreferencesFile(ctx, preferencesFilePath);
			return new File(preferencesFilePath);
		}
		
		// default path #3
		preferencesFilePath = PREFS_PREFERENCES_DEFAULT3;
		if (isValidPreferencesFile(ctx, preferencesFilePath)) {
			setPreferencesFile(ctx, preferencesFilePath);
			return new File(preferencesFilePath);
		}
		
		// no valid file found
		return null;
	}

	/*
	 * returns TRUE, if the file is readable and CS_DATETIME_CONST and CS_UPDATE_CONST can be found in it
	 */
	private static boolean isValidPreferencesFile(Context ctx, String filePath) {
		// Null context or path counts as invalid.
		if ((ctx == null) || (filePath == null)) {
			return false;
		}
		
		File file = new File(filePath);

		if (!file.isFile() || !file.canRead()) {
			return false;
		}

		// Goes through the cache, so a file that was read once is not read again until flushCache,
		// and later changes to it go unseen until then.
		String value = getContourPrefsValue(ctx, filePath, CS_DATETIME_CONST);
		if (value == null) {
			return false;
		}
		
		value = getContourPrefsValue(ctx, filePath, CS_UPDATE_CONST);
		if (null == value) {
			return false;
		}
		
		return true;
	}
	
	public static boolean flushCache() {
		prefsCache.clear();
		
		return true;
	}
	
	/**
	 * Reads the file at path key into a fresh map and stores it under that path; an unreadable
	 * file, or an IOException while reading, leaves no entry.
	 */
	private static boolean loadCache(Context ctx, String key) {
		File cacheFile = new File(key);
		if (cacheFile.isFile() && cacheFile.canRead()) {
			BufferedReader br = null;
			
			try {
				br = new BufferedReader(new FileReader(cacheFile));
				
				String line;
				HashMap<String, String> cacheMap = new HashMap<String, String>();
				while ((line = br.readLine()) != null) {
					// Key is a non-space character followed by one or more non-colon characters;
					// the value is the rest of the line with trailing whitespace removed, so
					// "DT:12:00:00  " gives key "DT" and value "12:00:00", while a one-character
					// key does not match.
					Pattern pattern = Pattern.compile("(\\S[^:]+):(.*?)\\s*");
			        Matcher matcher = pattern.matcher(line);
			        
			        if (matcher.matches()) {
						// For a repeated key the later line wins.
						cacheMap.put(matcher.group(1), matcher.group(2));
			        }
				}
				// Stored even when no line matched, so getContourPrefsValue does not read that
				// file again until the cache is flushed.
				prefsCache.put(key, cacheMap);

			} catch (IOException e) {
				Log.e("Exception", e.getMessage(), e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						Log.e("Exception", e.getMessage(), e);
					}
				}
			}
		}
		
		// True only when a non-empty map is cached for this path.
		return prefsCache.get(key) != null && prefsCache.get(key).size() > 0;
	}
	
	public static String getContourPrefsValue(Context ctx, String key) {
		if ((ctx != null) && (key != null)) {
			
			// This lookup may fall back to a default path and store it.
			File prefFile = getPreferencesFile(ctx);
			if (prefFile != null) {
				return getContourPrefsValue(ctx, prefFile.getAbsolutePath(), key);
			}
		}
		
		return null;
	}
	
	public static String getContourPrefsValue(Context ctx, String file, String key) {
		// A miss reads the file once and caches what it finds.
		if (prefsCache.get(file) == null) {
			loadCache(ctx, file);
		}
		
		// loadCache caches no map for a file it could not read.
		return prefsCache.get(file) != null ? prefsCache.get(file).get(key) : null;
	}
	
	/**
	 * Each entry is a pair {key, value}; each matching line of the resolved file is replaced with
	 * "key:value".
	 */
	public static boolean setContourPrefsValue(Context ctx, String[][] keyValues) throws IOException
	{
		BufferedReader br = null;
		BufferedWriter bw = null;
		
		try {
			// The temporary file sits next to the original, with "_" appended to its name.
			File tempFile = new File(getPreferencesFile(ctx).getAbsolutePath() + "_");
			br = new BufferedReader(new FileReader(getPreferencesFile(ctx)));
			bw = new BufferedWriter(new FileWriter(tempFile));

			boolean tempChanged = false;
			String line;
			
			while ((line = br.readLine()) != null) {
				boolean found = false;
				
				for (String[] keyValue : keyValues) {
					// The key is used as regular expression text and must match from the start of
					// the line, followed by a colon and at least one character: with {"FPS","60"},
					// "FPS:30" becomes "FPS:60", but "FPS:" and " FPS:30" stay as they are.
					Pattern pattern = Pattern.compile(keyValue[0] + ":.+");
			        Matcher matcher = pattern.matcher(line);

			        if (matcher.matches()){
			        	bw.write(keyValue[0]+":"+keyValue[1]);
						bw.newLine();
						tempChanged = true;
						// If several pairs match one line, each pair writes its own line.
						found = true;
					}
				}

				// Lines that match no pair are copied unchanged.
				if (!found) {
					bw.write(line);
					bw.newLine();
				}

			}
			
			File prefFile = getPreferencesFile(ctx);
			// The original is replaced only if some line changed; the delete, the rename and the
			// cache flush must each succeed, in that order, for a true result.
			if (tempChanged && (prefFile.delete()) && (tempFile.renameTo(prefFile)) && flushCache()) {
				return true;
			}
			

		} catch (Exception e) {
			// Exceptions end in false, including when no valid preferences file exists, since
			// getPreferencesFile then returns null.
			Log.e("Exception", e.getMessage(), e);
		
		} finally {
			if (bw != null) {
				try {
					bw.flush();
				} catch (IOException e) {
					Log.e("Exception", e.getMessage(), e);
				}
				
				try {
					bw.close();
				} catch (IOException e) {
					Log.e("Exception", e.getMessage(), e);
				}
			}
			
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e("Exception", e.getMessage(), e);
				}
			}
		}

		return false;
	}
	
	public static int getClockOffset(Context ctx) {
		// Throws NumberFormatException if the stored text is not an integer; setClockOffset always
		// stores an int's decimal text.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_CLOCKOFFSET, PREFS_CLOCKOFFSET_DEFAULT));
	}

	public static void setClockOffset(Context ctx, int offset) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PREFS_CLOCKOFFSET, offset + "").commit();
	}
	
	public static String getActualTimeString(int offset) {
		GregorianCalendar gc = new GregorianCalendar();
		// The offset is in seconds: at 12:00:00 an offset of 30 formats as 12:00:30 of the same
		// day.
		gc.add(GregorianCalendar.SECOND, offset);
		return DATEFORMAT.format(gc.getTime());
	}

	public static String getTimeDiff(String start, String end) {
		try {
			// Both strings must match DATEFORMAT; a parse failure leads to the "-" below.
			long startDate = DATEFORMAT.parse(start).getTime();
			long endDate = DATEFORMAT.parse(end).getTime();	
	 
			boolean neg = false;
			
			if (endDate - startDate < 0) {
				neg = true;
			}
			// Parsed times have whole-second precision, so dividing by 1000 drops nothing.
			long diffSeconds = Math.abs(endDate - startDate) / 1000;
	 
			// The hour part appears only when non-zero, the minute part when it or the hour part is:
			// 3725 s gives "01:02:05", 3605 s gives "01:00:05", 65 s gives "01:05" and 5 s gives
			// "05". A negative difference gets a leading "-".
			return (neg ? "-" : "") + (diffSeconds / 3600 > 0 ? ((diffSeconds / 3600 < 10 ? "0" : "") + diffSeconds / 3600 + ":") : "") + ((diffSeconds / 60 > 0) ? (diffSeconds / 60 % 60 < 10 ? "0" : "") + diffSeconds / 60 % 60 + ":" : "") + (diffSeconds % 60 < 10 ? "0" : "") + diffSeconds % 60;
		} catch (ParseException e) {
			Log.e("Exception", e.getMessage(), e);
		}
		// The only result without digits, so it marks a parse failure.
		return "-";
	}
}

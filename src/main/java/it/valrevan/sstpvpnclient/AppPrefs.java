/*
 * Gathers stateless static helpers. Every preference read or write goes through getPreferences, so
 * the theme, the data unit and AppSettings share the default store. Missing values fall back to
 * defaults, so a fresh install reads the small theme and unit 0. formatBytes takes the same unit
 * values that getDataUnit returns.
 */
package it.valrevan.sstpvpnclient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import com.shenlongip.sstp.R;

/**
 * Static helpers around the one shared preferences store of the app: theme, data unit, version
 * code, the profile encryption key and the paths of profile and log files.
 */
public class AppPrefs {
	/**
	 * App-wide key material for profile files and backups; not a secret. CertUtils.deriveKey digests
	 * it together with the uuid or the backup password, so it only has to stay the same across runs.
	 */
	public static final byte[] secretKey = "it.valrevan.sstpvpnclient.profiles".getBytes();

	private static final String THEME = "theme";
	private static final String DATA_UNIT = "data_unit";

	private AppPrefs() {
	}

	/** The default shared preferences; AppSettings.getPreferences returns the same store. */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getVersionCode(Context context) {
		try {
			// Returns 0 if the package manager does not know this package name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Style resource of the "theme" preference (small, medium or large). */
	public static int getTheme(Context context) {
		// Any value other than "large" or "medium", including a missing one, gives the small
		// theme.
		String theme = getPreferences(context).getString(THEME, "small");
		if ("large".equals(theme)) {
			return R.style.AppTheme_Large;
		} else if ("medium".equals(theme)) {
			return R.style.AppTheme_Medium;
		}
		return R.style.AppTheme_Small;
	}

	/** Applies the chosen theme; must run before setContentView. */
	public static void apply(Activity activity) {
		activity.setTheme(getTheme(activity));
	}

	/** The key for CertUtils.encrypt/decrypt of the ".cfg" files. */
	public static byte[] getKey(Context context) {
		// Hashes a clone, so hashKey never gets the shared static array itself; the same input
		// gives the same key on every run.
		return CertUtils.hashKey(secretKey.clone());
	}

	/** A file in the files dir, where the ".cfg" profiles live. */
	public static String filePath(Context context, String name, String ext) {
		return new File(context.getFilesDir(), name + ext).getAbsolutePath();
	}

	/** A file in the cache dir, where the ".log" files live. */
	public static String logFilePath(Context context, String uuid, String ext) {
		return new File(context.getCacheDir(), uuid + ext).getAbsolutePath();
	}

	/** Deletes the contents of dir, recursively, and keeps dir itself. */
	public static void clearDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subdirectories are emptied first, because File.delete fails on a non-empty
				// directory; delete results are not checked.
				clearDirectory(file);
			}
			file.delete();
		}
	}

	public static void ensureDirectory(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	/** 0 shows data (and traffic) in bytes, 1 in bits. */
	public static int getDataUnit(Context context) {
		return getPreferences(context).getInt(DATA_UNIT, 0);
	}

	public static void setDataUnit(Context context, int unit) {
		// apply writes to disk in the background, but getDataUnit sees the new value at once.
		getPreferences(context).edit().putInt(DATA_UNIT, unit).apply();
	}

	/** Unit 0 gives B, KB, MB... (1024), otherwise bits: b, Kb, Mb... (1000). */
	public static String formatBytes(long bytes, int unit) {
		String[] names;
		double value;
		int base;
		if (unit == 0) {
			names = new String[] { "B", "KB", "MB", "GB", "TB" };
			value = bytes;
			base = 1024;
		} else {
			names = new String[] { "b", "Kb", "Mb", "Gb", "Tb" };
			// Bits: 1500 bytes become 12000.0 b, and the loop turns that into "12.00 Kb".
			value = bytes * 8.0;
			base = 1000;
		}
		int i = 0;
		// Divides until the value is under the base or the last name is reached, so very large
		// counts stay in TB. In unit 0, 1536 bytes gives 1.5 and "1.50 KB".
		while (value >= base && i < names.length - 1) {
			value /= base;
			++i;
		}
		// Under one base step the value is a whole count, printed without decimals: 512 gives "512
		// B".
		if (i == 0) {
			return String.format(Locale.getDefault(), "%d %s", (long) value, names[i]);
		}
		return String.format(Locale.getDefault(), "%.2f %s", value, names[i]);
	}

	/** H:MM:SS */
	public static String formatDuration(long ms) {
		// Negative durations show as 0:00:00. Hours are not wrapped, so 90061000 ms gives
		// "25:01:01".
		long s = Math.max(0, ms / 1000);
		return String.format(Locale.getDefault(), "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	public static String formatDateTime(long ms) {
		// Uses the default locale, with a short date and a medium time.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(ms));
	}
}

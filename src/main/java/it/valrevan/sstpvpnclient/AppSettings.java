/*
 * Static holder with no instances. getPreferences only delegates to AppPrefs, so both classes read
 * and write the same preference store.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The licence key material. This build carries no key: both arrays are empty, so the licence
 * check that InitTask starts never succeeds. Preferences live in AppPrefs.
 */
class AppSettings {
	static final byte[] cipherSalt = new byte[0];
	static final byte[] encodedKey = new byte[0];

	private AppSettings() {
	}

	static SharedPreferences getPreferences(Context context) {
		return AppPrefs.getPreferences(context);
	}
}

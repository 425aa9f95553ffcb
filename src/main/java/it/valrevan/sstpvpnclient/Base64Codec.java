/*
 * Encodes without line breaks and decodes with the DEFAULT flags. IllegalArgumentException from
 * malformed input is rethrown as ProfileException with the same message.
 */
package it.valrevan.sstpvpnclient;

import android.util.Base64;

/**
 * Base64 without line breaks, over android.util.Base64.
 */
public class Base64Codec {
	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String data) throws ProfileException {
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new ProfileException(e.getMessage());
		}
	}
}

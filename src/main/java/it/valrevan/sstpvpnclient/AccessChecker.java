/*
 * Reports through the callback synchronously, inside checkAccess: a null or empty key gives
 * ERROR_INVALID_KEY, and any other key gives ERROR_CANT_CHECK. context and state are only stored
 * and destroy does nothing, so the calls may come in any order.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;

/**
 * Licence check. This build carries no licence key and no licence-server client, so every check
 * ends in onError and never grants access.
 */
class AccessChecker {
	/** No usable key (AppSettings holds none). */
	static final int ERROR_INVALID_KEY = 5;
	/** No licence service to ask. */
	static final int ERROR_CANT_CHECK = 3;

	private final Context context;
	private final ConnectionState state;
	private final String key;

	AccessChecker(Context context, ConnectionState state, String key) {
		this.context = context;
		this.state = state;
		this.key = key;
	}

	void checkAccess(ConnectionStateCallback callback) {
		if (key == null || key.isEmpty()) {
			callback.onError(ERROR_INVALID_KEY);
		} else {
			callback.onError(ERROR_CANT_CHECK);
		}
	}

	void destroy() {
	}
}

/*
 * Holds the context and CryptoHelper for AccessChecker; allowAccess uses neither and returns the
 * same value on every call.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;

/**
 * Licence-response state of AccessChecker, kept obscured with the given CryptoHelper. Nothing is
 * ever recorded as licensed in this build, so allowAccess stays false.
 */
class ConnectionState {
	final Context context;
	final CryptoHelper crypto;

	ConnectionState(Context context, CryptoHelper crypto) {
		this.context = context;
		this.crypto = crypto;
	}

	boolean allowAccess() {
		return false;
	}
}

/*
 * AsyncTask that builds the owner's AccessChecker session off the main thread, from the device's
 * Android ID, the package name and decoded values in AppSettings. It then starts the access check
 * with the owner as callback, so results arrive through ConnectionHelper.
 */
package it.valrevan.sstpvpnclient;

import android.os.AsyncTask;
import android.provider.Settings;

class InitTask extends AsyncTask {
	final ConnectionHelper owner;

	InitTask(final ConnectionHelper owner) {
		this.owner = owner;
	}

	protected Void prepareSession(Void... params) {
		String androidId = Settings.Secure.getString(this.owner.context.getContentResolver(), "android_id");
		// The static arrays are cloned so CertUtils.decode works on copies. The key bytes become a
		// String in the platform default charset.
		this.owner.session = new AccessChecker(this.owner.context,
				new ConnectionState(this.owner.context, new PasswordCipher(CertUtils.decode((byte[])AppSettings.cipherSalt.clone()),
						this.owner.context.getPackageName(), androidId)), new String(CertUtils.decode((byte[])AppSettings.encodedKey.clone())));
		this.owner.session.checkAccess(this.owner);
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return this.prepareSession((Void[])params);
	}
}

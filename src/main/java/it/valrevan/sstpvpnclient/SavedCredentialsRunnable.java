/*
 * Takes both values from service.config, empty when unset, and passes them straight to sstpClient.
 * Both service fields must be non-null when this runs.
 */
package it.valrevan.sstpvpnclient;

/**
 * Loads config strings 6 and 7 into the client as user name and password.
 */
class SavedCredentialsRunnable implements Runnable {
	final SSTPVPNService service;

	SavedCredentialsRunnable(final SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.sstpClient.setUserAuth(this.service.config.getString(6), this.service.config.getString(7));
	}
}

package it.valrevan.sstpvpnclient;

/**
 * Loads config strings 6 and 7 into the client as user name and password.
 */
class ConnectRunnable implements Runnable {
	final SSTPVPNService service;

	ConnectRunnable(final SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.sstpClient.setUserAuth(this.service.config.getString(6), this.service.config.getString(7));
	}
}

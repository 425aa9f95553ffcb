/*
 * Each run replaces any earlier helper. The old one is cancelled first, so service.watchdog tracks
 * at most one ConnectionHelper, and loadCertificates starts the new one.
 */
package it.valrevan.sstpvpnclient;

/**
 * Starts a licence check for the running service: a new ConnectionHelper in service.watchdog,
 * reporting back to the service (onError 18 re-arms this task).
 */
class ConnectTimerTask implements Runnable {
	private final SSTPVPNService service;

	ConnectTimerTask(SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.watchdog != null) {
			service.watchdog.cancel();
		}
		service.watchdog = new ConnectionHelper(service, service);
		service.watchdog.loadCertificates();
	}
}

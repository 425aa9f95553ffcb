/*
 * When run, saves the service's config, passing the service itself to save.
 */
package it.valrevan.sstpvpnclient;

class StartRunnable implements Runnable {
	final SSTPVPNService service;

	StartRunnable(final SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.config.save(this.service);
	}
}

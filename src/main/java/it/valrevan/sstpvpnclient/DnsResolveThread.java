/*
 * Background thread that resolves a host name taken from the config, preferring key 14, then 24,
 * then 1. The resolved addresses are discarded and any failure is ignored.
 */
package it.valrevan.sstpvpnclient;

import java.net.InetAddress;

class DnsResolveThread extends Thread {
	final SSTPVPNService service;

	DnsResolveThread(final SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			String host;
			if (this.service.config.contains(14)) {
				host = this.service.config.getString(14);
			} else if (this.service.config.contains(24)) {
				host = this.service.config.getString(24);
			} else {
				host = this.service.config.getString(1);
			}
			InetAddress.getAllByName(host);
		} catch (Exception e) {
			;
		}
	}
}

/*
 * Meant to run on its own thread, because run blocks in a loop until interrupted. Rates are
 * computed on that thread from successive byte totals, and everything the UI reads is changed in a
 * Runnable posted to service.handler.
 */
package it.valrevan.sstpvpnclient;

import android.content.Intent;

/**
 * Once a second, turns the client's byte totals into per-second rates (SSTPVPNService.rxRate and
 * txRate), appends them to the chart series (rxRateSamples: down, txRateSamples: up), broadcasts
 * "counters" and, while connected, redraws the notification with them unless option 51 hides
 * them. Stops when interrupted or when the client is gone.
 */
class TrafficCounterTask implements Runnable {
	static final String COUNTERS_INTENT = "it.valrevan.sstpvpnclient.SSTPVPNService.counters";
	private static final int MAX_POINTS = 300;
	private final SSTPVPNService service;

	TrafficCounterTask(SSTPVPNService service) {
		this.service = service;
	}

	@Override
	public void run() {
		SSTPClient client = service.sstpClient;
		if (client == null) {
			return;
		}
		// Starting from the current totals makes the first sample the traffic of the first second,
		// not the session total so far.
		long lastRx = client.linkSessionReadBytes();
		long lastTx = client.linkSessionWriteBytes();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			// Re-reading the field each second ends the loop once the service clears it.
			client = service.sstpClient;
			if (client == null) {
				break;
			}
			long rx = client.linkSessionReadBytes();
			long tx = client.linkSessionWriteBytes();
			// Clamped at zero, so a total that drops gives 0 rather than a negative rate. For
			// example, 5000 bytes followed by 7048 gives 2048 bytes per second.
			final long rxRate = Math.max(0, rx - lastRx);
			final long txRate = Math.max(0, tx - lastTx);
			lastRx = rx;
			lastTx = tx;
			// The series are read by the charts on the main thread, so they change there too.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					SSTPVPNService.rxRate = rxRate;
					SSTPVPNService.txRate = txRate;
					append(SSTPVPNService.rxRateSamples, rxRate);
					append(SSTPVPNService.txRateSamples, txRate);
					if (service.broadcastManager != null) {
						Intent intent = new Intent(COUNTERS_INTENT);
						intent.setPackage(service.getPackageName());
						service.broadcastManager.sendBroadcast(intent);
					}
					if (service.showTraffic && SSTPVPNService.getState() == SSTPVPNService.STATE_CONNECTED) {
						service.updateNotification(false, false);
					}
				}
			});
		}
	}

	private static void append(java.util.LinkedList series, long value) {
		if (series == null) {
			return;
		}
		series.add(Long.valueOf(value));
		// Keeps the newest 300 samples, five minutes at one sample per second, and drops the
		// oldest from the front.
		while (series.size() > MAX_POINTS) {
			series.removeFirst();
		}
	}
}

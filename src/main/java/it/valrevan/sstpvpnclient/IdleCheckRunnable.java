/*
 * Delayed check, posted when the screen turns off, that pauses the VPN if little traffic passed
 * since the receiver's byte snapshots.
 */
package it.valrevan.sstpvpnclient;

class IdleCheckRunnable implements Runnable {
	final NetworkChangeReceiver receiver;
	final SSTPVPNService service;

	IdleCheckRunnable(final NetworkChangeReceiver receiver, final SSTPVPNService service) {
		this.receiver = receiver;
		this.service = service;
	}

	@Override
	public void run() {
		// Traffic is counted in thousands of bytes with integer division and clamped at zero: 2500
		// bytes since the snapshot gives 2, which pauses when idleSeconds is 3.
		if(Math.max(0L, this.receiver.service.sstpClient.linkTotalReadBytes() - this.receiver.readBytesSnapshot + this.receiver.service.sstpClient.linkTotalWriteBytes() - this.receiver.writeBytesSnapshot) / 1000L < (long)this.receiver.idleSeconds) {
			this.service.pauseVpn();
		}

	}
}

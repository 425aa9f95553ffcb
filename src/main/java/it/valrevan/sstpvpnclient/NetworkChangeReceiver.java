/*
 * Reacts to screen and connectivity broadcasts by pausing, resuming or disconnecting the VPN
 * according to numbered profile flags. The constructor records the current network state, type and
 * Wi-Fi SSID. Each connectivity broadcast is compared with that record so a repeat of the same
 * network is ignored, and the record is updated before any action. Screen-off either pauses at
 * once or snapshots the link byte counters and posts IdleCheckRunnable a minute later to read
 * them, and screen-on cancels that pending check. Exceptions in both the constructor and onReceive
 * are swallowed.
 */
package it.valrevan.sstpvpnclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

class NetworkChangeReceiver extends BroadcastReceiver {
	final SSTPVPNService service;
	/**
	 * Read from profile key 31, 0 when absent. 0 makes screen-off pause immediately instead of
	 * posting the idle check.
	 */
	int idleSeconds;
	/**
	 * Link byte totals taken at screen-off and read by IdleCheckRunnable.
	 */
	long readBytesSnapshot;
	long writeBytesSnapshot;
	/**
	 * Last seen network, compared with each connectivity broadcast to drop repeats. It stays
	 * UNKNOWN, 0 and empty until the constructor reads an active network.
	 */
	private State lastState;
	private int lastType;
	private String lastSsid;
	private SstpProfile profile;
	private Runnable idleCheckRunnable;

	public NetworkChangeReceiver(final SSTPVPNService service) {
		this.lastState = State.UNKNOWN;
		this.lastType = 0;
		this.lastSsid = "";
		this.service = service;
		try {
			// A failure anywhere here leaves the remaining fields at their defaults, since the
			// catch below ignores it.
			this.profile = new SstpProfile(service.config);
			this.idleSeconds = this.profile.getInt(31, 0);
			this.idleCheckRunnable = new IdleCheckRunnable(this, service);
			NetworkInfo activeNetwork = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (activeNetwork != null) {
				this.lastState = activeNetwork.getState();
				this.lastType = activeNetwork.getType();
				// Only Wi-Fi has an SSID to record.
				if (this.lastState == State.CONNECTED && this.lastType == ConnectivityManager.TYPE_WIFI) {
					WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					this.lastSsid = wifiInfo.getSSID();
					if (this.lastSsid == null) {
						this.lastSsid = "";
					}

					// Strip surrounding quotes from the SSID on API 17+
					if (Build.VERSION.SDK_INT >= 17 && this.lastSsid.startsWith("\"") && this.lastSsid.endsWith("\"")) {
						this.lastSsid = this.lastSsid.substring(1, this.lastSsid.length() - 1);
					}
				}
			}
		} catch (Exception e) {
			;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String ssid;
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// Removing it first means a check posted at screen-off cannot fire after the
				// screen is back on.
				this.service.handler.removeCallbacks(this.idleCheckRunnable);
				if(this.profile.contains(31)) {
					this.service.resumeVpn();
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				if(this.profile.contains(31)) {
					if(this.idleSeconds > 0) {
						this.readBytesSnapshot = this.service.sstpClient.linkTotalReadBytes();
						this.writeBytesSnapshot = this.service.sstpClient.linkTotalWriteBytes();
						this.service.handler.postDelayed(this.idleCheckRunnable, 60000L);
					} else {
						this.service.pauseVpn();
					}
				}
			} else {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
					boolean connected = false;
					if (activeNetwork != null) {
						connected = activeNetwork.getState() == State.CONNECTED;
					}

					// Short-circuiting keeps a null activeNetwork from being read: with no
					// network, connected is false, both inner tests fail and control goes to the
					// final block. Connected networks other than Wi-Fi, mobile or WiMAX also reach
					// that block, with no repeat check.
					if (!connected || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
						if (connected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
							// The mobile repeat check uses only state and type, because there is
							// no SSID to compare.
							if (this.lastState == activeNetwork.getState() && this.lastType == activeNetwork.getType()) {
								return;
							}

							this.lastState = activeNetwork.getState();
							this.lastType = activeNetwork.getType();
							this.lastSsid = "";
							// A paused VPN resumes when flag 42 or 44 is set. With 42 set and the
							// VPN running, the checks below are skipped and the final block asks
							// for a reconnect.
							if (SSTPVPNService.isPaused() && (this.profile.contains(42) || this.profile.contains(44))) {
								this.service.resumeVpn();
								return;
							}

							// Ordered checks where the first match acts and returns, and pausing
							// applies only to a running VPN. With no match, the final block runs.
							if(!this.profile.contains(42)) {
								if (!SSTPVPNService.isPaused() && this.profile.contains(40)) {
									this.service.pauseVpn();
									return;
								}

								if (this.profile.contains(37)) {
									this.service.disconnectVpn();
									return;
								}

								if (!SSTPVPNService.isPaused() && this.profile.contains(47)) {
									this.service.pauseVpn();
									return;
								}

								if (this.profile.contains(46)) {
									this.service.disconnectVpn();
									return;
								}
							}
						} else if (connected && activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
							if (this.lastState == activeNetwork.getState() && this.lastType == activeNetwork.getType()) {
								return;
							}

							this.lastState = activeNetwork.getState();
							this.lastType = activeNetwork.getType();
							this.lastSsid = "";
							// WiMAX follows the mobile pattern with its own flags: 45 or 47
							// resume, 45 skips the checks, and 44 and 43 take the place of 47 and
							// 46.
							if (SSTPVPNService.isPaused() && (this.profile.contains(45) || this.profile.contains(47))) {
								this.service.resumeVpn();
								return;
							}

							if(!this.profile.contains(45)) {
								if (!SSTPVPNService.isPaused() && this.profile.contains(40)) {
									this.service.pauseVpn();
									return;
								}

								if (this.profile.contains(37)) {
									this.service.disconnectVpn();
									return;
								}

								if (!SSTPVPNService.isPaused() && this.profile.contains(44)) {
									this.service.pauseVpn();
									return;
								}

								if (this.profile.contains(43)) {
									this.service.disconnectVpn();
									return;
								}
							}
						}
					} else {
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						ssid = wifiInfo.getSSID();
						if (ssid == null) {
							ssid = "";
						}

						// Strip surrounding quotes from the SSID on API 17+
						if (Build.VERSION.SDK_INT >= 17 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
							ssid = ssid.substring(1, ssid.length() - 1);
						}

						// Wi-Fi repeats also need the same SSID, so moving between two Wi-Fi
						// networks counts as a change.
						if (this.lastState == activeNetwork.getState() && this.lastType == activeNetwork.getType() && ssid.equals(this.lastSsid)) {
							return;
						}

						this.lastState = activeNetwork.getState();
						this.lastType = activeNetwork.getType();
						this.lastSsid = ssid;
						// An SSID accepted by matchesSsid resumes a paused VPN. Any other SSID
						// runs the ordered pause and disconnect checks.
						if (this.profile.matchesSsid(ssid)) {
							// A matching SSID with a running VPN falls through to the final block.
							if (SSTPVPNService.isPaused()) {
								this.service.resumeVpn();
								return;
							}
						} else {
							if(!SSTPVPNService.isPaused() && this.profile.contains(40)) {
								this.service.pauseVpn();
								return;
							}

							// Reached only when the VPN is paused or flag 40 is off. With 40 set
							// and 36 clear, a paused VPN resumes on this non-matching Wi-Fi.
							if(SSTPVPNService.isPaused() && this.profile.contains(40) && !this.profile.contains(36)) {
								this.service.resumeVpn();
								return;
							}

							// The remaining checks run flag 37, then the WiMAX pair 44 and 43,
							// then the mobile pair 47 and 46.
							if(this.profile.contains(37)) {
								this.service.disconnectVpn();
								return;
							}

							if(!SSTPVPNService.isPaused() && this.profile.contains(44)) {
								this.service.pauseVpn();
								return;
							}

							if(this.profile.contains(43)) {
								this.service.disconnectVpn();
								return;
							}

							if(!SSTPVPNService.isPaused() && this.profile.contains(47)) {
								this.service.pauseVpn();
								return;
							}

							if(this.profile.contains(46)) {
								this.service.disconnectVpn();
								return;
							}
						}
					}

					// Reached when no branch returned earlier. A lost network runs the same
					// ordered flag checks. A connected network tells the client it is available,
					// unless the VPN is paused or disconnecting.
					if(!connected || SSTPVPNService.isPaused() || SSTPVPNService.state == SSTPVPNService.STATE_DISCONNECTING) {
						if(!connected) {
							// No network: whatever comes next, the same network included, is a change.
							this.lastState = State.DISCONNECTED;
							this.lastType = -1;
							this.lastSsid = "";
							// Same priority as the branches above: the first set flag decides, and
							// pause is skipped when the VPN is already paused.
							if(!SSTPVPNService.isPaused() && this.profile.contains(40)) {
								this.service.pauseVpn();
							} else if(this.profile.contains(37)) {
								this.service.disconnectVpn();
							} else if(!SSTPVPNService.isPaused() && this.profile.contains(44)) {
								this.service.pauseVpn();
							} else if(this.profile.contains(43)) {
								this.service.disconnectVpn();
							} else if(!SSTPVPNService.isPaused() && this.profile.contains(47)) {
								this.service.pauseVpn();
							} else if(this.profile.contains(46)) {
								this.service.disconnectVpn();
							}
						}
					} else {
						this.service.sstpClient.requestReconnect();
					}
				}
			}
		} catch (Exception e) {
			;
		}
	}
}

/*
 * Starts the VPN service after boot and on network changes. After boot, it connects the profile
 * returned by findConnectOnBoot if the service isn't running. When a Wi-Fi, mobile or WiMAX
 * network becomes connected, it picks the matching auto-connect profile. connectProfile switches
 * connections by sending disconnect, then sending connect from a background thread once the
 * service stops. Every exception is swallowed, so a bad broadcast never propagates.
 */
package it.valrevan.sstpvpnclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				if (!SSTPVPNService.isRunning()) {
					// getAll is called for its effect and its result is dropped. The static
					// lookups that follow take no context.
					SstpProfile.getAll(context);
					SstpProfile profile = SstpProfile.findConnectOnBoot();
					if (profile != null)
						sendConnect(context, profile);
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network, isConnected stays false and no branch below fires. That
				// same check keeps ni from being read while it is null.
				NetworkInfo ni = cm.getActiveNetworkInfo();
				boolean isConnected = false;
				if (ni != null)
					isConnected = ni.getState() == NetworkInfo.State.CONNECTED;
				if (isConnected && ni.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					String wifiName = wifiManager.getConnectionInfo().getSSID();
					if (wifiName == null)
						wifiName = "";
					// From API 17 the SSID comes wrapped in double quotes, which are stripped
					// here: "Home" in quotes becomes Home.
					if (Build.VERSION.SDK_INT >= 17 && wifiName.startsWith("\"") && wifiName.endsWith("\""))
						wifiName = wifiName.substring(1, wifiName.length()-1);
					SstpProfile.getAll(context);
					if (!wifiName.isEmpty()) {
						List<SstpProfile> matches = SstpProfile.findMatching(wifiName);
						// Auto-connect happens only when exactly one profile matches the SSID.
						// With none or several, nothing is sent.
						if (matches.size() == 1) {
							SstpProfile profile = matches.get(0);
							if (profile.contains(36)) {
								connectProfile(context, profile);
							}
						}
					}
				} else if (isConnected && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					SstpProfile.getAll(context);
					SstpProfile profile = SstpProfile.findMobileAutoConnect();
					if (profile != null)
						connectProfile(context, profile);
				} else if (isConnected && ni.getType() == ConnectivityManager.TYPE_WIMAX) {
					SstpProfile.getAll(context);
					SstpProfile profile = SstpProfile.findWimaxAutoConnect();
					if (profile != null)
						connectProfile(context, profile);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Connects directly when the service is idle. If the service runs another profile, that
	 * profile is disconnected first. If it already runs this profile, nothing is sent.
	 */
	private void connectProfile(Context context, final SstpProfile profile) {
		try {
			if (!SSTPVPNService.isRunning()) {
				sendConnect(context, profile);
			} else {
				SstpProfile active = SstpProfile.findByUuid(context, SSTPVPNService.getConfigId());
				if (SSTPVPNService.isPaused()) {
				}
				if (!SSTPVPNService.isActiveProfile(profile)) {
					sendDisconnect(context, active);
					// wait for the running connection to stop before switching profiles, off the
					// main thread, where the service stops
					final Context app = context.getApplicationContext();
					// Polls once per second and checks only after the first sleep. It connects
					// through the application context because this thread outlives onReceive.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								do {
									Thread.sleep(1000);
								} while (SSTPVPNService.isRunning());
								sendConnect(app, profile);
							} catch (Exception e) {
							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Sends an action plus the profile to SSTPVPNService through startService, the same contract
	 * the widget's PendingIntents use.
	 */
	private void sendConnect(Context context, SstpProfile config) {
    	Intent intent = new Intent(context, SSTPVPNService.class);
    	intent.setAction("connect");
	    intent.putExtra("configuration", config);
	    context.startService(intent);		
	}
	
	private void sendDisconnect(Context context, SstpProfile config) {
    	Intent intent = new Intent(context, SSTPVPNService.class);
    	intent.setAction("disconnect");
	    intent.putExtra("configuration", config);
	    context.startService(intent);
	}
	
}

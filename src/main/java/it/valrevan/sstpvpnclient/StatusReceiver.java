package it.valrevan.sstpvpnclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards the service's status and counters broadcasts to the listener. Status passes
 * getState(); counters passes no value.
 */
public class StatusReceiver extends BroadcastReceiver {
	private StatusListener listener;

	public StatusReceiver(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if("it.valrevan.sstpvpnclient.SSTPVPNService.status".equals(intent.getAction())) {
			this.listener.onStatusChanged(SSTPVPNService.getState());
		} else if("it.valrevan.sstpvpnclient.SSTPVPNService.counters".equals(intent.getAction())) {
			this.listener.onCountersChanged();
		}

	}
}

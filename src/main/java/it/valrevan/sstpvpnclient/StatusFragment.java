/*
 * Shows the server, proxy and download/upload rate charts for the selected profile.
 * setConfiguration stores the profile, applies the saved data unit to both charts, registers for
 * the status and counter broadcasts, then draws once. Status broadcasts refresh the server and
 * proxy text. Counter broadcasts refresh the charts from the service's rate samples. The options
 * menu switches between bytes and bits per second, saved through AppPrefs as 0 or 1. onCreateView
 * must run first, since it binds the views and charts.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shenlongip.sstp.R;

public class StatusFragment extends Fragment implements StatusListener, ConfigurationReceiver {

	private StatusReceiver statusReceiver;
	private SstpProfile profile;
	private TextView remoteServerView;
	private TextView proxyView;
	private DataChart downChart;
	private DataChart upChart;

	/**
	 * While the profile is not active, the charts keep their data; updateStatus clears them in
	 * that case.
	 */
	private void updateCharts() {
		if (SSTPVPNService.isActiveProfile(profile)) {

			downChart.setData(SSTPVPNService.getRxRateSamples(), true);
			upChart.setData(SSTPVPNService.getTxRateSamples(), true);
		}
	}

	private void updateStatus(int status) {
		boolean activeConfig = SSTPVPNService.isActiveProfile(profile);
		// When the profile is not active or the service is stopped, the profile's configured
		// address and proxy are shown and both charts are cleared; with a null profile, only the
		// charts are cleared.
		if (!activeConfig || (activeConfig && status == SSTPVPNService.STATE_STOPPED)) {
			if (profile != null) {
				 remoteServerView.setText(profile.getAddress());
				 String s = profile.getProxyUrl();
				 // An empty proxy URL is shown as the "none" string.
				 if (s.isEmpty()) {
					 proxyView.setText(R.string.none);
				 } else {
				     proxyView.setText(s);
				 }
			}
			downChart.setData(null, true);
			upChart.setData(null, true);
		} else {
			// When active and running, the service's live server address replaces the text only if
			// non-empty; the proxy text is always replaced.
			String s = SSTPVPNService.getServerAddress();
			if (!s.isEmpty()) {
				remoteServerView.setText(s);
			}
			s = SSTPVPNService.getProxyUrl();
			if (s.isEmpty()) {
				proxyView.setText(R.string.none);
			} else {
			    proxyView.setText(s);
			}
		}
	}

	// StatusListener implementation
	@Override
	public void onCountersChanged() {
		updateCharts();
	}

	@Override
	public void onStatusChanged(int status) {
		updateStatus(status);
	}

	// ConfigurationReceiver implementation
	@Override
	public void setConfiguration(SstpProfile profile) {
		this.profile = profile;
		if (this.profile == null) {
			if (statusReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
						statusReceiver);
				statusReceiver = null;
			}
		} else {
			// Unit 0 means bytes per second and any other value means bits, matching the values
			// that onOptionsItemSelected stores.
			if (AppPrefs.getDataUnit(getActivity()) == 0) {
				upChart.setDataUnit(TrafficUnit.BytesSec);
				downChart.setDataUnit(TrafficUnit.BytesSec);
			} else {
				upChart.setDataUnit(TrafficUnit.BitsSec);
				downChart.setDataUnit(TrafficUnit.BitsSec);
			}
			if (statusReceiver == null) {
				statusReceiver = new StatusReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
				filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.counters");
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
						statusReceiver, filter);
			}
		}
		// Text first, then charts, both from the current service state.
		updateStatus(SSTPVPNService.getState());
		updateCharts();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu appears only with a profile; the checked entry reflects the saved unit.
		if (profile != null) {
			inflater.inflate(R.menu.vpn_status, menu);
			if (AppPrefs.getDataUnit(getActivity()) == 0) {
				menu.findItem(R.id.show_as_bytes).setChecked(true);
			} else {
				menu.findItem(R.id.show_as_bits).setChecked(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.vpn_status, container, false);
		proxyView = (TextView) rootView
				.findViewById(R.id.proxy);
		remoteServerView = (TextView) rootView
				.findViewById(R.id.remote_server);
		downChart = (DataChart) rootView
				.findViewById(R.id.down_chart);
		upChart = (DataChart) rootView.findViewById(R.id.up_chart);
		// Both charts share the seconds x-axis label and differ only in the y label.
		downChart.setXText(getString(R.string.seconds));
		downChart.setYText(getString(R.string.download));
		upChart.setXText(getString(R.string.seconds));
		upChart.setYText(getString(R.string.upload));
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (profile != null) {
			// The item is marked checked before its id is tested.
			item.setChecked(true);
			switch (item.getItemId()) {
			case R.id.show_as_bytes:
				upChart.setDataUnit(TrafficUnit.BytesSec);
				downChart.setDataUnit(TrafficUnit.BytesSec);
				// Stored so the next setConfiguration and menu creation use the same unit.
				AppPrefs.setDataUnit(getActivity(), 0);
				return true;
			case R.id.show_as_bits:
				upChart.setDataUnit(TrafficUnit.BitsSec);
				downChart.setDataUnit(TrafficUnit.BitsSec);
				AppPrefs.setDataUnit(getActivity(), 1);
				return true;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The receiver is recreated on the next non-null setConfiguration.
		if (statusReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					statusReceiver);
			statusReceiver = null;
		}
	}
}

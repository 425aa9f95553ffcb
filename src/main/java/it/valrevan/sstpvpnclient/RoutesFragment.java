/*
 * Shows the tunnel's addresses and routes for the selected profile. setConfiguration stores the
 * profile, registers a receiver for the status action only, and draws from
 * SSTPVPNService.getState(). Each later status broadcast redraws with the new state, while counter
 * updates are ignored. All values come from static SSTPVPNService getters. onCreateView must run
 * first, since it binds the views.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.List;

public class RoutesFragment extends Fragment implements StatusListener,
		ConfigurationReceiver {

	private StatusReceiver statusReceiver;
	private SstpProfile profile;
	private TextView ipv4AddrView;
	private TextView ipv4RoutesView;
	private View ipv6GroupView;
	private TextView ipv6LocalAddrView;
	private TextView ipv6RemoteAddrView;
	private TextView ipv6RoutesView;

	/**
	 * Blanks every field and hides the IPv6 group unless the profile is active and the state is
	 * non-zero; otherwise it fills the fields from the service. The condition reduces to "not
	 * active or status 0".
	 */
	private void updateRoutes(int status) {
		boolean activeConfig = SSTPVPNService.isActiveProfile(profile);
		if (!activeConfig || (activeConfig && status == 0)) {
			ipv4AddrView.setText("");
			ipv4RoutesView.setText("");
			ipv6LocalAddrView.setText("");
			ipv6RemoteAddrView.setText("");
			ipv6RoutesView.setText("");
			ipv6GroupView.setVisibility(View.INVISIBLE);
		} else {
			String ipv4Addr = SSTPVPNService.getIpv4LocalAddress();
			if (!ipv4Addr.isEmpty()) {
				ipv4Addr += " ptp "
						+ SSTPVPNService.getIpv4RemoteAddress();
			}
			ipv4AddrView.setText(ipv4Addr);
			List<String> ipv4Routes = SSTPVPNService.getIpv4Routes();
			String s = "";
			// One route per line, each ending in a newline; an empty list gives empty text.
			for (String route : ipv4Routes) {
				s += route + "\n";
			}
			ipv4RoutesView.setText(s);
			// the IPv6 section is shown only when profile option 79 is set
			if (profile.contains(79)) {
				ipv6GroupView.setVisibility(View.VISIBLE);
				// A fixed /64 prefix length is appended to both IPv6 addresses.
				ipv6LocalAddrView.setText(SSTPVPNService.getIpv6LocalAddress()
						+ "/64");
				ipv6RemoteAddrView.setText(SSTPVPNService.getIpv6RemoteAddress()
						+ "/64");
				List<String> ipv6Routes = SSTPVPNService.getIpv6Routes();
				s = "";
				for (String route : ipv6Routes) {
					s += route + "\n";
				}
				ipv6RoutesView.setText(s);
			}
		}
	}

	// StatusListener implementation
	@Override
	public void onCountersChanged() {
	}

	@Override
	public void onStatusChanged(int status) {
		updateRoutes(status);
	}

	// ConfigurationReceiver implementation
	@Override
	public void setConfiguration(SstpProfile profile) {
		this.profile = profile;
		if (this.profile == null) {
			if (statusReceiver != null) {
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(statusReceiver);
				statusReceiver = null;
			}
		} else {
			// Only the status action is registered, since routes are redrawn only on state
			// changes.
			if (statusReceiver == null) {
				statusReceiver = new StatusReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
				LocalBroadcastManager.getInstance(getActivity())
						.registerReceiver(statusReceiver, filter);
			}
		}
		// Draws at once from the current service state rather than waiting for a broadcast.
		updateRoutes(SSTPVPNService.getState());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.vpn_routes, container, false);
		ipv4AddrView = (TextView) rootView.findViewById(R.id.ipv4_tun_addr);
		ipv4RoutesView = (TextView) rootView
				.findViewById(R.id.ipv4_tun_routes);
		ipv6GroupView = rootView.findViewById(R.id.ipv6_grp);
		ipv6LocalAddrView = (TextView) rootView
				.findViewById(R.id.ipv6_tun_local_addr);
		ipv6RemoteAddrView = (TextView) rootView
				.findViewById(R.id.ipv6_tun_remote_addr);
		ipv6RoutesView = (TextView) rootView
				.findViewById(R.id.ipv6_tun_routes);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The receiver is created again on the next non-null setConfiguration.
		if (statusReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
	}
}

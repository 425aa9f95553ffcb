/*
 * Records the selected tab tag in RoutingFragment for instance state and points activeFragment at
 * that tab's child page; other tags leave activeFragment unchanged.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TabHost;

class RoutingTabChangeListener implements TabHost.OnTabChangeListener {
	final RoutingFragment routing;
	
	RoutingTabChangeListener(RoutingFragment owner) {
		routing = owner;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		routing.currentTab = tabId;
		if ("ipv4_routes".equals(tabId))
			routing.activeFragment = routing.ipv4Fragment;
		else if ("ipv6_routes".equals(tabId))
			routing.activeFragment = routing.ipv6Fragment;
	}
}

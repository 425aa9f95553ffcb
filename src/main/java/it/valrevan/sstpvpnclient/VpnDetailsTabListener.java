/*
 * On each tab switch, stores the new tab tag, makes that tab's fragment current and clears the
 * profile from the other three. It then gives the profile to the current fragment and rebuilds the
 * options menu.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TabHost;

class VpnDetailsTabListener implements TabHost.OnTabChangeListener {
  final VpnDetailsFragment fragment;

  VpnDetailsTabListener(VpnDetailsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onTabChanged(String tabId) {
    fragment.currentTab = tabId;
    if ("vpn_status".equals(tabId)) {
      fragment.currentFragment = fragment.statusFragment;
      fragment.routesFragment.setConfiguration(null);
      fragment.logFragment.setConfiguration(null);
      fragment.usageFragment.setConfiguration(null);
    } else if ("vpn_routes".equals(tabId)) {
      fragment.currentFragment = fragment.routesFragment;
      fragment.statusFragment.setConfiguration(null);
      fragment.logFragment.setConfiguration(null);
      fragment.usageFragment.setConfiguration(null);
    } else if ("vpn_log".equals(tabId)) {
      fragment.currentFragment = fragment.logFragment;
      fragment.statusFragment.setConfiguration(null);
      fragment.routesFragment.setConfiguration(null);
      fragment.usageFragment.setConfiguration(null);
    } else if ("vpn_usage".equals(tabId)) {
      fragment.currentFragment = fragment.usageFragment;
      fragment.statusFragment.setConfiguration(null);
      fragment.routesFragment.setConfiguration(null);
      fragment.logFragment.setConfiguration(null);
    }
    ((ConfigurationReceiver) fragment.currentFragment).setConfiguration(fragment.profile);
    fragment.getActivity().invalidateOptionsMenu();
  }
}

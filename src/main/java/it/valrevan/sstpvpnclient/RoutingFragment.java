/*
 * Routing page of the profile editor, showing the IPv4 and IPv6 route lists as two tabs. On first
 * creation it adds both child fragments to their containers; after recreation it finds them by
 * container id and restores the last tab. RoutingTabChangeListener keeps currentTab and
 * activeFragment in step with the selected tab, and isValid uses that to check the visible list
 * first.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.shenlongip.sstp.R;

public class RoutingFragment extends Fragment implements EditPage {
	private TabHost tabHost;
	String currentTab;
	
	Ipv4RoutesFragment ipv4Fragment;
	Ipv6RoutesFragment ipv6Fragment;
	
	EditPage activeFragment;
	
	/**
	 * This flag is only stored and returned; it is not passed on to the child pages.
	 */
	private boolean active;
	
	public void saveRoutes() {
		ipv4Fragment.saveToSettings();
		ipv6Fragment.saveToSettings();
	}

	@Override
	public void setActive(boolean value) {
		active = value;
	}
	
	@Override
	public boolean isValid() {
		// The active page is checked first so its errors show where the user is; the other page is
		// then checked, and its tab is selected if it fails. For example, a valid active IPv4 page
		// with an invalid IPv6 page switches to the IPv6 tab. An invalid active page returns false
		// without switching, and a failing IPv4 page skips the IPv6 check.
		boolean valid = false;
		if (activeFragment == null || activeFragment.isValid())
			if (activeFragment == ipv4Fragment || ipv4Fragment.isValid())
				if (activeFragment == ipv6Fragment || ipv6Fragment.isValid())
					valid = true;
				else
					tabHost.setCurrentTabByTag("ipv6_routes");
			else
				tabHost.setCurrentTabByTag("ipv4_routes");
		return valid;
	}

	@Override
	public boolean isActive() {
		return active;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View result = inflater.inflate(R.layout.edit_routing, container, false);
		tabHost = (TabHost)result.findViewById(android.R.id.tabhost);
		
		if (savedInstanceState != null) {
			FragmentManager fm = getFragmentManager();
			ipv4Fragment = (Ipv4RoutesFragment)fm.findFragmentById(R.id.edit_ipv4_routes_fragment);
			ipv6Fragment = (Ipv6RoutesFragment)fm.findFragmentById(R.id.edit_ipv6_routes_fragment);
			// A null tag saved before any tab change also restores as ipv4_routes, because
			// getString returns the default for a null value.
			currentTab = savedInstanceState.getString("current_tab", "ipv4_routes");
		} else {
			ipv4Fragment = new Ipv4RoutesFragment();
			ipv6Fragment = new Ipv6RoutesFragment();
			getFragmentManager().beginTransaction()
			.add(R.id.edit_ipv4_routes_fragment, ipv4Fragment)
			.add(R.id.edit_ipv6_routes_fragment, ipv6Fragment)
			.commit();
		}

		tabHost.setup();
		
		TabHost.TabSpec tab1 = tabHost.newTabSpec("ipv4_routes");
		tab1.setIndicator(getString(R.string.ipv4));
		tab1.setContent(R.id.edit_ipv4_routes_fragment);
		tabHost.addTab(tab1);
		
		TabHost.TabSpec tab2 = tabHost.newTabSpec("ipv6_routes");
		tab2.setIndicator(getString(R.string.ipv6));
		tab2.setContent(R.id.edit_ipv6_routes_fragment);
		tabHost.addTab(tab2);
		
		// The listener is attached after the tabs are added, so activeFragment and currentTab stay
		// null until the first tab change. A restored tab is selected once the tabs and the
		// listener exist.
		tabHost.setOnTabChangedListener(new RoutingTabChangeListener(this));
		tabHost.setCurrentTabByTag(currentTab);
				
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_tab", currentTab);
	}
}

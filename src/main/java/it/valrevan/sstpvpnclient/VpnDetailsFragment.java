/*
 * Hosts four tabs, each backed by a child fragment placed in its own container. On first creation
 * the fragments are made and added. After recreation they are looked up by container id, and the
 * selected tab tag is restored from saved state. Only the current tab's fragment holds the
 * profile: VpnDetailsTabListener changes currentFragment and gives the other three null.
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

public class VpnDetailsFragment extends Fragment {

    private TabHost tabHost;
    /**
     * Tag of the selected tab. It stays null until a tab change or a restore sets it.
     */
    String currentTab;
    Fragment currentFragment;
    /**
     * Last profile given. It is handed to whichever tab becomes current.
     */
    SstpProfile profile;
    StatusFragment statusFragment;
    RoutesFragment routesFragment;
    LogFragment logFragment;
    UsageFragment usageFragment;

    /**
     * A null logFragment, before the view exists, throws here, and the exception is ignored.
     */
    public void clearLog() {
        try {
            logFragment.clearLog();
        } catch (Exception ex) { }
    }

    public void setConfiguration(SstpProfile configuration) {
        this.profile = configuration;
        // Before any view exists currentFragment is null, so the profile is only stored until the
        // next tab change hands it out.
        if (currentFragment != null) {
            ((ConfigurationReceiver) currentFragment).setConfiguration(profile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.vpn_details, container, false);

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        if (savedInstanceState != null) {
            // The fragment manager has already restored the children, so they are found by
            // container id; adding them again would duplicate them.
            FragmentManager fm = getFragmentManager();
            statusFragment = (StatusFragment) fm.findFragmentById(R.id.vpn_status_fragment);
            routesFragment = (RoutesFragment) fm.findFragmentById(R.id.vpn_routes_fragment);
            logFragment = (LogFragment) fm.findFragmentById(R.id.vpn_log_fragment);
            usageFragment = (UsageFragment) fm.findFragmentById(R.id.vpn_usage_fragment);
            // The default also covers a null tag. For example, if the user never switched tabs
            // before rotating, null is saved and "vpn_status" is used.
            currentTab = savedInstanceState.getString("current_tab", "vpn_status");
        } else {
            statusFragment = new StatusFragment();
            routesFragment = new RoutesFragment();
            logFragment = new LogFragment();
            usageFragment = new UsageFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.vpn_status_fragment, statusFragment)
                    .add(R.id.vpn_routes_fragment, routesFragment)
                    .add(R.id.vpn_log_fragment, logFragment)
                    .add(R.id.vpn_usage_fragment, usageFragment)
                    .commit();
        }

        // This is the default; a restored tab overrides it below.
        currentFragment = statusFragment;

        // A TabHost found with findViewById needs setup before tabs are added.
        tabHost.setup();

        TabHost.TabSpec statusTab = tabHost.newTabSpec("vpn_status");
        statusTab.setIndicator(getString(R.string.status));
        statusTab.setContent(R.id.vpn_status_fragment);
        tabHost.addTab(statusTab);
        TabHost.TabSpec routesTab = tabHost.newTabSpec("vpn_routes");
        routesTab.setIndicator(getString(R.string.routing));
        routesTab.setContent(R.id.vpn_routes_fragment);
        tabHost.addTab(routesTab);
        TabHost.TabSpec logTab = tabHost.newTabSpec("vpn_log");
        logTab.setIndicator(getString(R.string.log));
        logTab.setContent(R.id.vpn_log_fragment);
        tabHost.addTab(logTab);
        TabHost.TabSpec usageTab = tabHost.newTabSpec("vpn_usage");
        usageTab.setIndicator(getString(R.string.usage));
        usageTab.setContent(R.id.vpn_usage_fragment);
        tabHost.addTab(usageTab);
        // The saved tab is selected once the tabs exist, and its fragment, in the order the tabs
        // were added, becomes the current one.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(currentTab);
            currentFragment = new Fragment[] {statusFragment, routesFragment, logFragment,
                    usageFragment}[tabHost.getCurrentTab()];
        }

        // Set after the restore, so selecting the saved tab does not run the listener.
        tabHost.setOnTabChangedListener(new VpnDetailsTabListener(this));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tab", currentTab);
    }
}

/*
 * Edits when a profile connects, disconnects or pauses by itself: on boot, and on mobile, WiMAX
 * and Wi-Fi networks, with Wi-Fi limited by an SSID list used as a white list or a black list.
 * onCreateView binds the widgets, creates the adapter for the SSID list view, attaches the
 * listener classes and calls loadFromProfile. Listeners such as ConnectOnBootListener and
 * WifiPauseListener reach the package-private fields directly to keep rules between the boxes.
 * isValid checks the Wi-Fi selection and searches for other profiles that match the same SSIDs.
 * saveToProfile clears all of the page's keys and then writes only the checked ones.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoConnectFragment
        extends Fragment
        implements EditPage {

    /**
     * Package-private so ConnectOnBootListener can compare this profile's UUID.
     */
    SstpProfile profile;
    private boolean editable;
    CheckBox connectOnBoot;
    CheckBox mobileAutoConnect;
    CheckBox mobileAutoDisconnect;
    CheckBox mobileAutoPause;
    CheckBox wimaxAutoConnect;
    CheckBox wimaxAutoDisconnect;
    CheckBox wimaxAutoPause;
    private CheckBox wifiAutoConnect;
    CheckBox wifiAutoDisconnect;
    CheckBox wifiAutoPause;
    RadioGroup ssidListMode;
    SSIDListView ssidList;
    View ssidView;
    /**
     * Backs ssidList; positions in the list view's checked-item array are indexes into this
     * adapter.
     */
    ArrayAdapter ssidAdapter;

    /**
     * Collects the SSIDs of the device's saved Wi-Fi configurations. With addAnyOption the
     * localized any entry goes first, at index 0, the slot the white-list code treats as the any
     * choice. Any exception, for instance from a null network list, is swallowed, and whatever was
     * gathered so far is returned.
     */
    final List loadSsids(boolean addAnyOption) {
        List ssids = new ArrayList();
        if (addAnyOption) {
            ssids.add(getString(R.string.wifi_ssid_any));
        }
        try {
            WifiManager wm = (WifiManager) getActivity().getSystemService(
                    Context.WIFI_SERVICE);
            for (WifiConfiguration wc : wm.getConfiguredNetworks()) {
                String ssid = wc.SSID;
                // Saved SSIDs may be wrapped in double quotes; those are stripped, so "\"Home\""
                // becomes "Home".
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                ssids.add(ssid);
            }
        } catch (Exception e) {
            // ignore
        }
        return ssids;
    }

    /**
     * Key 39 present selects black-list mode, otherwise white list. Each stored SSID is checked in
     * the list, and is first appended to the adapter if missing, so SSIDs that are no longer
     * configured still show. In white-list mode item 0 is checked only if no stored SSID got
     * checked: a stored list of two SSIDs checks both and leaves item 0 off, while a missing or
     * empty list leaves item 0 on.
     */
    public void loadFromProfile() {
        boolean anyOption = true;
        if (profile.contains(39)) {
            ssidListMode.check(R.id.ssid_black_list);
        } else {
            ssidListMode.check(R.id.ssid_white_list);
        }
        connectOnBoot.setChecked(profile.contains(41));
        mobileAutoConnect.setChecked(profile.contains(42));
        mobileAutoDisconnect.setChecked(profile.contains(43));
        mobileAutoPause.setChecked(profile.contains(44));
        wimaxAutoConnect.setChecked(profile.contains(45));
        wimaxAutoDisconnect.setChecked(profile.contains(46));
        wimaxAutoPause.setChecked(profile.contains(47));
        wifiAutoConnect.setChecked(profile.contains(36));
        wifiAutoDisconnect.setChecked(profile.contains(37));
        wifiAutoPause.setChecked(profile.contains(40));
        if (profile.contains(38)) {
            List profSsidList = SstpProfile.splitList(profile.getString(38));
            if (!profSsidList.isEmpty()) {
                anyOption = true;
                Iterator i = profSsidList.iterator();
                while (i.hasNext()) {
                    String ssid = (String)i.next();
                    int index = ssidAdapter.getPosition(ssid);
                    // getPosition gives -1 when absent; after add the position is looked up again
                    // to find the new index.
                    if (index == -1) {
                        ssidAdapter.add(ssid);
                        index = ssidAdapter.getPosition(ssid);
                    }
                    if (index != -1) {
                        ssidList.setItemChecked(index, true);
                        anyOption = false;
                    }
                }
            }
        }
        if (ssidListMode.getCheckedRadioButtonId() == R.id.ssid_white_list) {
            ssidList.setItemChecked(0, anyOption);
        }
    }

    @Override
    public void setActive(boolean active) {
        this.editable = active;
    }

    /**
     * Runs checks only when Wi-Fi auto-connect is on. The page is invalid if nothing is selected,
     * or if another profile matches the same SSIDs. In the duplicate case the dialog appears only
     * after setActive(true), but false is returned either way.
     */
    @Override
    public boolean isValid() {
        boolean valid = true;
        if (wifiAutoConnect.isChecked()) {
            // Stays false unless a selection exists and no other profile matches.
            valid = false;
            SparseBooleanArray sparseArray = ssidList.getCheckedItemPositions();
            ArrayList ssids = new ArrayList();
            boolean validList = false;
            // White list: item 0, the any entry, makes the list valid but adds no SSID, so an
            // any-only selection searches with an empty list.
            if (ssidListMode.getCheckedRadioButtonId() == R.id.ssid_white_list) {
                for (int i = 0; i < sparseArray.size(); i++) {
                    if (sparseArray.keyAt(i) == 0) {
                        if (sparseArray.valueAt(i)) {
                            validList = true;
                        }
                    } else {
                        if (sparseArray.valueAt(i)) {
                            validList = true;
                            ssids.add(ssidAdapter.getItem(sparseArray.keyAt(i)));
                        }
                    }
                }
            } else {
                // Black list: starts from every configured SSID and removes the checked ones,
                // leaving the set this profile would match. Configured A, B and C with B checked
                // searches A and C. If every one is removed, a single empty string is searched
                // instead.
                ssids.addAll(loadSsids(false));
                for (int i = 0; i < sparseArray.size(); i++) {
                    if (sparseArray.valueAt(i)) {
                        ssids.remove(ssidAdapter.getItem(sparseArray.keyAt(i)));
                        validList = true;
                    }
                }
                if (ssids.size() == 0) {
                    ssids.add("");
                }
            }
            if (!validList) {
                MessageDialogFragment.newInstance(-1,
                    getString(R.string.error_title),
                    getString(R.string.error_select_ssid)).
                        show(getFragmentManager(), "MessageDialogFragment");
            } else {
                SstpProfile dupProfile = null;
                // Compared by UUID so the profile being edited is not its own duplicate; if
                // several match, the last one found is reported.
                for (SstpProfile p : SstpProfile.findMatchingProfiles(ssids)) {
                    if (!profile.getUuid().equals(p.getUuid())) {
                        dupProfile = p;
                    }
                }
                if (dupProfile == null) {
                    valid = true;
                } else if (isActive()) {
                    String dupSsids = dupProfile.getString(38);
                    // An empty stored list is shown in the message as the any label.
                    if (SstpProfile.splitList(dupSsids).isEmpty()) {
                        dupSsids = getString(R.string.wifi_ssid_any);
                    }
                    // The message is chosen by the duplicate's own mode (key 39).
                    if (dupProfile.contains(39)) {
                        MessageDialogFragment.newInstance(-1,
                            getString(R.string.error_title),
                            getString(R.string.error_duplicate_wifi_auto_connect_black_list,
                                    dupProfile.getName(), dupSsids)).
                                        show(getFragmentManager(), "MessageDialogFragment");
                    } else {
                        MessageDialogFragment.newInstance(-1,
                            getString(R.string.error_title),
                            getString(R.string.error_duplicate_wifi_auto_connect,
                                    dupProfile.getName(), dupSsids)).
                                        show(getFragmentManager(), "MessageDialogFragment");
                    }
                }
            }
        }
        return valid;
    }

    /**
     * isValid is not called here. All twelve keys are removed first, then a flag is set for each
     * checked box. The SSID list and black-list flag are written only while Wi-Fi auto-connect is
     * on.
     */
    public void saveToProfile() {
        profile.remove(41);
        profile.remove(42);
        profile.remove(43);
        profile.remove(44);
        profile.remove(45);
        profile.remove(46);
        profile.remove(47);
        profile.remove(36);
        profile.remove(37);
        profile.remove(40);
        profile.remove(38);
        profile.remove(39);
        if (connectOnBoot.isChecked()) {
            profile.setEmpty(41);
        }
        if (mobileAutoConnect.isChecked()) {
            profile.setEmpty(42);
        }
        if (mobileAutoDisconnect.isChecked()) {
            profile.setEmpty(43);
        }
        if (mobileAutoPause.isChecked()) {
            profile.setEmpty(44);
        }
        if (wimaxAutoConnect.isChecked()) {
            profile.setEmpty(45);
        }
        if (wimaxAutoDisconnect.isChecked()) {
            profile.setEmpty(46);
        }
        if (wimaxAutoPause.isChecked()) {
            profile.setEmpty(47);
        }
        if (wifiAutoConnect.isChecked()) {
            profile.setEmpty(36);
            if (ssidListMode.getCheckedRadioButtonId() == R.id.ssid_black_list) {
                profile.setEmpty(39);
            }
            // In white-list mode index 0, the any entry, is skipped, so an any-only choice stores
            // an empty list, which loadFromProfile reads back as item 0 checked. In black-list
            // mode every checked index, 0 included, is stored.
            boolean checkAny =
                ssidListMode.getCheckedRadioButtonId() == R.id.ssid_white_list;
            SparseBooleanArray sparseArray =
                ssidList.getCheckedItemPositions();
            ArrayList ssids = new ArrayList();
            for (int i = 0; i < sparseArray.size(); i++) {
                if ((!checkAny || (sparseArray.keyAt(i) != 0)) &&
                        sparseArray.valueAt(i)) {
                    ssids.add(ssidAdapter.getItem(sparseArray.keyAt(i)));
                }
            }
            profile.setText(38, SstpProfile.joinList(ssids));
        }
        if (wifiAutoDisconnect.isChecked()) {
            profile.setEmpty(37);
        }
        if (wifiAutoPause.isChecked()) {
            profile.setEmpty(40);
        }
    }

    @Override
    public boolean isActive() {
        return editable;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.edit_auto_connect, container, false);
        profile = ((EditActivity)getActivity()).getConfiguration();
        connectOnBoot = (CheckBox) view.findViewById(R.id.connect_on_boot);
        mobileAutoConnect = (CheckBox) view.findViewById(R.id.mobile_auto_connect);
        mobileAutoDisconnect = (CheckBox) view.findViewById(R.id.mobile_auto_disconnect);
        mobileAutoPause = (CheckBox) view.findViewById(R.id.mobile_auto_pause);
        wimaxAutoConnect = (CheckBox) view.findViewById(R.id.wimax_auto_connect);
        wimaxAutoDisconnect = (CheckBox) view.findViewById(R.id.wimax_auto_disconnect);
        wimaxAutoPause = (CheckBox) view.findViewById(R.id.wimax_auto_pause);
        wifiAutoConnect = (CheckBox) view.findViewById(R.id.wifi_auto_connect);
        wifiAutoDisconnect = (CheckBox) view.findViewById(R.id.wifi_auto_disconnect);
        wifiAutoPause = (CheckBox) view.findViewById(R.id.wifi_auto_pause);
        ssidListMode = (RadioGroup) view.findViewById(R.id.ssid_list_mode);
        ssidList = (SSIDListView) view.findViewById(R.id.ssid_list);
        ssidView = view.findViewById(R.id.ssid_view);
        ssidAdapter = new ArrayAdapter(
                getActivity(), android.R.layout.simple_list_item_multiple_choice);
        ssidList.setAdapter(ssidAdapter);
        // The SSID section starts hidden.
        ssidView.setVisibility(View.GONE);
        connectOnBoot.setOnCheckedChangeListener(new ConnectOnBootListener(this));
        mobileAutoConnect.setOnCheckedChangeListener(new MobileAutoConnectListener(this));
        mobileAutoDisconnect.setOnCheckedChangeListener(new MobileExclusiveToggleListener(this));
        mobileAutoPause.setOnCheckedChangeListener(new MobilePauseListener(this));
        wimaxAutoConnect.setOnCheckedChangeListener(new WimaxAutoConnectListener(this));
        wimaxAutoDisconnect.setOnCheckedChangeListener(new WimaxExclusiveToggleListener(this));
        wimaxAutoPause.setOnCheckedChangeListener(new WimaxPauseListener(this));
        wifiAutoConnect.setOnCheckedChangeListener(new SsidViewToggleListener(this));
        wifiAutoDisconnect.setOnCheckedChangeListener(new WifiExclusiveToggleListener(this));
        wifiAutoPause.setOnCheckedChangeListener(new WifiPauseListener(this));
        ssidListMode.setOnCheckedChangeListener(new SsidFilterModeListener(this));
        ssidList.setOnItemClickListener(new SsidListItemClickListener(this));
        loadFromProfile();
        return view;
    }
}

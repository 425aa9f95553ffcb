/*
 * Lists all profiles and drives the host activity's showProfile, editProfile and refreshProfile
 * calls. Large layouts use single-choice mode with one row checked; others use multi-select
 * through an action mode. Between onStart and onStop it listens for status broadcasts and profile
 * changes and redraws the list on each. selectedId keeps the chosen profile's uuid across
 * recreation.
 */
package it.valrevan.sstpvpnclient;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import it.valrevan.common.floatingactionbutton.FloatingActionButton;

public class VpnListFragment extends Fragment implements OptionSelectionListener, StatusListener, VpnSelectionListener, ProfileChangeListener {

    ListView listView;
    private FloatingActionButton addButton;
    /**
     * Uuid of the selected profile, or null.
     */
    String selectedId;
    /**
     * Read from a resource when the view is created. It picks the choice mode, the add button's
     * visibility and how profile changes reach the host.
     */
    boolean largeLayout;
    VpnListAdapter adapter;
    private StatusReceiver statusReceiver;
    private final String selectedIdKey = "selected_id";

    /**
     * Handed to the adapter when the view is created.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new ProfileCheckListener(this);

    @Override
    public void onCountersChanged() {
    }

    @Override
    public void onStatusChanged(int status) {
        // Rows are redrawn with the new service state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onOptionSelected(int callerId, int requestId, int optionId) {
        // The empty option edits a null profile. The copy option opens the copy dialog, with this
        // fragment's id as the caller.
        if (optionId == R.id.empty_button) {
            ((ProfileActionListener) getActivity()).editProfile(null);
        } else if (optionId == R.id.copy_button) {
            DialogFragment dialog = CopyVpnDialogFragment.newInstance(getId(), 0);
            dialog.show(getFragmentManager(), "VLD");
        }
    }

    /**
     * A new SstpProfile built from the pick is passed to the editor, not the listed object itself.
     */
    @Override
    public void onItemSelected(int callerId, int requestId, SstpProfile profile) {
        ((ProfileActionListener) getActivity()).editProfile(new SstpProfile(profile));
    }

    @Override
    public void onProfileChanged(int action, SstpProfile profile) {
        adapter.notifyDataSetChanged();
        if (largeLayout) {
            // The selection falls back from the stored uuid to the running profile, then to the
            // first row. For example, after the selected profile is deleted, with three left and
            // no connection, row 0 is checked and shown. An empty list with no service leaves the
            // position invalid.
            int position = adapter.positionOf(selectedId);
            if (position == ListView.INVALID_POSITION) {
                if (SSTPVPNService.isRunning()) {
                    position = adapter.positionOf(SSTPVPNService.getConfigId());
                } else if (adapter.getCount() > 0) {
                    position = 0;
                }
            }
            // showProfile below is still called when the position stays invalid.
            if (position != ListView.INVALID_POSITION) {
                listView.setItemChecked(position, true);
            }
            ((ProfileActionListener) getActivity()).showProfile(adapter.profileAt(position));
        } else {
            // Single-pane: a change to the selected profile calls refreshProfile on the host.
            if (profile != null && profile.getUuid().equals(selectedId)) {
                ((ProfileActionListener) getActivity()).refreshProfile(profile);
            }
        }
    }

    /**
     * Does nothing for null or for a profile not in the list. Otherwise it checks the row, shows
     * the profile and stores its uuid.
     */
    public void selectConfiguration(SstpProfile configuration) {
        if (configuration != null) {
            int position = adapter.positionOf(configuration.getUuid());
            if (position != ListView.INVALID_POSITION) {
                listView.setItemChecked(position, true);
                ((ProfileActionListener) getActivity()).showProfile(adapter.profileAt(position));
                selectedId = configuration.getUuid();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.vpn_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.vpn_list);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.add_button);
        // Decides the choice mode and the add button's visibility below.
        largeLayout = getResources().getBoolean(R.bool.large_layout);
        adapter = new VpnListAdapter(getActivity(), inflater, checkedListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new VpnListItemClickListener(this));

        addButton.setOnClickListener(new VpnAddClickListener(this));

        // Large layouts hide the add button and keep one row checked. Other layouts show the
        // button and allow multi-select.
        if (largeLayout) {
            addButton.setVisibility(View.GONE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new VpnListMultiChoiceListener(this));
        }

        if (savedInstanceState != null) {
            // The restored selection is applied in onStart through onProfileChanged.
            selectedId = savedInstanceState.getString(selectedIdKey, null);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.new_vpn:
                // Same dialog as the add button, passing whether any profiles exist.
                DialogFragment dlg = NewVpnDialogFragment.newInstance(getId(), 0, !adapter.isEmpty());
                dlg.show(getFragmentManager(), "NVF");
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(selectedIdKey, selectedId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // In multi-select mode, rows still checked from before the stop are cleared.
        if (!largeLayout) {
            listView.clearChoices();
        }

        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
        }

        // Registered for profile changes only while started; onStop removes it.
        SstpProfile.addListener(this);

        // A reload event with no profile runs the selection logic, so on large layouts a profile
        // is shown on each start.
        onProfileChanged(SstpProfile.reloadProfiles, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        SstpProfile.removeListener(this);
    }
}

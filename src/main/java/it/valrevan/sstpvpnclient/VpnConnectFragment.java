/*
 * Shows one profile's name and connection status with start/stop and pause/resume buttons, and
 * turns button presses into intents to SSTPVPNService. Each action first tells the host activity,
 * if it implements VpnConnectCallbacks, and then starts the service with an action string and the
 * profile as an extra. Status broadcasts arrive only between onStart and onStop and call
 * onStatusChanged, which redraws the buttons from the service's state and from whether this
 * profile is the one running. The delete confirmation and the send-to flow return through the
 * dialog listener methods, matched by request code.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialog.InputDialogListener;
import it.valrevan.common.dialogs.AppDialogListener;
import it.valrevan.common.dialogs.ConfirmDialogFragment;
import it.valrevan.common.dialogs.ConfirmDialogListener;
import it.valrevan.common.dialogs.SendToDialogFragment;

import java.util.ArrayList;

public class VpnConnectFragment extends Fragment implements InputDialogListener, ConfirmDialogListener, AppDialogListener, StatusListener {

    private TextView nameView;
    private TextView statusView;
    private ImageButton pauseResumeButton;
    private ImageButton startStopButton;
    /**
     * Profile being shown. It may be null, and then setConfiguration only refreshes the menu.
     */
    private SstpProfile configuration;
    /**
     * Non-null exactly while registered for status broadcasts, from onStart to onStop.
     */
    private StatusReceiver statusReceiver;
    /**
     * Set true each time the view is created and changed by setActive. The options menu is added
     * only while it is true.
     */
    private boolean active;

    @Override
    public void onCountersChanged() { }

    @Override
    public void onStatusChanged(int state) {
        // This local hides the field: it says whether the service runs this profile, not whether
        // the fragment is active.
        boolean active = SSTPVPNService.isActiveProfile(configuration);
        // The menu depends on whether this profile is running, so it is rebuilt on every status
        // change.
        getActivity().invalidateOptionsMenu();

        if (active) {
            String text = SSTPVPNService.getStatusText(getActivity());
            // A paused connection shows start on pause/resume, and stop stays enabled.
            if (SSTPVPNService.isPaused()) {
                pauseResumeButton.setVisibility(View.VISIBLE);
                pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                startStopButton.setEnabled(true);
            } else {
                pauseResumeButton.setVisibility(View.VISIBLE);
                // State 7 waits for a password
                if (state == SSTPVPNService.STATE_AUTHENTICATION) {
                    pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                } else {
                    pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));
                }
                // Stopped hides pause/resume and offers start. Disconnecting shows stop but
                // disables it. Any other state offers an enabled stop.
                switch (state) {
                    case SSTPVPNService.STATE_STOPPED:
                        pauseResumeButton.setVisibility(View.GONE);
                        startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                        startStopButton.setEnabled(true);
                        break;
                    case SSTPVPNService.STATE_DISCONNECTING:
                        pauseResumeButton.setVisibility(View.GONE);
                        startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                        startStopButton.setEnabled(false);
                        break;
                    default:
                        startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                        startStopButton.setEnabled(true);
                        break;
                }
            }
            statusView.setText(text);
        } else {
            // Here this profile is not the one running. Start stays disabled while the service
            // runs another profile and is enabled only once the service is not running.
            pauseResumeButton.setVisibility(View.GONE);
            if (SSTPVPNService.isRunning()) {
                startStopButton.setEnabled(false);
            } else {
                startStopButton.setEnabled(true);
            }
            startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
            statusView.setText(R.string.disconnected);
        }
    }

    @Override
    public void onInputResult(int id, int requestCode, String text, Object data) {
        // Only request code 2 is handled. Its text goes to a send-to chooser, whose choice comes
        // back with request code 6 in onAppDialogResult.
        if (requestCode == 2) {
            SendToDialogFragment sendToFragment = SendToDialogFragment.newInstance(
                    getId(), 6, getString(R.string.send_to),
                    "text/plain", text
            );
            sendToFragment.show(getFragmentManager(), "SendToDialogFragment");
        }
    }

    @Override
    public void onConfirmResult(int id, int requestCode, boolean yes, Object data) {
        if (requestCode == 1) {
            if (yes) {
                ArrayList<SstpProfile> list = (ArrayList<SstpProfile>) data;
                // A null list does nothing, and the host does not reload either.
                if (list != null) {
                    // Every profile is deleted before the single reload call to the host.
                    for (SstpProfile c : list) {
                        c.delete(getActivity());
                    }
                    ((ProfileActionListener) getActivity()).reloadProfiles();
                }
            }
        }
    }

    @Override
    public void onAppDialogResult(int id, int requestCode, String packageName, String className, Object data) {
        // Request code 6 is the send-to chooser opened in onInputResult; data is the text to send.
        if (requestCode == 6) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName(packageName, className);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, (String) data);
            // Starting an explicit component throws when no such activity exists. The failure is
            // shown as a short toast instead.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_cannot_start_activity, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs the views from onCreateView, since nameView is written. A non-null profile runs
     * onStatusChanged with the current state so the buttons match at once. With null, the views
     * keep their old content and only the menu is refreshed.
     */
    public void setConfiguration(SstpProfile configuration) {
        this.configuration = configuration;
        if (this.configuration != null) {
            nameView.setText(this.configuration.getName());
            onStatusChanged(SSTPVPNService.getState());
        } else {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * One profile uses the singular prompt; any other count, including zero, uses the plural one.
     */
    public void confirmDelete(ArrayList<SstpProfile> list) {
        String prompt;
        if (list.size() == 1) {
            prompt = getString(R.string.confirm_delete_vpn);
        } else {
            prompt = getString(R.string.confirm_delete_vpns);
        }
        // The list rides along as dialog data and returns through onConfirmResult with request code
        // 1.
        ConfirmDialogFragment alertFragment = ConfirmDialogFragment.newInstance(
                getId(), 1,
                getString(R.string.confirm), prompt, list
        );
        alertFragment.show(getFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Only stores the flag. The menu reads it when it is next rebuilt.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private View.OnClickListener clickListener = new VpnConnectClickListener(this);

    /**
     * Sends the "connect" action with the profile under "configuration". disconnect,
     * requestPassword, pause and resume follow the same pattern with their own action strings.
     */
    public void connect() {
        if (getActivity() instanceof VpnConnectCallbacks) {
            ((VpnConnectCallbacks) getActivity()).onConnect();
        }
        Intent intent = new Intent(getActivity(), SSTPVPNService.class);
        intent.setAction("connect");
        intent.putExtra("configuration", configuration);
        getActivity().startService(intent);
    }

    /**
     * Request code 2 here is an activity request, separate from the dialog request code 2 handled
     * in onInputResult.
     */
    public void openEditor(SstpProfile currentConfig) {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        intent.putExtra("configuration", currentConfig);
        startActivityForResult(intent, 2);
    }

    public void disconnect() {
        if (getActivity() instanceof VpnConnectCallbacks) {
            ((VpnConnectCallbacks) getActivity()).onDisconnect();
        }
        Intent intent = new Intent(getActivity(), SSTPVPNService.class);
        intent.setAction("disconnect");
        intent.putExtra("configuration", configuration);
        getActivity().startService(intent);
    }

    public void requestPassword() {
        if (getActivity() instanceof VpnConnectCallbacks) {
            ((VpnConnectCallbacks) getActivity()).onPasswordRequest();
        }
        Intent intent = new Intent(getActivity(), SSTPVPNService.class);
        intent.setAction("pwd_request");
        intent.putExtra("configuration", configuration);
        getActivity().startService(intent);
    }

    public void pause() {
        if (getActivity() instanceof VpnConnectCallbacks) {
            ((VpnConnectCallbacks) getActivity()).onPauseRequest();
        }
        Intent intent = new Intent(getActivity(), SSTPVPNService.class);
        intent.setAction("pause");
        intent.putExtra("configuration", configuration);
        getActivity().startService(intent);
    }

    public void resume() {
        if (getActivity() instanceof VpnConnectCallbacks) {
            ((VpnConnectCallbacks) getActivity()).onResumeRequest();
        }
        Intent intent = new Intent(getActivity(), SSTPVPNService.class);
        intent.setAction("resume");
        intent.putExtra("configuration", configuration);
        getActivity().startService(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu needs a profile and the active flag, and the service must either be stopped or
        // be running a different uuid. For example, while the service runs this profile's uuid,
        // both alternatives are false, so no menu items are added.
        if (configuration != null && active && (
                (SSTPVPNService.isRunning() && !configuration.getUuid().equals(SSTPVPNService.getConfigId())) ||
                        !SSTPVPNService.isRunning())) {
            inflater.inflate(R.menu.vpn_connect, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // A newly created view makes the fragment active again.
        active = true;

        View rootView = inflater.inflate(R.layout.vpn_connect, container, false);
        pauseResumeButton = (ImageButton) rootView.findViewById(R.id.btn_pause_resume);
        startStopButton = (ImageButton) rootView.findViewById(R.id.btn_start_stop);
        nameView = (TextView) rootView.findViewById(R.id.name);
        statusView = (TextView) rootView.findViewById(R.id.status);

        startStopButton.setOnClickListener(clickListener);
        // Stays hidden until onStatusChanged finds this profile running.
        pauseResumeButton.setVisibility(View.GONE);
        pauseResumeButton.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.edit:
                openEditor(configuration);
                break;
            case R.id.delete:
                // Deleting the single shown profile reuses the list-based confirm flow.
                ArrayList<SstpProfile> list = new ArrayList<SstpProfile>();
                list.add(configuration);
                confirmDelete(list);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The null check stops a second onStart without an onStop from registering a second
        // receiver.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
        }

        // With no profile chosen while the service runs, the running profile is adopted. A failed
        // lookup is ignored and leaves the profile null.
        if (SSTPVPNService.isRunning() && configuration == null) {
            try {
                configuration = SstpProfile.findByUuid(getActivity(), SSTPVPNService.getConfigId());
            } catch (Exception ex) { }
        }

        // Called on every start, even with null, so the screen matches the service state it missed
        // while stopped.
        setConfiguration(configuration);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the field lets the next onStart register a new receiver.
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
}

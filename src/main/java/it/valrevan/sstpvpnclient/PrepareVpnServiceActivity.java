/*
 * Short-lived activity that gets VPN consent for the profile in its intent and then starts
 * SSTPVPNService with a "connect" action. VpnService.prepare returns an intent only when consent
 * is still missing; otherwise the result path is called directly. Paths that don't start the
 * service send a local status broadcast so listeners can refresh.
 */
package it.valrevan.sstpvpnclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;
import it.valrevan.common.dialogs.MessageDialogListener;

public class PrepareVpnServiceActivity extends AppCompatActivity implements MessageDialogListener {
    private SstpProfile configuration;

    private void requestVpnPermission() {
        try {
            Intent i = VpnService.prepare(this);
            if (i != null) {
                startActivityForResult(i, 1);
            } else {
                // Calling onActivityResult directly with RESULT_OK reuses the same
                // start-and-finish path when consent already exists.
                onActivityResult(1, RESULT_OK, null);
            }
        } catch (ActivityNotFoundException e) {
            // If the consent screen cannot be started, a warning is shown; closing it broadcasts
            // status and finishes through onDialogResult.
            MessageDialogFragment.newInstance(0, getString(R.string.warning),
                    getString(R.string.alert_vpn_activity_leak)).show(getFragmentManager(), "MDF");
        }
    }

    private void startVpnService() {
        Intent i = new Intent(this, SSTPVPNService.class);
        i.setAction("connect");
        i.putExtra("configuration", configuration);
        startService(i);
    }

    private void broadcastStatus() {
        // setPackage plus LocalBroadcastManager keeps the status broadcast inside this app's
        // process.
        Intent i = new Intent("it.valrevan.sstpvpnclient.SSTPVPNService.status");
        i.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDialogResult(int callerId, int requestId, Object data) {
        broadcastStatus();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startVpnService();
        } else {
            broadcastStatus();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also read after a recreation, where the pending permission result starts the service.
        configuration = (SstpProfile) getIntent().getSerializableExtra("configuration");
        // Without a configuration, or after recreation, only the status broadcast is sent here.
        if (savedInstanceState == null) {
            if (configuration != null) {
                requestVpnPermission();
                return;
            }
        }
        broadcastStatus();
    }
}

/*
 * Handles the host app's two plugin broadcasts. A condition query is answered with a result code
 * based on the current VPN service state, and a fire-setting request starts SSTPVPNService with a
 * connect, disconnect, pause or resume action. Both paths first wipe unreadable extras, then act
 * only on bundles that PluginBundles.isValidBundle accepts; an invalid bundle sets no result and
 * starts nothing. An empty profile id means any profile, and the service's static state is read
 * fresh on each broadcast.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.valrevan.sstpvpnclient.SSTPVPNService;
import it.valrevan.sstpvpnclient.SstpProfile;

public final class PluginReceiver extends BroadcastReceiver {

    /**
     * All four helpers send the same kind of intent: an action string plus the profile under the
     * configuration extra.
     */
    private void connectVpn(Context ctx, SstpProfile p) {
        Intent i = new Intent(ctx, SSTPVPNService.class);
        i.setAction("connect");
        i.putExtra("configuration", p);

        ctx.startService(i);
    }

    private void disconnectVpn(Context ctx, SstpProfile p) {
        Intent i = new Intent(ctx, SSTPVPNService.class);
        i.setAction("disconnect");
        i.putExtra("configuration", p);

        ctx.startService(i);
    }

    private void pauseVpn(Context ctx, SstpProfile p) {
        Intent i = new Intent(ctx, SSTPVPNService.class);
        i.setAction("pause");
        i.putExtra("configuration", p);

        ctx.startService(i);
    }

    private void resumeVpn(Context ctx, SstpProfile p) {
        Intent i = new Intent(ctx, SSTPVPNService.class);
        i.setAction("resume");
        i.putExtra("configuration", p);

        ctx.startService(i);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String configId;
        boolean connected, paused;

        BundleUtil.clearCorruptIntentExtras(intent);
        Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleUtil.clearIfCorrupt(b);

        if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            if (PluginBundles.isValidBundle(b)) {
                configId = b.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID");
                connected = b.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
                paused = b.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");

                // 16: condition met, 17: condition not met
                if (connected && paused) {
                    // The paused condition is met only while the service runs paused, on the
                    // chosen profile if one was given.
                    if (SSTPVPNService.isRunning() && SSTPVPNService.isPaused()
                            && (configId.isEmpty() || configId.equals(SSTPVPNService.getConfigId()))) {
                        setResultCode(16);
                    }
                    else {
                        setResultCode(17);
                    }
                }
                else if (connected && !paused) {
                    // The connected condition also requires STATE_CONNECTED, so a service that is
                    // running in any other state reports not met.
                    if (SSTPVPNService.isRunning() && !SSTPVPNService.isPaused()
                            && (SSTPVPNService.getState() == SSTPVPNService.STATE_CONNECTED)
                            && (configId.isEmpty() || configId.equals(SSTPVPNService.getConfigId()))) {
                        setResultCode(16);
                    }
                    else {
                        setResultCode(17);
                    }
                }
                else if (!connected && !paused) {
                    // The disconnected condition is met when nothing runs or, for a specific
                    // profile, when a different profile is running; with an empty id, any running
                    // VPN makes it unmet.
                    if (!SSTPVPNService.isRunning()) {
                        setResultCode(16);
                    }
                    else {
                        if (configId.isEmpty() || configId.equals(SSTPVPNService.getConfigId())) {
                            setResultCode(17);
                        }
                        else {
                            setResultCode(16);
                        }
                    }
                }
                else {
                    // The paused-but-not-connected combination, which neither editor screen
                    // writes, is reported as not met.
                    setResultCode(17);
                }
            }
        }
        else if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            if (PluginBundles.isValidBundle(b)) {
                configId = b.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID");
                connected = b.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
                paused = b.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");

                // With an empty id the action applies to whichever profile is running, looked up
                // by the service's current config id. Connect with an empty id does nothing,
                // because there is no profile to start.
                if (configId.isEmpty()) {
                    // Unlike the specific-profile branch, this path does not check isPaused.
                    if (paused && SSTPVPNService.isRunning()) {
                        pauseVpn(ctx, SstpProfile.findByUuid(ctx, SSTPVPNService.getConfigId()));
                    }
                    else {
                        if (!connected && SSTPVPNService.isRunning()) {
                            disconnectVpn(ctx, SstpProfile.findByUuid(ctx, SSTPVPNService.getConfigId()));
                        }
                    }
                }
                else {
                    // Pauses only a running, unpaused VPN on this same profile.
                    if (paused) {
                        if (SSTPVPNService.isRunning() && !SSTPVPNService.isPaused()
                                && configId.equals(SSTPVPNService.getConfigId())) {
                            pauseVpn(ctx, SstpProfile.findByUuid(ctx, SSTPVPNService.getConfigId()));
                        }
                    }
                    else {
                        if (connected) {
                            // If a VPN is already running, the same profile is resumed, for
                            // example after a pause; a different running profile is left alone and
                            // the request is dropped.
                            if (SSTPVPNService.isRunning()) {
                                if (configId.equals(SSTPVPNService.getConfigId())) {
                                    resumeVpn(ctx, SstpProfile.findByUuid(ctx, SSTPVPNService.getConfigId()));
                                }
                            }
                            else {
                                // Nothing is running, so the chosen profile is started by its id.
                                connectVpn(ctx, SstpProfile.findByUuid(ctx, configId));
                            }
                        }
                        else {
                            // Disconnects only if the running VPN is this profile.
                            if (SSTPVPNService.isRunning() && configId.equals(SSTPVPNService.getConfigId())) {
                                disconnectVpn(ctx, SstpProfile.findByUuid(ctx, SSTPVPNService.getConfigId()));
                            }
                        }
                    }
                }
            }
        }
    }

}

package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

/** Saved profiles, the system's broadcasts and a running service, shared by the trigger tests. */
class Fixtures {
    static ServiceController<SSTPVPNService> service;

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Saves a profile with the given flag options (the cache is reloaded: each test has fresh files). */
    static SstpProfile profile(String name, int... flags) {
        SstpProfile.loadAll(ctx(), true);
        SstpProfile p = new SstpProfile();
        p.setName(name);
        for (int f : flags) p.setEmpty(f);
        p.save(ctx());
        return p;
    }

    /** A profile for a localhost port nothing listens on, retrying each minute: its session stays up. */
    static SstpProfile unreachable(String name, int... flags) throws Exception {
        SstpProfile p = profile(name, flags);
        try (ServerSocket free = new ServerSocket(0)) {
            p.setText(2, Integer.toString(free.getLocalPort()));
        }
        p.setText(1, "localhost");
        p.setText(11, "9");
        p.setText(12, "60");
        p.save(ctx());
        return p;
    }

    /** The next service start the app asked for, after queued work ran. */
    static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return host().getNextStartedService();
    }

    /** The system reports a connected network of this type (and Wi-Fi name), or none (type -1). */
    static void network(int type, String ssid) {
        shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) ctx().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the service on the profile, as the app's own "connect" does once the VPN is allowed. */
    static void start(SstpProfile p) {
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(SSTPVPNService.class, new Intent("connect").putExtra("configuration", p)).create();
        deliver(service.getIntent());
        await(SSTPVPNService.STATE_RECONNECTING);
    }

    /** Hands a start request the app made to the running service, as the system does. */
    static void deliver(Intent intent) {
        service.withIntent(intent).startCommand(0, 0);
    }

    /** Runs the main looper until the service reports the state (the client thread works meanwhile). */
    static void await(int state) {
        for (int i = 0; i < 500 && SSTPVPNService.getState() != state; i++) sleep();
        assertEquals(state, SSTPVPNService.getState());
    }

    static void sleep() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the session a test left and waits for the service's teardown (@After). */
    static void stop() {
        if (service == null) return;
        service.get().disconnectVpn();
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) sleep();
        service = null;
    }
}

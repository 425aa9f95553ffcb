/*
 * Sends system events to the app and checks which profile the resulting service intent carries.
 * Events are either a broadcast or a network change made through the Fixtures helpers. Profiles
 * are saved with option flags by Fixtures.profile. started reads the next started-service intent,
 * and connected requires it to be a connect action. The last test also delivers intents to the
 * service and waits for its state. That shows a running session is stopped before the profile for
 * mobile data is connected.
 */
package it.valrevan.sstpvpnclient;

import static it.valrevan.sstpvpnclient.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system's broadcasts to ConnectivityReceiver start the profile marked for them. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    @After
    public void tearDown() {
        // Stopping after every test keeps a service started by one test from carrying over into
        // the next.
        stop();
    }

    static SstpProfile connected() {
        // If no service was started, started() returning null makes getAction throw, which fails
        // the test.
        Intent start = started();
        assertEquals("connect", start.getAction());
        return (SstpProfile) start.getSerializableExtra("configuration");
    }

    @Test
    public void bootConnectsTheProfileMarkedForIt() {
        profile("Office");
        SstpProfile boot = profile("Travel", 41);
        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(boot, connected());
    }

    @Test
    public void wifiConnectsTheProfileWhoseSsidListMatches() {
        SstpProfile home = profile("Home", 36);
        // Both profiles list Home;Lab, and Away also has option 39. Lab starts Home, while Cafe,
        // which is outside the list, starts Away.
        home.setText(38, "Home;Lab");
        home.save(ctx());
        SstpProfile away = profile("Away", 36, 39);
        away.setText(38, "Home;Lab");
        away.save(ctx());
        network(ConnectivityManager.TYPE_WIFI, "Lab");
        assertEquals(home, connected());
        network(ConnectivityManager.TYPE_WIFI, "Cafe");
        assertEquals(away, connected());
        // Once Any is saved with option 36 and no SSID list, the same Cafe change starts no
        // service at all.
        profile("Any", 36);
        network(ConnectivityManager.TYPE_WIFI, "Cafe");
        assertNull(started());
    }

    @Test
    public void mobileAndWimaxConnectTheProfileMarkedForThem() {
        profile("Office", 36);
        SstpProfile mobile = profile("Phone", 42);
        SstpProfile wimax = profile("Wimax", 45);
        network(ConnectivityManager.TYPE_MOBILE, "");
        assertEquals(mobile, connected());
        network(ConnectivityManager.TYPE_WIMAX, "");
        assertEquals(wimax, connected());
    }

    @Test
    public void mobileStopsTheRunningProfileThenConnectsItsOwn() throws Exception {
        // Office is running and cannot reach its server, so the mobile-data change must first send
        // a disconnect before Phone's connect can follow.
        start(unreachable("Office"));
        SstpProfile phone = unreachable("Phone", 42);
        network(ConnectivityManager.TYPE_MOBILE, "");
        Intent stop = started();
        assertEquals("disconnect", stop.getAction());
        deliver(stop);
        Intent connect = null;
        // The connect intent appears only after the delivered disconnect has been handled. Polling
        // at most 500 times bounds the wait, and a connect that never comes then fails with a
        // NullPointerException below.
        for (int i = 0; i < 500 && connect == null; i++) {
            sleep();
            connect = host().getNextStartedService();
        }
        assertFalse(SSTPVPNService.isRunning());
        assertEquals(phone, connect.getSerializableExtra("configuration"));
        deliver(connect);
        // Phone is unreachable as well, so the service settles in the reconnecting state. Its
        // config id must be Phone's UUID.
        await(SSTPVPNService.STATE_RECONNECTING);
        assertEquals(phone.getUuid(), SSTPVPNService.getConfigId());
    }
}

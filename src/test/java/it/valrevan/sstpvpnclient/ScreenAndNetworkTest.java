/*
 * Sends the system's screen and connectivity broadcasts to a service started on a profile from
 * unreachable(), then waits for the state each event should cause. Which reactions happen depends
 * on profile options set through numbered keys. screen() broadcasts and then idles the main
 * looper, so the receiver has run before the test waits. tearDown stops the service so that no
 * test starts with one running.
 */
package it.valrevan.sstpvpnclient;

import static it.valrevan.sstpvpnclient.Fixtures.*;
import static it.valrevan.sstpvpnclient.SSTPVPNService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system's screen and network broadcasts to a running service (its NetworkChangeReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndNetworkTest {

    @After
    public void tearDown() {
        stop();
    }

    static void screen(String action) {
        ctx().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() throws Exception {
        // With option 31 passed to unreachable, screen off pauses at once and screen on goes back
        // to reconnecting.
        start(unreachable("Office", 31));
        screen(Intent.ACTION_SCREEN_OFF);
        await(STATE_PAUSED);
        screen(Intent.ACTION_SCREEN_ON);
        await(STATE_RECONNECTING);
    }

    @Test
    public void withThresholdScreenOffPausesAfterAQuietMinute() throws Exception {
        SstpProfile office = unreachable("Office");
        // With 31 set to "1" the pause waits: the screen off for 59 seconds leaves the service
        // unpaused, and the 60th second pauses it.
        office.setText(31, "1");
        start(office);
        screen(Intent.ACTION_SCREEN_OFF);
        // The screen comes back on before any delay passes, and then a full minute with the screen
        // on pauses nothing, so the wait counts only from the next screen off.
        screen(Intent.ACTION_SCREEN_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        screen(Intent.ACTION_SCREEN_OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(STATE_PAUSED);
    }

    @Test
    public void networkChangesPauseResumeAndDisconnectByTheProfilesRules() throws Exception {
        SstpProfile office = unreachable("Office", 36, 40, 43);
        // The profile names Home under key 38: leaving Home for another Wi-Fi pauses, and coming
        // back reconnects.
        office.setText(38, "Home");
        network(ConnectivityManager.TYPE_WIFI, "Home");
        start(office);
        network(ConnectivityManager.TYPE_WIFI, "Cafe");
        await(STATE_PAUSED);
        network(ConnectivityManager.TYPE_WIFI, "Home");
        await(STATE_RECONNECTING);
        // Type -1 reports no network: the first loss pauses, and a second loss while paused stops
        // the service.
        network(-1, "");
        await(STATE_PAUSED);
        network(-1, "");
        await(STATE_STOPPED);
    }

    @Test
    public void theSameNetworkBackAfterALossResumes() throws Exception {
        SstpProfile office = unreachable("Office", 36, 40);
        office.setText(38, "Home");
        network(ConnectivityManager.TYPE_WIFI, "Home");
        start(office);
        // Losing the network pauses; the same Home Wi-Fi coming back moves the service on to
        // reconnecting.
        network(-1, "");
        await(STATE_PAUSED);
        network(ConnectivityManager.TYPE_WIFI, "Home");
        await(STATE_RECONNECTING);
    }
}

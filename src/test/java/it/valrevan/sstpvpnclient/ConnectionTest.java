package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;


import com.shenlongip.sstp.R;


import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The connection jobs, started from the main screen against the server stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ConnectionDriver {
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        File portFile = File.createTempFile("port", ".txt");
        portFile.delete();
        server = new ProcessBuilder("python3", "stubs/sstp_server.py", "--user", "alice", "--password", "secret",
                "--port-file", portFile.getPath(), "--dns", "10.8.0.1", "--route", "10.9.0.0/16 10.8.0.1 0")
                .redirectErrorStream(true).redirectOutput(new File("target/sstp_server.log")).start();
        for (int i = 0; i < 100 && portFile.length() == 0; i++) Thread.sleep(50);
        port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void disconnectAll() {
        if (SSTPVPNService.isRunning()) service.get().disconnectVpn();
        // isRunning turns false before a session's thread has ended its teardown; the next test waits.
        until(() -> clients.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void connectAsksConsentAndCredentialsThenShowsLogAndRoutes() throws Exception {
        SstpProfile p = open();
        click(R.id.btn_start_stop);
        consent(false);
        assertEquals("Disconnected", status());

        click(R.id.btn_start_stop);
        consent(true);
        AlertDialog d = prompt("Password request");
        assertEquals("Office - Connecting", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause;Disconnect;", actions());
        type(d, "alice", "secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilStatus("Connected");
        until(() -> SstpProfile.findByUuid(app, p.getUuid()).contains(4));
        assertEquals("secret", SstpProfile.findByUuid(app, p.getUuid()).getString(7));
        // The status line can show a state before the service thread has redrawn its notification.
        until(() -> "Office - Connected".equals(notification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Pause;Disconnect;", actions());

        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("vpn_routes");
        assertEquals("10.8.0.2 ptp 10.8.0.1", text(R.id.ipv4_tun_addr));
        assertEquals("10.9.0.0/16 gw 10.8.0.1\n0.0.0.0/1\n128.0.0.0/1\n", text(R.id.ipv4_tun_routes));
        tabs.setCurrentTabByTag("vpn_log");
        until(() -> true);
        ListView logView = main.findViewById(R.id.log);
        assertTrue(log(p), logView.getAdapter().getCount() > 0);
        assertTrue(log(p).contains("plain TCP to 127.0.0.1:" + port));
        MainActivity reopened = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse("restore while connected", shadowOf(reopened).getOptionsMenu().findItem(R.id.restore_backup).isEnabled());
    }

    @Test
    public void consentGivenAfterTheConsentScreenRotatesConnects() {
        open(SAVED);
        click(R.id.btn_start_stop);
        consent(true, true);
        untilStatus("Connected");
    }

    @Test
    public void serviceLeftByARefusedConsentIsDestroyedCleanly() {
        open();
        click(R.id.btn_start_stop);
        consent(false);
        service.destroy();
        assertEquals("Disconnected", status());
    }

    /** As when the user revokes the VPN in the system settings. */
    @Test
    public void serviceDestroyedWhileConnectedEndsTheSession() {
        open(SAVED);
        connect();
        untilStatus("Connected");
        SSTPVPNService s = service.get();
        service.destroy();
        until(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof NetworkChangeReceiver));
    }

    @Test
    public void credentialsDialogDisconnectEndsTheSession() {
        open();
        connect();
        prompt("Password request").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !SSTPVPNService.isRunning());
        untilStatus("Disconnected");
    }

    @Test
    public void wrongPasswordIsRefusedAndEndsDisconnected() {
        SstpProfile p = open("4", "", "6", "alice", "7", "wrong");
        connect();
        until(() -> log(p).contains("denied access: authentication failed") && !SSTPVPNService.isRunning());
        untilStatus("Disconnected");
    }

    @Test
    public void unreachableServerIsRetriedAsTheProfileSays() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SstpProfile p = open("2", "" + closed, "11", "2", "12", "1");
        connect();
        until(() -> log(p).contains("retry 2 of 2") && !SSTPVPNService.isRunning());
        untilStatus("Disconnected");
        assertTrue(log(p), log(p).endsWith("Connection refused\n"));
    }

    @Test
    public void encryptedKeyAsksForPassphraseBeforeConnectingOfferingTheSavedOne() {
        SstpProfile p = open(with(SAVED, "64", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n",
                "66", "-----BEGIN ENCRYPTED PRIVATE KEY-----\nMIIF\n-----END ENCRYPTED PRIVATE KEY-----\n",
                "68", "", "69", "key secret"));
        connect();
        untilStatus("Password request");
        click(R.id.btn_pause_resume);
        AlertDialog d = prompt("Passphrase");
        assertEquals("key secret", ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilStatus("Connected");
        assertTrue(log(p).contains("key passphrase received"));
    }

    @Test
    public void pauseAndResumeFromScreenAndNotification() throws Exception {
        open(SAVED);
        connect();
        untilStatus("Connected");
        click(R.id.btn_pause_resume);
        untilStatus("Paused");
        until(() -> "Resume;Disconnect;".equals(actions()));
        notification().actions[0].actionIntent.send();
        untilStatus("Connected");
        until(() -> "Pause;Disconnect;".equals(actions()));
        notification().actions[0].actionIntent.send();
        untilStatus("Paused");
        click(R.id.btn_pause_resume);
        untilStatus("Connected");
    }

    @Test
    public void trafficSamplesRedrawTheNotificationAndDisconnectWritesUsageRow() {
        open(SAVED);
        connect();
        untilStatus("Connected");
        until(() -> "In 0 B, out 0 B, 0:00:00".equals("" + notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        int[] counters = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counters[0]++;
            }
        }, new IntentFilter(TrafficCounterTask.COUNTERS_INTENT));
        until(() -> counters[0] >= 2);
        List<?> samples = ReflectionHelpers.getField(main.findViewById(R.id.down_chart), "values");
        assertTrue(samples.size() >= 2);
        until(() -> ("" + notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).matches("In \\d+ B, out \\d+ B, 0:00:0[1-9]"));

        click(R.id.btn_start_stop);
        until(() -> !SSTPVPNService.isRunning());
        untilStatus("Disconnected");
        until(() -> notification() == null);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("vpn_usage");
        ListView rows = main.findViewById(R.id.detail_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(text(R.id.total_duration).matches("0:00:0[1-9]"));
        ((Spinner) main.findViewById(R.id.history_range)).setSelection(1);
        until(() -> true);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void dontSaveUsageWritesNoRow() {
        open(with(SAVED, "33", ""));
        connect();
        untilStatus("Connected");
        click(R.id.btn_start_stop);
        untilStatus("Disconnected");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("vpn_usage");
        assertEquals(0, ((ListView) main.findViewById(R.id.detail_list)).getAdapter().getCount());
    }

    @Test
    public void networkComingBackAsksTheClientToReconnect() {
        SstpProfile p = open(SAVED);
        connect();
        untilStatus("Connected");
        Fixtures.network(android.net.ConnectivityManager.TYPE_WIFI, "Cafe");
        until(() -> log(p).contains("stand-in: reconnect requested"));
        untilStatus("Connected");
    }

    /**
     * The check runs beside the connection: nothing hidden is decoded, so building its cipher
     * fails on the AsyncTask thread (which on a device ends the process) and never grants.
     */
    @Test
    public void licenceCheckStartsOnConnectNeverGrantsAndRetriesCode18FourTimes() {
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            open(SAVED);
            connect();
            until(() -> crash[0] != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crash[0].getCause().toString().contains("NoSuchAlgorithmException"));
        SSTPVPNService s = service.get();
        assertNull(s.watchdog.session);
        untilStatus("Connected");
        int runs = 0;
        for (int i = 0; i < 6; i++) {
            ConnectionHelper before = s.watchdog;
            s.onError(18);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            runs += s.watchdog != before ? 1 : 0;
        }
        assertEquals(4, runs);
    }
}

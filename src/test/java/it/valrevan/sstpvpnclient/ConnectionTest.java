package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** The connection jobs, started from the main screen against the server stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static Process server;
    static int port;
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<SSTPVPNService> service;
    MainActivity main;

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
        if (SSTPVPNService.isRunning()) {
            service.get().disconnectVpn();
            until(() -> !SSTPVPNService.isRunning());
        }
    }

    static final String[] SAVED = {"4", "", "6", "alice", "7", "secret"};

    /** Saves a profile for the server stand-in with these (option, value) pairs, opens it from its row. */
    SstpProfile open(String... options) {
        SstpProfile p = new SstpProfile();
        p.setName("Office");
        p.setString(1, "127.0.0.1");
        p.setString(2, "" + port);
        for (int i = 0; i < options.length; i += 2) p.setString(Integer.parseInt(options[i]), options[i + 1]);
        p.save(app);
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.vpn_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return p;
    }

    static String[] with(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    void connect() {
        click(R.id.btn_start_stop);
        consent(true);
    }

    void untilState(int state) {
        until(() -> SSTPVPNService.getState2() == state);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        until(() -> true);
    }

    /** Consent as the system dialog gives it (or not), through PrepareVpnServiceActivity. */
    void consent(boolean ok) {
        Activity prepare = Robolectric.buildActivity(PrepareVpnServiceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(prepare).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(ok ? null : new Intent());
        shadowOf(prepare).receiveResult(ask, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        until(() -> true);
    }

    /** Runs the main looper and hands started-service intents to the service, as Android does. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(SSTPVPNService.class, i).create();
                service.withIntent(i).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Types into the dialog's text fields, in order. */
    static int type(Object o, String... t) {
        View v = o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
        int n = 0;
        if (v instanceof EditText && t.length > 0) ((EditText) v).setText(t[n++]);
        for (int i = 0; v instanceof ViewGroup && n < t.length && i < ((ViewGroup) v).getChildCount(); i++)
            n += type(((ViewGroup) v).getChildAt(i), Arrays.copyOfRange(t, n, t.length));
        return n;
    }

    /** The service's prompt with this title, once shown. */
    AlertDialog dialog(String title) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String status() {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    String actions() {
        String s = "";
        for (Notification.Action a : notification().actions) s += a.title + ";";
        return s;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String log(SstpProfile p) {
        try {
            return new String(Files.readAllBytes(new File(AppPrefs.logFilePath(app, p.getUuid(), ".log")).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void connectAsksConsentAndCredentialsThenShowsLogAndRoutes() throws Exception {
        SstpProfile p = open();
        click(R.id.btn_start_stop);
        consent(false);
        assertEquals("Disconnected", status());

        click(R.id.btn_start_stop);
        consent(true);
        AlertDialog d = dialog("Password request");
        assertEquals("Office - Connecting", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause;Disconnect;", actions());
        type(d, "alice", "secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                untilState(SSTPVPNService.STATE_CONNECTED);
        assertEquals("Connected", status());
        assertEquals("Office - Connected", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause;Disconnect;", actions());

        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("vpn_routes");
        assertEquals("10.8.0.2 ptp 10.8.0.1", text(R.id.ipv4_tun_addr));
        assertTrue(text(R.id.ipv4_tun_routes), text(R.id.ipv4_tun_routes).contains("10.9.0.0/16 gw 10.8.0.1"));
        tabs.setCurrentTabByTag("vpn_log");
        until(() -> true);
        ListView logView = main.findViewById(R.id.log);
        assertTrue(log(p), logView.getAdapter().getCount() > 0);
        assertTrue(log(p).contains("plain TCP to 127.0.0.1:" + port));
    }

    @Test
    public void wrongPasswordIsRefusedAndEndsDisconnected() {
        SstpProfile p = open("4", "", "6", "alice", "7", "wrong");
        connect();
        until(() -> log(p).contains("denied access: authentication failed") && !SSTPVPNService.isRunning());
        assertEquals("Disconnected", status());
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
        assertEquals("Disconnected", status());
        assertTrue(log(p), log(p).endsWith("Connection refused\n"));
    }

    @Test
    public void encryptedKeyAsksForPassphraseBeforeConnecting() {
        SstpProfile p = open(with(SAVED, "64", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n",
                "66", "-----BEGIN ENCRYPTED PRIVATE KEY-----\nMIIF\n-----END ENCRYPTED PRIVATE KEY-----\n"));
        connect();
        untilState(SSTPVPNService.STATE_AUTHENTICATION);
        click(R.id.btn_pause_resume);
        AlertDialog d = dialog("Passphrase");
        type(d, "key secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilState(SSTPVPNService.STATE_CONNECTED);
        assertTrue(log(p).contains("key passphrase received"));
    }

    @Test
    public void pauseAndResumeFromScreenAndNotification() throws Exception {
        open(SAVED);
        connect();
        untilState(SSTPVPNService.STATE_CONNECTED);
        click(R.id.btn_pause_resume);
        untilState(SSTPVPNService.STATE_PAUSED);
        assertEquals("Paused", status());
        assertEquals("Resume;Disconnect;", actions());
        notification().actions[0].actionIntent.send();
        untilState(SSTPVPNService.STATE_CONNECTED);
        notification().actions[0].actionIntent.send();
        untilState(SSTPVPNService.STATE_PAUSED);
        click(R.id.btn_pause_resume);
        untilState(SSTPVPNService.STATE_CONNECTED);
        assertEquals("Connected", status());
    }

    @Test
    public void disconnectWritesUsageRowAfterTrafficSamples() {
        open(SAVED);
        connect();
        untilState(SSTPVPNService.STATE_CONNECTED);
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

        click(R.id.btn_start_stop);
        until(() -> !SSTPVPNService.isRunning());
        assertEquals("Disconnected", status());
        assertNull(notification());
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("vpn_usage");
        ListView rows = main.findViewById(R.id.detail_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(text(R.id.total_duration).matches("0:00:0[1-9]"));
        ((Spinner) main.findViewById(R.id.history_range)).setSelection(1);
        until(() -> true);
        assertEquals(0, rows.getAdapter().getCount());
    }
}

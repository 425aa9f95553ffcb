/*
 * Base for tests that drive a connection from the main screen. open saves a profile and taps its
 * row, and that row click sets main, which every other view helper reads. connect taps start/stop
 * and answers the VPN consent through PrepareVpnServiceActivity. until pumps the main looper and
 * hands each started-service intent to one SSTPVPNService, built on first use, while collecting
 * its clientThread. The remaining helpers read the status text, the notification, the log file and
 * the service's prompts. service, main and clients are per instance, and port is shared by all.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.shenlongip.sstp.R;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** Drives the connection from the main screen as a user would; ConnectionTest and AppConnect use it. */
abstract class ConnectionDriver {
    /**
     * open writes port as option 2; it stays 0 unless a user of this class assigns it.
     */
    static int port;
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<SSTPVPNService> service;
    MainActivity main;
    /** The service's session threads, as they start. */
    final List<Thread> clients = new ArrayList<>();

    /**
     * Option and value pairs in the form open takes, to be extended with with.
     */
    static final String[] SAVED = {"4", "", "6", "alice", "7", "secret"};

    /** Saves a profile for the server stand-in with these (option, value) pairs, opens it from its row. */
    SstpProfile open(String... options) {
        SstpProfile p = new SstpProfile();
        p.setName("Office");
        p.setString(1, "127.0.0.1");
        p.setString(2, "" + port);
        // Options are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException, and each key must parse as an int.
        for (int i = 0; i < options.length; i += 2) p.setString(Integer.parseInt(options[i]), options[i + 1]);
        p.save(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.vpn_list);
        // Clicking position 0 opens Office only while it is the first row, which holds when it is
        // the only saved profile.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return p;
    }

    /**
     * Concatenates the arrays, for example with({"4", ""}, "9", "x") gives {"4", "", "9", "x"}.
     */
    static String[] with(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    void connect() {
        click(R.id.btn_start_stop);
        consent(true);
    }

    /** Waits for the connect view to show this state, which it learns after the notification. */
    void untilStatus(String text) {
        until(() -> text.equals(status()));
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // A condition that is always true makes until run exactly one pass: it delivers pending
        // service intents and idles the looper once.
        until(() -> true);
    }

    void consent(boolean ok) {
        consent(ok, false);
    }

    /**
     * Consent as the system dialog gives it (or not), through PrepareVpnServiceActivity, which is
     * recreated (a rotation) while the dialog shows when rotate is set.
     */
    void consent(boolean ok, boolean rotate) {
        // The start button has launched PrepareVpnServiceActivity, so its next started activity
        // intent builds that activity.
        ActivityController<PrepareVpnServiceActivity> prepare = Robolectric.buildActivity(
                PrepareVpnServiceActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent ask = shadowOf(prepare.get()).getNextStartedActivityForResult().intent;
        // Recreating between the request and the result mimics a rotation. prepare.get() below
        // then returns the new instance that receives the result.
        if (rotate) prepare.recreate();
        // A null prepare result means VpnService.prepare reports consent as already given, and an
        // Intent means it is still needed.
        ShadowVpnService.setPrepareResult(ok ? null : new Intent());
        shadowOf(prepare.get()).receiveResult(ask, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        until(() -> true);
    }

    /** Runs the main looper and hands started-service intents to the service, as Android does. */
    void until(BooleanSupplier done) {
        // A 20-second deadline with 20 ms sleeps between passes, so a condition that never becomes
        // true fails as timed out instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // The service is created once from the first intent and reused for later ones, as
                // Android keeps one running instance. startCommand always gets flags 0 and startId
                // 1.
                if (service == null) service = Robolectric.buildService(SSTPVPNService.class, i).create();
                service.withIntent(i).startCommand(0, 1);
                // clientThread is a private field read by reflection, so renaming it in
                // SSTPVPNService breaks this collection.
                Thread client = ReflectionHelpers.getField(service.get(), "clientThread");
                if (client != null && !clients.contains(client)) clients.add(client);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after intents are delivered and the looper is idled, so it
            // sees their effects within the same pass.
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Types into the dialog's text fields, in order, and ticks its save box. */
    static int type(Object o, String... t) {
        // Walks the view tree depth-first. Each EditText takes the next string and every CheckBox
        // is checked. The count returned tells the caller how many strings were used, so later
        // siblings get the rest. For example, fields user and password with ("bob", "pw") get bob
        // and pw, and 2 is returned. Extra strings are ignored, and fields beyond the supplied
        // strings stay unchanged.
        View v = o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
        int n = 0;
        if (v instanceof EditText && t.length > 0) ((EditText) v).setText(t[n++]);
        if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += type(((ViewGroup) v).getChildAt(i), Arrays.copyOfRange(t, n, t.length));
        return n;
    }

    /**
     * The prompt with this title, reached as a user does: the app opened the system's overlay
     * screen for itself, the user allows it there and taps pause/resume (pwd_request).
     */
    AlertDialog prompt(String title) {
        Intent[] asked = {null};
        // Started activities other than the overlay-permission screen are taken off the queue and
        // dropped while waiting.
        until(() -> (asked[0] = shadowOf(app).getNextStartedActivity()) != null
                && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked[0].getAction()));
        assertEquals("package:" + app.getPackageName(), asked[0].getDataString());
        // Overlays are granted, and then the pause/resume tap lets the service show its prompt.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btn_pause_resume);
        return dialog(title);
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
        // Reads the notification posted with id 1.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    String actions() {
        String s = "";
        // Each action title is followed by a semicolon, so two actions A and B give A;B; and no
        // actions give an empty string.
        for (Notification.Action a : notification().actions) s += a.title + ";";
        return s;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String log(SstpProfile p) {
        try {
            // A missing or unreadable log file yields an empty string instead of an exception.
            return new String(Files.readAllBytes(new File(AppPrefs.logFilePath(app, p.getUuid(), ".log")).toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}

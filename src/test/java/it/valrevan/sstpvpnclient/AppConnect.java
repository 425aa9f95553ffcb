/*
 * Drives the app under Robolectric against a live SSTP server, using helpers from ConnectionDriver
 * such as open, connect and until, and reports by printing rather than by asserting. The flow is:
 * build the profile options, open and save the profile, connect, optionally answer the password
 * prompt, and wait for either a connection or a stopped service with a log. It then prints the
 * status, notification, routes and traffic, and stops.
 */
package it.valrevan.sstpvpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.widget.ListView;
import android.widget.TabHost;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start with a connection, not a test: opens the main screen, saves a profile for the server
 * given by -Dsstp.host (default 127.0.0.1), -Dsstp.port, -Dsstp.user and -Dsstp.password, taps
 * start, gives the VPN consent, and prints what the screen and the notification show while
 * connected, then disconnects and prints the usage tab. With -Dsstp.ask=true the password is not
 * saved: it is typed into the prompt, once the overlay screen the app opens has allowed it. See
 * README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConnect extends ConnectionDriver {

    @Test
    public void start() {
        port = Integer.getInteger("sstp.port", 443);
        String user = System.getProperty("sstp.user", ""), password = System.getProperty("sstp.password", "");
        boolean ask = Boolean.getBoolean("sstp.ask");
        // The strings pair up as option id and value. With sstp.ask the second array is empty, so
        // options 4 and 7 are left out and no password is saved in the profile.
        SstpProfile p = open(with(new String[] {"1", System.getProperty("sstp.host", "127.0.0.1"), "6", user, "73", ""},
                ask ? new String[0] : new String[] {"4", "", "7", password}));
        connect();
        if (ask) {
            AlertDialog d = prompt("Password request");
            System.out.println("== overlay screen asked for and allowed, then pause/resume: " + shadowOf(d).getTitle());
            type(d, user, password);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The wait ends either on success or on a stopped service that has written a log, so a
        // failed connection still reaches the printing below.
        until(() -> SSTPVPNService.getState() == SSTPVPNService.STATE_CONNECTED || !SSTPVPNService.isRunning() && !log(p).isEmpty());
        untilStatus(SSTPVPNService.getStateText(main));
        System.out.println("== status: " + status());
        // This connected-only block is skipped when the connection failed, leaving just the
        // status, usage and log output.
        if (SSTPVPNService.isRunning()) {
            System.out.println("== notification: " + notification().extras.getString(Notification.EXTRA_TEXT)
                    + " [" + actions() + "]");
            ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("vpn_routes");
            System.out.println("== routes tab: " + text(R.id.ipv4_tun_addr) + "\n" + text(R.id.ipv4_tun_routes));
            // Twelve samples means about twelve seconds connected, since the counter adds one
            // sample per second.
            until(() -> SSTPVPNService.getRxRateSamples().size() >= 12);
            System.out.println("== traffic samples, received bytes/s: " + SSTPVPNService.getRxRateSamples());
            click(R.id.btn_start_stop);
            until(() -> !SSTPVPNService.isRunning());
            System.out.println("== status: " + status());
        }
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("vpn_usage");
        System.out.println("== usage rows: " + ((ListView) main.findViewById(R.id.detail_list)).getCount()
                + ", total " + text(R.id.total_duration));
        System.out.println("== log:\n" + log(p));
    }
}

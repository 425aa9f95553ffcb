package it.valrevan.sstpvpnclient;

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
 * connected, then disconnects and prints the usage tab. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConnect extends ConnectionDriver {

    @Test
    public void start() {
        port = Integer.getInteger("sstp.port", 443);
        SstpProfile p = open("1", System.getProperty("sstp.host", "127.0.0.1"), "4", "",
                "6", System.getProperty("sstp.user", ""), "7", System.getProperty("sstp.password", ""), "73", "");
        connect();
        until(() -> SSTPVPNService.getState2() == SSTPVPNService.STATE_CONNECTED || !SSTPVPNService.isRunning() && !log(p).isEmpty());
        until(() -> true);
        System.out.println("== status: " + status());
        if (SSTPVPNService.isRunning()) {
            System.out.println("== notification: " + notification().extras.getString(Notification.EXTRA_TEXT)
                    + " [" + actions() + "]");
            ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("vpn_routes");
            System.out.println("== routes tab: " + text(R.id.ipv4_tun_addr) + "\n" + text(R.id.ipv4_tun_routes));
            until(() -> SSTPVPNService.getIpv4Routes().size() >= 12);
            System.out.println("== traffic samples, received bytes/s: " + SSTPVPNService.getIpv4Routes());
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

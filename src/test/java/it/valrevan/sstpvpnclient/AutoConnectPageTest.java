/*
 * Tests the editor's auto-connect section. Known Wi-Fi networks are added to the shadow
 * WifiManager, and rows of ssid_list are clicked by index. The first test saves every trigger
 * switch. Its first attempt is refused because profile Other already claims work, so home is
 * picked instead; it then switches to the black list. The second test shows that two black lists
 * sharing a known network are also refused as duplicates.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectPageTest {

    /**
     * The row is clicked directly by child index. In these tests, index 1 yields home and index 2
     * yields work, as the saved values show.
     */
    private static void ssid(EditActivity e, int i) {
        ((ViewGroup) e.findViewById(R.id.ssid_list)).getChildAt(i).performClick();
    }

    private static void networks(String... names) {
        WifiManager wm = (WifiManager) Ui.ctx().getSystemService(Context.WIFI_SERVICE);
        for (String name : names) {
            WifiConfiguration c = new WifiConfiguration();
            // Android keeps a plain-text SSID wrapped in double quotes inside WifiConfiguration,
            // so the name is quoted here the same way.
            c.SSID = "\"" + name + "\"";
            wm.addNetwork(c);
        }
    }

    @Test
    public void triggersAndSsidListsSaved() throws Exception {
        networks("home", "work");
        SstpProfile other = Ui.saved("Other");
        // Other gets option 36 and the SSID text work under option 38. This makes Office's later
        // pick of work collide with it.
        other.setEmpty(36);
        other.setText(38, "work");
        other.save(Ui.ctx());
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 4);
        Ui.click(e, R.id.connect_on_boot);
        Ui.click(e, R.id.mobile_auto_connect);
        Ui.click(e, R.id.mobile_auto_disconnect);
        Ui.click(e, R.id.mobile_auto_pause);
        Ui.click(e, R.id.wimax_auto_connect);
        Ui.click(e, R.id.wifi_auto_connect);
        Ui.click(e, R.id.wifi_auto_disconnect);
        ssid(e, 2);
        Ui.menu(e, R.id.save);
        // The save is refused: the activity does not finish, and a dialog names the other profile
        // and the shared SSID.
        assertFalse(e.isFinishing());
        TextView msg = Ui.dialog().findViewById(android.R.id.message);
        assertEquals(e.getString(R.string.error_duplicate_wifi_auto_connect, "Other", "work"), msg.getText().toString());
        // Clicking index 2 again unselects work, then index 1 selects home, so the second save
        // goes through with home alone.
        ssid(e, 2);
        ssid(e, 1);
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertEquals("home", s.getString(38));
        assertTrue(s.contains(36) && s.contains(41) && s.contains(42) && !s.contains(39));
        assertTrue(s.contains(44) && !s.contains(43) && s.contains(45) && s.contains(37));
        e = Ui.edit(p, 4);
        // Reopening the editor and choosing the black list before clicking row 1 must leave work
        // stored under option 38 and option 39 set.
        Ui.click(e, R.id.ssid_black_list);
        ssid(e, 1);
        Ui.menu(e, R.id.save);
        s = Ui.reread(p);
        assertEquals("work", s.getString(38));
        assertTrue(s.contains(39));
    }

    @Test
    public void blackListsSharingAKnownNetworkAreDuplicates() throws Exception {
        networks("home", "work", "cafe");
        SstpProfile other = Ui.saved("Other");
        other.setEmpty(36);
        // Other now has options 36 and 39 with home, so its black list covers home. Office's black
        // list with row 1 then shares that known network.
        other.setEmpty(39);
        other.setText(38, "home");
        other.save(Ui.ctx());
        EditActivity e = Ui.edit(Ui.saved("Office"), 4);
        Ui.click(e, R.id.wifi_auto_connect);
        Ui.click(e, R.id.ssid_black_list);
        ssid(e, 1);
        Ui.menu(e, R.id.save);
        assertFalse(e.isFinishing());
        TextView msg = Ui.dialog().findViewById(android.R.id.message);
        assertEquals(e.getString(R.string.error_duplicate_wifi_auto_connect_black_list, "Other", "home"),
                msg.getText().toString());
    }
}

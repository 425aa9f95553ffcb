/*
 * Tests the editor's connection section. It checks the saved fixture's remote, the local port, the
 * MTU, and an HTTP proxy with authentication. It also covers a SOCKS proxy, cancel discarding
 * edits, and the port range check that blocks a save.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionPageTest {

    @Test
    public void connectionAndProxySaved() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 0);
        assertEquals("vpn.vpnprovider.example", ((TextView) e.findViewById(R.id.remote)).getText().toString());
        Ui.click(e, R.id.set_local_port);
        Ui.type(e, R.id.local_port, "5000");
        Ui.click(e, R.id.set_tun_mtu);
        Ui.click(e, R.id.http);
        Ui.type(e, R.id.http_proxy_address, "proxy.local");
        Ui.type(e, R.id.http_proxy_port, "3128");
        Ui.click(e, R.id.use_http_authentication);
        Ui.type(e, R.id.http_user, "bob");
        Ui.type(e, R.id.http_password, "pw");
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertEquals("5000", s.getString(8));
        // No MTU was typed, yet turning on set_tun_mtu stores 1500.
        assertEquals("1500", s.getString(9));
        assertEquals("proxy.local", s.getString(14));
        assertEquals("3128", s.getString(15));
        assertEquals("bob", s.getString(17));
        assertEquals("pw", s.getString(18));
        // With HTTP chosen, option 24, where the SOCKS address is stored as the next test shows,
        // must stay absent.
        assertFalse(s.contains(24));
    }

    @Test
    public void socksProxySavedAndCancelDrops() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 0);
        Ui.click(e, R.id.socks);
        Ui.type(e, R.id.socks_proxy_address, "socks.local");
        Ui.type(e, R.id.socks_proxy_port, "1080");
        Ui.menu(e, R.id.save);
        assertEquals("socks.local", Ui.reread(p).getString(24));
        e = Ui.edit(p, 0);
        Ui.type(e, R.id.remote, "other.vpnprovider.example");
        // Cancel finishes the editor without saving, so option 1 keeps the original remote.
        Ui.menu(e, R.id.cancel);
        assertTrue(e.isFinishing());
        assertEquals("vpn.vpnprovider.example", Ui.reread(p).getString(1));
    }

    @Test
    public void portOutOfRangeStopsSave() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 0);
        Ui.type(e, R.id.port, "70000");
        Ui.menu(e, R.id.save);
        assertFalse(e.isFinishing());
        // 70000 is above 65535, so the save is refused with the range error on the port field, and
        // the stored 443 is kept.
        assertEquals(e.getString(R.string.error_out_of_range_field, 1, 65535),
                ((TextView) e.findViewById(R.id.port)).getError().toString());
        assertEquals("443", Ui.reread(p).getString(2));
    }
}

package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private static String message() {
        return ((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void nameAndHostOfTheAllowedFormRequired() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 0);
        Ui.type(e, R.id.vpn_name, " ");
        Ui.menu(e, R.id.save);
        assertEquals(e.getString(R.string.error_mandatory_field), ((TextView) e.findViewById(R.id.vpn_name)).getError());
        Ui.type(e, R.id.vpn_name, "Office");
        Ui.page(e, 0);
        for (String host : new String[] {"vpnprovider.example", "a.other.example", ""}) {
            Ui.type(e, R.id.remote, host);
            Ui.menu(e, R.id.save);
            assertFalse(e.isFinishing());
            assertNotNull(((TextView) e.findViewById(R.id.remote)).getError());
        }
        Ui.type(e, R.id.remote, "b.vpnprovider.example");
        Ui.menu(e, R.id.save);
        assertEquals("b.vpnprovider.example", Ui.reread(p).getString(1));
    }

    @Test
    public void dnsMustBeUsableIpv4() {
        EditActivity e = Ui.edit(Ui.saved("Office"), 2);
        Ui.click(e, R.id.set_dns);
        Ui.type(e, R.id.dns1, "0.0.0.0");
        Ui.menu(e, R.id.save);
        assertFalse(e.isFinishing());
        assertEquals(e.getString(R.string.error_must_be_valid_ip), ((TextView) e.findViewById(R.id.dns1)).getError());
    }

    @Test
    public void bootProfileIsSingleAndAppFilterNeedsAnApp() {
        SstpProfile boot = Ui.saved("Boot");
        boot.setEmpty(41);
        boot.save(Ui.ctx());
        EditActivity e = Ui.edit(Ui.saved("Office"), 4);
        Ui.click(e, R.id.connect_on_boot);
        assertFalse(((CheckBox) e.findViewById(R.id.connect_on_boot)).isChecked());
        assertEquals(e.getString(R.string.error_duplicate_connect_on_boot, "Boot"), message());
        e.onBackPressed();
        Ui.page(e, 6);
        Ui.click(e, R.id.app_filter_disallow);
        Ui.menu(e, R.id.save);
        assertFalse(e.isFinishing());
        assertEquals(e.getString(R.string.error_add_one_app), message());
    }
}

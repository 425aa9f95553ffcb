package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {

    @Test
    public void optionsSavedAndUsageDropped() throws Exception {
        SstpProfile p = Ui.saved("Office");
        UsageStatsDatabase db = Ui.usage(p);
        assertEquals(1, Ui.rows(db, p));
        EditActivity e = Ui.edit(p, 2);
        Ui.click(e, R.id.set_dns);
        Ui.type(e, R.id.dns1, "10.0.0.53");
        Ui.click(e, R.id.set_domain);
        Ui.type(e, R.id.domain, "corp.example");
        Ui.click(e, R.id.set_log_level);
        Ui.type(e, R.id.log_level, "3");
        Ui.click(e, R.id.send_ppp_echo_packets);
        Ui.click(e, R.id.enable_ipv6);
        Ui.click(e, R.id.pause_on_screen_off);
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.type(e, R.id.pause_on_screen_threshold, "5");
        Ui.click(e, R.id.dont_save_usage_data);
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(0, Ui.rows(db, p));
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertEquals("10.0.0.53", s.getString(29));
        assertEquals("corp.example", s.getString(30));
        assertEquals("3", s.getString(61));
        assertEquals("5", s.getString(31));
        assertTrue(s.contains(73) && s.contains(79) && s.contains(33));
    }
}

package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPageTest {

    @Test
    public void notificationOptionsSaved() throws Exception {
        SstpProfile p = Ui.saved("Office");
        p.setEmpty(55);
        p.save(Ui.ctx());
        MainActivity a = Ui.main();
        Ui.list(a).setItemChecked(0, true);
        Ui.action(Ui.list(a), R.id.edit);
        EditActivity e = Ui.editor(a);
        Ui.page(e, 5);
        Ui.click(e, R.id.no_notification_speed_time);
        Ui.click(e, R.id.vibrate_on_connect);
        Ui.click(e, R.id.lights_on_disconnect);
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertTrue(s.contains(51) && !s.contains(55) && s.contains(60) && !s.contains(50));
    }
}

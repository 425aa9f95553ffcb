package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewCopyDeleteTest {

    @Test
    public void addButtonCreatesEmptyProfile() throws Exception {
        shadowOf(AppWidgetManager.getInstance(Ui.ctx())).createWidget(AppWidgetSmall.class, R.layout.app_widget_small);
        MainActivity a = Ui.main();
        Ui.click(a, R.id.add_button);
        Ui.tap(Ui.dialog().getListView(), 0);
        EditActivity e = Ui.editor(a);
        Ui.type(e, R.id.vpn_name, "Home");
        Ui.page(e, 0);
        Ui.type(e, R.id.remote, "home.vpnprovider.example");
        Ui.menu(e, R.id.save);
        assertTrue(e.isFinishing());
        Intent update = shadowOf(e.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        ListView list = Ui.list(a);
        assertEquals(1, list.getAdapter().getCount());
        SstpProfile p = (SstpProfile) list.getAdapter().getItem(0);
        assertTrue(new File(a.getFilesDir(), p.getUuid() + ".cfg").exists());
        assertEquals("Home", Ui.reread(p).getName());
        assertEquals("home.vpnprovider.example:889", Ui.reread(p).getAddress());
    }

    @Test
    public void copyGetsNewIdAndFile() throws Exception {
        SstpProfile orig = Ui.saved("Office");
        MainActivity a = Ui.main();
        Ui.click(a, R.id.add_button);
        Ui.tap(Ui.dialog().getListView(), 1);
        Ui.tap((ListView) Ui.dialog().findViewById(R.id.list), 0);
        EditActivity e = Ui.editor(a);
        Ui.type(e, R.id.vpn_name, "Office 2");
        Ui.menu(e, R.id.save);
        assertEquals(2, Ui.list(a).getAdapter().getCount());
        SstpProfile copy = SstpProfile.getAll(a).get(1);
        assertNotEquals(orig.getUuid(), copy.getUuid());
        assertEquals("vpn.vpnprovider.example:443", Ui.reread(copy).getAddress());
        assertEquals("Office", Ui.reread(orig).getName());
    }

    @Test
    public void deleteFromProfileScreen() {
        SstpProfile p = Ui.saved("Office");
        Ui.saved("Home");
        MainActivity a = Ui.main();
        Ui.tap(Ui.list(a), 1);
        Ui.menu(a, R.id.delete);
        Ui.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(1, Ui.list(a).getAdapter().getCount());
        assertFalse(new File(a.getFilesDir(), p.getUuid() + ".cfg").exists());
    }

    @Test
    public void deleteSeveralFromSelection() throws Exception {
        SstpProfile p = Ui.saved("A");
        Ui.saved("B");
        Ui.saved("C");
        UsageStatsDatabase db = Ui.usage(p);
        assertEquals(1, Ui.rows(db, p));
        File log = new File(AppPrefs.logFilePath(Ui.ctx(), p.getUuid(), ".log"));
        log.createNewFile();
        MainActivity a = Ui.main();
        ListView list = Ui.list(a);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        Ui.action(list, R.id.delete);
        Ui.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("B", SstpProfile.getAll(a).get(0).getName());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(log.exists());
        assertEquals(0, Ui.rows(db, p));
    }
}

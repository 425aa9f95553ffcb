package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.shenlongip.sstp.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Before
    @After
    public void setUp() throws Exception {
        Ui.reset();
    }

    /** Opens the file with the app (ACTION_VIEW) and confirms the import. */
    private static ActivityController<MainActivity> open(String xml) throws Exception {
        File file = new File(Ui.ctx().getCacheDir(), "profiles.xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ui.ok(c.get(), Ui.dialog(c.get(), "CDF"));
        return c;
    }

    @Test
    public void importsProfilesOfOpenedXmlFile() throws Exception {
        open("<sstpcfg><profile><name>Office</name><server>vpn.test</server><port>8443</port>"
                + "<dns1>10.1.2.3</dns1></profile><profile><name>No server</name></profile></sstpcfg>");
        SstpProfile.loadAll(Ui.ctx(), true);
        List<SstpProfile> all = SstpProfile.getAll(Ui.ctx());
        assertEquals(1, all.size());
        assertEquals("Office", all.get(0).getName());
        assertEquals("vpn.test", all.get(0).getString(1));
        assertEquals("8443", all.get(0).getString(2));
        assertEquals("10.1.2.3", all.get(0).getString(29));
    }

    @Test
    public void importIsOfferedOnceNotOnEveryStart() throws Exception {
        ActivityController<MainActivity> c = open("<sstpcfg><profile><server>vpn.test</server></profile></sstpcfg>");
        c.pause().stop().restart().resume();
        assertNull(Ui.dialog(c.get(), "CDF"));
        SstpProfile.loadAll(Ui.ctx(), true);
        assertEquals(1, SstpProfile.getAll(Ui.ctx()).size());
    }

    @Test
    public void knownUuidUpdatesProfileAndBadFileShowsError() throws Exception {
        SstpProfile old = Fixtures.profile("Old");
        open("<sstpcfg><profile><uuid>" + old.getUuid() + "</uuid><server>new.test</server></profile></sstpcfg>");
        SstpProfile.loadAll(Ui.ctx(), true);
        assertEquals(1, SstpProfile.getAll(Ui.ctx()).size());
        assertEquals("new.test", SstpProfile.findByUuid(Ui.ctx(), old.getUuid()).getName());
        assertEquals("443", SstpProfile.findByUuid(Ui.ctx(), old.getUuid()).getString(2));

        Ui.reset();
        MainActivity a = open("<sstpcfg><profile>").get();
        assertEquals(a.getString(R.string.error_cant_import), shadowOf(Ui.dialog(a, "MDF")).getMessage().toString());
        assertEquals(0, SstpProfile.getAll(a).size());
    }
}

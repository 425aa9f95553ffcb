package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TabHost;

import com.shenlongip.sstp.R;

import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    static SstpProfile office;

    @After
    public void tearDown() throws Exception {
        Ui.reset();
    }

    @Before
    public void setUp() throws Exception {
        Ui.reset();
        office = Fixtures.profile("Office");
    }

    /** Opens the profile from the list and shows one of its tabs (0 status ... 3 usage). */
    static MainActivity openTab(int tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) a.findViewById(R.id.vpn_list)).performItemClick(0);
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(tab);
        Ui.idle(a);
        return a;
    }

    static String read(Uri uri) throws Exception {
        try (InputStream in = Ui.ctx().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The log tab's menu export_log, sent to the SD-card saver: returns the share intent. */
    static Intent sendLog() throws Exception {
        Files.write(Paths.get(AppPrefs.logFilePath(Ui.ctx(), office.getUuid(), ".log")),
                "connecting\nconnected\n".getBytes());
        MainActivity a = openTab(2);
        Ui.menu(a, R.id.export_log);
        Ui.pick(a, "SendToDialogFragment", SendToSdCardActivity.class);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void sendLogSharesCopyOfLogFile() throws Exception {
        Intent sent = sendLog();
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.shenlongip.sstp.fileprovider/logs/Office.log", uri.toString());
        assertEquals("connecting\nconnected\n", read(uri));
        assertEquals(AppPrefs.getTheme(Ui.ctx()), sent.getIntExtra("theme", 0));
    }

    @Test
    public void exportUsageWritesCsvOfChosenDaysAndSendsIt() throws Exception {
        UsageStatsDatabase db = new UsageStatsDatabase(Ui.ctx());
        db.open();
        long now = System.currentTimeMillis();
        db.recordUsage(office.getUuid(), now, 3600000, 1000, 2000);
        db.recordUsage(office.getUuid(), now - 3 * 86400000L, 60000, 5, 5);
        db.close();
        MainActivity a = openTab(3);
        Ui.menu(a, R.id.export_usage_statistics);
        Ui.ok(a, Ui.dialog(a, "EUSDF"));
        Ui.pick(a, "STDF", SendToSdCardActivity.class);
        Uri uri = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.shenlongip.sstp.fileprovider/csv/Office_usage_statistics.csv", uri.toString());
        String[] lines = read(uri).split("\n");
        assertEquals(2, lines.length);
        assertEquals("CONNECTION_START_TIME,TOTAL_CONNECTION_SECONDS,TOTAL_BYTES_SENT,TOTAL_BYTES_RECEIVED", lines[0]);
        assertEquals(true, lines[1].endsWith(",3600,1000,2000"));
    }
}

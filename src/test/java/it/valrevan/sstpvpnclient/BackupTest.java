package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.shenlongip.sstp.R;

import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Before
    public void setUp() {
        Ui.reset();
    }

    private static SstpProfile profile(String name) {
        SstpProfile p = new SstpProfile();
        p.setName(name);
        p.save(Ui.ctx());
        return p;
    }

    /** Menu create_backup, a password, the chooser: returns the share intent sent. */
    static Intent createBackup(MainActivity a, String password) {
        Ui.menu(a, R.id.create_backup);
        Ui.type(a, "IDF", password);
        Ui.pick(a, "STDF", SendToSdCardActivity.class);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void createBackupSendsFileToChosenApp() throws Exception {
        profile("Office");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent sent = createBackup(a, "secret");
        assertEquals(SendToSdCardActivity.class.getName(), sent.getComponent().getClassName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.shenlongip.sstp.fileprovider/backups/" + uri.getLastPathSegment(), uri.toString());
        File file = new File(new File(a.getCacheDir(), "backups"), uri.getLastPathSegment());
        assertTrue(file.length() > 0);
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals(file.length(), in.available());
        }
    }
}

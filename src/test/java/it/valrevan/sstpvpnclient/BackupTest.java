/*
 * Exercises backup and restore from MainActivity's menu. Creating a password-protected backup
 * shares it with SendToSdCardActivity through the file provider. Restoring goes through
 * FilePickerActivity, first with a wrong password and then the right one. The tests also cover the
 * automatic backup written when the activity is destroyed, its silent restore on a later first
 * run, and an unprotected or unreadable file. Ui.reset empties the saved profiles, as the name
 * checks after it show. Dialogs are looked up with Ui.dialog by the short names IDF, STDF, MDF,
 * CDF and an empty name.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Before
    @After
    public void setUp() throws Exception {
        // Running both before and after each test keeps profiles and the ANDROID_ID setting from
        // one test out of the next.
        Ui.reset();
        // A device has an ANDROID_ID: the password of an unprotected backup.
        android.provider.Settings.Secure.putString(Ui.ctx().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Menu create_backup, a password, the chooser: returns the share intent sent. */
    static Intent createBackup(MainActivity a, String password) {
        Ui.menu(a, R.id.create_backup);
        Ui.type(a, "IDF", password);
        Ui.pick(a, "STDF", SendToSdCardActivity.class);
        // Picking SendToSdCardActivity in the chooser starts it, so the next started activity is
        // the share intent that carries the backup.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void createBackupSendsFileToChosenApp() throws Exception {
        Fixtures.profile("Office");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent sent = createBackup(a, "secret");
        assertEquals(SendToSdCardActivity.class.getName(), sent.getComponent().getClassName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI sits on the app's fileprovider authority under backups. Its last segment
        // names the file in cache/backups, which is checked next.
        assertEquals("content://com.shenlongip.sstp.fileprovider/backups/" + uri.getLastPathSegment(), uri.toString());
        File file = new File(new File(a.getCacheDir(), "backups"), uri.getLastPathSegment());
        assertTrue(file.length() > 0);
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver must expose the whole file, so the provider
            // serves the same bytes as the cache file.
            assertEquals(file.length(), in.available());
        }
    }

    /** Menu restore_backup, then the file picker: clicks the named file and hands its result back. */
    static void pickBackup(MainActivity a, String name) {
        Ui.menu(a, R.id.restore_backup);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView list = Ui.find(picker.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                // Clicking the matching item sets the picker's result code and intent, which are
                // read back below.
                shadowOf(list).performItemClick(i);
            }
        }
        // The picker's own result code is passed on, so a cancel in the picker would reach
        // MainActivity as a cancel.
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Ui.idle(a);
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (SstpProfile p : SstpProfile.getAll(Ui.ctx())) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void restoreProtectedBackupAsksPasswordAndBringsProfilesBack() throws Exception {
        Fixtures.profile("Office");
        // The theme preference is set before the backup and cleared before the restore. Reading
        // large at the end shows that preferences travel in the backup.
        AppPrefs.getPreferences(Ui.ctx()).edit().putString("theme", "large").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri uri = createBackup(a, "pw").getParcelableExtra(Intent.EXTRA_STREAM);
        File dir = new File(Environment.getExternalStorageDirectory(), "SSTPVPNClient");
        dir.mkdirs();
        // The backup is copied into the SSTPVPNClient folder on external storage under a new name,
        // so the picker lists it as my.bak.
        Files.copy(new File(new File(a.getCacheDir(), "backups"), uri.getLastPathSegment()).toPath(), new File(dir, "my.bak").toPath());
        Ui.reset();
        AppPrefs.getPreferences(a).edit().clear().commit();
        Fixtures.profile("Home");

        pickBackup(a, "my.bak");
        // A wrong password shows the bad-password message and leaves the profiles untouched, still
        // only Home.
        Ui.type(a, "IDF", "wrong");
        assertEquals(a.getString(R.string.error_backup_restore_bad_password),
                shadowOf(Ui.dialog(a, "MDF")).getMessage().toString());
        assertEquals(List.of("Home"), names());

        pickBackup(a, "my.bak");
        Ui.type(a, "IDF", "pw");
        // The right password leaves only Office, so a restore replaces the current profiles
        // instead of merging them.
        assertEquals(List.of("Office"), names());
        assertEquals("large", AppPrefs.getPreferences(a).getString("theme", null));
    }

    @Test
    public void autoBackupOnLeavingIsRestoredSilentlyOnFirstRun() throws Exception {
        Fixtures.profile("Office");
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).setup();
        // On this first start both the MDF dialog and the one with an empty name are showing.
        assertTrue(Ui.dialog(c.get(), "MDF") != null);
        assertTrue(Ui.dialog(c.get(), "") != null);
        // Driving the activity to destroy writes autobackup.bak into the SSTPVPNClient folder.
        c.pause().stop().destroy();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SSTPVPNClient/autobackup.bak").isFile());

        Ui.reset();
        AppPrefs.getPreferences(Ui.ctx()).edit().clear().commit();
        // After the reset and cleared preferences, a new start brings Office back from
        // autobackup.bak without any password or confirmation dialog.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Office"), names());
        assertTrue(Ui.dialog(a, "") != null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second start no longer shows the MDF dialog.
        assertEquals(null, Ui.dialog(again, "MDF"));
    }

    @Test
    public void unprotectedBackupAsksConfirmationAndUnreadableFileKeepsProfiles() throws Exception {
        Fixtures.profile("Office");
        // This lifecycle run writes the automatic backup and so creates the SSTPVPNClient folder,
        // which Files.write below needs to exist.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        File dir = new File(Environment.getExternalStorageDirectory(), "SSTPVPNClient");
        Files.write(new File(dir, "junk.bak").toPath(), new byte[] {1, 2, 3});
        Ui.reset();
        Fixtures.profile("Home");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        pickBackup(a, "junk.bak");
        // Even the three junk bytes are first confirmed in the CDF dialog. Only then does reading
        // fail with error_cant_read_backup.
        Ui.ok(a, Ui.dialog(a, "CDF"));
        assertEquals(a.getString(R.string.error_cant_read_backup), shadowOf(Ui.dialog(a, "MDF")).getMessage().toString());
        pickBackup(a, "autobackup.bak");
        android.app.AlertDialog confirm = Ui.dialog(a, "CDF");
        // The negative button keeps Home, and confirming on the next try restores Office. The
        // automatic backup is unprotected, so it asks for confirmation instead of a password.
        confirm.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("Home"), names());
        pickBackup(a, "autobackup.bak");
        Ui.ok(a, Ui.dialog(a, "CDF"));
        assertEquals(List.of("Office"), names());
    }
}

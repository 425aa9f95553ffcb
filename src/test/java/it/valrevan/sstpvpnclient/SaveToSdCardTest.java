/*
 * Tests the save-to-storage activity that receives shared streams. It proposes a file name, lets
 * the user browse into folders and create new ones, and copies the streams into the current
 * folder. It then remembers that folder for the next share. ExportTest's setUp and sendLog supply
 * a shared log intent. Files land under the external storage directory, and tearDown resets app
 * state through Ui.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.Ids;
import it.valrevan.common.Strings;
import it.valrevan.common.saveto.SendToSdCardActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveToSdCardTest {
    @After
    public void tearDown() throws Exception {
        Ui.reset();
    }

    static File sd(String path) {
        // Paths are resolved against the external storage root, so "" is the root itself.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static void open(SendToSdCardActivity a, String name) {
        ListView list = a.findViewById(Ids.file_list);
        // Scans the file list for an entry with that name and clicks it, which is how a folder is
        // entered; a name not in the list clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((File) list.getItemAtPosition(i)).getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    @Test
    public void savesSharedLogUnderTypedNameInNewFolder() throws Exception {
        new ExportTest().setUp();
        // Download must exist before the activity lists the root, or open() would find nothing to
        // enter.
        sd("Download").mkdirs();
        Intent share = ExportTest.sendLog();
        SendToSdCardActivity a = Robolectric.buildActivity(SendToSdCardActivity.class, share).setup().get();
        TextView name = a.findViewById(Ids.save_as);
        // The proposed name is taken from the shared log, here Office.log.
        assertEquals("Office.log", name.getText().toString());
        open(a, "Download");
        Ui.menu(a, Ids.new_folder);
        // The folder typed into the input dialog is created inside Download and becomes the
        // current folder, so the file lands in Download/vpn.
        Ui.type(a, "InputDialogFragment", "vpn");
        name.setText("today.log");
        a.findViewById(Ids.save).performClick();
        assertEquals("connecting\nconnected\n", new String(Files.readAllBytes(sd("Download/vpn/today.log").toPath())));
        // A successful save finishes the activity.
        assertTrue(a.isFinishing());
        SendToSdCardActivity next = Robolectric.buildActivity(SendToSdCardActivity.class, share).setup().get();
        // A second share opens in the folder last saved to, not in the root.
        assertEquals(sd("Download/vpn").getPath(), ((TextView) next.findViewById(Ids.current_path)).getText().toString());
    }

    @Test
    public void failedCopyIsReportedAndSaverStaysOpen() throws Exception {
        new ExportTest().setUp();
        sd("Download").mkdirs();
        SendToSdCardActivity a = Robolectric.buildActivity(SendToSdCardActivity.class, ExportTest.sendLog()).setup().get();
        ((TextView) a.findViewById(Ids.save_as)).setText("Download");
        // The typed name is an existing folder, so the copy fails: a toast reports access denied
        // and the activity stays open.
        a.findViewById(Ids.save).performClick();
        assertEquals(a.getString(Strings.error_access_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void severalStreamsKeepTheirNamesAndEmptyFolderNameIsIgnored() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String n : new String[] {"a.csv", "b.csv"}) {
            File f = new File(Ui.ctx().getCacheDir(), n);
            Files.write(f.toPath(), n.getBytes());
            uris.add(Uri.fromFile(f));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        SendToSdCardActivity a = Robolectric.buildActivity(SendToSdCardActivity.class, share).setup().get();
        // With several streams there is no single name to type, so the save-as group is hidden.
        assertFalse(a.findViewById(Ids.save_as_grp).isShown());
        // The root's entries are counted so the test can show that an empty folder name creates
        // nothing.
        String[] before = sd("").list();
        Ui.menu(a, Ids.new_folder);
        Ui.type(a, "InputDialogFragment", "");
        assertEquals(before.length, sd("").list().length);
        a.findViewById(Ids.save).performClick();
        // Each stream is saved under its own file name with its content unchanged.
        assertEquals("a.csv", new String(Files.readAllBytes(sd("a.csv").toPath())));
        assertEquals("b.csv", new String(Files.readAllBytes(sd("b.csv").toPath())));
    }
}

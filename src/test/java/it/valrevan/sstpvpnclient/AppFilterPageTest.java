/*
 * Drives the profile editor's app-filter section under Robolectric. Two packages are installed in
 * the shadow package manager and the allow mode is chosen. Both apps are added through the picker
 * dialog, the first row is deleted and the profile is saved. The reread profile is then checked.
 * The editor is opened again to count the surviving row, the mode is switched to disallow, and
 * options 48 and 49 are expected to swap.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilterPageTest {

    /** Opens the app picker and taps the named installed app. */
    private static void add(EditActivity e, String pkg) {
        // The picker dialog exists only after this add button is clicked, so Ui.dialog on the next
        // line reads the dialog that this click opened.
        e.findViewById(R.id.app_filter_frag).findViewById(R.id.add_button).performClick();
        ListView apps = Ui.dialog().findViewById(R.id.list);
        for (int i = 0; i < apps.getCount(); i++) {
            // Rows are ApplicationInfo entries, and matching on packageName keeps the helper
            // independent of the order the picker sorts them in.
            if (pkg.equals(((ApplicationInfo) apps.getItemAtPosition(i)).packageName)) {
                Ui.tap(apps, i);
                return;
            }
        }
        // Reached only when no row carried pkg, which fails the test with the package name as its
        // message.
        fail(pkg);
    }

    @Test
    public void appsAllowedRemovedAndDisallowed() throws Exception {
        for (String pkg : new String[] {"org.example.mail", "org.example.chat"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The ApplicationInfo must carry the same package name, because add matches rows on
            // ApplicationInfo.packageName, not on PackageInfo.
            shadowOf(Ui.ctx().getPackageManager()).installPackage(info);
        }
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 6);
        Ui.click(e, R.id.app_filter_allow);
        add(e, "org.example.mail");
        add(e, "org.example.chat");
        ListView list = e.findViewById(R.id.app_list);
        // Row 0 holds org.example.mail, given the add order. Checking it and running the delete
        // action leaves only org.example.chat, which the assertion on getExcludedApps confirms.
        list.setItemChecked(0, true);
        Ui.action(list, R.id.delete);
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertTrue(s.contains(48) && !s.contains(49));
        assertEquals(Arrays.asList("org.example.chat"), s.getExcludedApps());
        // Reopening reads the list back from the saved profile, so a count of 1 shows the deletion
        // was persisted and not only shown.
        e = Ui.edit(p, 6);
        assertEquals(1, ((ListView) e.findViewById(R.id.app_list)).getCount());
        Ui.click(e, R.id.app_filter_disallow);
        Ui.menu(e, R.id.save);
        assertTrue(Ui.reread(p).contains(49) && !Ui.reread(p).contains(48));
    }
}

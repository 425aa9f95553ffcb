/*
 * Checks that the settings screen, opened for a result from the main screen, applies its font size
 * and data unit once confirmed. The main screen is handed the result and rebuilt with the larger
 * text appearance. It shows traffic in bits until the usage tab's menu switches to bytes.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() throws Exception {
        Ui.reset();
    }

    static int textAppearance(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
        // The theme maps textAppearanceMedium to a style, with references resolved, so a changed
        // font size shows up as a different style resource id.
        return v.resourceId;
    }

    @Test
    public void confirmedFontSizeAndDataUnitRecreateMainScreen() throws Exception {
        Fixtures.profile("Office");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.menu(main.get(), R.id.settings);
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        ((Spinner) c.get().findViewById(R.id.font_size)).setSelection(2);
        // Idling after each selection lets the spinner listeners record the choice before the
        // confirm; font size row 2 later shows up as the Large style, and data unit row 1 as "0
        // b".
        Ui.idle(c.get());
        ((Spinner) c.get().findViewById(R.id.data_unit)).setSelection(1);
        Ui.idle(c.get());
        Ui.menu(c.get(), R.id.confirm);
        assertTrue(c.get().isFinishing());
        // The result is handed to the main screen through receiveResult, with the code the
        // settings screen set, as the system would on return.
        shadowOf(main.get()).receiveResult(open, shadowOf(c.get()).getResultCode(), null);
        Ui.idle(main.get());

        assertEquals(R.style.TextAppearance_AppCompat_Large, textAppearance(main.get()));
        MainActivity a = main.get();
        // Row 0 opens the profile, and tab index 3 is the usage page that holds data_sent.
        shadowOf((ListView) a.findViewById(R.id.vpn_list)).performItemClick(0);
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Ui.idle(a);
        assertEquals("0 b", ((TextView) a.findViewById(R.id.data_sent)).getText().toString());
        Ui.menu(a, R.id.show_as_bytes);
        assertEquals("0 B", ((TextView) a.findViewById(R.id.data_sent)).getText().toString());
        // The menu choice is stored as well: after switching to bytes, the data unit reads 0.
        assertEquals(0, AppPrefs.getDataUnit(a));
    }
}

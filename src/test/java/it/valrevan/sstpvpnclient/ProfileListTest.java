/*
 * Exercises the main screen's profile list on small and large screens. Tapping a row flips to the
 * connect and details panes, and Back returns to the list. A recreated activity keeps its details
 * tab and its menu. Profiles are saved through Ui, and the static profile cache is reloaded before
 * each activity is built.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    @Test
    public void tapShowsProfileAndBackReturns() {
        Ui.saved("Beta");
        Ui.saved("Alpha");
        MainActivity a = Ui.main();
        // Alpha was saved last, yet row 1 is Beta, as the connect pane's name confirms after the
        // tap; the row's details1 shows the state in parentheses.
        TextView state = Ui.list(a).getAdapter().getView(1, null, Ui.list(a)).findViewById(R.id.details1);
        assertEquals("(" + a.getString(R.string.disconnected) + ")", state.getText().toString());
        Ui.tap(Ui.list(a), 1);
        ViewFlipper flipper = a.findViewById(R.id.view_flipper);
        // Child 1 of the flipper is the profile pane; child 0 is the list that Back returns to.
        assertEquals(1, flipper.getDisplayedChild());
        View connect = a.findViewById(R.id.vpn_connect_fragment);
        assertEquals("Beta", ((TextView) connect.findViewById(R.id.name)).getText().toString());
        assertEquals(a.getString(R.string.disconnected), ((TextView) connect.findViewById(R.id.status)).getText().toString());
        TabHost tabs = a.findViewById(R.id.vpn_details_fragment).findViewById(android.R.id.tabhost);
        // Every details tab tag must be selectable: an unknown tag would leave the current tag
        // unchanged and fail the assert.
        for (String tab : new String[] {"vpn_routes", "vpn_log", "vpn_usage", "vpn_status"}) {
            tabs.setCurrentTabByTag(tab);
            assertEquals(tab, tabs.getCurrentTabTag());
        }
        a.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void largeScreenShowsBothPanes() {
        // The +large qualifier selects the two-pane layout, where the connect group is visible
        // without tapping a row.
        RuntimeEnvironment.setQualifiers("+large");
        Ui.saved("Alpha");
        MainActivity a = Ui.main();
        assertEquals(View.VISIBLE, a.findViewById(R.id.vpn_connect_grp).getVisibility());
        assertEquals("Alpha", ((TextView) a.findViewById(R.id.vpn_connect_fragment).findViewById(R.id.name)).getText().toString());
        Ui.menu(a, R.id.new_vpn);
        // Row 0 of the new-profile dialog opens an editor whose configuration has no name yet.
        Ui.tap(Ui.dialog().getListView(), 0);
        assertNull(Ui.editor(a).getConfiguration().getName());
    }

    @Test
    public void rotationKeepsTheDetailsTab() {
        Ui.saved("Alpha");
        // The profile cache is static, so it is reloaded before the activity is built by hand.
        SstpProfile.loadAll(Ui.ctx(), true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.tap(Ui.list(c.get()), 0);
        ((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("vpn_usage");
        // recreate runs the full destroy and create cycle, so the tab must come back from saved
        // state and the rebuilt options menu must hold the usage export item.
        c.recreate();
        assertEquals("vpn_usage", ((TabHost) c.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertNotNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.export_usage_statistics));
    }
}

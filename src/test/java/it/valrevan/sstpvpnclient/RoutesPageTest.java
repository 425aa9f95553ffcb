/*
 * Tests the route page of the profile editor (page 3). It adds routes through the route dialog,
 * edits one, deletes another from the selection menu, flips two checkboxes and adds an IPv6 route,
 * then reads the saved profile back. route() is the shared step: it opens the add dialog, fills it
 * and presses OK. It returns the dialog so a test can check whether it stayed open.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesPageTest {

    /** Fills the route dialog and presses OK; returns the dialog. */
    private static AlertDialog route(View add, String dest, String mask, String gw) {
        add.performClick();
        AlertDialog d = Ui.dialog();
        ((TextView) d.findViewById(R.id.destination)).setText(dest);
        ((TextView) d.findViewById(mask.contains(".") ? R.id.mask : R.id.bits)).setText(mask);
        ((TextView) d.findViewById(R.id.gateway)).setText(gw);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the OK handling finish before the caller inspects the list or the dialog.
        Ui.idle();
        return d;
    }

    @Test
    public void routesAddedEditedDeletedAndSaved() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 3);
        View v4 = e.findViewById(R.id.edit_ipv4_routes_fragment);
        route(v4.findViewById(R.id.add_button), "10.1.0.0", "255.255.0.0", "");
        route(v4.findViewById(R.id.add_button), "10.9.0.0", "255.255.0.0", "");
        ListView list = v4.findViewById(R.id.route_list);
        Ui.tap(list, 0);
        AlertDialog d = Ui.dialog();
        ((TextView) d.findViewById(R.id.gateway)).setText("10.0.0.1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list.setItemChecked(1, true);
        Ui.action(list, R.id.delete);
        Ui.click(e, R.id.redirect_gateway);
        Ui.click(e, R.id.exclude_local_subnets);
        ((TabHost) e.findViewById(android.R.id.tabhost)).setCurrentTabByTag("ipv6_routes");
        View v6 = e.findViewById(R.id.edit_ipv6_routes_fragment);
        route(v6.findViewById(R.id.add_button), "fd00::", "64", "");
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertEquals(1, s.getRoutes().size());
        Route r = (Route) s.getRoutes().get(0);
        assertEquals("10.1.0.0/16 10.0.0.1", r.address + "/" + r.prefixLength + " " + r.gateway);
        assertFalse(s.contains(34));
        assertTrue(s.contains(35));
        // The IPv6 route added on its tab is stored among the excluded routes, with prefix 64
        // taken from the bits field.
        assertEquals(64, ((Route) s.getExcludedRoutes().get(0)).prefixLength);
    }

    @Test
    public void maskWithSpacesKeepsItsPrefix() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 3);
        // The spaces around the mask must be trimmed, so the saved prefix is still 16.
        route(e.findViewById(R.id.edit_ipv4_routes_fragment).findViewById(R.id.add_button),
                "10.1.0.0", " 255.255.0.0 ", "");
        Ui.menu(e, R.id.save);
        assertEquals(16, ((Route) Ui.reread(p).getRoutes().get(0)).prefixLength);
    }

    @Test
    public void badRouteAddressKeepsDialogOpen() {
        EditActivity e = Ui.edit(Ui.saved("Office"), 3);
        AlertDialog d = route(e.findViewById(R.id.edit_ipv4_routes_fragment).findViewById(R.id.add_button),
                "10.1.0", "255.255.0.0", "");
        // Three octets are not a valid IPv4 address, so OK leaves the dialog showing with the
        // error on the destination field.
        assertTrue(d.isShowing());
        assertEquals(e.getString(R.string.error_must_be_valid_ipv4),
                ((TextView) d.findViewById(R.id.destination)).getError().toString());
    }
}

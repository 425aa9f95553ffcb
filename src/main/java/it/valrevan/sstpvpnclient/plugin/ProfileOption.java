/*
 * A spinner entry that pairs a display label with a profile id. loadOptions puts an any entry with
 * an empty id first, followed by one entry per stored profile in the order getAll returns them.
 * The editors rely on index 0 being that entry, and the empty id travels in the bundle as the
 * any-profile marker. toString returns the label, which is what ArrayAdapter displays.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.Context;

import com.shenlongip.sstp.R;

import it.valrevan.sstpvpnclient.SstpProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileOption {

    public String vpnId;

    public String label;

    public ProfileOption(String label, String vpnId) {
        this.label = label;
        this.vpnId = vpnId;
    }

    public static List loadOptions(Context ctx) {
        List result = new ArrayList();

        result.add(new ProfileOption(ctx.getString(R.string.any), ""));

        List profiles = SstpProfile.getAll(ctx);

        for (Iterator iterator = profiles.iterator(); iterator.hasNext(); ) {
            SstpProfile p = (SstpProfile) iterator.next();

            result.add(new ProfileOption(p.getName(), p.getUuid()));
        }

        return result;
    }

    @Override
    public String toString() {
        return label;
    }

}

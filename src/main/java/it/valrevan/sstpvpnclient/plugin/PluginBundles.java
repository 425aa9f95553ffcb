/*
 * Writes and checks the bundle that the editor screens hand to the host app and that the receiver
 * later reads back. The bundle holds a version code, a profile id (empty meaning any profile) and
 * the connected and paused flags. isValidBundle accepts a bundle only if its key set and value
 * types exactly match what buildBundle produces for that version.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.Context;
import android.os.Bundle;

import it.valrevan.sstpvpnclient.AppPrefs;

public final class PluginBundles {

    public static Bundle buildBundle(Context ctx, String vpnId, boolean connected, boolean paused) {
        Bundle b = new Bundle();

        // Stamps the creating app's version, so isValidBundle can tell whether the pause key is
        // required.
        b.putInt("it.valrevan.sstpvpnclient.plugin.extra.INT_VERSION_CODE", AppPrefs.getVersionCode(ctx));
        b.putString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID", vpnId);
        b.putBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE", connected);
        b.putBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", paused);

        return b;
    }

    public static boolean isValidBundle(Bundle bundle) {
        // A bundle stamped 222 or higher must hold exactly four keys. A lower one must hold
        // exactly three, with no pause key, and getBoolean then reads paused as false. Each pair
        // of reads with different defaults is a type check: the two reads agree only when a
        // non-null value of the expected type is stored, so a null id fails. The id test uses ==
        // and passes because both reads return the same stored reference.
        return (bundle != null) && bundle.containsKey("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID") &&
                bundle.containsKey("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE") &&
                bundle.containsKey("it.valrevan.sstpvpnclient.plugin.extra.INT_VERSION_CODE") &&
                ((bundle.getInt("it.valrevan.sstpvpnclient.plugin.extra.INT_VERSION_CODE") >= 222) ?
                        (bundle.containsKey("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE") && (4 == bundle.keySet().size()) &&
                                bundle.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", true) ==
                                bundle.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", false)) :
                        (3 == bundle.keySet().size())) &&
                (bundle.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID", "1") ==
                        bundle.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID", "2")) &&
                (bundle.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE", true) ==
                        bundle.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE", false)) &&
                (bundle.getInt("it.valrevan.sstpvpnclient.plugin.extra.INT_VERSION_CODE", 0) ==
                        bundle.getInt("it.valrevan.sstpvpnclient.plugin.extra.INT_VERSION_CODE", 1));
    }

}

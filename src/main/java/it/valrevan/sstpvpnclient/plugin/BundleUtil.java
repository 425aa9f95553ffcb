/*
 * Detects bundles whose contents can't be read and empties them, so that callers can go on reading
 * extras without an exception. The intent variant only unwraps the extras and hands them to the
 * bundle check.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.Intent;
import android.os.Bundle;

public final class BundleUtil {

    public static boolean clearCorruptIntentExtras(Intent intent) {
        if (intent == null)
            return false;
        else
            return clearIfCorrupt(intent.getExtras());
    }

    public static boolean clearIfCorrupt(Bundle bundle) {
        if (bundle != null) {
            try {
                // Any query makes the bundle read its parcelled contents. A failure at that point
                // counts as corruption, so every entry is dropped and true is returned.
                bundle.containsKey(null);
            } catch (Exception e) {
                bundle.clear();

                return true;
            }
        }

        return false;
    }

}

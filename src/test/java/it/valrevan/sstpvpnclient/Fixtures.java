package it.valrevan.sstpvpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Saved profiles and host-side helpers shared by the trigger tests. */
class Fixtures {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a profile with the given flag options (the cache is reloaded: each test has fresh files). */
    static SstpProfile profile(String name, int... flags) {
        SstpProfile.loadAll(ctx(), true);
        SstpProfile p = new SstpProfile();
        p.setName(name);
        for (int f : flags) p.setEmpty(f);
        p.save(ctx());
        return p;
    }

    static ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The next service start the app asked for, after queued work ran. */
    static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return host().getNextStartedService();
    }
}

/*
 * Drives the plugin editors and PluginReceiver the way a host app would. edit() opens an editor
 * with the host's action and breadcrumb, picks spinner rows, confirms and returns the result
 * intent. The bundle in that result is then broadcast as a fire or a query. query() sends an
 * ordered broadcast and reads back the result code the receiver left. fire() sends a plain
 * broadcast and returns whatever Fixtures reports as started. The service test shares a running
 * service through the Fixtures helpers, so tearDown stops it after every test.
 */
package it.valrevan.sstpvpnclient;

import static it.valrevan.sstpvpnclient.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Spinner;

import com.shenlongip.sstp.R;

import it.valrevan.sstpvpnclient.plugin.EditConditionActivity;
import it.valrevan.sstpvpnclient.plugin.EditSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Locale/Tasker host's intents to the plugin editors and PluginReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Both prefixes are joined to short suffixes throughout, so EXTRA + "BUNDLE" and ACTION +
     * "QUERY_CONDITION" form the full names of the host's extras and actions.
     */
    static final String EXTRA = "com.twofortyfouram.locale.intent.extra.", ACTION = "com.twofortyfouram.locale.intent.action.";

    /** The host opens an editor (with its stored bundle, if any); the user picks the spinners' items and confirms. */
    static Intent edit(Class<? extends AppCompatActivity> editor, Bundle stored, int spinner, int... picks) {
        // The action is chosen from the editor class: only EditSettingActivity gets EDIT_SETTING,
        // and any other editor is opened as a condition editor.
        Intent open = new Intent(ACTION + (editor == EditSettingActivity.class ? "EDIT_SETTING" : "EDIT_CONDITION"))
                .putExtra(EXTRA + "BREADCRUMB", "Tasker");
        // Without a stored bundle the editor starts blank; with one it must restore the earlier
        // choices, which the round trip in the condition test checks.
        if (stored != null) open.putExtra(EXTRA + "BUNDLE", stored);
        AppCompatActivity activity = Robolectric.buildActivity(editor, open).setup().get();
        // The subtitle joins the breadcrumb passed above with the app's label, which shows that
        // the editor read the host's extra.
        assertEquals("Tasker > SSTP VPN Client", activity.getSupportActionBar().getSubtitle());
        // The first pick always goes to the profile spinner and every later pick to the given
        // spinner; for example, picks 2, 1 with R.id.setting select profile row 2, then setting
        // row 1.
        for (int i = 0; i < picks.length; i++) {
            ((Spinner) activity.findViewById(i == 0 ? R.id.profile : spinner)).setSelection(picks[i]);
            // Selection listeners run from posted work, so the looper is idled before the next
            // pick or the confirm click.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(activity).clickMenuItem(R.id.confirm);
        // Confirming must end the editor with RESULT_OK; its result intent carries the bundle and
        // the blurb the tests read.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    static Bundle bundle(Class<? extends AppCompatActivity> editor, int spinner, int... picks) {
        return edit(editor, null, spinner, picks).getBundleExtra(EXTRA + "BUNDLE");
    }

    /** The host asks whether a condition holds; returns the receiver's answer (18: no answer). */
    static int query(Bundle bundle) {
        // Preset to 18, the same initial code passed to the broadcast below, so if no receiver
        // changes the code the answer is 18; the array lets the anonymous receiver write it.
        int[] code = {18};
        ctx().sendOrderedBroadcast(new Intent(ACTION + "QUERY_CONDITION").putExtra(EXTRA + "BUNDLE", bundle), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // The final receiver of an ordered broadcast sees the result code left by
                        // the receivers before it.
                        code[0] = getResultCode();
                    }
                }, null, 18, null, null);
        // Broadcasts are delivered on the main looper, so it must be idled before code[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    static Intent fire(Bundle bundle) {
        // No reply is read from this broadcast, only the service start it may cause; for an
        // invalid bundle that start is null.
        ctx().sendBroadcast(new Intent(ACTION + "FIRE_SETTING").putExtra(EXTRA + "BUNDLE", bundle));
        return started();
    }

    @Test
    public void settingPickedInEditorConnectsItsProfileWhenFired() {
        profile("Home");
        SstpProfile office = profile("Office");
        // Profile row 0 is not a profile (in the condition editor it gives the "All" blurb), so
        // with Home and Office saved, row 2 is Office and setting row 1 gives the connect blurb.
        Intent result = edit(EditSettingActivity.class, null, R.id.setting, 2, 1);
        assertEquals("Connect Office", result.getStringExtra(EXTRA + "BLURB"));
        Intent start = fire(result.getBundleExtra(EXTRA + "BUNDLE"));
        assertEquals("connect", start.getAction());
        assertEquals(office, start.getSerializableExtra("configuration"));
    }

    @Test
    public void conditionPickedInEditorIsRestoredAndAnsweredWhileNothingRuns() {
        profile("Office");
        Intent result = edit(EditConditionActivity.class, null, R.id.condition, 1, 1);
        assertEquals("Office Connected", result.getStringExtra(EXTRA + "BLURB"));
        Bundle bundle = result.getBundleExtra(EXTRA + "BUNDLE");
        // Reopening the editor with the stored bundle and no picks must return an equal bundle;
        // the two are compared through toString because Bundle has no equals of its own.
        assertEquals(bundle.toString(), edit(EditConditionActivity.class, bundle, 0).getBundleExtra(EXTRA + "BUNDLE").toString());
        // No service runs, so the Office Connected condition answers 17, while All Disconnected
        // below answers 16.
        assertEquals(17, query(bundle));
        assertEquals("All Disconnected", (result = edit(EditConditionActivity.class, null, R.id.condition, 0, 0)).getStringExtra(EXTRA + "BLURB"));
        assertEquals(16, query(result.getBundleExtra(EXTRA + "BUNDLE")));
    }

    @Test
    public void firedSettingsDriveTheRunningServiceAndConditionsFollowIt() throws Exception {
        SstpProfile office = unreachable("Office");
        // Built up front from row pairs (1,1), (1,2) and (0,0), and named after the conditions the
        // later queries check.
        Bundle connected = bundle(EditConditionActivity.class, R.id.condition, 1, 1);
        Bundle paused = bundle(EditConditionActivity.class, R.id.condition, 1, 2);
        Bundle stopped = bundle(EditConditionActivity.class, R.id.condition, 0, 0);
        start(office);
        // Starting the service must broadcast REQUEST_QUERY naming EditConditionActivity, so the
        // host knows to query the conditions again.
        assertTrue(host().getBroadcastIntents().stream().anyMatch(i -> (ACTION + "REQUEST_QUERY").equals(i.getAction())
                && EditConditionActivity.class.getName().equals(i.getStringExtra(EXTRA + "ACTIVITY"))));
        // Right after the start, neither the connected nor the all-stopped condition holds, so
        // both answer 17.
        assertEquals(17, query(connected));
        assertEquals(17, query(stopped));
        // Profile row 0 names no single profile, yet the fired pause targets the running Office
        // profile.
        Intent pause = fire(bundle(EditSettingActivity.class, R.id.setting, 0, 1));
        assertEquals("pause", pause.getAction());
        assertEquals(office, pause.getSerializableExtra("configuration"));
        // The pause intent has only been captured and not yet delivered, so the service is not
        // paused and this query still answers 17.
        assertEquals(17, query(paused));
        // Only after deliver hands the intent on does the state reach STATE_PAUSED, and the paused
        // condition then answers 16.
        deliver(pause);
        await(SSTPVPNService.STATE_PAUSED);
        assertEquals(16, query(paused));
        Intent resume = fire(bundle(EditSettingActivity.class, R.id.setting, 1, 1));
        assertEquals("resume", resume.getAction());
        deliver(resume);
        await(SSTPVPNService.STATE_RECONNECTING);
        deliver(fire(bundle(EditSettingActivity.class, R.id.setting, 1, 0)));
        await(SSTPVPNService.STATE_STOPPED);
    }

    @After
    public void tearDown() {
        // Stops any service a test started, so the next test begins without one.
        stop();
    }

    @Test
    public void invalidBundleIsIgnored() {
        profile("Office");
        Bundle bundle = bundle(EditSettingActivity.class, R.id.setting, 1, 1);
        bundle.putString("unknown", "");
        // The stray key makes the bundle invalid: firing it starts nothing, and the query keeps
        // the initial 18.
        assertNull(fire(bundle));
        assertEquals(18, query(bundle));
        bundle.remove("unknown");
        // A bundle that lacks the BOOLEAN_PAUSE key is rejected as well and starts nothing.
        bundle.remove("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");
        assertNull(fire(bundle));
    }
}

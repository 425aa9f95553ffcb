/*
 * Gathers the steps a user would take, for the Robolectric tests in this package. These cover
 * saving profiles, building the main screen and editor, and tapping rows. They also cover clicking
 * menus, buttons and dialog buttons, and typing. Nearly every action ends by idling the main
 * looper, and the variants that take an activity first run its pending fragment transactions. That
 * way listeners, posted work and dialog fragments are in place before the caller asserts. The
 * navigation helpers build on one another: edit() uses main, tap, menu, editor and page in that
 * order.
 */
package it.valrevan.sstpvpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What a user does on the screen: the main screen, the editor, menus, dialogs, typing. */
class Ui {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A saved profile on an allowed host. */
    static SstpProfile saved(String name) {
        SstpProfile p = new SstpProfile();
        p.setName(name);
        p.setText(1, "vpn.vpnprovider.example");
        p.setText(2, "443");
        // Saving does not refresh the static profile cache, which is why main() and the tests
        // reload it before building a screen.
        p.save(ctx());
        return p;
    }

    /** The main screen over the profiles saved so far (the cache is static, so reload it). */
    static MainActivity main() {
        SstpProfile.loadAll(ctx(), true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.vpn_list);
    }

    /** Taps row i of a list. */
    static void tap(ListView list, int i) {
        // The adapter's view for row i is passed as the clicked view, and i serves as both
        // position and id, so the list's item click listener runs as it would for a real tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Clicks item id of the list's selection-mode (action mode) menu. */
    static void action(ListView list, int id) {
        ((android.view.ActionMode.Callback) ReflectionHelpers.getField(list, "mMultiChoiceModeCallback")).onActionItemClicked(
                (android.view.ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(id));
        // The callback and action mode used above are private fields of the ListView, read by
        // reflection to click a menu item without a real action bar; rows must be checked first so
        // that a selection mode is active, as RoutesPageTest does.
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        // Idling first makes sure a dialog posted by the previous step has been shown;
        // getLatestDialog then returns the newest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The editor the main screen asked for, opened as Android would. */
    static EditActivity editor(Activity from) {
        // The intent the main screen started for a result is taken from its shadow, and the editor
        // is built with that same intent.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    /** The main screen, profile p tapped, its edit menu item clicked and editor page n shown. */
    static EditActivity edit(SstpProfile p, int n) {
        MainActivity a = main();
        // The row position is the profile's index in SstpProfile.getAll, so the list rows must
        // follow that order.
        tap(list(a), SstpProfile.getAll(a).indexOf(p));
        menu(a, R.id.edit);
        EditActivity e = editor(a);
        page(e, n);
        return e;
    }

    /** Opens editor page n from the editor's menu. */
    static void page(EditActivity e, int n) {
        // The editor's pages are the rows of the ListFragment in menu_frag, so page n is row n.
        tap(((android.app.ListFragment) e.getFragmentManager().findFragmentById(R.id.menu_frag)).getListView(), n);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Records one usage row for the profile, now. */
    static UsageStatsDatabase usage(SstpProfile p) {
        UsageStatsDatabase db = new UsageStatsDatabase(ctx());
        db.open();
        db.recordUsage(p.getUuid(), System.currentTimeMillis(), 2, 3, 4);
        return db;
    }

    static int rows(UsageStatsDatabase db, SstpProfile p) {
        // Counts the profile's rows over the whole time range, from 0 to Long.MAX_VALUE.
        return db.queryUsage(p.getUuid(), 0, Long.MAX_VALUE).getCount();
    }

    static SstpProfile reread(SstpProfile p) throws Exception {
        return SstpProfile.load(ctx(), p.getUuid());
    }

    /**
     * Empty profile cache and files dir, before and after a test. FileProvider's static cache of
     * its folders is dropped too: each test has its own cache dir, a process only one.
     */
    static void reset() throws Exception {
        for (String f : ctx().fileList()) {
            ctx().deleteFile(f);
        }
        // Reloading after the files are deleted makes the static cache drop the previous test's
        // profiles.
        SstpProfile.loadAll(ctx(), true);
        // sCache is a private static map in FileProvider; clearing it through reflection makes the
        // next lookup build its paths for this test's directories.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle(a);
    }

    static void idle(Activity a) {
        a.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog(Activity a, String tag) {
        idle(a);
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, for example after the dialog was dismissed.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Types into the dialog's text field and presses OK. */
    static void type(Activity a, String tag, String text) {
        AlertDialog d = dialog(a, tag);
        // The first EditText found in the dialog's view tree gets the text, so a dialog with
        // several fields has only its first field filled.
        edit(d.getWindow().getDecorView()).setText(text);
        ok(a, d);
    }

    static void ok(Activity a, AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(a);
    }

    /** Picks the app with that activity class in a send-to chooser. */
    static void pick(Activity a, String tag, Class<?> target) {
        AlertDialog d = dialog(a, tag);
        // Each row of the chooser is a ResolveInfo; the first whose activity class name matches is
        // clicked and the method returns, and if none matches the test fails.
        for (int i = 0; i < d.getListView().getCount(); i++) {
            android.content.pm.ResolveInfo info =
                    (android.content.pm.ResolveInfo) d.getListView().getItemAtPosition(i);
            if (info.activityInfo.name.equals(target.getName())) {
                shadowOf(d).clickOnItem(i);
                idle(a);
                return;
            }
        }
        throw new AssertionError(target + " not offered");
    }

    static EditText edit(View v) {
        return find(v, EditText.class);
    }

    static <T> T find(View v, Class<T> type) {
        // Searches depth-first in child order: the view itself comes first, then each child
        // subtree in turn; returns null when nothing in the tree has that type.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T e = find(((ViewGroup) v).getChildAt(i), type);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}

package it.valrevan.sstpvpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the profile tests: the main screen, the editor, menus and dialogs. */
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
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Clicks item id of the list's selection-mode (action mode) menu. */
    static void action(ListView list, int id) {
        ((android.view.ActionMode.Callback) ReflectionHelpers.getField(list, "mMultiChoiceModeCallback")).onActionItemClicked(
                (android.view.ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(id));
        idle();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The editor the main screen asked for, opened as Android would. */
    static EditActivity editor(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    /** The main screen, profile p tapped, its edit menu item clicked and editor page n shown. */
    static EditActivity edit(SstpProfile p, int n) {
        MainActivity a = main();
        tap(list(a), SstpProfile.getAll(a).indexOf(p));
        menu(a, R.id.edit);
        EditActivity e = editor(a);
        page(e, n);
        return e;
    }

    /** Opens editor page n from the editor's menu. */
    static void page(EditActivity e, int n) {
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
        return db.queryUsage(p.getUuid(), 0, Long.MAX_VALUE).getCount();
    }

    static SstpProfile reread(SstpProfile p) throws Exception {
        return SstpProfile.load(ctx(), p.getUuid());
    }
}

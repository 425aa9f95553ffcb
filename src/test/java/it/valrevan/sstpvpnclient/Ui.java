package it.valrevan.sstpvpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on the screen: menu items, dialogs, typing. */
final class Ui {
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Empty profile cache and files dir, before and after a test. FileProvider's static cache of
     * its folders is dropped too: each test has its own cache dir, a process only one.
     */
    static void reset() throws Exception {
        for (String f : ctx().fileList()) {
            ctx().deleteFile(f);
        }
        SstpProfile.loadAll(ctx(), true);
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static SstpProfile profile(String name) {
        SstpProfile p = new SstpProfile();
        p.setName(name);
        p.save(ctx());
        return p;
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
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Types into the dialog's text field and presses OK. */
    static void type(Activity a, String tag, String text) {
        AlertDialog d = dialog(a, tag);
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

    static ListView list(Activity a) {
        return find(a.getWindow().getDecorView(), ListView.class);
    }

    static EditText edit(View v) {
        return find(v, EditText.class);
    }

    static <T> T find(View v, Class<T> type) {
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

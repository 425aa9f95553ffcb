/*
 * Exercises both home-screen widget providers through Robolectric's widget manager. add() creates
 * a widget, runs its configure activity and binds it to the Office profile. Later steps click the
 * widget's views, update or delete it, and follow a service started through Fixtures. The fields
 * widgets and id carry the widget under test from add() to the click, status and delete helpers,
 * so add must run first. A click only records a service start; click() hands it on with deliver,
 * and status() polls because the view is refreshed off the test thread.
 */
package it.valrevan.sstpvpnclient;

import static it.valrevan.sstpvpnclient.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Each test instance has its own shadow manager, which holds the created widgets and their
     * current views.
     */
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx()));
    /**
     * Set by add(); the helpers below all act on this widget.
     */
    int id;

    /** The launcher adds a widget and runs its configure activity, where the user picks "Office" (after "Home"). */
    View add(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> config) {
        // The tests save Office before calling add, yet the assertion below needs Office as row 1,
        // after Home.
        profile("Home");
        id = widgets.createWidget(provider, layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(config, configure).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Office", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Picking the row must finish with RESULT_OK and the widget id, as a launcher requires
        // before placing the widget.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The views the provider pushed for this id must already show the chosen profile and a
        // disconnected status.
        View view = widgets.getViewFor(id);
        assertEquals("Office", ((TextView) view.findViewById(R.id.name)).getText().toString());
        assertEquals("Disconnected", ((TextView) view.findViewById(R.id.status)).getText().toString());
        return view;
    }

    @Test
    public void bigWidgetConnectsOpensAppAndForgetsProfileWhenDeleted() {
        SstpProfile office = profile("Office");
        View view = add(AppWidgetBig.class, R.layout.app_widget_big, AppWidgetBigConfig.class);
        // Robolectric records the service start instead of running it; started() returns its
        // intent, here a connect for Office.
        view.findViewById(R.id.btn_start_stop).performClick();
        Intent start = started();
        assertEquals("connect", start.getAction());
        assertEquals(office, start.getSerializableExtra("configuration"));
        // The content area opens MainActivity with the bound profile.
        view.findViewById(R.id.content).performClick();
        Intent main = host().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(office, main.getSerializableExtra("configuration"));
        deleteForgetsProfile();
    }

    @Test
    public void smallWidgetConnectsAndItsGearOpensItsOwnConfig() {
        SstpProfile office = profile("Office");
        View view = add(AppWidgetSmall.class, R.layout.app_widget_small, AppWidgetSmallConfig.class);
        view.findViewById(R.id.btn_start_stop).performClick();
        assertEquals(office, started().getSerializableExtra("configuration"));
        view.findViewById(R.id.config).performClick();
        assertEquals(AppWidgetSmallConfig.class.getName(), host().getNextStartedActivity().getComponent().getClassName());
        deleteForgetsProfile();
    }

    @Test
    public void buttonsFollowTheServiceThroughPauseResumePasswordAndDisconnect() throws Exception {
        SstpProfile office = unreachable("Office");
        add(AppWidgetSmall.class, R.layout.app_widget_small, AppWidgetSmallConfig.class);
        start(office);
        // Right after the start, the unreachable profile shows the service as reconnecting.
        status("Reconnecting");
        click(R.id.btn_pause_resume, "pause");
        await(SSTPVPNService.STATE_PAUSED);
        status("Paused");
        // A local socket listening on the port parsed from the profile's key 2 lets the resumed
        // attempt reach authentication, so the widget can show a password request.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(office.getString(2)))) {
            click(R.id.btn_pause_resume, "resume");
            await(SSTPVPNService.STATE_AUTHENTICATION);
            status("Password request");
            // pwd_request is only delivered; no state is awaited before the disconnect.
            click(R.id.btn_pause_resume, "pwd_request");
            click(R.id.btn_start_stop, "disconnect");
            await(SSTPVPNService.STATE_STOPPED);
        }
    }

    @Test
    public void pausedBigWidgetsStopStillAfterTheScreenTurns() throws Exception {
        stopAfterTurningWhilePaused(AppWidgetBig.class, R.layout.app_widget_big, AppWidgetBigConfig.class);
    }

    @Test
    public void pausedSmallWidgetsStopStillAfterTheScreenTurns() throws Exception {
        stopAfterTurningWhilePaused(AppWidgetSmall.class, R.layout.app_widget_small, AppWidgetSmallConfig.class);
    }

    /** The screen turns while the session is paused: the launcher builds the widget anew from its last views. */
    void stopAfterTurningWhilePaused(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> config) throws Exception {
        SstpProfile office = unreachable("Office");
        add(provider, layout, config);
        start(office);
        click(R.id.btn_pause_resume, "pause");
        status("Paused");
        // The views are rebuilt from the last update, so the disconnect button must still work in
        // the paused views.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        click(R.id.btn_start_stop, "disconnect");
        await(SSTPVPNService.STATE_STOPPED);
    }

    @Test
    public void anUnboundBigWidgetTakesNothingFromTheOneUpdatedBeforeIt() {
        unboundAfterBound(AppWidgetBig.class, R.layout.app_widget_big, AppWidgetBigConfig.class);
    }

    @Test
    public void anUnboundSmallWidgetTakesNothingFromTheOneUpdatedBeforeIt() {
        unboundAfterBound(AppWidgetSmall.class, R.layout.app_widget_small, AppWidgetSmallConfig.class);
    }

    @Test
    public void aWidgetWhoseProfileWasDeletedOffersItsConfig() {
        SstpProfile office = profile("Office");
        add(AppWidgetSmall.class, R.layout.app_widget_small, AppWidgetSmallConfig.class);
        office.delete(ctx());
        update(id);
        // After the profile is deleted and the widget updated, the config button in the rebuilt
        // views must open the configure activity for this widget id.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widgets.getViewFor(id).findViewById(R.id.config).performClick();
        assertEquals(id, host().getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /** The system updates a widget bound to "Office", then one the launcher added without a profile, in one pass. */
    void unboundAfterBound(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> config) {
        profile("Office");
        add(provider, layout, config);
        // A second widget, created without running its configure activity, has no profile.
        int other = widgets.createWidget(provider, layout);
        // Both ids are updated in one pass, the bound one first, so nothing from the first widget
        // may carry over into the second's views.
        update(id, other);
        View view = widgets.getViewFor(other);
        // The unbound widget shows an empty status, and its content area opens nothing.
        assertEquals("", ((TextView) view.findViewById(R.id.status)).getText().toString());
        view.findViewById(R.id.content).performClick();
        assertNull(host().getNextStartedActivity());
        view.findViewById(R.id.config).performClick();
        assertEquals(other, host().getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    /** The system's update broadcast for these widgets, as the launcher's provider gets it. */
    void update(int... ids) {
        // The provider is called directly with the update intent, as the system's broadcast would
        // reach it.
        widgets.getAppWidgetProviderFor(ids[0]).onReceive(ctx(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Waits for the service's refresh (made on its client thread after the state changed) to show the text. */
    void status(String text) {
        // Polls up to 500 times with a sleep between reads, then asserts, so a timeout reports the
        // text actually shown.
        for (int i = 0; i < 500 && !text.equals(((TextView) widgets.getViewFor(id).findViewById(R.id.status)).getText().toString()); i++) sleep();
        assertEquals(text, ((TextView) widgets.getViewFor(id).findViewById(R.id.status)).getText().toString());
    }

    /** The user taps a widget button; the system hands its request to the service. */
    void click(int button, String action) {
        widgets.getViewFor(id).findViewById(button).performClick();
        // The click records a service start; its action is checked before the intent is delivered,
        // so the service acts on it.
        Intent intent = started();
        assertEquals(action, intent.getAction());
        deliver(intent);
    }

    /** The launcher removes the widget: its provider gets APPWIDGET_DELETED. */
    void deleteForgetsProfile() {
        // The chosen profile is stored in preferences under the widget id as a string key, and
        // deleting the widget must remove that key.
        assertTrue(AppPrefs.getPreferences(ctx()).contains(Integer.toString(id)));
        widgets.getAppWidgetProviderFor(id).onReceive(ctx(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(AppPrefs.getPreferences(ctx()).contains(Integer.toString(id)));
    }
}

/*
 * Lets the user choose a profile and an action (disconnect, connect or pause), and returns them as
 * a plugin setting bundle plus a description. The action list is a mutable copy of the resource
 * array, which SettingSelectionListener trims while the any profile is selected. Action indexes
 * therefore depend on the profile: with a specific profile 0 is disconnect, 1 connect and 2 pause,
 * while with any, 0 is disconnect and 1 is pause. Both the restore in onCreate and finish decode
 * positions with this mapping, and PluginReceiver later acts on the resulting flags.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.shenlongip.sstp.R;

import it.valrevan.sstpvpnclient.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public final class EditSettingActivity extends LocalePluginActivity {

    private Spinner profileSpinner = null;
    private Spinner settingSpinner = null;

    private ArrayAdapter profileAdapter = null;
    String[] settingNames = null;
    /**
     * Backing list of settingAdapter. SettingSelectionListener removes and reinserts index 1 here,
     * while settingNames keeps the full list to reinsert from.
     */
    ArrayList settingItems = new ArrayList();
    ArrayAdapter settingAdapter = null;

    /**
     * Pause is checked first because pause bundles also carry connect=true.
     */
    static String buildBlurb(Context ctx, String option, boolean connect,
                             boolean pause) {
        if (pause)
            return ctx.getString(R.string.pause) + " " + option;
        else
        if (connect)
            return ctx.getString(R.string.connect) + " " + option;
        else
            return ctx.getString(R.string.disconnect) + " " + option;
    }

    /**
     * Same lookup as in the condition editor: index 0 is the empty-id any entry, and any id that
     * is not found maps to it.
     */
    int findPosition(ArrayAdapter adapter, String vpnId) {
        if ((vpnId == null) || vpnId.isEmpty())
            return 0;

        for (int k = 1; k < adapter.getCount(); k++)
            if (vpnId.equals(((ProfileOption) adapter.getItem(k)).vpnId))
                return k;

        return 0;
    }

    @Override
    public void finish() {
        if (!isCancelled()) {
            String vpnId = ((ProfileOption) profileAdapter.getItem(profileSpinner
                    .getSelectedItemPosition())).vpnId;
            String name = ((ProfileOption) profileAdapter.getItem(profileSpinner
                    .getSelectedItemPosition())).label;
            // These defaults encode disconnect, which is what position 0 means in either action
            // list.
            boolean connect = false, pause = false;

            // Profile position 0 is the any entry, whose id is empty.
            if (profileSpinner.getSelectedItemPosition() > 0) {
                if (settingSpinner.getSelectedItemPosition() == 2) {
                    connect = true;
                    pause = true;
                }
                else {
                    if (settingSpinner.getSelectedItemPosition() == 1) {
                        connect = true;
                        pause = false;
                    }
                }
            }
            else {
                // Without a specific profile the connect entry is removed, so position 1 is pause
                if (settingSpinner.getSelectedItemPosition() == 1) {
                    connect = true;
                    pause = true;
                }
            }

            Intent intent = new Intent();

            intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                    PluginBundles.buildBundle(getApplicationContext(), vpnId, connect, pause));
            intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                    buildBlurb(getApplicationContext(), name, connect, pause));

            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AppPrefs.apply(this);

        BundleUtil.clearCorruptIntentExtras(getIntent());

        Bundle param = getIntent().getBundleExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleUtil.clearIfCorrupt(param);

        setContentView(R.layout.plugin_edit_setting);

        profileSpinner = (Spinner) findViewById(R.id.profile);
        settingSpinner = (Spinner) findViewById(R.id.setting);

        profileAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                ProfileOption.loadOptions(this));
        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        // Attached before the restore, so choosing the any profile drops the connect entry.
        profileSpinner.setOnItemSelectedListener(new SettingSelectionListener(this));

        settingNames = getResources().getStringArray(R.array.plugin_display_setting);
        // Copied into an ArrayList because Arrays.asList is fixed-size and the listener needs to
        // add and remove entries.
        settingItems.addAll(Arrays.asList(settingNames));
        settingAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, settingItems);
        settingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        settingSpinner.setAdapter(settingAdapter);

        if (bundle == null) {
            if (PluginBundles.isValidBundle(param)) {
                String vpnId = param.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID");
                boolean connected = param.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
                boolean paused = param.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");

                profileSpinner.setSelection(findPosition(profileAdapter, vpnId));

                // Reads the position just set, to choose which index mapping applies.
                if (profileSpinner.getSelectedItemPosition() > 0) {
                    if (paused)
                        settingSpinner.setSelection(2);
                    else {
                        if (connected)
                            settingSpinner.setSelection(1);
                        else
                            settingSpinner.setSelection(0);
                    }
                }
                else {
                    // With any, connect has no entry, so a stored bundle that is connect without
                    // pause selects position 0.
                    if (paused)
                        settingSpinner.setSelection(1);
                    else
                        settingSpinner.setSelection(0);
                }
            }
        }
    }

}

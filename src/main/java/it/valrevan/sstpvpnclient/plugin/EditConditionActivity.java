/*
 * Lets the user pick a profile and a VPN state, and returns them to the host app as a plugin
 * bundle plus a short description. onCreate fills both spinners and, on a fresh start, restores
 * their selections from a previously saved bundle. finish turns the two selections back into a
 * bundle through PluginBundles, unless the base class flagged a cancel. Condition positions are 0
 * disconnected, 1 connected and 2 paused, and paused is stored as connected plus paused.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.shenlongip.sstp.R;

import it.valrevan.sstpvpnclient.AppPrefs;

import java.util.List;

public final class EditConditionActivity extends LocalePluginActivity {

    private Spinner profileSpinner = null;
    private Spinner conditionSpinner = null;

    /**
     * Shared with ConditionSelectionListener, which edits the label of entry 0 in place.
     */
    List options = null;
    ArrayAdapter optionAdapter = null;
    private ArrayAdapter conditionAdapter = null;

    /**
     * Paused is checked first because paused bundles also carry connected=true; for example, a
     * profile named Work that is connected but not paused gives Work followed by the connected
     * string.
     */
    static String buildBlurb(Context ctx, String option, boolean connected, boolean paused) {
        if (paused)
            return option + " " + ctx.getString(R.string.paused);
        else if (connected)
            return option + " " + ctx.getString(R.string.connected);
        else
            return option + " " + ctx.getString(R.string.disconnected);
    }

    /**
     * Returns the spinner index of the profile with this id, starting at 1 to skip the empty-id
     * any entry. A null, empty or unknown id, such as one for a profile deleted since the bundle
     * was saved, falls back to 0.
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
        // A cancel skips setResult, so the host receives no new bundle; confirm and the home
        // button both save.
        if (!isCancelled()) {
            String vpnId = ((ProfileOption) optionAdapter.getItem(profileSpinner
                    .getSelectedItemPosition())).vpnId;
            String name = ((ProfileOption) optionAdapter.getItem(profileSpinner
                    .getSelectedItemPosition())).label;
            boolean connected = false, paused = false;

            // Position 0 leaves both flags false, which encodes disconnected.
            if (conditionSpinner.getSelectedItemPosition() == 2) {
                connected = true;
                paused = true;
            }
            else if (conditionSpinner.getSelectedItemPosition() == 1) {
                connected = true;
                paused = false;
            }

            Intent intent = new Intent();

            intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                    PluginBundles.buildBundle(getApplicationContext(), vpnId, connected, paused));
            intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                    buildBlurb(getApplicationContext(), name, connected, paused));

            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AppPrefs.apply(this);

        // Unreadable extras are wiped before anything reads them, so a bad bundle from the host
        // turns into an empty selection instead of an exception.
        BundleUtil.clearCorruptIntentExtras(getIntent());

        Bundle param = getIntent().getBundleExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE");

        BundleUtil.clearIfCorrupt(param);

        setContentView(R.layout.plugin_edit_condition);

        profileSpinner = (Spinner) findViewById(R.id.profile);
        conditionSpinner = (Spinner) findViewById(R.id.condition);

        options = ProfileOption.loadOptions(this);
        optionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
        optionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(optionAdapter);

        conditionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.plugin_display_condition));
        conditionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionSpinner.setAdapter(conditionAdapter);
        // Attached before the restore below, so a restored condition also relabels the any entry.
        conditionSpinner.setOnItemSelectedListener(new ConditionSelectionListener(this));

        // The saved bundle is applied only on a fresh start; after recreation the saved instance
        // state restores the spinners.
        if (bundle == null) {
            // A missing or invalid bundle leaves both spinners at position 0.
            if (PluginBundles.isValidBundle(param)) {
                String vpnId = param.getString("it.valrevan.sstpvpnclient.plugin.extra.STRING_VPN_ID");
                boolean connected = param.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
                boolean paused = param.getBoolean("it.valrevan.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");

                profileSpinner.setSelection(findPosition(optionAdapter, vpnId));

                // Paused is tested before connected, mirroring how finish encodes the paused
                // state.
                if (paused) {
                    conditionSpinner.setSelection(2);
                }
                else if (connected) {
                    conditionSpinner.setSelection(1);
                }
                else {
                    conditionSpinner.setSelection(0);
                }
            }
        }
    }

}

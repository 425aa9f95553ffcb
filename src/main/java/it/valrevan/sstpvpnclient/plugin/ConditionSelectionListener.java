/*
 * Relabels the first profile entry, the one with no specific profile, whenever the condition
 * choice changes: it reads as all for position 0 (disconnected) and as any otherwise. It writes
 * into the activity's shared option list and then notifies the adapter, so the profile spinner and
 * the blurb built in finish both show the new label.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.view.View;
import android.widget.AdapterView;

import com.shenlongip.sstp.R;

class ConditionSelectionListener implements AdapterView.OnItemSelectedListener {

    final EditConditionActivity activity;

    ConditionSelectionListener(EditConditionActivity a) { activity = a; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            ((ProfileOption) activity.options.get(0)).label = activity.getString(R.string.all);
            activity.optionAdapter.notifyDataSetChanged();
        }
        else {
            ((ProfileOption) activity.options.get(0)).label = activity.getString(R.string.any);
            activity.optionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

}

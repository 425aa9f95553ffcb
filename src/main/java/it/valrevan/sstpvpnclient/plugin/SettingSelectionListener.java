/*
 * Keeps the action list in step with the profile choice: picking the any entry (position 0)
 * removes the connect entry at index 1, and picking a real profile reinserts it from settingNames.
 * The size checks stop repeated selections from removing or adding the entry twice.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.view.View;
import android.widget.AdapterView;

class SettingSelectionListener implements AdapterView.OnItemSelectedListener {

    final EditSettingActivity activity;

    SettingSelectionListener(EditSettingActivity a) { activity = a; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            if (activity.settingItems.size() > 2) {
                activity.settingItems.remove(1);
                activity.settingAdapter.notifyDataSetChanged();
            }
        }
        else {
            if (activity.settingItems.size() == 2) {
                activity.settingItems.add(1, activity.settingNames[1]);
                activity.settingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

}

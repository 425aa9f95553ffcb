package it.valrevan.sstpvpnclient;

import android.util.SparseBooleanArray;
import android.widget.RadioGroup;

import com.shenlongip.sstp.R;

/**
 * Listen for changes in the White / Black lists radio group.
 * Reloads the SSID list with the White list or the Black list, and clears the selection.
 */
class SsidFilterModeListener implements RadioGroup.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  SsidFilterModeListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    owner.ssidAdapter.clear();

    // Any other checked id loads the black list.
    if (checkedId == R.id.ssid_white_list)
      owner.ssidAdapter.addAll(owner.loadSsids(true));
    else
      owner.ssidAdapter.addAll(owner.loadSsids(false));

    // Checked positions are indexes, so without clearing them the old selection would land on
    // unrelated entries of the newly loaded list.
    SparseBooleanArray checked = owner.ssidList.getCheckedItemPositions();
    for (int i = 0; i < checked.size(); i++) {
      int pos = checked.keyAt(i);
      owner.ssidList.setItemChecked(pos, false);
    }
  }
}

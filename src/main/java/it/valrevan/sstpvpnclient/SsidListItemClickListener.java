/*
 * Keeps the White list selection consistent: tapping the implicit entry at position 0 unchecks
 * every other checked SSID, and tapping any other entry unchecks position 0, so the latest tap
 * wins; in Black list mode taps are left alone.
 */
package it.valrevan.sstpvpnclient;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import com.shenlongip.sstp.R;

/**
 * If selected, the implicit item (at position 0) is the only that can remain selected in the White list.
 */
class SsidListItemClickListener implements AdapterView.OnItemClickListener {
  final AutoConnectFragment owner;

  SsidListItemClickListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView adapterView, View view, int position, long l) {
    if (owner.ssidListMode.getCheckedRadioButtonId() == R.id.ssid_white_list) {
      if (position == 0) {
        SparseBooleanArray checked = owner.ssidList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
          int pos = checked.keyAt(i);
          if (pos != 0)
            owner.ssidList.setItemChecked(pos, false);
        }
      } else {
        // Example: with position 0 checked, tapping position 3 leaves only 3 checked.
        owner.ssidList.setItemChecked(0, false);
      }
    }
  }
}

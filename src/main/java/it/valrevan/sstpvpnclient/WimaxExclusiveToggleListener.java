package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

/**
 * Unchecks the WiMAX auto-pause toggle when this one is checked.
 */
class WimaxExclusiveToggleListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  WimaxExclusiveToggleListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only checking acts here; unchecking leaves auto-pause as it is, so both may end unchecked.
    if (isChecked)
      owner.wimaxAutoPause.setChecked(false);
  }
}

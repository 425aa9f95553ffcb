package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

/**
 * Unchecks the mobile auto-pause toggle when this one is checked.
 */
class MobileExclusiveToggleListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  MobileExclusiveToggleListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only checking acts here; unchecking leaves auto-pause as it is, so both may end unchecked.
    if (isChecked)
      owner.mobileAutoPause.setChecked(false);
  }
}

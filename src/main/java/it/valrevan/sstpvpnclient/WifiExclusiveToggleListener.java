package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

/**
 * Unchecks the Wi-Fi auto-pause toggle when this one is checked.
 */
class WifiExclusiveToggleListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  WifiExclusiveToggleListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only checking acts here; unchecking leaves auto-pause as it is, so both may end unchecked.
    if (isChecked)
      owner.wifiAutoPause.setChecked(false);
  }
}

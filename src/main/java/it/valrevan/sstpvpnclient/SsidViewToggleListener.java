/*
 * Shows AutoConnectFragment's SSID view only while the attached checkbox is checked. The view's
 * contents are never touched, so entries stay when the view is hidden.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class SsidViewToggleListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  SsidViewToggleListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // GONE, unlike INVISIBLE, also frees the space the SSID view takes in the layout.
    if (isChecked)
      owner.ssidView.setVisibility(View.VISIBLE);
    else
      owner.ssidView.setVisibility(View.GONE);
  }
}

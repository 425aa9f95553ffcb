/*
 * Refuses WiMAX auto-connect for this profile while another profile holds it: checking the toggle
 * then unchecks it again and shows an error dialog naming the holder, while the profile being
 * edited may keep its own setting.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

/**
 * Rejects checking WiMAX auto-connect when findWimaxAutoConnect returns a different profile.
 */
class WimaxAutoConnectListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  WimaxAutoConnectListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      SstpProfile dupProfile = SstpProfile.findWimaxAutoConnect();
      if ((dupProfile != null) && (!dupProfile.getUuid().equals(owner.profile.getUuid()))) {
        // This setChecked re-enters the listener with isChecked false, which does nothing, so no
        // loop occurs.
        owner.wimaxAutoConnect.setChecked(false);
        MessageDialogFragment.newInstance(-1, owner.getString(R.string.error_title),
                owner.getString(R.string.error_duplicate_wimax_auto_connect, dupProfile.getName())
        ).show(owner.getFragmentManager(), "MessageDialogFragment");
      }
    }
  }
}

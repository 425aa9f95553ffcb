/*
 * Stops a profile from taking mobile auto-connect while another profile has it: on check, if
 * SstpProfile reports a different holder, the toggle is unchecked again and an error dialog names
 * that profile.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

class MobileAutoConnectListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  MobileAutoConnectListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      SstpProfile dupProfile = SstpProfile.findMobileAutoConnect();
      // UUIDs are compared so the profile being edited may keep or re-check its own setting
      // without an error.
      if ((dupProfile != null) && (!dupProfile.getUuid().equals(owner.profile.getUuid()))) {
        owner.mobileAutoConnect.setChecked(false);
        MessageDialogFragment.newInstance(-1, owner.getString(R.string.error_title),
                owner.getString(R.string.error_duplicate_mobile_auto_connect, dupProfile.getName())
        ).show(owner.getFragmentManager(), "MessageDialogFragment");
      }
    }
  }
}

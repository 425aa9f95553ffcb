/*
 * Keeps the mobile-network pause option and mobile auto-disconnect in AutoConnectFragment from
 * being on together, favouring the pause box that was just checked.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

/**
 * Checking this unchecks mobile auto-disconnect and shows the pause warning every time.
 */
class MobilePauseListener implements CompoundButton.OnCheckedChangeListener {
  final AutoConnectFragment owner;

  MobilePauseListener(AutoConnectFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Unchecking does nothing, and the disconnect toggle is not restored.
    if (isChecked) {
      // Clearing the other box fires that box's own change listener, if one is set, before the
      // warning appears.
      owner.mobileAutoDisconnect.setChecked(false);
      MessageDialogFragment.newInstance(-1, owner.getString(R.string.warning),
              owner.getString(R.string.pause_warning))
              .show(owner.getFragmentManager(), "MessageDialogFragment");
    }
  }
}

/*
 * Lets only one profile connect on boot. Checking the box looks up the current boot profile; if it
 * has another UUID, the box is unchecked again and an error naming that profile is shown.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

class ConnectOnBootListener implements CompoundButton.OnCheckedChangeListener {
    final AutoConnectFragment owner;

    ConnectOnBootListener(AutoConnectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The uncheck below fires this listener again with false, which does nothing, so there
            // is no loop.
            SstpProfile bootProfile = SstpProfile.findConnectOnBoot();
            if ((bootProfile != null) &&
                    !bootProfile.getUuid().equals(this.owner.profile.getUuid())) {
                this.owner.connectOnBoot.setChecked(false);
                MessageDialogFragment.newInstance(-1,
                        this.owner.getString(R.string.error_title),
                        this.owner.getString(R.string.error_duplicate_connect_on_boot,
                                bootProfile.getName())).
                                show(this.owner.getFragmentManager(),
                                        "MessageDialogFragment");
            }
        }
    }
}

/*
 * Keeps Wi-Fi pause and Wi-Fi auto-disconnect apart: checking pause unchecks auto-disconnect and
 * shows a warning dialog. Unchecking pause does nothing.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

class WifiPauseListener
        implements CompoundButton.OnCheckedChangeListener {
    final AutoConnectFragment owner;

    WifiPauseListener(AutoConnectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Runs on every change to checked, including one made by loadFromProfile's setChecked.
            this.owner.wifiAutoDisconnect.setChecked(false);
            MessageDialogFragment.newInstance(-1,
                this.owner.getString(R.string.warning),
                this.owner.getString(R.string.pause_warning)).
                        show(this.owner.getFragmentManager(),
                                "MessageDialogFragment");
        }
    }
}

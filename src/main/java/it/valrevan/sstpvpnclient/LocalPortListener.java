/*
 * Shows and focuses the local-port field when its checkbox is checked, and hides it with GONE
 * otherwise; isValid checks the 1024–65535 range only while the box is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class LocalPortListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    LocalPortListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.localPort.setVisibility(View.VISIBLE);
            fragment.localPort.requestFocus();
        }
        else fragment.localPort.setVisibility(View.GONE);
    }
}

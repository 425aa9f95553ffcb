/*
 * Shows the SOCKS authentication group and focuses its user field when checked, and hides the
 * whole group with GONE when unchecked; saveSettings writes the SOCKS credentials only while the
 * box is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class SocksAuthListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    SocksAuthListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.socksAuthenticationGroup.setVisibility(View.VISIBLE);
            fragment.socksUser.requestFocus();
        }
        else fragment.socksAuthenticationGroup.setVisibility(View.GONE);
    }
}

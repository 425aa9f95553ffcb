/*
 * Shows the connect-timeout field of ConnectionEditFragment and focuses it when its checkbox is
 * checked, and sets it to GONE when the box is cleared, so it takes no layout space.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class ConnectTimeoutListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    ConnectTimeoutListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.connectTimeout.setVisibility(View.VISIBLE);
            fragment.connectTimeout.requestFocus();
        }
        else fragment.connectTimeout.setVisibility(View.GONE);
    }
}

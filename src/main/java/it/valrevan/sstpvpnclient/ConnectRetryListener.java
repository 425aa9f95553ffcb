/*
 * Shows the connection-retry field of ConnectionEditFragment and gives it focus when its checkbox
 * is checked, and sets it to GONE when unchecked, so the hidden field takes no layout space.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class ConnectRetryListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    ConnectRetryListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.connectRetry.setVisibility(View.VISIBLE);
            fragment.connectRetry.requestFocus();
        }
        else fragment.connectRetry.setVisibility(View.GONE);
    }
}

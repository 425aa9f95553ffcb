/*
 * Toggles the maximum-retry field of ConnectionEditFragment with its checkbox: VISIBLE plus focus
 * when checked, GONE when unchecked, so a hidden field takes no layout space.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class ConnectRetryMaxListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    ConnectRetryMaxListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.connectRetryMax.setVisibility(View.VISIBLE);
            fragment.connectRetryMax.requestFocus();
        }
        else fragment.connectRetryMax.setVisibility(View.GONE);
    }

}

/*
 * Shows and focuses the tunnel-MTU field when its checkbox is checked, and hides it with GONE
 * otherwise; saveSettings stores the value under key 9 only while the box is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class TunMtuListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    TunMtuListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.tunMtu.setVisibility(View.VISIBLE);
            fragment.tunMtu.requestFocus();
        }
        else fragment.tunMtu.setVisibility(View.GONE);
    }

}

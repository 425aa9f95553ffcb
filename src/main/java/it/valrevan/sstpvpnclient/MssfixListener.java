/*
 * Shows and focuses the mssfix field when its checkbox is checked, and hides it with GONE
 * otherwise; saveSettings stores the value under key 10 only while the box is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class MssfixListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    MssfixListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.mssfix.setVisibility(View.VISIBLE);
            fragment.mssfix.requestFocus();
        }
        else fragment.mssfix.setVisibility(View.GONE);
    }
}

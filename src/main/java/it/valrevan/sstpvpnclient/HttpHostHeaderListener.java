/*
 * Shows and focuses the Host-header field of ConnectionEditFragment when its checkbox is checked,
 * and hides it with GONE otherwise; saveSettings stores the header under key 21 only while the box
 * is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class HttpHostHeaderListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    HttpHostHeaderListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;

    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.httpHostHeader.setVisibility(View.VISIBLE);
            fragment.httpHostHeader.requestFocus();
        }
        else fragment.httpHostHeader.setVisibility(View.GONE);
    }
}

/*
 * Toggles the User-Agent header field with its checkbox: VISIBLE plus focus when checked, GONE
 * when unchecked; isValid requires a non-empty value only while the box is checked, and
 * saveSettings stores it under key 20.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class HttpUserAgentListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    HttpUserAgentListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.httpUserAgentHeader.setVisibility(View.VISIBLE);
            fragment.httpUserAgentHeader.requestFocus();
        }
        else fragment.httpUserAgentHeader.setVisibility(View.GONE);
    }
}

/*
 * Shows the HTTP authentication group and focuses the user field inside it when checked, and hides
 * the whole group with GONE when unchecked; saveSettings stores the credentials only while the box
 * is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class HttpAuthListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    HttpAuthListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.httpAuthenticationGroup.setVisibility(View.VISIBLE);
            fragment.httpUser.requestFocus();
        }
        else fragment.httpAuthenticationGroup.setVisibility(View.GONE);
    }
}

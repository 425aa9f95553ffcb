/*
 * Shows the custom-header group and focuses its name field when checked, and hides the group with
 * GONE when unchecked; isValid requires a name and a value only while the box is checked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class HttpCustomHeaderListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    HttpCustomHeaderListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            fragment.httpCustomHeaderGroup.setVisibility(View.VISIBLE);
            fragment.httpCustomHeaderName.requestFocus();
        }
        else fragment.httpCustomHeaderGroup.setVisibility(View.GONE);
    }
}

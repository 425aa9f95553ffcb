/*
 * Shows the CA certificate section of AuthenticationFragment while its checkbox is on and removes
 * it from the layout (GONE) when it is off.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class CaCertGroupListener implements CompoundButton.OnCheckedChangeListener {
    final AuthenticationFragment owner;

    CaCertGroupListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.owner.caCertGroup.setVisibility(View.VISIBLE);
        } else {
            this.owner.caCertGroup.setVisibility(View.GONE);
        }
    }
}

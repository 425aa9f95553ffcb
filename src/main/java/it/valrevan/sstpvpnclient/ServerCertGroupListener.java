/*
 * Shows the server certificate section of AuthenticationFragment while its checkbox is on and
 * removes it from the layout (GONE) when it is off.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class ServerCertGroupListener implements CompoundButton.OnCheckedChangeListener {
    final AuthenticationFragment owner;

    ServerCertGroupListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.owner.serverCertGroup.setVisibility(View.VISIBLE);
        } else {
            this.owner.serverCertGroup.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows or hides the client certificate section of AuthenticationFragment when its checkbox
 * changes, then re-applies the forget-passwords rule through updateForgetPasswordState.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class ClientCertGroupListener implements CompoundButton.OnCheckedChangeListener {
    final AuthenticationFragment owner;

    ClientCertGroupListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.owner.clientCertGroup.setVisibility(View.VISIBLE);
        } else {
            this.owner.clientCertGroup.setVisibility(View.GONE);
        }
        this.owner.updateForgetPasswordState();
    }
}

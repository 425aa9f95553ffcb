/*
 * Forwards a tap on any certificate or key alias field to launchFilePicker, passing the view id so
 * the picked file returns to that field.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

class CertAliasClickListener implements View.OnClickListener {
    final AuthenticationFragment owner;

    CertAliasClickListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.launchFilePicker(v.getId());
    }
}

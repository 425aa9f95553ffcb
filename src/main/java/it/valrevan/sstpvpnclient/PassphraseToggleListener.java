/*
 * Shows and focuses the passphrase field when saving the passphrase is turned on, hides it when
 * off, then re-applies the forget-passwords rule through updateForgetPasswordState.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class PassphraseToggleListener implements CompoundButton.OnCheckedChangeListener {
    final AuthenticationFragment owner;

    PassphraseToggleListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.owner.passphraseEdit.setVisibility(View.VISIBLE);
            this.owner.passphraseEdit.requestFocus();
        } else {
            this.owner.passphraseEdit.setVisibility(View.GONE);
        }
        this.owner.updateForgetPasswordState();
    }
}

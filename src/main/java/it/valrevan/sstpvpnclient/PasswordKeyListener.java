/*
 * Re-applies the forget-passwords rule of AuthenticationFragment on each key event in the password
 * field.
 */
package it.valrevan.sstpvpnclient;

import android.view.KeyEvent;
import android.view.View;

class PasswordKeyListener implements View.OnKeyListener {
    final AuthenticationFragment owner;

    PasswordKeyListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        this.owner.updateForgetPasswordState();
        // Returning false leaves the event unconsumed, so the key still reaches the field.
        return false;
    }
}

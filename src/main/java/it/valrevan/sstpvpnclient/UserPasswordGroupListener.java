/*
 * Shows the user and password section and focuses the user field when the save box is checked,
 * hides it otherwise, then re-applies the forget-passwords rule, which reads this box.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class UserPasswordGroupListener implements CompoundButton.OnCheckedChangeListener {
    final AuthenticationFragment owner;

    UserPasswordGroupListener(AuthenticationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.owner.userPasswordGroup.setVisibility(View.VISIBLE);
            this.owner.userEdit.requestFocus();
        } else {
            this.owner.userPasswordGroup.setVisibility(View.GONE);
        }
        this.owner.updateForgetPasswordState();
    }
}

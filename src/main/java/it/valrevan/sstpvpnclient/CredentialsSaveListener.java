/*
 * Handles the dialog's confirm click by passing the typed user name and password to the SSTP
 * client. When the save box is ticked, it also writes them into the service config and flags a
 * pending reconnect.
 */
package it.valrevan.sstpvpnclient;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

class CredentialsSaveListener implements DialogInterface.OnClickListener {
	final UserAuthDialogTask owner;
	final TextView userField;
	final TextView passwordField;
	final CheckBox saveCheckBox;

	CredentialsSaveListener(final UserAuthDialogTask owner, final TextView userField, final TextView passwordField,
			final CheckBox saveCheckBox) {
		this.owner = owner;
		this.userField = userField;
		this.passwordField = passwordField;
		this.saveCheckBox = saveCheckBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.service.sstpClient.setUserAuth(userField.getText().toString(), passwordField.getText().toString());
		// Without the tick the credentials reach only the client. With it, config keys 3 and 4 are
		// emptied before keys 6 and 7 get the new values.
		if (this.saveCheckBox.isChecked()) {
			this.owner.service.pendingReconnect = true;
			this.owner.service.config.setEmpty(3);
			this.owner.service.config.setString(6, this.userField.getText().toString());
			this.owner.service.config.setEmpty(4);
			this.owner.service.config.setString(7, this.passwordField.getText().toString());
		}
	}
}

/*
 * Serves as the Disconnect button of the user-name and password prompt that UserAuthDialogTask
 * builds. It keeps that task only so it can reach the task's service when clicked.
 */
package it.valrevan.sstpvpnclient;

import android.content.DialogInterface;

/**
 * Button handler whose click disconnects the VPN through the owner task's service.
 */
class DisconnectClickListener implements DialogInterface.OnClickListener {
	final UserAuthDialogTask owner;

	DisconnectClickListener(final UserAuthDialogTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.service.disconnectVpn();
	}
}

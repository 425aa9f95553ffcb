/*
 * May first move the service into state 7. Then, only when a config and a client exist and
 * overlays can be shown, it builds the prompt from ServiceDialogs helpers and shows it as an
 * overlay window. OK passes the typed text to the client, Disconnect stops the VPN, and Cancel
 * just closes the dialog.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.shenlongip.sstp.R;

/**
 * Asks for the private key passphrase the client is waiting for and hands it over with
 * SSTPClient.setPassword; the save box stores it in the profile as options 68 and 69.
 */
class PassphraseDialogTask implements Runnable {
	final SSTPVPNService service;
	private final boolean enterRequestState;

	PassphraseDialogTask(SSTPVPNService service, boolean enterRequestState) {
		this.service = service;
		this.enterRequestState = enterRequestState;
	}

	@Override
	public void run() {
		if (enterRequestState) {
			// The state change comes before the checks below, so the request state is set even
			// when no dialog can be shown.
			service.setState(7);
		}
		if (service.config == null || service.sstpClient == null || !ServiceDialogs.canShow(service)) {
			return;
		}
		LinearLayout layout = ServiceDialogs.column(service);
		final EditText passphrase = ServiceDialogs.field(service, R.string.passphrase, true,
				service.config.getString(69));
		final CheckBox save = ServiceDialogs.checkBox(service, R.string.save_passphrase);
		layout.addView(passphrase);
		layout.addView(save);
		AlertDialog dialog = new AlertDialog.Builder(service)
				.setTitle(R.string.passphrase)
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						String value = passphrase.getText().toString();
						service.sstpClient.setPassword(value);
						if (save.isChecked()) {
							service.pendingReconnect = true;
							service.config.setEmpty(68);
							service.config.setString(69, value);
						}
					}
				})
				.setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						service.disconnectVpn();
					}
				})
				.setNeutralButton(R.string.cancel, null)
				.create();
		ServiceDialogs.show(dialog);
	}
}

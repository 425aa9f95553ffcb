/*
 * Mirrors the passphrase prompt. After the same state and permission checks, it lays out a user
 * field prefilled from option 6, an empty password field and a save box, and hands them to the
 * button listeners, each of which receives this task.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.shenlongip.sstp.R;

/**
 * Asks for the user name and password the client is waiting for. With enterRequestState the service
 * first enters the password-request state (client code 7), so its notification offers the prompt
 * again.
 */
class UserAuthDialogTask implements Runnable {
	final SSTPVPNService service;
	private final boolean enterRequestState;

	UserAuthDialogTask(SSTPVPNService service, boolean enterRequestState) {
		this.service = service;
		this.enterRequestState = enterRequestState;
	}

	@Override
	public void run() {
		if (enterRequestState) {
			service.setState(7);
		}
		// Returning here leaves the state change above in place. With no config or client, there
		// is nothing to prompt for.
		if (service.config == null || service.sstpClient == null || !ServiceDialogs.canShow(service)) {
			return;
		}
		LinearLayout layout = ServiceDialogs.column(service);
		EditText user = ServiceDialogs.field(service, R.string.user, false, service.config.getString(6));
		// The password field always starts empty, unlike the user name.
		EditText password = ServiceDialogs.field(service, R.string.password, true, "");
		CheckBox save = ServiceDialogs.checkBox(service, R.string.save_user_password);
		layout.addView(user);
		layout.addView(password);
		layout.addView(save);
		AlertDialog dialog = new AlertDialog.Builder(service)
				.setTitle(R.string.password_request)
				.setView(layout)
				.setPositiveButton(R.string.ok, new CredentialsSaveListener(this, user, password, save))
				.setNegativeButton(R.string.disconnect, new DisconnectClickListener(this))
				.setNeutralButton(R.string.cancel, new NoOpClickListener(this))
				.create();
		ServiceDialogs.show(dialog);
	}
}

/*
 * A dialog fragment with no arguments or state: the app name as title, the startup notice as
 * message, and an OK button whose null listener just dismisses it.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.shenlongip.sstp.R;

/**
 * The notice shown on the first start.
 */
public class StartupDialog extends DialogFragment {
	public static DialogFragment newInstance() {
		return new StartupDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.startup_notice)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}

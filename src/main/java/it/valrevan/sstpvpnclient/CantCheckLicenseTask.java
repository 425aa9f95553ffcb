/*
 * Runs as a Runnable and shows an alert whose message embeds the numeric error code, such as 3
 * from AccessChecker.ERROR_CANT_CHECK. It shows nothing once the activity is finishing.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;

import com.shenlongip.sstp.R;

/**
 * Tells the user that the licence could not be checked.
 */
class CantCheckLicenseTask implements Runnable {
	private final MainActivity activity;
	private final int errorCode;

	CantCheckLicenseTask(MainActivity activity, int errorCode) {
		this.activity = activity;
		this.errorCode = errorCode;
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.licence_check_error, errorCode))
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}

/*
 * A Runnable, so it can be posted to the main thread. It shows a non-cancellable alert carrying
 * the error code, and its only way out is OK, which finishes MainActivity.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.shenlongip.sstp.R;

/**
 * Tells the user that the licence is not valid and closes the activity.
 */
class InvalidLicenseTask implements Runnable {
	private final MainActivity activity;
	private final int errorCode;

	InvalidLicenseTask(MainActivity activity, int errorCode) {
		this.activity = activity;
		this.errorCode = errorCode;
	}

	@Override
	public void run() {
		// A finishing activity gets no dialog, since the activity and its window are already going
		// away.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.licence_invalid, errorCode))
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}
}

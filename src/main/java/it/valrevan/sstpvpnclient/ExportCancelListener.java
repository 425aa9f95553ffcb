/*
 * Does nothing on Cancel; the AlertDialog dismisses itself after the click, so no export is
 * requested.
 */
package it.valrevan.sstpvpnclient;

import android.content.DialogInterface;

class ExportCancelListener implements DialogInterface.OnClickListener {
	final ExportUsageStatisticsDialogFragment dialog;

	ExportCancelListener(ExportUsageStatisticsDialogFragment owner) {
		dialog = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

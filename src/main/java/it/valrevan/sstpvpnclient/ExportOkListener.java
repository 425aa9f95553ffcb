/*
 * Turns the two dates picked in the export dialog into a whole-day range and hands it, with the
 * fragment and request ids, to the host activity's ExportCallback.
 */
package it.valrevan.sstpvpnclient;

import android.content.DialogInterface;

import java.util.Calendar;

class ExportOkListener implements DialogInterface.OnClickListener {
	final ExportUsageStatisticsDialogFragment dialog;
	final int fragmentId;
	final int id;

	ExportOkListener(ExportUsageStatisticsDialogFragment owner,
			int fragment, int id) {
		dialog = owner;
		fragmentId = fragment;
		this.id = id;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The time fields are set to the start of the day. The picker's month is zero-based like
		// Calendar.MONTH, so it is copied unchanged.
		Calendar startCal = Calendar.getInstance();
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);
		startCal.set(Calendar.YEAR, this.dialog.startDate.getYear());
		startCal.set(Calendar.MONTH, this.dialog.startDate.getMonth());
		startCal.set(Calendar.DAY_OF_MONTH, this.dialog.startDate.getDayOfMonth());

		// The end runs to 23:59:59.000 of the picked day. Picking the same day twice covers that
		// day from 00:00:00.000 to 23:59:59.000.
		Calendar endCal= Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		endCal.set(Calendar.MILLISECOND, 0);
		endCal.set(Calendar.YEAR, this.dialog.endDate.getYear());
		endCal.set(Calendar.MONTH, this.dialog.endDate.getMonth());
		endCal.set(Calendar.DAY_OF_MONTH, this.dialog.endDate.getDayOfMonth());
		
		((ExportCallback) this.dialog.getActivity()).onExportRequested(fragmentId, id, startCal, endCal);
	}
}

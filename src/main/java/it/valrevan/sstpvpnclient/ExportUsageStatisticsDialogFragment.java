/*
 * Shows a date-range dialog for exporting usage statistics. newInstance stores the caller's
 * fragment and request ids and the initial start and end times in the arguments. onCreateDialog
 * limits both pickers to the span from 30 days ago through today and presets them.
 * ExportOkListener reads the pickers when OK is pressed.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.shenlongip.sstp.R;

import java.util.Calendar;

public class ExportUsageStatisticsDialogFragment extends DialogFragment {
	/**
	 * These are package-private so ExportOkListener can read the chosen dates at click time;
	 * onCreateDialog sets them.
	 */
	DatePicker startDate;
	DatePicker endDate;
	
	public static ExportUsageStatisticsDialogFragment newInstance(int fragment, int id,
			long startDate, long endDate) {
		ExportUsageStatisticsDialogFragment frag = new ExportUsageStatisticsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("fragment", fragment);
		args.putInt("id", id);
		args.putLong("start_date", startDate);
		args.putLong("end_date", endDate);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int fragment = getArguments().getInt("fragment");
		int id = getArguments().getInt("id");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.export_usage_statistics);

		LayoutInflater inflater = getActivity().getLayoutInflater();		
		View view = inflater.inflate(R.layout.export_usage_statistics_dialog,
				null);
		startDate = (DatePicker) view.findViewById(R.id.start_date);
		endDate = (DatePicker) view.findViewById(R.id.end_date);
		
		// Both pickers share one window, whose latest selectable moment is today at 23:59:59.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		endDate.setMaxDate(cal.getTimeInMillis());
		startDate.setMaxDate(cal.getTimeInMillis());
		// The earliest moment is 00:00:00 thirty days back. add carries into the month and year,
		// so on the 5th of a month the limit falls in the previous month.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, -30);
		startDate.setMinDate(cal.getTimeInMillis());
		endDate.setMinDate(cal.getTimeInMillis());
		
		// start_date and end_date are epoch milliseconds. Only their year, month and day reach the
		// pickers, which get no change listener.
		cal.setTimeInMillis(getArguments().getLong("start_date"));
		startDate.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		cal.setTimeInMillis(getArguments().getLong("end_date"));
		endDate.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);

		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok,
				new ExportOkListener(this, fragment, id));
		builder.setNegativeButton(android.R.string.cancel,
				new ExportCancelListener(this));
		return builder.create();
	}
}

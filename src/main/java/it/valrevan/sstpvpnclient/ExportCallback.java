/*
 * The activity that hosts the export dialog implements this; ExportOkListener casts the activity
 * to it.
 */
package it.valrevan.sstpvpnclient;

import java.util.Calendar;

public interface ExportCallback {
	void onExportRequested(int fragment, int id, Calendar startCal, Calendar endCal);
}

/*
 * Copies the spinner choice into SettingsActivity.dataUnit as 0 or 1, the values that
 * AppPrefs.getDataUnit and formatBytes use. Only the field changes here; nothing is written to
 * preferences.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class DataUnitSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;

	DataUnitSelectListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Position 0 selects unit 0. Every other position, including any added later, maps to unit
		// 1.
		if(position == 0) {
			this.activity.dataUnit = 0;
		} else {
			this.activity.dataUnit = 1;
		}

	}

	/**
	 * With no selection, dataUnit keeps its previous value.
	 */
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}

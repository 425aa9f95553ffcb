/*
 * Spinner listener that applies a newly picked theme by storing the position in the activity and
 * recreating it.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class ThemeSpinnerListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;

	ThemeSpinnerListener(final SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Comparing first means picking the current theme again leaves the activity as is.
		if(this.activity.theme != position) {
			this.activity.theme = position;
			this.activity.recreate();
		}

	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}

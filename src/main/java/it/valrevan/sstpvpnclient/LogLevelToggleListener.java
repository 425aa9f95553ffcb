/*
 * Shows and focuses the log level field of OptionsFragment when the box is checked and hides it
 * when unchecked; loadSettings fills the field with 1 when the option is absent.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class LogLevelToggleListener implements CompoundButton.OnCheckedChangeListener {
final OptionsFragment fragment;
	
	LogLevelToggleListener(OptionsFragment owner) {
		fragment = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.logLevel.setVisibility(View.VISIBLE);
			fragment.logLevel.requestFocus();
		} else
			fragment.logLevel.setVisibility(View.GONE);
	}
}

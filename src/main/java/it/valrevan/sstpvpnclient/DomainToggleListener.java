/*
 * Shows and focuses the domain field of OptionsFragment when the box is checked and hides it when
 * unchecked; hidden text is kept but saveSettings does not write it.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class DomainToggleListener implements CompoundButton.OnCheckedChangeListener {
	final OptionsFragment fragment;
	
	DomainToggleListener(OptionsFragment owner) {
		fragment = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.domain.setVisibility(View.VISIBLE);
			fragment.domain.requestFocus();
		} else
			fragment.domain.setVisibility(View.GONE);
	}
}

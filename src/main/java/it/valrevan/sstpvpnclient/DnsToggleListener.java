/*
 * Shows the DNS server group of OptionsFragment and focuses its first field when the box is
 * checked, and hides the group when it is unchecked.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

class DnsToggleListener implements CompoundButton.OnCheckedChangeListener {
	final OptionsFragment fragment;
	
	DnsToggleListener(OptionsFragment owner) {
		fragment = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.dnsGroup.setVisibility(View.VISIBLE);
			fragment.dns1.requestFocus();
		} else
			fragment.dnsGroup.setVisibility(View.GONE);
	}
}

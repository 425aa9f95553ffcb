/*
 * Asks for confirmation when the box is checked, passing the owning fragment's id and request id
 * 1; OptionsFragment.onConfirmResult handles the answer. Unchecking the box runs no code here.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.ConfirmDialogFragment;

class DontSaveUsageListener implements CompoundButton.OnCheckedChangeListener {
final OptionsFragment fragment;
	
	DontSaveUsageListener(OptionsFragment owner) {
		fragment = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			ConfirmDialogFragment.newInstance(fragment.getId(), 1, fragment.getString(R.string.confirm),
					fragment.getString(R.string.dont_save_usage_data_confirm))
					.show(fragment.getFragmentManager(), "ADF");
	}
}

/*
 * Handles the pause-on-screen-off box. Checking it fills an empty threshold with 0, shows the
 * threshold group and opens a warning dialog. Unchecking it hides the group and keeps its text.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

class PauseOnScreenOffListener implements CompoundButton.OnCheckedChangeListener {
final OptionsFragment fragment;
	
	PauseOnScreenOffListener(OptionsFragment owner) {
		fragment = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    // The 0 gives the visible field and saveSettings a number to start from; a non-empty
		    // value is kept.
		    if (fragment.pauseOnScreenThreshold.getText().toString().isEmpty())
		        fragment.pauseOnScreenThreshold.setText("0");
            fragment.pauseOnScreenOffGroup.setVisibility(View.VISIBLE);
            MessageDialogFragment.newInstance(-1, fragment.getString(R.string.warning),
                fragment.getString(R.string.pause_warning))
                .show(fragment.getFragmentManager(), "MessageDialogFragment");
		} else
			fragment.pauseOnScreenOffGroup.setVisibility(View.GONE);
	}
}

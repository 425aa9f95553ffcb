/*
 * Checked-change listener for VpnListFragment. It finds the profile whose UUID is stored as the
 * button's tag and asks the host activity to connect or disconnect it.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

class ProfileCheckListener implements CompoundButton.OnCheckedChangeListener {

	final VpnListFragment fragment;

	ProfileCheckListener(VpnListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag must hold the UUID string, and the activity must implement
		// ProfileActionListener, or the casts throw.
		String profileUuid = (String) buttonView.getTag();
		SstpProfile profile = SstpProfile.findByUuid(fragment.getActivity(),profileUuid);
		if (isChecked) {
			((ProfileActionListener) fragment.getActivity()).connectProfile(profile);
		} else {
			((ProfileActionListener) fragment.getActivity()).disconnectProfile(profile);
		}
	}
}

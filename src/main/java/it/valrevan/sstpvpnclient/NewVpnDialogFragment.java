/*
 * Builds the new-profile choice from arguments. newInstance packs the ids and the flag into a
 * Bundle, and onCreateDialog reads them back, so they survive the fragment being recreated. The
 * ids are passed back untouched, which lets the receiving activity tell which caller and request
 * an answer belongs to.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.shenlongip.sstp.R;

/**
 * Asks whether a new profile starts empty or as a copy (offered only when profiles exist). The
 * choice goes to the activity as OptionSelectionListener.onOptionSelected with R.id.empty_button
 * or R.id.copy_button.
 */
public class NewVpnDialogFragment extends DialogFragment {
	public static DialogFragment newInstance(int fragmentId, int requestId, boolean hasProfiles) {
		NewVpnDialogFragment dialog = new NewVpnDialogFragment();
		Bundle args = new Bundle();
		args.putInt("fragment_id", fragmentId);
		args.putInt("request_id", requestId);
		args.putBoolean("has_profiles", hasProfiles);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int fragmentId = getArguments().getInt("fragment_id");
		final int requestId = getArguments().getInt("request_id");
		boolean hasProfiles = getArguments().getBoolean("has_profiles");
		// Position matters here: the empty option is always item 0, and copy, when present, is
		// item 1, which the click handler relies on.
		CharSequence[] items = hasProfiles
				? new CharSequence[] { getString(R.string.empty_vpn), getString(R.string.copy_vpn) }
				: new CharSequence[] { getString(R.string.empty_vpn) };
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.new_vpn)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int optionId = which == 0 ? R.id.empty_button : R.id.copy_button;
						((OptionSelectionListener) getActivity()).onOptionSelected(fragmentId, requestId, optionId);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}

package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.shenlongip.sstp.R;

/**
 * Asks whether a new profile starts empty or as a copy of an existing one. The choice goes to the
 * activity's OptionSelectionListener as R.id.empty_button or R.id.copy_button.
 */
public class NewVpnDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static DialogFragment newInstance(int fragmentId, int requestId, boolean hasProfiles) {
        NewVpnDialogFragment fragment = new NewVpnDialogFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentId", fragmentId);
        args.putInt("requestId", requestId);
        args.putBoolean("hasProfiles", hasProfiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getArguments().getBoolean("hasProfiles")
                ? new String[] { getString(R.string.empty_vpn), getString(R.string.copy_vpn) }
                : new String[] { getString(R.string.empty_vpn) };
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.new_vpn).setItems(items, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((OptionSelectionListener) getActivity()).onOptionSelected(getArguments().getInt("fragmentId"),
                getArguments().getInt("requestId"), which == 0 ? R.id.empty_button : R.id.copy_button);
    }
}

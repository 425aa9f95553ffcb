/*
 * Shows a dialog listing all saved profiles so the user can pick one to copy. newInstance stores
 * the caller and request ids in the arguments, and onCreateDialog builds the list from
 * ConfigurationListAdapter. A click handler then reads those ids back, hands the picked profile to
 * the hosting activity and dismisses the dialog.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.shenlongip.sstp.R;

public class CopyVpnDialogFragment extends DialogFragment {

	/**
	 * Kept as a field because CopyVpnItemClickListener reaches the adapter through it.
	 */
	ListView listView;

	public static CopyVpnDialogFragment newInstance(int callerId, int requestId) {
		CopyVpnDialogFragment dlg = new CopyVpnDialogFragment();
		Bundle args = new Bundle();
		// The caller's fragment id is stored under "fragment" and the request id under "id".
		// CopyVpnItemClickListener reads the same keys.
		args.putInt("fragment", callerId);
		args.putInt("id", requestId);
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflated with no parent because the AlertDialog hosts it through setView.
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.vpn_list_dialog, null);
		listView = (ListView) rootView.findViewById(R.id.list);
		
		listView.setAdapter(new ConfigurationListAdapter(getActivity()));
		listView.setOnItemClickListener(new CopyVpnItemClickListener(this));

		builder.setView(rootView);
		builder.setTitle(R.string.copy_from);

		return builder.create();
	}
}

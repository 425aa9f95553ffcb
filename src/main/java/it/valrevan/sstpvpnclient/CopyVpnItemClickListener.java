/*
 * Handles a tap in the copy dialog. It passes the tapped profile, with the caller and request ids
 * from the dialog's arguments, to the hosting activity and then closes the dialog.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class CopyVpnItemClickListener implements AdapterView.OnItemClickListener {
  final CopyVpnDialogFragment dialog;

  CopyVpnItemClickListener(CopyVpnDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The profile comes from the dialog's own adapter, so the position indexes the list that
    // adapter loaded.
    SstpProfile profile = (SstpProfile) dialog.listView.getAdapter().getItem(position);
    int callerId = dialog.getArguments().getInt("fragment");
    int requestId = dialog.getArguments().getInt("id");

    ((VpnSelectionListener) dialog.getActivity()).onItemSelected(callerId, requestId, profile);
    dialog.dismiss();
  }
}

/*
 * Opens the new-profile dialog when the list's add button is tapped, passing whether the list
 * already holds any profiles.
 */
package it.valrevan.sstpvpnclient;

import android.app.DialogFragment;
import android.view.View;

class VpnAddClickListener implements View.OnClickListener {
  final VpnListFragment fragment;

  VpnAddClickListener(VpnListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    DialogFragment dlg = NewVpnDialogFragment.newInstance(fragment.getId(), 0, !fragment.adapter.isEmpty());
    dlg.show(fragment.getFragmentManager(), "NVF");
  }
}

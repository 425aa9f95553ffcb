/*
 * Handles a tap on a profile row. It records the row's uuid as the selection, checks the row on
 * large layouts and asks the host activity to show the profile. Any exception is swallowed, for
 * example when the host is not a ProfileActionListener.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class VpnListItemClickListener implements AdapterView.OnItemClickListener {
  final VpnListFragment fragment;

  VpnListItemClickListener(VpnListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    try {
      SstpProfile profile = fragment.adapter.profileAt(position);
      // A null profile clears the selection but is still passed to showProfile.
      if (profile != null) {
        fragment.selectedId = profile.getUuid();
      } else {
        fragment.selectedId = null;
      }
      if (fragment.largeLayout) {
        fragment.listView.setItemChecked(position, true);
      }
      ((ProfileActionListener) fragment.getActivity()).showProfile(profile);
    } catch (Exception ex) { }
  }
}

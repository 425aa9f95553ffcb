/*
 * Passes the app tapped in the app list dialog, with the dialog's "fragment" and "id" arguments,
 * to the hosting activity, which must implement AppSelectionListener, then closes the dialog.
 */
package it.valrevan.sstpvpnclient;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.AdapterView;

class AppPickerItemClickListener implements AdapterView.OnItemClickListener {
  final AppListDialog owner;

  AppPickerItemClickListener(AppListDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> l, View view, int position, long id) {
    ApplicationInfo app = (ApplicationInfo) owner.listView.getAdapter().getItem(position);
    // Both ids are returned unchanged, letting the activity match the chosen app to the field that
    // asked for it.
    int fragmentId = owner.getArguments().getInt("fragment");
    int elementId = owner.getArguments().getInt("id");
    ((AppSelectionListener) owner.getActivity()).onAppSelected(fragmentId, elementId, app);
    owner.dismiss();
  }
}

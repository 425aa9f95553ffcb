/*
 * Handles OK in the route dialog. applyRoute validates and updates the route. Only on success is
 * the result sent to the host's RouteEditCallback and the dialog dismissed; otherwise the dialog
 * stays open showing the field errors.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

class RouteDialogOkListener implements View.OnClickListener {
	final RouteEditDialogFragment dialog;
	
	RouteDialogOkListener(RouteEditDialogFragment owner) {
		dialog = owner;
	}
	
	@Override
	public void onClick(View v) {
		if (dialog.applyRoute()) {
			int fragmentId = dialog.getArguments().getInt("fragment_id");
			int id = dialog.getArguments().getInt("id");
			((RouteEditCallback)dialog.getActivity()).onRouteEdited(fragmentId, id, dialog.route, dialog.getArguments().getInt("position"));
			dialog.dismiss();
		}
	}
	
}

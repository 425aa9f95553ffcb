/*
 * Works on VpnListFragment's listView and adapter. Checking rows updates the action-mode title and
 * Edit's visibility, and the Delete or Edit action turns checked positions into profiles through
 * adapter.profileAt and passes them to the activity. Both actions end the mode, and any other menu
 * id returns false.
 */
package it.valrevan.sstpvpnclient;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;

/**
 * Drives the contextual action bar for multi-selection in the profile list. Edit stays visible
 * only while at most one row is checked, and rows of the active profile cannot stay checked.
 */
class VpnListMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

	final VpnListFragment fragment;

	VpnListMultiChoiceListener(VpnListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.delete:
			// Deletion is batched: all checked profiles go to deleteProfiles in a single call.
			ArrayList<SstpProfile> selProfiles = new ArrayList<SstpProfile>();
			// The array maps list positions to checked flags and can hold entries that are now
			// false, so each flag is tested before use.
			SparseBooleanArray checkedItems = fragment.listView.getCheckedItemPositions();
			for (int i = 0; i < checkedItems.size(); i++) {
				// keyAt gives the list position, which is also the adapter index passed to
				// profileAt.
				int itemId = checkedItems.keyAt(i);
				if (checkedItems.get(itemId)) {
					selProfiles.add(fragment.adapter.profileAt(itemId));
				}
			}
			((ProfileActionListener) fragment.getActivity()).deleteProfiles(selProfiles);
			// The action bar ends once the chosen profiles have been handed to the hosting
			// activity, which must implement ProfileActionListener.
			mode.finish();
			handled = true;
			break;
		// Edit with no checked row finds nothing and just ends the mode.
		case R.id.edit:
			checkedItems = fragment.listView.getCheckedItemPositions();
			// Takes only the first checked row; the menu hides Edit when more than one row is
			// checked.
			for (int i = 0; i < checkedItems.size(); i++) {
				int itemId = checkedItems.keyAt(i);
				if (checkedItems.get(itemId)) {
					((ProfileActionListener) fragment.getActivity()).editProfile(fragment.adapter
							.profileAt(itemId));
					break;
				}
			}
			mode.finish();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.vpn_list_action, menu);
		// The title is only the checked count, for example "3" with three rows checked.
		mode.setTitle(Integer.toString(fragment.listView.getCheckedItemCount()));
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
		// Edit stays visible for zero or one checked row and is hidden from two upward. Checking a
		// second row hides it, and unchecking back to one shows it again.
		if (fragment.listView.getCheckedItemCount() > 1) {
			mode.getMenu().findItem(R.id.edit).setVisible(false);
		} else {
			mode.getMenu().findItem(R.id.edit).setVisible(true);
		}
		// The active profile cannot stay selected: checking its row unchecks it at once, so it
		// never reaches edit or delete.
		if (checked && SSTPVPNService.isActiveProfile(fragment.adapter.profileAt(position))) {
			fragment.listView.setItemChecked(position, false);
		}
		// The count is read after the forced uncheck, so the title matches the rows that are
		// really selected.
		mode.setTitle(Integer.toString(fragment.listView.getCheckedItemCount()));
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu is not rebuilt here; visibility is changed directly in
		// onItemCheckedStateChanged.
		return false;
	}
};

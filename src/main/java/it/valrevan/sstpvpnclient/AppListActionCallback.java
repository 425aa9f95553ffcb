package it.valrevan.sstpvpnclient;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drives the contextual action bar for multi-selection in the owner's app list. Only delete is
 * handled.
 */
class AppListActionCallback implements AbsListView.MultiChoiceModeListener {

    final AppFilterFragment owner;

    AppListActionCallback(AppFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.delete:
                ArrayList selected = new ArrayList();
                SparseBooleanArray checked = this.owner.appListView.getCheckedItemPositions();
                // The checked array can hold entries whose value is false for items that were
                // unchecked, so only true values count.
                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    if (checked.get(position)) {
                        selected.add(position);
                    }
                }

                // Remove from the highest position down so earlier indexes stay valid
                Collections.sort(selected, Collections.reverseOrder());

                this.owner.removeSelected(selected);

                // Ending the mode clears the selection after removal.
                mode.finish();

                handled = true;
        }
        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.edit_app_filter, menu);
        // The title shows how many items are selected and is refreshed on every check change.
        mode.setTitle(Integer.toString(this.owner.appListView.getCheckedItemCount()));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false means the menu inflated in onCreateActionMode is left as is.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mode.setTitle(Integer.toString(this.owner.appListView.getCheckedItemCount()));
    }
}

/*
 * Drives the contextual action bar that appears when rows of the IPv4 route list are long-pressed.
 * Its title tracks the number of checked rows, and its delete action removes every checked route
 * through the fragment.
 */
package it.valrevan.sstpvpnclient;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;
import java.util.Collections;

class Ipv4RouteMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    final Ipv4RoutesFragment fragment;

    Ipv4RouteMultiChoiceListener(Ipv4RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.delete:
                ArrayList positions = new ArrayList();
                SparseBooleanArray checked = fragment.routeList.getCheckedItemPositions();
                // getCheckedItemPositions can keep entries whose value is false, so only the true
                // entries are collected.
                for (int i = 0; i < checked.size(); i++) {
                    int pos = checked.keyAt(i);
                    if (checked.get(pos))
                        positions.add(pos);
                }
                // Deleting from the highest index down keeps the lower indices valid: with rows 1
                // and 3 checked, removing 1 first would shift the old row 3 to index 2.
                Collections.sort(positions, Collections.reverseOrder());
                fragment.deleteRoutes(positions);
                handled = true;
                // Finishing the mode closes the bar once the rows are gone.
                mode.finish();
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.edit_ipv4_route_list_action, menu);
        mode.setTitle(Integer.toString(fragment.routeList.getCheckedItemCount()));
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mode.setTitle(Integer.toString(fragment.routeList.getCheckedItemCount()));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu never changes after creation.
        return false;
    }
}

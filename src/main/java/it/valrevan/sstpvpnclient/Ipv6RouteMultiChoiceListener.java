/*
 * Runs the contextual action bar for long-press selection on the IPv6 route list. The title shows
 * how many rows are checked, and the delete action gathers the checked positions and has the
 * fragment remove them.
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

class Ipv6RouteMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    final Ipv6RoutesFragment fragment;

    Ipv6RouteMultiChoiceListener(Ipv6RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.delete:
                ArrayList positions = new ArrayList();
                SparseBooleanArray checked = fragment.routeList.getCheckedItemPositions();
                // The sparse array can hold positions whose value is false, so each entry is
                // tested before it is collected.
                for (int i = 0; i < checked.size(); i++) {
                    int pos = checked.keyAt(i);
                    if (checked.get(pos))
                        positions.add(pos);
                }
                // Removing from the highest index down keeps the rest valid: with rows 0 and 2
                // checked, removing 0 first would move the old row 2 to index 1.
                Collections.sort(positions, Collections.reverseOrder());
                fragment.deleteRoutes(positions);
                handled = true;
                // Closing the mode dismisses the bar after the deletion.
                mode.finish();
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.edit_ipv6_route_list_action, menu);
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
        // False because the menu is never changed once created.
        return false;
    }
}

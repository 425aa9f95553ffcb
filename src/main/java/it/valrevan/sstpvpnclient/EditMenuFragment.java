/*
 * Shows the edit screen's menu as a list built from a string array resource and reports each
 * chosen position to the host activity through MenuItemSelectionListener. On large layouts the
 * chosen row also stays highlighted.
 */
package it.valrevan.sstpvpnclient;

import android.app.ListFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import java.util.Arrays;

public class EditMenuFragment extends ListFragment {
    private ArrayAdapter adapter;

    /**
     * With -1 no row is checked, but -1 is still passed to the activity. The activity must
     * implement MenuItemSelectionListener or the cast throws.
     */
    public void selectItem(int position) {
        if (getResources().getBoolean(R.bool.large_layout)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (position != -1)
                getListView().setItemChecked(position, true);
        }
        ((MenuItemSelectionListener) getActivity()).onMenuItemSelected(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is set before the list view exists; ListFragment attaches it once
        // super.onCreateView has built the list.
        adapter = new ArrayAdapter(getActivity(), R.layout.menu_list_item, android.R.id.text1);
        setListAdapter(adapter);
        String[] items = getResources().getStringArray(R.array.edit_menu_items);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            // Drop the last menu item before Lollipop
            items = Arrays.copyOf(items, items.length - 1);
        adapter.addAll(items);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        selectItem(position);
    }
}

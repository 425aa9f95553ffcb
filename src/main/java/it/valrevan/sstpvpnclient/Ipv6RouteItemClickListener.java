/*
 * Opens the edit dialog for the tapped row; the list position doubles as the route index in the
 * adapter's sorted list.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class Ipv6RouteItemClickListener implements AdapterView.OnItemClickListener {
    final Ipv6RoutesFragment fragment;

    Ipv6RouteItemClickListener(Ipv6RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        fragment.showEditDialog(position);
    }
}

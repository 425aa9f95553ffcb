/*
 * Opens the route edit dialog in add mode: position -1 makes the dialog start with no route.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

class Ipv4AddRouteClickListener implements View.OnClickListener {
    final Ipv4RoutesFragment fragment;

    Ipv4AddRouteClickListener(Ipv4RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showEditDialog(-1);
    }
}

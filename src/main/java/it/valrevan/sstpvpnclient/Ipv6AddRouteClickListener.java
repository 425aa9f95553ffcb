/*
 * Opens the IPv6 route edit dialog in add mode; position -1 gives the dialog no route to start
 * from.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

class Ipv6AddRouteClickListener implements View.OnClickListener {
    final Ipv6RoutesFragment fragment;

    Ipv6AddRouteClickListener(Ipv6RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showEditDialog(-1);
    }
}

/*
 * Keeps the row's TextView so a recycled row needs no new findViewById lookup.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TextView;

class Ipv6RouteViewHolder {
    final Ipv6RouteAdapter adapter;
    TextView text;

    Ipv6RouteViewHolder(Ipv6RouteAdapter adapter) {
        this.adapter = adapter;
    }
}

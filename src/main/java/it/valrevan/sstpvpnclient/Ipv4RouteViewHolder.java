/*
 * Holds the row's TextView so recycled rows skip the findViewById lookup.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TextView;

class Ipv4RouteViewHolder {
    final Ipv4RouteAdapter adapter;
    TextView text;

    Ipv4RouteViewHolder(Ipv4RouteAdapter adapter) {
        this.adapter = adapter;
    }
}

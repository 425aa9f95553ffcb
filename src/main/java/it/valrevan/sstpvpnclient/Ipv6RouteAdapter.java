/*
 * Backs the IPv6 route list with an ArrayList of Route objects kept sorted by their natural
 * ordering after each add, update or replace, so every list position is an index into the sorted
 * list. The list is created on first write and is treated as empty while null.
 */
package it.valrevan.sstpvpnclient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Ipv6RouteAdapter extends BaseAdapter {
    final Ipv6RoutesFragment fragment;
    private ArrayList routes;
    private LayoutInflater inflater;

    public Ipv6RouteAdapter(Ipv6RoutesFragment fragment, LayoutInflater inflater) {
        super();
        this.fragment = fragment;
        this.inflater = inflater;
    }

    /**
     * Null for a null list or any position outside the list, such as the -1 that asks for a new
     * route.
     */
    public Route getRoute(int pos) {
        Route route = null;
        if (routes != null && pos >= 0 && routes.size() > pos)
            route = (Route) routes.get(pos);
        return route;
    }

    /**
     * Returns the live list rather than a copy; it is null until the first add, update or replace.
     */
    public List getRoutes() {
        return routes;
    }

    public void setRoute(int pos, Route route) {
        if (routes == null)
            routes = new ArrayList();
        // A position at or past the end is ignored without notifying; after the set, the re-sort
        // may move the route to a different index.
        if (pos < routes.size()) {
            routes.set(pos, route);
            Collections.sort(routes);
            notifyDataSetChanged();
        }
    }

    public void addRoute(Route route) {
        if (routes == null)
            routes = new ArrayList();
        routes.add(route);
        Collections.sort(routes);
        notifyDataSetChanged();
    }

    public void replaceRoutes(List newRoutes) {
        if (routes == null)
            routes = new ArrayList();
        routes.clear();
        routes.addAll(newRoutes);
        Collections.sort(routes);
        notifyDataSetChanged();
    }

    public void removeRoute(int routePos) {
        if (routes != null) {
            routes.remove(routePos);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (routes != null) ? routes.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getRoute(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Ipv6RouteViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.edit_ipv6_routes_list_item, viewGroup, false);
            holder = new Ipv6RouteViewHolder(this);
            holder.text = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        }
        else
            holder = (Ipv6RouteViewHolder) view.getTag();
        // For example, address fd00:: with prefixLength 8 and an empty gateway renders as
        // "fd00::/8"; a gateway adds " via " and its value.
        Route route = getRoute(i);
        String text = route.address + "/" + route.prefixLength;
        if (!route.gateway.isEmpty())
            text += " via " + route.gateway;
        holder.text.setText(text);
        return view;
    }
}

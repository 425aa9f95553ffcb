/*
 * Backs the IPv4 route list with an ArrayList of Route objects that is re-sorted by Route's
 * natural ordering after every add, update or replace, so list positions are indices into the
 * sorted list. The list stays null until the first write, and getCount and getRoute treat null as
 * empty.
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

class Ipv4RouteAdapter extends BaseAdapter {
    final Ipv4RoutesFragment fragment;
    private ArrayList routes;
    private LayoutInflater inflater;

    public Ipv4RouteAdapter(Ipv4RoutesFragment fragment, LayoutInflater inflater) {
        super();
        this.fragment = fragment;
        this.inflater = inflater;
    }

    /**
     * Returns null for a null list or any out-of-range position, including the -1 used to request
     * a new route.
     */
    public Route getRoute(int pos) {
        Route route = null;
        if (routes != null && pos >= 0 && routes.size() > pos)
            route = (Route) routes.get(pos);
        return route;
    }

    /**
     * Returns the adapter's own list rather than a copy, or null if nothing was ever added or
     * loaded.
     */
    public List getRoutes() {
        return routes;
    }

    public void setRoute(int pos, Route route) {
        if (routes == null)
            routes = new ArrayList();
        // A position at or past the end is ignored without notifying; after the set, the re-sort
        // can move the route to another index.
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
        Ipv4RouteViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.edit_ipv4_routes_list_item, viewGroup, false);
            holder = new Ipv4RouteViewHolder(this);
            holder.text = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        }
        else
            holder = (Ipv4RouteViewHolder) view.getTag();
        Route route = getRoute(i);
        String text = route.address + "/" + route.prefixLength;
        if (!route.gateway.isEmpty())
            text += " via " + route.gateway;
        holder.text.setText(text);
        return view;
    }
}

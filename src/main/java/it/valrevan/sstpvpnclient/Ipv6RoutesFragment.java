/*
 * Edits the profile's IPv6 route list, read with getExcludedRoutes and written with
 * setExcludedRoutes on the SstpProfile taken from EditActivity. It follows the IPv4 page's flow:
 * taps and the add button open RouteEditDialogFragment, results come back through onRouteEdited
 * into a sorted adapter, and long-press selection deletes rows.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import it.valrevan.common.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class Ipv6RoutesFragment extends Fragment implements EditPage, RouteEditCallback {
    private SstpProfile settings;
    private boolean active;
    ListView routeList;
    private FloatingActionButton addButton;
    private Ipv6RouteAdapter adapter;

    /**
     * Position -1 yields a null route and an empty dialog. Request id 9 must match onRouteEdited,
     * and the last argument is true here, where the IPv4 page passes false.
     */
    void showEditDialog(int routePos) {
        Route route = adapter.getRoute(routePos);
        RouteEditDialogFragment.newInstance(getId(), 9, route,
                routePos, true).show(getFragmentManager(), "EditConnectionDialogFragment");
    }

    /**
     * Positions arrive sorted high to low, so each index-based removal leaves the remaining ones
     * valid.
     */
    void deleteRoutes(List positions) {
        for (Integer routePos : (List<Integer>) positions)
            adapter.removeRoute(routePos);
    }

    public void loadFromSettings() {
        adapter.replaceRoutes(settings.getExcludedRoutes());
    }

    @Override
    public void onRouteEdited(int callerId, int requestId, Route route, int routePos) {
        // Only results for request id 9 that carry a route are applied. Any other result is dropped.
        if (requestId == 9 && route != null) {
            // -1 marks an add. Any other position replaces that entry, and setRoute ignores a
            // position past the end.
            if (routePos == -1) // Add
                adapter.addRoute(route);
            else // Update
                adapter.setRoute(routePos, route);
        }
    }

    @Override
    public void setActive(boolean value) {
        active = value;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void saveToSettings() {
        settings.setExcludedRoutes(adapter.getRoutes());
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_ipv6_routes_list, container, false);
        settings = ((EditActivity) getActivity()).getConfiguration();
        routeList = (ListView) view.findViewById(R.id.route_list);
        addButton = (FloatingActionButton) view.findViewById(R.id.add_button);
        adapter = new Ipv6RouteAdapter(this, inflater);
        routeList.setAdapter(adapter);
        routeList.setOnItemClickListener(new Ipv6RouteItemClickListener(this));
        routeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        routeList.setMultiChoiceModeListener(new Ipv6RouteMultiChoiceListener(this));
        addButton.setOnClickListener(new Ipv6AddRouteClickListener(this));
        // Called last, once settings and the adapter exist.
        loadFromSettings();
        return view;
    }
}

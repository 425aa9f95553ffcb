/*
 * Edits a profile's IPv4 routing page: two checkboxes map to the presence of keys 34 and 35 in the
 * SstpProfile taken from EditActivity, and a sorted route list is edited through a dialog. Taps
 * and the add button open RouteEditDialogFragment, whose result comes back through onRouteEdited
 * into the adapter, while long-press selection deletes rows. loadFromSettings runs at view
 * creation, and saveToSettings reads the widgets, so it needs onCreateView to have run first.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import it.valrevan.common.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class Ipv4RoutesFragment extends Fragment implements EditPage, RouteEditCallback {
    private SstpProfile settings;
    private boolean active;
    private CheckBox redirectGatewayBox;
    private CheckBox excludeLocalSubnetsBox;
    /**
     * Package-private so Ipv4RouteMultiChoiceListener can read the checked rows.
     */
    ListView routeList;
    private FloatingActionButton addButton;
    private Ipv4RouteAdapter adapter;

    /**
     * A routePos of -1 means add: getRoute returns null for it, so the dialog opens empty. The request
     * id 9 must match the value onRouteEdited checks.
     */
    void showEditDialog(int routePos) {
        Route route = adapter.getRoute(routePos);
        RouteEditDialogFragment.newInstance(getId(), 9, route,
                routePos, false).show(getFragmentManager(), "EditConnectionDialogFragment");
    }

    /**
     * Expects positions in descending order. Each Integer is unboxed into removeRoute(int), so
     * removal is by index and not by object.
     */
    void deleteRoutes(List positions) {
        for (Integer routePos : (List<Integer>) positions)
            adapter.removeRoute(routePos);
    }

    public void loadFromSettings() {
        // Boxes are only ever checked here, never cleared, so the result depends on the freshly
        // inflated boxes starting unchecked.
        if (settings.contains(34))
            redirectGatewayBox.setChecked(true);
        if (settings.contains(35))
            excludeLocalSubnetsBox.setChecked(true);
        adapter.replaceRoutes(settings.getRoutes());
    }

    @Override
    public void onRouteEdited(int callerId, int requestId, Route route, int routePos) {
        // Results for any other request id, or with a null route, are ignored. The position is only
        // valid until the list is sorted again.
        if (requestId == 9 && route != null) {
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
        // Both keys are removed first so an unchecked box leaves its key absent; setEmpty then
        // stores a key only for a checked box.
        settings.remove(34);
        settings.remove(35);
        if (redirectGatewayBox.isChecked())
            settings.setEmpty(34);
        if (excludeLocalSubnetsBox.isChecked())
            settings.setEmpty(35);
        // Hands over the adapter's own list rather than a copy.
        settings.setRoutes(adapter.getRoutes());
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_ipv4_routes_list, container, false);
        settings = ((EditActivity) getActivity()).getConfiguration();
        redirectGatewayBox = (CheckBox) view.findViewById(R.id.redirect_gateway);
        excludeLocalSubnetsBox = (CheckBox) view.findViewById(R.id.exclude_local_subnets);
        routeList = (ListView) view.findViewById(R.id.route_list);
        addButton = (FloatingActionButton) view.findViewById(R.id.add_button);
        adapter = new Ipv4RouteAdapter(this, inflater);
        routeList.setAdapter(adapter);
        routeList.setOnItemClickListener(new Ipv4RouteItemClickListener(this));
        routeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        routeList.setMultiChoiceModeListener(new Ipv4RouteMultiChoiceListener(this));
        addButton.setOnClickListener(new Ipv4AddRouteClickListener(this));
        // Runs last because it needs settings, both boxes and the adapter from the lines above.
        loadFromSettings();
        return view;
    }
}

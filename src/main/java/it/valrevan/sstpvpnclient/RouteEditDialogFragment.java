/*
 * Edits one IPv4 or IPv6 route in a dialog. newInstance packs the ids, route, position and address
 * family into the arguments. onCreateDialog reads them, creates a route when none is given, shows
 * either the mask field or the prefix-bits field, and fills the fields. onStart attaches
 * RouteDialogOkListener to OK, which calls applyRoute, and applyRoute runs validate before
 * writing.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.conn.util.InetAddressUtils;

public class RouteEditDialogFragment extends DialogFragment {
	private TextView destination;
	private View maskGroup;
	private AutoCompleteTextView mask;
	private View bitsGroup;
	private TextView bits;
	private TextView gateway;
	/**
	 * Holds the allowed IPv4 masks from the subnet_masks resource; it feeds the mask dropdown, and
	 * validate accepts only these exact strings.
	 */
	private ArrayList subnetMasks;
	
	/**
	 * Package-private so RouteDialogOkListener can pass it to the callback once applyRoute has
	 * updated it.
	 */
	Route route;
	
	private boolean ipv6;
	
	public static RouteEditDialogFragment newInstance(int fragment, int id, Route route,
			int position, boolean ipv6) {
		RouteEditDialogFragment frag = new RouteEditDialogFragment();
		Bundle args = new Bundle();
		args.putInt("fragment_id", fragment);
		args.putInt("id", id);
		args.putSerializable("route", route);
		args.putInt("position", position);
		args.putBoolean("ipv6", ipv6);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * An IPv4 route with a prefix length of 0 or less leaves the mask field empty.
	 */
	public void populateFields() {
		destination.setText(route.address);
		if (ipv6)
			bits.setText(Integer.toString(route.prefixLength));
		else if (route.prefixLength > 0)
			mask.setText(Route.netmaskFromPrefix(route.prefixLength));		
		gateway.setText(route.gateway);
	}
	
	public boolean validate() {
		boolean valid = true;
		
		// Every field is checked so all errors show at once. A bad destination always takes focus,
		// while later fields take it only if nothing earlier failed.
		String value = destination.getText().toString().trim();
		if (value.isEmpty() || (ipv6 && !InetAddressUtils.isIPv6Address(value)) || (!ipv6 && !InetAddressUtils.isIPv4Address(value))) {
			valid = false;
			if (ipv6)
				destination.setError(getResources().getString(R.string.error_must_be_valid_ipv6));		
			else
				destination.setError(getResources().getString(R.string.error_must_be_valid_ipv4));
			destination.requestFocus();
		}
		
		if (ipv6) {
			int mask = 0;
			try {
				// Unparsable text leaves mask at 0, so abc and 0 both fail the 1 to 128 range, as
				// does 129.
				mask = Integer.parseInt(bits.getText().toString().trim());
			} catch (Exception e) { }
			if (mask < 1 || mask > 128) {
				bits.setError(getResources().getString(R.string.error_out_of_range_field, 1, 128));
				if (valid)
					bits.requestFocus();
				valid = false;
			}
		} else if (!subnetMasks.contains(mask.getText().toString().trim())) {
			mask.setError(getResources().getString(R.string.error_must_be_valid_subnet_mask));
			if (valid)
				mask.requestFocus();
			valid = false;
		}
		
		value = gateway.getText().toString().trim();
		if (!value.isEmpty() && ((ipv6 && !InetAddressUtils.isIPv6Address(value)) || (!ipv6 && !InetAddressUtils.isIPv4Address(value)))) {
			if (ipv6)
				gateway.setError(getResources().getString(R.string.error_must_be_empty_or_valid_ipv6));
			else
				gateway.setError(getResources().getString(R.string.error_must_be_empty_or_valid_ipv4));
			if (valid)
				gateway.requestFocus();
			valid = false;
		}
		
		return valid;		
	}
	
	public boolean applyRoute() {
		boolean ok = false;
		// Nothing is written unless validate passes, so on failure route keeps its previous
		// values. The IPv6 parse cannot throw here because validate already accepted the text as 1
		// to 128.
		if (validate()) {
			route.address = destination.getText().toString().trim();
			if (ipv6)
				route.prefixLength = Integer.parseInt(bits.getText().toString().trim());
			else
				try {
					// If prefixLengthOf throws, prefixLength keeps its previous value and the
					// route is still accepted.
					route.prefixLength = Route.prefixLengthOf(mask.getText().toString().trim());
				} catch (UnknownHostException e) { }
			route.gateway = gateway.getText().toString().trim();
			route.maskAddress();
			ok = true;
		}
		return ok;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_route, null);
		
		// The family is read before route gets its default, because a new IPv6 route starts at
		// prefix length 128.
		ipv6 = getArguments().getBoolean("ipv6", false);
		
		route = (Route)getArguments().getSerializable("route");
		
		if (ipv6)
			builder.setTitle(R.string.edit_ipv6_route);
		else
			builder.setTitle(R.string.edit_ipv4_route);
		
		builder.setView(view);
		
		if (route == null) {
			route = new Route();
			if (ipv6) {
				route.prefixLength = 128;												
			}
		}
						
		destination = (TextView) view.findViewById(R.id.destination);
		maskGroup = view.findViewById(R.id.mask_grp);
		mask = (AutoCompleteTextView) view.findViewById(R.id.mask);		
		bitsGroup = view.findViewById(R.id.bits_grp);
		bits = (TextView) view.findViewById(R.id.bits);
		gateway = (TextView) view.findViewById(R.id.gateway);

		if (ipv6) {
			maskGroup.setVisibility(View.GONE);
			gateway.setHint("optional");
		} else {
			bitsGroup.setVisibility(View.GONE);
			gateway.setHint("vpn_gateway");
		}
			
		subnetMasks = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subnet_masks)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, subnetMasks);
		mask.setAdapter(adapter);
		
		// OK gets no listener here; onStart replaces its click handling so that failed validation
		// does not close the dialog.
		builder.setPositiveButton(R.string.ok, null);		
		builder.setNegativeButton(R.string.cancel, null);
		
		populateFields();	
		destination.requestFocus();		
		return builder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This runs after super.onStart, which shows the dialog, so the OK button exists.
		AlertDialog dialog = (AlertDialog)getDialog();
		Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(new RouteDialogOkListener(this));
	}

}

/*
 * Turns the profiles loaded at construction into list rows, each showing a profile's name and
 * address. A row is inflated once and then reused, with its two text views kept in a holder stored
 * in the view's tag.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.List;

class ConfigurationListAdapter extends BaseAdapter {

	List profiles;
	Context context;

	public ConfigurationListAdapter(Context c) {
		this.context = c;
    // The list is read once here, and no method in this class reloads it. getCount, getItem and
    // getView all index into this list by position.
    this.profiles = SstpProfile.getAll(context);
	}

	public SstpProfile getConfiguration(int i) {
		return (SstpProfile) profiles.get(i);
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int i) {
		return getConfiguration(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the row position, so an id no longer matches its profile if the list changes.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConfigurationViewHolder holder;
		View v;

		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(R.layout.vpn_list_dialog_item,
					parent, false);
			holder = new ConfigurationViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.details = (TextView) v.findViewById(R.id.details1);
			v.setTag(holder);
		} else {
			// A recycled row already carries the holder set in the inflate branch, so the
			// findViewById lookups are skipped.
			v = convertView;
			holder = (ConfigurationViewHolder) v.getTag();
		}
		SstpProfile c = (SstpProfile) profiles.get(position);
		holder.name.setText(c.getName());
		holder.details.setText(c.getAddress());

		return v;
	}

}

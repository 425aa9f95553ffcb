/*
 * Shows the saved profiles in a ListView, with each row giving name, status, address and a
 * start/stop switch. Each call re-reads SstpProfile.getAll, so positions follow that list's
 * current order and no copy is kept. Row state comes from SSTPVPNService's static state. Each
 * switch carries its profile's uuid as a tag, so the one shared listener can tell which profile
 * was toggled.
 */
package it.valrevan.sstpvpnclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.Iterator;
import java.util.List;

public class VpnListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public VpnListAdapter(Context context, LayoutInflater inflater,
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.checkedListener = onCheckedChangeListener;
    }

    /**
     * Linear scan over the current profiles. Returns -1 for a null uuid or when none matches.
     */
    public int positionOf(String uuid) {
        if (uuid != null) {
            List<SstpProfile> configs = SstpProfile.getAll(this.context);
            Iterator<SstpProfile> iter = configs.iterator();
            int index = 0;
            while (iter.hasNext()) {
                SstpProfile sstpProfile = iter.next();
                if (sstpProfile.getUuid().equals(uuid)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    /**
     * Returns null for -1 or an out-of-range position, since the exception is swallowed.
     */
    public SstpProfile profileAt(int position) {
        if (position != -1) {
            try {
                List<SstpProfile> configs = SstpProfile.getAll(context);
                return configs.get(position);
            } catch (Exception ignored) { }
        }
        return null;
    }

    @Override
    public int getCount() {
        return SstpProfile.getAll(this.context).size();
    }

    @Override
    public Object getItem(final int position) {
        return profileAt(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so ids shift when profiles are added or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, final View convertView,
        final ViewGroup viewGroup) {
        final ViewHolder holder;
        SstpProfile profile = profileAt(position);
        View view;
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.vpn_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.name);
            holder.details1View = (TextView)view.findViewById(R.id.details1);
            holder.details2View = (TextView)view.findViewById(R.id.details2);
            holder.toggle = (SwitchCompat)view.findViewById(R.id.start_stop);
            if (holder.toggle != null) {
                // Left unfocusable so the row itself still receives list clicks.
                holder.toggle.setFocusable(false);
                holder.toggle.setOnCheckedChangeListener(this.checkedListener);
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        // Retagged on every bind because a recycled view still carries the previous profile's
        // uuid.
        if (holder.toggle != null) {
            holder.toggle.setTag(profile.getUuid());
        }
        holder.nameView.setText(profile.getName());

        // Used unless this row's profile is the active one.
        String details = String
            .format("(%s)", this.context.getString(R.string.disconnected));
        int state = SSTPVPNService.getState();
        boolean isRunning = SSTPVPNService.isRunning();
        boolean isActiveConfig = SSTPVPNService.isActiveProfile(profile);
        // The active profile's switch is on and enabled, except while disconnecting, when it is
        // off and disabled. Other profiles stay off and are disabled while any VPN runs.
        if (isActiveConfig) {
            details = String
                .format("(%s)", SSTPVPNService.getStatusText(this.context));
            if (holder.toggle != null) {
                if (state == SSTPVPNService.STATE_DISCONNECTING) {
                    holder.toggle.setEnabled(false);
                    // The listener is detached around setChecked so that the programmatic change
                    // does not reach the handler as a user toggle.
                    holder.toggle.setOnCheckedChangeListener(null);
                    holder.toggle.setChecked(false);
                    holder.toggle.setOnCheckedChangeListener(this.checkedListener);
                } else {
                    holder.toggle.setEnabled(true);
                    holder.toggle.setOnCheckedChangeListener(null);
                    holder.toggle.setChecked(true);
                    holder.toggle.setOnCheckedChangeListener(this.checkedListener);
                }
            }
        } else {
            if (holder.toggle != null) {
                if (isRunning) {
                    holder.toggle.setEnabled(false);
                } else {
                    holder.toggle.setEnabled(true);
                }
                // The same detach and reattach keeps the forced off state from firing the
                // listener.
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(false);
                holder.toggle.setOnCheckedChangeListener(this.checkedListener);
            }
        }
        holder.details1View.setText(details);
        holder.details2View.setText(profile.getAddress());
        return view;
    }
}

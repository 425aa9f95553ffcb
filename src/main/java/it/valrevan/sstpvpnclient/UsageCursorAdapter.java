/*
 * Feeds the usage history ListView from a database cursor, one row per session showing start time,
 * duration, data sent and data received. UsageFragment passes each new query result to swapCursor,
 * which closes the previous cursor and re-reads the data unit. clearCursor releases the cursor
 * when the fragment stops or loses its profile. getView positions the cursor and fills row views
 * through a UsageViewHolder kept as the view's tag.
 */
package it.valrevan.sstpvpnclient;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.shenlongip.sstp.R;

class UsageCursorAdapter extends BaseAdapter {
    /**
     * The adapter owns this cursor and closes it on the next swap or clear; null means an empty
     * list.
     */
    private Cursor cursor;
    /**
     * Cached at swap time, so rows use the unit in force when the cursor arrived; refreshTotals
     * swaps again after a unit change, which picks up the new unit.
     */
    private int dataUnit;
    final UsageFragment fragment;

    public UsageCursorAdapter(UsageFragment fragment, Cursor cursor) {
        super();
        this.fragment = fragment;
        this.cursor = cursor;
    }

    public void clearCursor() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
        notifyDataSetChanged();
    }

    /**
     * The old cursor is closed before the new one is stored, so callers must not keep using a
     * cursor they handed over earlier.
     */
    public void swapCursor(Cursor newCursor) {
        clearCursor();
        cursor = newCursor;
        dataUnit = AppPrefs.getDataUnit(fragment.getActivity());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on a cursor being set; without one getCount returns 0, so the list asks for no
        // rows.
        cursor.moveToPosition(position);
        UsageViewHolder holder;
        // The holder is created once per inflated row and stored as its tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.usage_list_item, null);
            holder = new UsageViewHolder(this);
            holder.startTimeView =
                    (TextView) convertView.findViewById(R.id.start_time);
            holder.durationView =
                    (TextView) convertView.findViewById(R.id.duration);
            holder.dataSentView =
                    (TextView) convertView.findViewById(R.id.data_sent);
            holder.dataReceivedView =
                    (TextView) convertView.findViewById(R.id.data_received);
            convertView.setTag(holder);
        } else {
            holder = (UsageViewHolder) convertView.getTag();
        }
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        holder.startTimeView.setText(AppPrefs.formatDateTime(startTime));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        holder.durationView.setText(AppPrefs.formatDuration(duration));
        holder.dataSentView.setText(AppPrefs.formatBytes(cursor.getLong(
                cursor.getColumnIndex("data_sent")), dataUnit));
        holder.dataReceivedView.setText(AppPrefs.formatBytes(cursor.getLong(
                cursor.getColumnIndex("data_received")), dataUnit));
        return convertView;
    }
}

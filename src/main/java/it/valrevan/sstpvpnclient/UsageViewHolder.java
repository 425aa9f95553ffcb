/*
 * Caches the four text views of one inflated usage row, stored as that row's tag for reuse.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TextView;

class UsageViewHolder {
    TextView startTimeView;
    TextView durationView;
    TextView dataSentView;
    TextView dataReceivedView;
    final UsageCursorAdapter adapter;

    UsageViewHolder(UsageCursorAdapter adapter) {
        this.adapter = adapter;
    }
}

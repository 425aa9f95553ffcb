/*
 * Relays spinner selections to UsageFragment, which turns the chosen position into a date range
 * and then rebuilds its history list and totals.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.AdapterView;

class HistoryRangeListener implements AdapterView.OnItemSelectedListener {
    final UsageFragment fragment;

    HistoryRangeListener(UsageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View containerView, int itemPosition, long viewId) {
        fragment.setHistoryRange(itemPosition);
        // The range must be set first, because refreshTotals queries with the startMillis and
        // endMillis it leaves behind.
        fragment.refreshTotals();
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }
}

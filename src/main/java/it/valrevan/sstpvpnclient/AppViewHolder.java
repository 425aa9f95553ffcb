package it.valrevan.sstpvpnclient;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the three child views of one list row. It is stored as the row view's tag.
 */
class AppViewHolder {

    public ImageView icon;
    public TextView label;
    public TextView packageName;
    final AppListAdapter owner;

    AppViewHolder(AppListAdapter owner) {
        this.owner = owner;
    }
}

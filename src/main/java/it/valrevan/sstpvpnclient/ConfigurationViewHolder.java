/*
 * Holds a row's two text views so recycled rows skip lookups.
 */
package it.valrevan.sstpvpnclient;

import android.widget.TextView;

class ConfigurationViewHolder {
	public TextView name;
	public TextView details;
}

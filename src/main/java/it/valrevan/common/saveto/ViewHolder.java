/*
 * Lets FileListAdapter reach a row's TextView through the row's tag.
 */
package it.valrevan.common.saveto;

import android.widget.TextView;

/**
 * Row views of FileListAdapter, kept as the row's tag.
 */
class ViewHolder {

   TextView text;
}

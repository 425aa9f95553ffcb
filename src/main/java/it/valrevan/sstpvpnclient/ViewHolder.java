/*
 * Caches one VPN list row's views so recycled rows skip findViewById.
 */
package it.valrevan.sstpvpnclient;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

class ViewHolder {
    TextView nameView;
    TextView details1View;
    TextView details2View;
    SwitchCompat toggle;
}

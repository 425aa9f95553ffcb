/*
 * Host-activity callback from EditMenuFragment; the position may be -1.
 */
package it.valrevan.sstpvpnclient;

public interface MenuItemSelectionListener {
    void onMenuItemSelected(int position);
}

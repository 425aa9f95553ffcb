/*
 * Receives a profile picked in a dialog, with caller and request ids.
 */
package it.valrevan.sstpvpnclient;

public interface VpnSelectionListener {
	void onItemSelected(int callerId, int requestId, SstpProfile profile);
}

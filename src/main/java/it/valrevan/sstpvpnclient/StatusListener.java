/*
 * Gets status changes with the new state, and counter updates with no value.
 */
package it.valrevan.sstpvpnclient;

public interface StatusListener {
	void onStatusChanged(int status);
	void onCountersChanged();
}

/*
 * Receives the profile to show; tabs not shown get null.
 */
package it.valrevan.sstpvpnclient;

public interface ConfigurationReceiver {
	public void setConfiguration(SstpProfile profile);
}

/*
 * Callback that SstpProfile invokes with a change code and the affected profile, null on reload.
 */
package it.valrevan.sstpvpnclient;

public interface ProfileChangeListener {
	public void onProfileChanged(int changes, SstpProfile profile);
}

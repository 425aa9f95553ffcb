/*
 * Callback contract for NewVpnDialogFragment, which returns callerId and requestId exactly as they
 * were passed to it.
 */
package it.valrevan.sstpvpnclient;

/**
 * Receives the button chosen in NewVpnDialogFragment (R.id.empty_button or R.id.copy_button).
 */
public interface OptionSelectionListener {
	void onOptionSelected(int callerId, int requestId, int optionId);
}

/*
 * Three notifications: onConnecting receives the attempt number, and the licence methods receive
 * an error code.
 */
package it.valrevan.sstpvpnclient;

/**
 * Connection and licence-check results shown by the main activity.
 */
public interface VpnStatusCallback {
	void onConnecting(int attempt);
	void onLicenseCheckError(int errorCode);
	void onLicenseError(int errorCode);
}

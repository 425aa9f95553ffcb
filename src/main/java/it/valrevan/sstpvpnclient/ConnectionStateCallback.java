/*
 * Progress, status and error codes, which ConnectionHelper forwards to its listener.
 */
package it.valrevan.sstpvpnclient;

public interface ConnectionStateCallback {
	void onProgress(int progress);
	void onStatus(int status);
	void onError(int error);
}

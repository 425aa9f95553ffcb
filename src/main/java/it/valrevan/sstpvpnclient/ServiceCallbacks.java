/*
 * Declares status reports, credential requests and tun setup calls made from the client side.
 * openTun is the only method that returns a value, an int handed back to the caller.
 */
package it.valrevan.sstpvpnclient;

/**
 * What SSTPClient reports to, and asks of, the service that runs it.
 */
public interface ServiceCallbacks {
	void protectSocket(int fd);
	void setTunAddress(String address, int prefix);
	void onClientStopped();
	void addTunRoute(String address, int prefix, String gateway, int metric);
	void requestUserAuth();
	void setState(int state);
	void setTunDomain(String value);
	void setTunMtu(int value);
	void onClientStarted();
	void writeLog(String text);
	void addTunDns(String address);
	void requestPassphrase();
	void addTunSearchDomain(String value);
	void closeTun();
	int openTun();
}

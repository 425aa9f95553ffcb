package it.valrevan.sstpvpnclient;

/**
 * What SSTPClient reports to, and asks of, the service that runs it.
 */
public interface ServiceCallbacks {
	void showErrorCode(int code);
	void showMessageWithCode(String address, int prefix);
	void showPrompt();
	void showDetailedMessage(String address, int prefix, String gateway, int metric);
	void hideDialog();
	void setState(int state);
	void setStatus(String value);
	void setProgress(int value);
	void showLog();
	void showUrl(String text);
	void showMessage(String msg);
	void showConnected();
	void showText(String value);
	void disconnect();
	int getState();
}

/*
 * Wraps a connection session for a caller. loadCertificates starts InitTask in the background,
 * which builds the session and reports progress, status and errors back through this object. Each
 * callback is passed on unchanged to the listener given at construction. cancel destroys the
 * session if one exists and clears it.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;

public class ConnectionHelper implements ConnectionStateCallback {
	Context context;
	AccessChecker session;
	private ConnectionStateCallback listener;

	public ConnectionHelper(final Context context, final ConnectionStateCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	public void loadCertificates() {
		(new InitTask(this)).execute(new Void[0]);
	}

	@Override
	public void onProgress(int code) {
		this.listener.onProgress(code);
	}

	@Override
	public void onStatus(int code) {
		this.listener.onStatus(code);
	}

	public void cancel() {
		if(this.session != null) {
			this.session.destroy();
			this.session = null;
		}

	}

	@Override
	public void onError(int code) {
		this.listener.onError(code);
	}
}

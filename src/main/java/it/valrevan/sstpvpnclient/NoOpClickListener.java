/*
 * Dialog click handler that ignores the click.
 */
package it.valrevan.sstpvpnclient;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final UserAuthDialogTask owner;

	NoOpClickListener(final UserAuthDialogTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

/*
 * Carries the caller's fragment and request ids with the chosen ApplicationInfo, like the dialog
 * listeners do.
 */
package it.valrevan.sstpvpnclient;

import android.content.pm.ApplicationInfo;

/**
 * Receives the app picked in AppListDialog.
 */
public interface AppSelectionListener {
	void onAppSelected(int fragmentId, int requestId, ApplicationInfo app);
}

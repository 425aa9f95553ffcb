/*
 * Operations that fragments ask the host activity to perform on profiles: reload, edit, show,
 * refresh, delete, connect and disconnect.
 */
package it.valrevan.sstpvpnclient;

import java.util.ArrayList;

public interface ProfileActionListener {
	void reloadProfiles();
	void editProfile(SstpProfile profile);
	void showProfile(SstpProfile profile);
	void refreshProfile(SstpProfile profile);
	void deleteProfiles(ArrayList<SstpProfile> profiles);
	void connectProfile(SstpProfile profile);
	void disconnectProfile(SstpProfile profile);
}

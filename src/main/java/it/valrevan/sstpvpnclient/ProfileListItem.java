/*
 * An immutable pair: the UUID is read by the click listener to find the profile, and the name is
 * what toString returns.
 */
package it.valrevan.sstpvpnclient;

/**
 * A profile row of the widget configuration lists; ArrayAdapter shows its name.
 */
class ProfileListItem {
	final String uuid;
	private final String name;

	ProfileListItem(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

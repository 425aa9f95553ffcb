/*
 * The host activity implements this to receive the edited route with the ids and list position
 * given to newInstance.
 */
package it.valrevan.sstpvpnclient;

public interface RouteEditCallback {
	void onRouteEdited(int fragment, int id, Route route, int position);
}

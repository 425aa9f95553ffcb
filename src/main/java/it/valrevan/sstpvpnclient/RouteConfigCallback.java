/*
 * Notified by VpnRouteConfig.apply once every setting is on the builder.
 */
package it.valrevan.sstpvpnclient;

public interface RouteConfigCallback {
	void onRoutesBuilt(VpnRouteConfig routeConfig);
}

/*
 * Lets the host activity hear of each connection action before the service is started.
 */
package it.valrevan.sstpvpnclient;

public interface VpnConnectCallbacks {
  void onResumeRequest();
  void onPauseRequest();

  void onPasswordRequest();

  void onConnect();

  void onDisconnect();
}

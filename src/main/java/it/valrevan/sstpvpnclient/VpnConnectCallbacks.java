package it.valrevan.sstpvpnclient;

/**
 * Optional host-activity hooks, each called before the matching command is sent to the service.
 */
public interface VpnConnectCallbacks {
  void onResume2();
  void onPause2();

  void onPasswordRequest();

  void onConnect();

  void onDisconnect();
}

/*
 * Routes the connect screen's two buttons to VpnConnectFragment actions, based on the service's
 * state at the moment of the click. Start/stop connects only when the service is stopped.
 * Pause/resume asks for a password, resumes or pauses.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

import com.shenlongip.sstp.R;

class VpnConnectClickListener implements View.OnClickListener {
  final VpnConnectFragment fragment;

  VpnConnectClickListener(VpnConnectFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_start_stop:
        if (SSTPVPNService.getState() == SSTPVPNService.STATE_STOPPED) {
          fragment.connect();
        } else if (SSTPVPNService.getState() != SSTPVPNService.STATE_STOPPED) {
          fragment.disconnect();
        }
        break;
      case R.id.btn_pause_resume:
        // State 7 waits for a password
        if (SSTPVPNService.getState() == SSTPVPNService.STATE_AUTHENTICATION) {
          fragment.requestPassword();
        } else if (SSTPVPNService.isPaused()) {
          fragment.resume();
        } else {
          fragment.pause();
        }
        break;
    }
  }
}

package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

/**
 * With no notification (option 50) the other notification options have nothing to act on, so
 * their boxes are disabled.
 */
class NotificationOptionListener implements CompoundButton.OnCheckedChangeListener {
    private final NotificationsFragment fragment;

    NotificationOptionListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        CompoundButton[] boxes = { fragment.noNotificationSpeedTimeBox, fragment.vibrateOnPwdRequestBox,
                fragment.soundOnPwdRequestBox, fragment.lightsOnPwdRequestBox, fragment.vibrateOnConnectBox,
                fragment.soundOnConnectBox, fragment.lightsOnConnectBox, fragment.vibrateOnDisconnectBox,
                fragment.soundOnDisconnectBox, fragment.lightsOnDisconnectBox };
        for (CompoundButton box : boxes) {
            box.setEnabled(!checked);
        }
    }
}

/*
 * Reacts to the no-notification-icon checkbox of NotificationsFragment by enabling or disabling
 * ten dependent checkboxes in one pass. Their checked states are left unchanged.
 */
package it.valrevan.sstpvpnclient;

import android.widget.CompoundButton;

/**
 * With "no notification icon" checked no notification is shown, so the other notification boxes
 * are disabled; unchecking enables them again.
 */
class NotificationOptionListener implements CompoundButton.OnCheckedChangeListener {
	final NotificationsFragment owner;

	NotificationOptionListener(NotificationsFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CompoundButton[] boxes = { owner.noNotificationSpeedTimeBox, owner.vibrateOnPwdRequestBox,
				owner.soundOnPwdRequestBox, owner.lightsOnPwdRequestBox, owner.vibrateOnConnectBox,
				owner.soundOnConnectBox, owner.lightsOnConnectBox, owner.vibrateOnDisconnectBox,
				owner.soundOnDisconnectBox, owner.lightsOnDisconnectBox };
		for (CompoundButton box : boxes) {
			// A null field is skipped, so the method still runs when some of the boxes are not
			// bound.
			if (box != null) {
				box.setEnabled(!isChecked);
			}
		}
	}
}

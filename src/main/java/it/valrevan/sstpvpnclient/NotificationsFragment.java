/*
 * Edits a profile's notification options as eleven checkboxes, each mirroring whether one key from
 * 50 to 60 is present in the SstpProfile taken from EditActivity. onCreateView binds and loads the
 * boxes, and saveToSettings writes them back as presence-only keys, so both methods must use the
 * same key for each box. The active flag is only stored for the EditPage contract.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.shenlongip.sstp.R;

public class NotificationsFragment extends Fragment implements EditPage {
    private SstpProfile settings;
    private boolean active;
    private CheckBox noNotificationIconBox;
    CheckBox noNotificationSpeedTimeBox;
    CheckBox vibrateOnPwdRequestBox;
    CheckBox soundOnPwdRequestBox;
    CheckBox lightsOnPwdRequestBox;
    CheckBox vibrateOnConnectBox;
    CheckBox soundOnConnectBox;
    CheckBox lightsOnConnectBox;
    CheckBox vibrateOnDisconnectBox;
    CheckBox soundOnDisconnectBox;
    CheckBox lightsOnDisconnectBox;

    public void loadFromSettings() {
        // Each box is set both ways from key presence, so a reload also clears any box whose key
        // is gone.
        noNotificationIconBox.setChecked(settings.contains(50));
        noNotificationSpeedTimeBox.setChecked(settings.contains(51));
        vibrateOnPwdRequestBox.setChecked(settings.contains(52));
        soundOnPwdRequestBox.setChecked(settings.contains(53));
        lightsOnPwdRequestBox.setChecked(settings.contains(54));
        vibrateOnConnectBox.setChecked(settings.contains(55));
        soundOnConnectBox.setChecked(settings.contains(56));
        lightsOnConnectBox.setChecked(settings.contains(57));
        vibrateOnDisconnectBox.setChecked(settings.contains(58));
        soundOnDisconnectBox.setChecked(settings.contains(59));
        lightsOnDisconnectBox.setChecked(settings.contains(60));
    }

    /**
     * active is private and written only here.
     */
    @Override
    public void setActive(boolean value) {
        active = value;
    }

    @Override
    public boolean isValid() {
        // Always valid, since every combination of boxes can be saved.
        return true;
    }

    public void saveToSettings() {
        // All eleven keys are removed before the checked ones are added back, so an unchecked box
        // always leaves its key absent; setEmpty only marks presence.
        settings.remove(50);
        settings.remove(51);
        settings.remove(52);
        settings.remove(53);
        settings.remove(54);
        settings.remove(55);
        settings.remove(56);
        settings.remove(57);
        settings.remove(58);
        settings.remove(59);
        settings.remove(60);
        // The mapping matches loadFromSettings: the box at index N in field order maps to key 50 +
        // N. For example, vibrateOnConnectBox is at index 5 counting from zero, so it maps to 55.
        if (noNotificationIconBox.isChecked())
            settings.setEmpty(50);
        if (noNotificationSpeedTimeBox.isChecked())
            settings.setEmpty(51);
        if (vibrateOnPwdRequestBox.isChecked())
            settings.setEmpty(52);
        if (soundOnPwdRequestBox.isChecked())
            settings.setEmpty(53);
        if (lightsOnPwdRequestBox.isChecked())
            settings.setEmpty(54);
        if (vibrateOnConnectBox.isChecked())
            settings.setEmpty(55);
        if (soundOnConnectBox.isChecked())
            settings.setEmpty(56);
        if (lightsOnConnectBox.isChecked())
            settings.setEmpty(57);
        if (vibrateOnDisconnectBox.isChecked())
            settings.setEmpty(58);
        if (soundOnDisconnectBox.isChecked())
            settings.setEmpty(59);
        if (lightsOnDisconnectBox.isChecked())
            settings.setEmpty(60);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_notifications, container, false);
        // settings and every box must be bound before loadFromSettings, which uses them all.
        settings = ((EditActivity) getActivity()).getConfiguration();
        noNotificationIconBox = (CheckBox) view.findViewById(R.id.no_notification_icon);
        noNotificationSpeedTimeBox = (CheckBox) view.findViewById(R.id.no_notification_speed_time);
        vibrateOnPwdRequestBox = (CheckBox) view.findViewById(R.id.vibrate_on_pwd_request);
        soundOnPwdRequestBox = (CheckBox) view.findViewById(R.id.sound_on_pwd_request);
        lightsOnPwdRequestBox = (CheckBox) view.findViewById(R.id.lights_on_pwd_request);
        vibrateOnConnectBox = (CheckBox) view.findViewById(R.id.vibrate_on_connect);
        soundOnConnectBox = (CheckBox) view.findViewById(R.id.sound_on_connect);
        lightsOnConnectBox = (CheckBox) view.findViewById(R.id.lights_on_connect);
        vibrateOnDisconnectBox = (CheckBox) view.findViewById(R.id.vibrate_on_disconnect);
        soundOnDisconnectBox = (CheckBox) view.findViewById(R.id.sound_on_disconnect);
        lightsOnDisconnectBox = (CheckBox) view.findViewById(R.id.lights_on_disconnect);
        // Only this box gets a listener, and it is attached before loadFromSettings, so when key
        // 50 is present the setChecked(true) there already fires it.
        noNotificationIconBox.setOnCheckedChangeListener(new NotificationOptionListener(this));
        loadFromSettings();
        return view;
    }
}

package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.shenlongip.sstp.R;

/**
 * Edit page for notification options 50 to 60, one checkbox for each option, in field order.
 */
public class NotificationsFragment extends Fragment implements EditPage {
    private SstpProfile settings;
    private boolean changed;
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

    /**
     * Sets each box both ways, so a box that was checked is cleared when its option is absent.
     */
    public void loadFromSettings() {
        noNotificationIconBox.setChecked(settings.hasOption(50));
        noNotificationSpeedTimeBox.setChecked(settings.hasOption(51));
        vibrateOnPwdRequestBox.setChecked(settings.hasOption(52));
        soundOnPwdRequestBox.setChecked(settings.hasOption(53));
        lightsOnPwdRequestBox.setChecked(settings.hasOption(54));
        vibrateOnConnectBox.setChecked(settings.hasOption(55));
        soundOnConnectBox.setChecked(settings.hasOption(56));
        lightsOnConnectBox.setChecked(settings.hasOption(57));
        vibrateOnDisconnectBox.setChecked(settings.hasOption(58));
        soundOnDisconnectBox.setChecked(settings.hasOption(59));
        lightsOnDisconnectBox.setChecked(settings.hasOption(60));
    }

    /**
     * changed is private and written only here.
     */
    @Override
    public void setChanged(boolean value) {
        changed = value;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * All eleven options are cleared first, so an unchecked box removes its option. The options
     * are then re-added from the boxes, in the same order as loadFromSettings.
     */
    public void saveToSettings() {
        settings.removeOption(50);
        settings.removeOption(51);
        settings.removeOption(52);
        settings.removeOption(53);
        settings.removeOption(54);
        settings.removeOption(55);
        settings.removeOption(56);
        settings.removeOption(57);
        settings.removeOption(58);
        settings.removeOption(59);
        settings.removeOption(60);
        if (noNotificationIconBox.isChecked())
            settings.addOption(50);
        if (noNotificationSpeedTimeBox.isChecked())
            settings.addOption(51);
        if (vibrateOnPwdRequestBox.isChecked())
            settings.addOption(52);
        if (soundOnPwdRequestBox.isChecked())
            settings.addOption(53);
        if (lightsOnPwdRequestBox.isChecked())
            settings.addOption(54);
        if (vibrateOnConnectBox.isChecked())
            settings.addOption(55);
        if (soundOnConnectBox.isChecked())
            settings.addOption(56);
        if (lightsOnConnectBox.isChecked())
            settings.addOption(57);
        if (vibrateOnDisconnectBox.isChecked())
            settings.addOption(58);
        if (soundOnDisconnectBox.isChecked())
            settings.addOption(59);
        if (lightsOnDisconnectBox.isChecked())
            settings.addOption(60);
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_notifications, container, false);
        settings = ((EditActivity) getActivity()).getSettings();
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
        // Only the first box gets a listener. The other boxes are just read on save.
        noNotificationIconBox.setOnCheckedChangeListener(new NotificationOptionListener(this));
        loadFromSettings();
        return view;
    }
}

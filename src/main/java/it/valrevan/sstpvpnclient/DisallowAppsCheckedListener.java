package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

/**
 * Mirror of AllowAppsCheckedListener. One of the two may be checked, or neither.
 */
class DisallowAppsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AppFilterFragment owner;

    DisallowAppsCheckedListener(AppFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Triggers the allow listener with false. It returns early because disallow is already
            // checked.
            this.owner.allowCheckBox.setChecked(false);
            this.owner.appListLabel.setText(R.string.disallowed_apps);
            this.owner.appListGroup.setVisibility(View.VISIBLE);
        } else {
            // Unchecked by the allow listener. The group stays visible for the allowed list.
            if (this.owner.allowCheckBox.isChecked()) {
                return;
            }

            this.owner.appListGroup.setVisibility(View.GONE);
        }
    }
}

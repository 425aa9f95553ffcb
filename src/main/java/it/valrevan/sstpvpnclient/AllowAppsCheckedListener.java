package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

import com.shenlongip.sstp.R;

/**
 * Allow and disallow are mutually exclusive. The app list group is shown while either is checked.
 */
class AllowAppsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final AppFilterFragment owner;

    AllowAppsCheckedListener(AppFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // This fires the disallow listener with false. That listener sees allow already
            // checked and returns, leaving the group visible.
            this.owner.disallowCheckBox.setChecked(false);
            this.owner.appListLabel.setText(R.string.allowed_apps);
            this.owner.appListGroup.setVisibility(View.VISIBLE);
        } else {
            // Unchecked here because disallow was just checked. Hiding the group would undo the
            // other listener.
            if (this.owner.disallowCheckBox.isChecked()) {
                return;
            }

            this.owner.appListGroup.setVisibility(View.GONE);
        }
    }
}

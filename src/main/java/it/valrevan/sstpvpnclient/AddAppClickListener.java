/*
 * Forwards each click to owner.showAppPicker; the clicked view is ignored.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;

/**
 * Opens the app picker from the owner fragment when the add action is clicked.
 */
class AddAppClickListener implements View.OnClickListener {

    final AppFilterFragment owner;

    AddAppClickListener(AppFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.showAppPicker();
    }
}

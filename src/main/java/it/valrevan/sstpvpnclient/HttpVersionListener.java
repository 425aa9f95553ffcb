/*
 * Keeps the httpVersion input of the connection editor in step with a checkbox. The view already
 * exists in the panel, and only its visibility changes.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Checkbox listener that shows the panel's httpVersion view while the box is checked and hides it
 * otherwise.
 */
class HttpVersionListener implements CompoundButton.OnCheckedChangeListener {
    final ConnectionEditFragment panel;

    HttpVersionListener(ConnectionEditFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked){
            // VISIBLE with requestFocus puts the cursor straight into the view that just appeared.
            panel.httpVersion.setVisibility(View.VISIBLE);
            panel.httpVersion.requestFocus();
        }
        else
            panel.httpVersion.setVisibility(View.GONE);
    }
}

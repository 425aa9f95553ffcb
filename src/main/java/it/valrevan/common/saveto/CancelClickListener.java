/*
 * Closes the send-to-SD-card activity when its cancel button is clicked, and saves nothing.
 */
package it.valrevan.common.saveto;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

   final SendToSdCardActivity activity;
   
   CancelClickListener(SendToSdCardActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(View view) {
      activity.finish();
   }
}

/*
 * Builds a one-button AlertDialog. OK goes to onClick and back goes to onCancel, and both call
 * deliver, so the listener hears once per close. newInstance stores fragment id -1, so getListener
 * never searches for a fragment and only an activity can receive the result.
 */
package it.valrevan.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a message with an OK button. Closing it reports onDialogResult(-1, requestId, null) to an
 * activity that implements MessageDialogListener.
 */
public class MessageDialogFragment extends ResultDialogFragment
      implements DialogInterface.OnClickListener {

   public static MessageDialogFragment newInstance(int requestId, String title, String message) {
      MessageDialogFragment fragment = new MessageDialogFragment();
      fragment.setArguments(args(-1, requestId, title, message, null));
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity()).setTitle(getTitle()).setMessage(getMessage())
            .setPositiveButton(android.R.string.ok, this).create();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      deliver();
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      deliver();
   }

   private void deliver() {
      MessageDialogListener listener = getListener(MessageDialogListener.class);
      if (listener != null) {
         // With no listener found, the close goes unreported.
         listener.onDialogResult(getFragmentId(), getRequestId(), getResultTag());
      }
   }
}

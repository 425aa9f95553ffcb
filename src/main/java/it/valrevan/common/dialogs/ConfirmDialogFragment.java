/*
 * Builds a two-button AlertDialog whose buttons both go to onClick, while back or a touch outside
 * goes through onCancel. Both paths end in deliver, which looks up ConfirmDialogListener and
 * passes the ids and tag stored by ResultDialogFragment.args.
 */
package it.valrevan.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/no question. OK reports true and Cancel or back reports false, through
 * ConfirmDialogListener.onConfirmResult with the fragment id, request id and tag given here.
 */
public class ConfirmDialogFragment extends ResultDialogFragment
      implements DialogInterface.OnClickListener {

   public static ConfirmDialogFragment newInstance(int fragmentId, int requestId, String title,
         String message) {
      return newInstance(fragmentId, requestId, title, message, null);
   }

   public static ConfirmDialogFragment newInstance(int fragmentId, int requestId, String title,
         String message, Object tag) {
      ConfirmDialogFragment fragment = new ConfirmDialogFragment();
      fragment.setArguments(args(fragmentId, requestId, title, message, tag));
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity()).setTitle(getTitle()).setMessage(getMessage())
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, this).create();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Any button other than the positive one, which here is only Cancel, counts as false.
      deliver(which == DialogInterface.BUTTON_POSITIVE);
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      // Keeps the DialogFragment cancel handling before false is reported.
      super.onCancel(dialog);
      deliver(false);
   }

   private void deliver(boolean result) {
      // With no listener found, the answer is dropped.
      ConfirmDialogListener listener = getListener(ConfirmDialogListener.class);
      if (listener != null) {
         listener.onConfirmResult(getFragmentId(), getRequestId(), result, getResultTag());
      }
   }
}

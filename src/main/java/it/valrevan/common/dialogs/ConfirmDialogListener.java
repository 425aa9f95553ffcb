/*
 * Looked up on the activity first, then on the fragment with the stored id.
 */
package it.valrevan.common.dialogs;

/**
 * Answer of a ConfirmDialogFragment: true for OK, false for Cancel or back.
 */
public interface ConfirmDialogListener {

   void onConfirmResult(int fragmentId, int requestId, boolean result, Object tag);
}

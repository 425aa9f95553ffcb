/*
 * Holds one callback, found by ResultDialogFragment.getListener on the activity or on the calling
 * fragment.
 */
package it.valrevan.common.dialog;

/**
 * Text entered in an InputDialogFragment and confirmed with OK.
 */
public interface InputDialogListener {

   void onInputResult(int fragmentId, int requestId, String text, Object tag);
}

/*
 * Only activities receive this, because MessageDialogFragment stores no fragment id.
 */
package it.valrevan.common.dialogs;

/**
 * Told when a MessageDialogFragment is closed, by OK or by going back.
 */
public interface MessageDialogListener {

   void onDialogResult(int fragmentId, int requestId, Object tag);
}

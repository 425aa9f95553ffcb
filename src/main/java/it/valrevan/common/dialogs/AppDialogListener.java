/*
 * The receiver is the activity or the fragment with the given id; getListener picks which one gets
 * the result.
 */
package it.valrevan.common.dialogs;

/**
 * The app picked in a SendToDialogFragment, as the component to put in an ACTION_SEND intent.
 */
public interface AppDialogListener {

   void onAppDialogResult(int fragmentId, int requestId, String packageName, String className,
         Object tag);
}

/*
 * Builds a one-line text dialog on top of ResultDialogFragment. newInstance packs the ids, title,
 * label, tag and the required and password flags into the arguments, and onCreateDialog builds the
 * field and the AlertDialog. The fragment itself listens for the OK click, the dialog being shown
 * and every edit. afterTextChanged sets whether OK is enabled after each edit, and once more from
 * onShow, because AlertDialog has no buttons until it is shown. OK hands the text to whatever
 * getListener finds.
 */
package it.valrevan.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import it.valrevan.common.dialogs.ResultDialogFragment;

/**
 * Asks for one line of text under a label. OK reports the text through
 * InputDialogListener.onInputResult with the fragment id, request id and tag given here; Cancel
 * reports nothing. When required, OK stays disabled while the field is empty. A password
 * field hides what is typed.
 */
public class InputDialogFragment extends ResultDialogFragment
      implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, TextWatcher {

   /**
    * Created anew in every onCreateDialog; onShow and onClick read it, so they assume the dialog
    * has already been built.
    */
   private EditText edit;

   public static InputDialogFragment newInstance(int fragmentId, int requestId, String title,
         String label, boolean required) {
      return newInstance(fragmentId, requestId, title, label, required, false, null);
   }

   public static InputDialogFragment newInstance(int fragmentId, int requestId, String title,
         String label, boolean required, boolean password) {
      return newInstance(fragmentId, requestId, title, label, required, password, null);
   }

   /**
    * The label travels as the message argument of ResultDialogFragment.args. The two flags get
    * their own keys, which onCreateDialog and afterTextChanged read back.
    */
   public static InputDialogFragment newInstance(int fragmentId, int requestId, String title,
         String label, boolean required, boolean password, Object tag) {
      InputDialogFragment fragment = new InputDialogFragment();
      Bundle args = args(fragmentId, requestId, title, label, tag);
      args.putBoolean("required", required);
      args.putBoolean("password", password);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      edit = new EditText(getActivity());
      edit.setSingleLine(true);
      // With password set, the password variation is added to the text class, so the field masks
      // what is typed; otherwise the field takes plain text.
      edit.setInputType(getArguments().getBoolean("password")
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT);
      // Registers this fragment so every edit re-runs the OK check in afterTextChanged.
      edit.addTextChangedListener(this);
      FrameLayout frame = new FrameLayout(getActivity());
      // 20 dp in pixels: at density 2.0 this gives 40 px on the sides and 20 px on top.
      int pad = (int) (20 * getResources().getDisplayMetrics().density);
      frame.setPadding(pad, pad / 2, pad, 0);
      frame.addView(edit);
      // Cancel has a null listener, so it only dismisses the dialog and nothing is reported.
      AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getTitle())
            .setMessage(getMessage()).setView(frame)
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null).create();
      // Needed because the positive button exists only once the dialog is shown; onShow then
      // applies the starting enabled state.
      dialog.setOnShowListener(this);
      return dialog;
   }

   @Override
   public void onShow(DialogInterface dialog) {
      // Runs the same check on the current text, so a required field that starts empty shows OK
      // disabled from the start.
      afterTextChanged(edit.getText());
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Null when neither the activity nor the fragment with the stored id implements
      // InputDialogListener; the text is then dropped.
      InputDialogListener listener = getListener(InputDialogListener.class);
      if (listener != null) {
         listener.onInputResult(getFragmentId(), getRequestId(), edit.getText().toString(),
               getResultTag());
      }
   }

   @Override
   public void afterTextChanged(Editable s) {
      // getDialog can be null while the fragment has no dialog, and the button can be null before
      // show; in both cases the state is left untouched.
      AlertDialog dialog = (AlertDialog) getDialog();
      Button ok = (dialog == null) ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      if (ok != null) {
         // Enabled unless the field is required and empty: required with "" gives false, required
         // with "a" gives true, and not required always gives true.
         ok.setEnabled(!getArguments().getBoolean("required") || s.length() > 0);
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}

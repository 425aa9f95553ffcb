/*
 * Builds an app chooser for ACTION_SEND. onCreateDialog asks the package manager for matching
 * activities, sorts them by display name, keeps them in apps and shows them through an adapter
 * that adds each app's icon and label. The position onClick receives indexes that same apps list,
 * so the field and the adapter must hold one list. The chosen component's package and class names
 * go to the listener.
 */
package it.valrevan.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Send-to chooser: lists the activities that take ACTION_SEND for the mime type and reports the
 * picked one through AppDialogListener.onAppDialogResult, with the fragment id, request id and tag
 * given here. Cancelling reports nothing.
 */
public class SendToDialogFragment extends ResultDialogFragment
      implements DialogInterface.OnClickListener {

   /**
    * Filled in onCreateDialog and read in onClick; null until the dialog is built.
    */
   private List<ResolveInfo> apps;

   public static SendToDialogFragment newInstance(int fragmentId, int requestId, String title,
         String mimeType) {
      return newInstance(fragmentId, requestId, title, mimeType, null);
   }

   /** The mime type travels as the message argument. */
   public static SendToDialogFragment newInstance(int fragmentId, int requestId, String title,
         String mimeType, Object tag) {
      SendToDialogFragment fragment = new SendToDialogFragment();
      fragment.setArguments(args(fragmentId, requestId, title, mimeType, tag));
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final PackageManager pm = getActivity().getPackageManager();
      Intent intent = new Intent(Intent.ACTION_SEND);
      // getMessage holds the mime type, for example "text/plain", so only apps that accept that
      // type are listed.
      intent.setType(getMessage());
      apps = pm.queryIntentActivities(intent, 0);
      // Sorts in place, and the adapter is built on this same list, so row positions match what
      // onClick indexes.
      Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
      // 32 dp in pixels, used as icon width and height: at density 1.5 it is 48 px, and the
      // padding, size / 3, is 16 px.
      final int size = (int) (32 * getResources().getDisplayMetrics().density);
      ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(getActivity(),
            android.R.layout.select_dialog_item, android.R.id.text1, apps) {
         @Override
         public View getView(int pos, View view, ViewGroup parent) {
            // The cast relies on the row being a TextView; its text is then replaced by the app's
            // label and the icon is placed to its left.
            TextView text = (TextView) super.getView(pos, view, parent);
            ResolveInfo info = getItem(pos);
            text.setText(info.loadLabel(pm));
            Drawable icon = info.loadIcon(pm);
            // setCompoundDrawables needs explicit bounds; this scales every icon to size by size.
            icon.setBounds(0, 0, size, size);
            text.setCompoundDrawables(icon, null, null, null);
            text.setCompoundDrawablePadding(size / 3);
            return text;
         }
      };
      return new AlertDialog.Builder(getActivity()).setTitle(getTitle())
            .setAdapter(adapter, this)
            .setNegativeButton(android.R.string.cancel, null).create();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // A list click passes the row position; a negative button code or a position out of range
      // returns without reporting.
      if (which < 0 || apps == null || which >= apps.size()) {
         return;
      }
      ResolveInfo info = apps.get(which);
      AppDialogListener listener = getListener(AppDialogListener.class);
      if (listener != null) {
         // activityInfo.name is the class name, which pairs with the package to name the chosen
         // component.
         listener.onAppDialogResult(getFragmentId(), getRequestId(),
               info.activityInfo.packageName, info.activityInfo.name, getResultTag());
      }
   }
}

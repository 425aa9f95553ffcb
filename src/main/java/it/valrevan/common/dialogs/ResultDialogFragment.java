/*
 * Holds the shared plumbing of the result dialogs. Subclasses call args from newInstance, read the
 * stored values back through the getters, and call getListener once they have a result. All values
 * live in the fragment arguments rather than in fields, so a recreated dialog still knows whom to
 * tell.
 */
package it.valrevan.common.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Common base of the dialogs that report a result. The caller's fragment id, the request id and an
 * optional tag (Parcelable or Serializable) are kept in the arguments so they survive a restart.
 * The result goes to the activity when it implements the listener (activities forward by fragment
 * id), otherwise straight to the fragment with that id.
 */
public abstract class ResultDialogFragment extends DialogFragment {

   protected static Bundle args(int fragmentId, int requestId, String title, String message, Object tag) {
      Bundle args = new Bundle();
      args.putInt("fragment_id", fragmentId);
      args.putInt("request_id", requestId);
      args.putString("title", title);
      args.putString("message", message);
      // Parcelable is tried first. A tag that is neither Parcelable nor Serializable is not
      // stored, and getResultTag then returns null.
      if (tag instanceof Parcelable) {
         args.putParcelable("tag", (Parcelable) tag);
      }
      else if (tag instanceof Serializable) {
         args.putSerializable("tag", (Serializable) tag);
      }
      return args;
   }

   protected int getFragmentId() {
      // Gives -1 when no id was stored; getListener treats any id of 0 or less as "no fragment".
      return getArguments().getInt("fragment_id", -1);
   }

   protected int getRequestId() {
      return getArguments().getInt("request_id", -1);
   }

   protected String getTitle() {
      return getArguments().getString("title");
   }

   protected String getMessage() {
      return getArguments().getString("message");
   }

   protected Object getResultTag() {
      return getArguments().get("tag");
   }

   /** The activity or the calling fragment if it implements the listener type, or null. */
   protected <T> T getListener(Class<T> type) {
      Activity activity = getActivity();
      // isInstance is false for null, so with no activity both checks fail and the method returns
      // null.
      if (type.isInstance(activity)) {
         return type.cast(activity);
      }
      if (activity != null && getFragmentId() > 0) {
         // findFragmentById gives null when no fragment has that id, and isInstance then rejects
         // it.
         Fragment fragment = activity.getFragmentManager().findFragmentById(getFragmentId());
         if (type.isInstance(fragment)) {
            return type.cast(fragment);
         }
      }
      return null;
   }
}

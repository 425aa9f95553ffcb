/*
 * Static helpers shared by the credential prompt tasks. canShow gates on the overlay permission;
 * column, field and checkBox build plain views in code without layout files; and show turns the
 * dialog into an overlay window before showing it. canShow has to pass first, otherwise adding the
 * overlay window fails inside show.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Builds the credential prompts the service shows over other apps. Without the overlay
 * permission the system's screen to allow it opens instead, and "pwd_request" asks again.
 */
final class ServiceDialogs {
	private ServiceDialogs() {
	}

	static boolean canShow(Context context) {
		// Before API 23 the overlay permission was granted at install time, so there is no runtime
		// check to make.
		if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
			return true;
		}
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + context.getPackageName()));
		// NEW_TASK is required because the callers pass a service, not an activity, as the
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return false;
	}

	static EditText field(Context context, int hint, boolean password, String text) {
		EditText edit = new EditText(context);
		edit.setHint(hint);
		edit.setSingleLine(true);
		if (password) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		edit.setText(text);
		return edit;
	}

	static CheckBox checkBox(Context context, int label) {
		CheckBox box = new CheckBox(context);
		box.setText(label);
		return box;
	}

	static LinearLayout column(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels: at a density of 2.0 that gives 32 px on the sides and 16 px
		// on top.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		return layout;
	}

	static void show(AlertDialog dialog) {
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		try {
			dialog.show();
		} catch (RuntimeException e) {
			// no window token or no permission: the notification stays as the way back
		}
	}
}

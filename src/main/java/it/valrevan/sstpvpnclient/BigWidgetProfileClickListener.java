/*
 * Runs when a profile row is tapped in AppWidgetBigConfig and reads that activity's adapter and
 * appWidgetId fields directly. The steps run in order: store the uuid under the widget id as
 * decimal text, for example "42", fill the RemoteViews through AppWidgetBig.updateWidget, push
 * them with updateAppWidget, and only then set the result and finish.
 */
package it.valrevan.sstpvpnclient;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.shenlongip.sstp.R;

/**
 * Finishes widget setup. It stores the chosen profile uuid under the widget id, draws the widget,
 * and returns the id.
 */
class BigWidgetProfileClickListener implements AdapterView.OnItemClickListener {
	final AppWidgetBigConfig activity;

	BigWidgetProfileClickListener(final AppWidgetBigConfig activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ProfileListItem item = (ProfileListItem)this.activity.adapter.getItem(position);
		RemoteViews views = new RemoteViews(this.activity.getPackageName(), R.layout.app_widget_big);
		// Looks up the tapped row's profile by uuid; the result goes to updateWidget as is.
		SstpProfile profile = SstpProfile.findByUuid(this.activity, item.uuid);
		// commit() writes synchronously, so the id-to-uuid mapping is stored before the widget is
		// drawn.
		AppPrefs.getPreferences(this.activity).edit().putString(Integer.toString(this.activity.appWidgetId), item.uuid).commit();
		AppWidgetBig.updateWidget(this.activity, this.activity.appWidgetId, views, profile, false);
		AppWidgetManager.getInstance(this.activity).updateAppWidget(this.activity.appWidgetId, views);
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.activity.appWidgetId);
		// The widget host needs RESULT_OK, with the widget id, to keep the new widget.
		this.activity.setResult(Activity.RESULT_OK, result);
		this.activity.finish();
	}
}

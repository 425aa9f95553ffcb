/*
 * Runs when a profile row is chosen in AppWidgetSmallConfig. The row's UUID is looked up as a
 * profile, stored as the widget's mapping and used to render the RemoteViews, which are pushed to
 * the widget manager before the activity closes with the widget id as its result.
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
 * Finishes configuring a small widget. It stores the chosen profile UUID under the widget id,
 * draws the widget and returns RESULT_OK.
 */
class SmallWidgetProfileClickListener implements AdapterView.OnItemClickListener {
    final AppWidgetSmallConfig activity;

    SmallWidgetProfileClickListener(AppWidgetSmallConfig activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View containerView,
                            int itemPosition, long viewId) {
        ProfileListItem entry = (ProfileListItem) activity.adapter.getItem(itemPosition);
        RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.app_widget_small);
        SstpProfile profile = SstpProfile.findByUuid(activity, entry.uuid);
        // The preference key is the widget id as a decimal string. commit writes before returning.
        AppPrefs.getPreferences(activity)
                .edit().putString(Integer.toString(activity.appWidgetId), entry.uuid).commit();
        // The views are filled before updateAppWidget, so the first content the host receives
        // already shows the profile.
        AppWidgetSmall.updateWidget(activity, activity.appWidgetId, views, profile);
        AppWidgetManager.getInstance(activity).updateAppWidget(activity.appWidgetId, views);
        Intent intent = new Intent();
        // The result has to carry the widget id for the host to accept the configuration.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);
        // The result is set before finish, because a result set after finish would not reach the
        // host.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}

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
    final AppWidgetSmallConfig config;

    SmallWidgetProfileClickListener(AppWidgetSmallConfig config) {
        this.config = config;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View containerView,
                            int itemPosition, long viewId) {
        ProfileListItem entry = (ProfileListItem) config.adapter.getItem(itemPosition);
        RemoteViews views = new RemoteViews(config.getPackageName(), R.layout.app_widget_small);
        SstpProfile profile = SstpProfile.findByUuid(config, entry.uuid);
        // The preference key is the widget id as a decimal string. commit writes before returning.
        AppPrefs.getPreferences(config)
                .edit().putString(Integer.toString(config.appWidgetId), entry.uuid).commit();
        AppWidgetSmall.updateWidget(config, config.appWidgetId, views, profile);
        AppWidgetManager.getInstance(config).updateAppWidget(config.appWidgetId, views);
        Intent intent = new Intent();
        // The result has to carry the widget id for the host to accept the configuration.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.appWidgetId);
        config.setResult(Activity.RESULT_OK, intent);
        config.finish();
    }
}

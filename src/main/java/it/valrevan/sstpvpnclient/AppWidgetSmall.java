/*
 * Renders home-screen widgets that each show one stored VPN profile, with its connection status, a
 * start/stop button and a pause/resume button. Each widget id is stored in the app's shared
 * preferences under its decimal string, mapped to a profile UUID. Every update path reads that
 * UUID, looks the profile up, and has updateWidget fill a fresh RemoteViews from the service's
 * static state before handing it to the AppWidgetManager. Taps become PendingIntents: some start
 * SSTPVPNService with an action and the profile as the "configuration" extra, and others open
 * MainActivity or the per-widget config activity. updateAll redraws every placed instance without
 * needing ids from the system.
 */
package it.valrevan.sstpvpnclient;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.shenlongip.sstp.R;

public class AppWidgetSmall extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The system passes only the ids that are due for a refresh, and each one is redrawn from
		// its stored profile mapping.
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
	}

	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		// Removes the id-to-UUID entry of each deleted widget so none stay behind. commit writes
		// synchronously, before the callback returns.
		SharedPreferences preferences = AppPrefs.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		for (int appWidgetId : appWidgetIds)
		    editor.remove(Integer.toString(appWidgetId));
		editor.commit();		
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	private static PendingIntent getConfigIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, AppWidgetSmallConfig.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Request codes put the widget id in the upper bits and a slot in the low two bits, so
		// PendingIntents of different widgets don't replace each other. For widget 5, 5 << 2 gives
		// 20 for main, 21 for config, connect and disconnect, and 22 for pause, resume and
		// password request. Intents that share a code stay separate because they differ in target
		// type (activity or service) or in action. FLAG_UPDATE_CURRENT refreshes the profile extra
		// on an existing PendingIntent.
		return PendingIntent.getActivity(context, appWidgetId << 2 | 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static PendingIntent getMainIntent(Context context, int appWidgetId, SstpProfile config) {
		Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("configuration", config);
    	return PendingIntent.getActivity(context, appWidgetId << 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static PendingIntent getConnectIntent(Context context, int appWidgetId, SstpProfile config) {
    	Intent intent = new Intent(context, SSTPVPNService.class);
    	intent.setAction("connect");
	    intent.putExtra("configuration", config);
	    return PendingIntent.getService(context, appWidgetId << 2 | 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static PendingIntent getDisconnectIntent(Context context, int appWidgetId, SstpProfile config) {
		Intent intent = new Intent(context, SSTPVPNService.class);
		intent.setAction("disconnect");
	    intent.putExtra("configuration", config);
	    return PendingIntent.getService(context, appWidgetId << 2 | 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getPauseIntent(Context context, int appWidgetId, SstpProfile config) {
		Intent intent = new Intent(context, SSTPVPNService.class);
		intent.setAction("pause");
	    intent.putExtra("configuration", config);
	    return PendingIntent.getService(context, appWidgetId << 2 | 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getResumeIntent(Context context, int appWidgetId, SstpProfile config) {
		Intent intent = new Intent(context, SSTPVPNService.class);
		intent.setAction("resume");
	    intent.putExtra("configuration", config);
	    return PendingIntent.getService(context, appWidgetId << 2 | 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getPwdRequestIntent(Context context, int appWidgetId, SstpProfile config) {
		Intent intent = new Intent(context, SSTPVPNService.class);
		intent.setAction("pwd_request");
	    intent.putExtra("configuration", config);
	    return PendingIntent.getService(context, appWidgetId << 2 | 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Fills the given views for one widget, and the caller pushes them. The layout depends on
	 * whether the profile is null, is the service's active profile (then on the paused flag and
	 * the service state), or is idle, possibly while the service runs for another profile.
	 */
	public static void updateWidget(Context context, int appWidgetId, RemoteViews views, SstpProfile config) {
    	int state;
		boolean isActive = SSTPVPNService.isActiveProfile(config);
		Resources res = context.getResources();
		String text;
		
		// A null profile hides start/stop and shows a notice. Only the config tap stays, so the
		// user can pick a profile again.
		if (config == null) {
			views.setInt(R.id.btn_start_stop, "setVisibility", View.GONE);
			views.setTextViewText(R.id.name, "The VPN not exist!");
			views.setOnClickPendingIntent(R.id.config, getConfigIntent(context, appWidgetId));
		} else {
			views.setInt(R.id.btn_start_stop, "setVisibility", View.VISIBLE);
			views.setTextViewText(R.id.name, config.getName());
	        views.setOnClickPendingIntent(R.id.content, getMainIntent(context, appWidgetId, config));
	        views.setOnClickPendingIntent(R.id.config, getConfigIntent(context, appWidgetId));
			// The state-specific buttons and the service's status text apply only when the service
			// reports this profile as the active one.
			if (isActive) {
				state = SSTPVPNService.getState();
				text = SSTPVPNService.getStatusText(context);
				// Paused is checked before the state switch: the second button resumes, and
				// start/stop disconnects.
				if (SSTPVPNService.isPaused()) {
					views.setInt(R.id.btn_pause_resume, "setVisibility", View.VISIBLE);
					views.setInt(R.id.btn_pause_resume, "setImageResource", R.drawable.ic_action_start);
					views.setOnClickPendingIntent(R.id.btn_pause_resume, getResumeIntent(context, appWidgetId, config));
					views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_stop);
					views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
					views.setOnClickPendingIntent(R.id.btn_start_stop, getDisconnectIntent(context, appWidgetId, config));
				} else {
					// The second button starts out visible with the pause icon, and the cases
					// below hide it or change it.
					views.setInt(R.id.btn_pause_resume, "setVisibility", View.VISIBLE);
					views.setInt(R.id.btn_pause_resume, "setImageResource", R.drawable.ic_action_pause);
					switch (state) {
						case SSTPVPNService.STATE_STOPPED:
							views.setInt(R.id.btn_pause_resume, "setVisibility", View.GONE);
							views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_start);
							views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
							views.setOnClickPendingIntent(R.id.btn_start_stop, getConnectIntent(context, appWidgetId, config));
							break;
						// While disconnecting, the stop icon stays but the button is disabled and
						// gets no click intent, so it can't issue another request.
						case SSTPVPNService.STATE_DISCONNECTING:
							views.setInt(R.id.btn_pause_resume, "setVisibility", View.GONE);
							views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_stop);
							views.setBoolean(R.id.btn_start_stop, "setEnabled", false);
							break;
						// During authentication, both the second button and the widget body send
						// pwd_request. This must come after the main intent set on R.id.content
						// above, because the later setOnClickPendingIntent replaces it.
						case SSTPVPNService.STATE_AUTHENTICATION:
							PendingIntent pendingIntent = getPwdRequestIntent(context, appWidgetId, config);
							views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_stop);
							views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
							views.setOnClickPendingIntent(R.id.btn_start_stop, getDisconnectIntent(context, appWidgetId, config));
							views.setInt(R.id.btn_pause_resume, "setVisibility", View.VISIBLE);
							views.setInt(R.id.btn_pause_resume, "setImageResource", R.drawable.ic_action_start);
							views.setOnClickPendingIntent(R.id.btn_pause_resume, pendingIntent);
							views.setOnClickPendingIntent(R.id.content, pendingIntent);
							break;
						// Every other state value offers disconnect on start/stop and pause on the
						// second button.
						default:
							views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_stop);
							views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
							views.setOnClickPendingIntent(R.id.btn_start_stop, getDisconnectIntent(context, appWidgetId, config));
							views.setOnClickPendingIntent(R.id.btn_pause_resume, getPauseIntent(context, appWidgetId, config));
							break;
					}
				}
				views.setTextViewText(R.id.status, text);
			} else {
				// Not the active profile: the second button hides, and the status always reads as
				// disconnected.
				views.setInt(R.id.btn_pause_resume, "setVisibility", View.GONE);
				// If the service is running for some other profile, start is disabled, so this
				// widget can't launch a second connection.
				if (SSTPVPNService.isRunning())
					views.setBoolean(R.id.btn_start_stop, "setEnabled", false);
				else {
					views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
					views.setOnClickPendingIntent(R.id.btn_start_stop, getConnectIntent(context, appWidgetId, config));
				}
				views.setInt(R.id.btn_start_stop, "setImageResource", R.drawable.ic_action_start);
				views.setTextViewText(R.id.status, res.getString(R.string.disconnected));
			}
		}
	}
	
	/**
	 * Redraws every instance of this provider, fetching the ids from the manager itself. Each
	 * instance gets a fresh RemoteViews, so nothing from an earlier state carries over.
	 */
	public static void updateAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, AppWidgetSmall.class);
        SstpProfile config;
		SharedPreferences preferences = AppPrefs.getPreferences(context);
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small);
			// When the stored UUID finds no profile, config is null and updateWidget shows the
			// missing-profile layout.
			config = SstpProfile.findByUuid(context, preferences.getString(Integer.toString(appWidgetId), ""));
			updateWidget(context, appWidgetId, views, config);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Same per-id loop as updateAll, but over the ids the system passed to onUpdate.
	 */
	private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SstpProfile config;
		SharedPreferences preferences = AppPrefs.getPreferences(context);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small);
			config = SstpProfile.findByUuid(context, preferences.getString(Integer.toString(appWidgetId), ""));
			updateWidget(context, appWidgetId, views, config);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

}

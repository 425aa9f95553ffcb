/*
 * Drives the large home-screen widget, which shows one SstpProfile with its status, start/stop and
 * pause/resume buttons, and upload and download rate charts. Each widget id maps to a profile uuid
 * in AppPrefs. updateWidgets (from onUpdate) and the static refresh resolve that profile and pass
 * a fresh RemoteViews to updateWidget. updateWidget reads SSTPVPNService's static state to pick
 * button images, enabled flags and click PendingIntents. The two charts are static DataChart views
 * drawn off screen and copied into every widget as bitmaps.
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

public class AppWidgetBig extends AppWidgetProvider {
   
   /**
    * Off-screen charts shared by all widget instances and created on the first updateWidget call.
    * Both are created in the same block, so a non-null uploadChart means downloadChart exists too.
    */
   private static DataChart uploadChart;
   private static DataChart downloadChart;

   private static PendingIntent configIntent(Context context, int appWidgetId) {
      Intent intent = new Intent(context, AppWidgetBigConfig.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // The request code puts the widget id above two low slot bits. For id 5, main is 20, config
      // 21, connect and disconnect 21, and pause, resume and password request 22.
      int code = (appWidgetId << 2) | 1;
      // FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent but replaces its extras, so
      // the profile passed now is the one delivered.
      return PendingIntent.getActivity(context, code, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private static PendingIntent mainIntent(Context context, int appWidgetId,
         SstpProfile config) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("configuration", config);
      int code = (appWidgetId << 2);
      return PendingIntent.getActivity(context, code, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   /**
    * Fills the given RemoteViews for one widget but does not push them; callers hand them to
    * AppWidgetManager.updateAppWidget. The layout depends on whether config is null and whether it
    * is the service's active profile. Chart data is replaced only when updateCharts is true and
    * the service is running, while the chart bitmaps are attached for every non-null config.
    */
   public static void updateWidget(Context context, int appWidgetId,
         RemoteViews views, SstpProfile config, boolean updateCharts) {
      int state;
      boolean isActiveConfig =
            SSTPVPNService.isActiveProfile(config);
      String status;
      final Resources res = context.getResources();
      // The charts are never attached to a window, so an explicit 350 by 154 layout and the
      // enabled drawing cache are what let getDrawingCache return a bitmap later.
      if (AppWidgetBig.uploadChart == null) {
         AppWidgetBig.uploadChart = new DataChart(context);
         AppWidgetBig.uploadChart.setDrawingCacheEnabled(true);
         AppWidgetBig.uploadChart.layout(0, 0, 350, 154);
         AppWidgetBig.uploadChart.setXText(res.getString(R.string.seconds));
         AppWidgetBig.uploadChart.setYText(res.getString(R.string.upload));
         AppWidgetBig.uploadChart.setData(null, true);
         
         AppWidgetBig.downloadChart = new DataChart(context);
         AppWidgetBig.downloadChart.setDrawingCacheEnabled(true);
         AppWidgetBig.downloadChart.layout(0, 0, 350, 154);
         AppWidgetBig.downloadChart.setXText(res.getString(R.string.seconds));
         AppWidgetBig.downloadChart.setYText(res.getString(R.string.download));
         AppWidgetBig.downloadChart.setData(null, true);
      }
      // findByUuid found no profile for this widget's stored uuid, so only the config link gets a
      // click intent. The pause/resume slot and the status text keep whatever the layout defines.
      if (config == null) {
         views.setInt(R.id.btn_start_stop, "setVisibility", View.GONE);
         views.setTextViewText(R.id.name, "The VPN not exist!");
         views.setOnClickPendingIntent(R.id.config,
               configIntent(context, appWidgetId));
      }
      else {
         views.setInt(R.id.btn_start_stop, "setVisibility", View.VISIBLE);
         views.setTextViewText(R.id.name, config.getName());
         
         // Tapping the content area opens MainActivity with this profile in the 'configuration'
         // extra.
         views.setOnClickPendingIntent(R.id.content,
               mainIntent(context, appWidgetId, config));
         views.setOnClickPendingIntent(R.id.config,
               configIntent(context, appWidgetId));
         // Only the profile the service reports as active shows live state and status text.
         if (isActiveConfig) {
            state = SSTPVPNService.getState();
            status = SSTPVPNService.getStatusText(context);
            // onUpdate passes false, so system-driven updates keep the previous chart data, and
            // refresh(context, true) pulls new samples.
            if (SSTPVPNService.isRunning() && updateCharts) {
               AppWidgetBig.downloadChart.setData(
                     SSTPVPNService.getRxRateSamples(), true);
               AppWidgetBig.uploadChart.setData(
                     SSTPVPNService.getTxRateSamples(), true);
            }
            
            // Paused takes precedence over the state switch, with resume on the pause/resume slot
            // and disconnect on start/stop.
            if (SSTPVPNService.isPaused()) {
               views.setInt(R.id.btn_pause_resume, "setVisibility",
                     View.VISIBLE);
               views.setInt(R.id.btn_pause_resume, "setImageResource",
                     R.drawable.ic_action_start);
               views.setOnClickPendingIntent(R.id.btn_pause_resume,
                     resumeIntent(context, appWidgetId, config));
               views.setInt(R.id.btn_start_stop, "setImageResource",
                     R.drawable.ic_action_stop);
               views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
               views.setOnClickPendingIntent(R.id.btn_start_stop,
                     disconnectIntent(context, appWidgetId, config));
            }
            else {
               // Defaults for the switch below: STATE_AUTHENTICATION swaps in the start image,
               // stopped and disconnecting hide the slot, and every other state keeps the pause
               // image.
               views.setInt(R.id.btn_pause_resume,
                     "setVisibility", View.VISIBLE);
               views.setInt(R.id.btn_pause_resume,
                     "setImageResource", R.drawable.ic_action_pause);
               
               switch(state) {
               // While asking for credentials both the pause/resume slot and the content area send a password
               // request, and start/stop disconnects.
               case SSTPVPNService.STATE_AUTHENTICATION:
                  PendingIntent connect = pwdRequestIntent(context,
                        appWidgetId, config);
                  views.setInt(R.id.btn_pause_resume, "setVisibility",
                        View.VISIBLE);
                  views.setInt(R.id.btn_pause_resume, "setImageResource",
                        R.drawable.ic_action_start);
                  views.setOnClickPendingIntent(R.id.btn_pause_resume, connect);
                  views.setInt(R.id.btn_start_stop, "setImageResource",
                        R.drawable.ic_action_stop);
                  views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
                  views.setOnClickPendingIntent(R.id.btn_start_stop,
                        disconnectIntent(context, appWidgetId, config));
                  views.setOnClickPendingIntent(R.id.content, connect);
                  break;
               // When stopped only connect is offered and both charts are cleared.
               case SSTPVPNService.STATE_STOPPED:
                  views.setInt(R.id.btn_pause_resume,
                        "setVisibility", View.GONE);
                  views.setInt(R.id.btn_start_stop,
                        "setImageResource", R.drawable.ic_action_start);
                  views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
                  views.setOnClickPendingIntent(R.id.btn_start_stop,
                        connectIntent(context, appWidgetId, config));
                  downloadChart.setData(null, true);
                  AppWidgetBig.uploadChart.setData(null, true);
                  break;
               // While disconnecting start/stop shows as stop but is disabled, and no new click intents are
               // set.
               case SSTPVPNService.STATE_DISCONNECTING:
                  views.setInt(R.id.btn_pause_resume,
                        "setVisibility", View.GONE);
                  views.setInt(R.id.btn_start_stop,
                        "setImageResource", R.drawable.ic_action_stop);
                  views.setBoolean(R.id.btn_start_stop, "setEnabled", false);
                  break;
               // Every other state offers disconnect on start/stop and pause on the pause/resume
               // slot.
               default:
                  views.setInt(R.id.btn_start_stop, "setImageResource",
                        R.drawable.ic_action_stop);
                  views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
                  views.setOnClickPendingIntent(R.id.btn_start_stop,
                        disconnectIntent(context, appWidgetId, config));
                  views.setOnClickPendingIntent(R.id.btn_pause_resume,
                        pauseIntent(context, appWidgetId, config));
                  break;
               }
            }
            views.setTextViewText(R.id.status, status);
         }
         else {
            // This profile is not the active one, so its charts are cleared and only connect is
            // offered.
            AppWidgetBig.uploadChart.setData(null, true);
            AppWidgetBig.downloadChart.setData(null, true);
            views.setInt(R.id.btn_pause_resume, "setVisibility",
                  View.GONE);
            // While the service reports it is running, the button is disabled and no click intent
            // is attached.
            if (SSTPVPNService.isRunning()) {
               views.setBoolean(R.id.btn_start_stop, "setEnabled", false);
            }
            else {
               views.setBoolean(R.id.btn_start_stop, "setEnabled", true);
               views.setOnClickPendingIntent(R.id.btn_start_stop,
                     connectIntent(context, appWidgetId, config));
            }
            views.setInt(R.id.btn_start_stop, "setImageResource",
                  R.drawable.ic_action_start);
            views.setTextViewText(R.id.status,
                  res.getString(R.string.disconnected));
         }
         // The bitmaps come from the shared charts' drawing caches, so every big widget shows the
         // same chart images.
         views.setBitmap(R.id.uploadChart, "setImageBitmap",
               AppWidgetBig.uploadChart.getDrawingCache());
         views.setBitmap(R.id.downloadChart, "setImageBitmap",
               AppWidgetBig.downloadChart.getDrawingCache());
      }
   }
   
   /**
    * Each widget gets its own RemoteViews, so no widget takes the actions of the one before.
    */
   private void updateWidgets(Context context, AppWidgetManager appWidgetManager,
         int[] appWidgetIds, boolean updateCharts) {
      String appWidgetProfile;
      int N = appWidgetIds.length;
      // Perform this loop procedure for each App Widget that belongs to this provider
      SharedPreferences prefs = AppPrefs.getPreferences(context);
      SstpProfile config;
      for (int i = 0; i < N; i++) {
         int appWidgetId = appWidgetIds[i];
         RemoteViews views = new RemoteViews(context.getPackageName(),
               R.layout.app_widget_big);
         // The widget id as a decimal string is the preference key for its profile uuid, and
         // onDeleted removes it. A missing key gives an empty string.
         appWidgetProfile = prefs.getString(Integer.toString(appWidgetId), "");
         config = SstpProfile.findByUuid(context, appWidgetProfile);
         AppWidgetBig.updateWidget(context, appWidgetId, views,
               config, updateCharts);
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
   }
   
   /**
    * Runs the same loop as updateWidgets but fetches every id of this provider itself, so callers
    * need no widget ids. Pass true for updateCharts to pull new rate samples.
    */
   public static void refresh(Context context, boolean updateCharts) {
      String appWidgetProfile;
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName thisWidget = new ComponentName(context, AppWidgetBig.class);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
      int N = appWidgetIds.length;
      // Perform this loop procedure for each App Widget that belongs to this provider
      SharedPreferences prefs = AppPrefs.getPreferences(context);
      SstpProfile config;
      for (int i = 0; i < N; i++) {
         int appWidgetId = appWidgetIds[i];
         RemoteViews views = new RemoteViews(context.getPackageName(),
               R.layout.app_widget_big);
         appWidgetProfile = prefs.getString(Integer.toString(appWidgetId), "");
         config = SstpProfile.findByUuid(context, appWidgetProfile);
         AppWidgetBig.updateWidget(context, appWidgetId, views,
               config, updateCharts);
         // Tell the AppWidgetManager to perform an update on the app Widget
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
   }
   
   /**
    * Every service intent follows one pattern: the action names the command and 'configuration'
    * carries the profile.
    */
   private static PendingIntent connectIntent(Context context,
         int appWidgetId, SstpProfile config) {
      Intent intent = new Intent(context, SSTPVPNService.class);
      intent.setAction("connect");
      intent.putExtra("configuration", config);
      // Connect and disconnect share slot 1 with configIntent. A service PendingIntent never
      // matches an activity one, and their actions differ, so all three stay distinct.
      int code = (appWidgetId << 2) | 1;
      return PendingIntent.getService(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private static PendingIntent disconnectIntent(Context context,
         int appWidgetId, SstpProfile config) {
      Intent intent = new Intent(context, SSTPVPNService.class);
      intent.setAction("disconnect");
      intent.putExtra("configuration", config);
      int code = (appWidgetId << 2) | 1;
      return PendingIntent.getService(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private static PendingIntent pauseIntent(Context context,
         int appWidgetId, SstpProfile config) {
      Intent intent = new Intent(context, SSTPVPNService.class);
      intent.setAction("pause");
      intent.putExtra("configuration", config);
      // Pause, resume and password request share slot 2 and are kept apart only by their actions.
      int code = (appWidgetId << 2) | 2;
      return PendingIntent.getService(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private static PendingIntent resumeIntent(Context context,
         int appWidgetId, SstpProfile config) {
      Intent intent = new Intent(context, SSTPVPNService.class);
      intent.setAction("resume");
      intent.putExtra("configuration", config);
      int code = (appWidgetId << 2) | 2;
      return PendingIntent.getService(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   private static PendingIntent pwdRequestIntent(Context context,
         int appWidgetId, SstpProfile config) {
      Intent intent = new Intent(context, SSTPVPNService.class);
      intent.setAction("pwd_request");
      intent.putExtra("configuration", config);
      int code = (appWidgetId << 2) | 2;
      return PendingIntent.getService(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
   }
   
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager,
         int[] appWidgetIds) {
      // The charts are not updated here; see refresh.
      updateWidgets(context, appWidgetManager, appWidgetIds, false);
   }

   @Override
   public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
         int appWidgetId, Bundle newOptions) {
      // noop
   }
   
   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      SharedPreferences prefs = AppPrefs.getPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      // Drops each deleted widget's profile mapping, and commit writes the change synchronously.
      for (int appWidgetId : appWidgetIds) {
         editor.remove(Integer.toString(appWidgetId));
      }
      editor.commit();
   }

   @Override
   public void onEnabled(Context context) {
      // noop
   }
   
   @Override
   public void onDisabled(Context context) {
      // noop
   }
}

/*
 * Lists every saved profile by name so the user can bind one to a big widget. A tap is handed to
 * BigWidgetProfileClickListener, which receives this activity. The widget id being configured is
 * read from the launching intent.
 */
package it.valrevan.sstpvpnclient;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.shenlongip.sstp.R;

public class AppWidgetBigConfig extends AppCompatActivity {

   private ListView listView;
   ArrayAdapter adapter;
   /**
    * Taken from EXTRA_APPWIDGET_ID. It stays 0 when the intent has no extras or no id.
    */
   int appWidgetId;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppPrefs.apply(this);
      setContentView(R.layout.app_widget_big_config);
      listView = (ListView) this.findViewById(R.id.list);
      adapter = new ArrayAdapter<ProfileListItem>(this,
            R.layout.app_widget_config_list_item);
      for (SstpProfile cfg : SstpProfile.getAll(this)) {
         // Each row is built from the profile's uuid and name, in the order getAll returns them.
         adapter.add(new ProfileListItem(cfg.getUuid(), cfg.getName()));
      }
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new BigWidgetProfileClickListener(this));
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
   }
}

/*
 * Lets the user choose which stored VPN profile a small widget shows. It lists every profile by
 * name and hands item clicks to SmallWidgetProfileClickListener, which receives this activity.
 */
package it.valrevan.sstpvpnclient;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.shenlongip.sstp.R;

public class AppWidgetSmallConfig extends android.support.v7.app.AppCompatActivity {

    /**
     * Widget id from the launching intent. It stays 0 if the intent has no extras, and becomes
     * INVALID_APPWIDGET_ID if the extras lack the key.
     */
    int appWidgetId;
    private ListView listView;
    ArrayAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPrefs.apply(this);
        setContentView(R.layout.app_widget_small_config);

        listView = (ListView)findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, R.layout.app_widget_config_list_item);
        // Each row pairs the profile's UUID with its name.
        for (SstpProfile config : SstpProfile.getAll(this))
        	adapter.add(new ProfileListItem(config.getUuid(), config.getName()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SmallWidgetProfileClickListener(this));
	    
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        	appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

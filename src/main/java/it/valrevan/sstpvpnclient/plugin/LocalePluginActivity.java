/*
 * Base class for the plugin editor screens. It titles the screen after the calling app, puts a
 * subtitle and the caller's icon in the action bar, and adds confirm and cancel menu entries.
 * Cancel sets a flag before finishing; subclasses read it through isCancelled in their finish
 * override to decide whether to return a result. Confirm and home finish with the flag still
 * false.
 */
package it.valrevan.sstpvpnclient.plugin;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.shenlongip.sstp.R;

import plugin.locale.ui.PluginTitle;

public abstract class LocalePluginActivity extends AppCompatActivity {

    private boolean cancelled = false;

    @TargetApi(11)
    private void setCallerTitle() {
        CharSequence callerLabel = null;

        try {
            // Looks up the caller's label; if the package can't be found, the exception is ignored
            // and the activity keeps its default title.
            callerLabel = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(
                            getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (callerLabel != null)
            setTitle(callerLabel);
    }

    @TargetApi(11)
    private void applySubtitle() {
        getSupportActionBar().setSubtitle(PluginTitle.build(getApplicationContext(), getIntent(), getString(R.string.app_name)));
    }

    @TargetApi(14)
    private void applyHomeIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // If the calling package can't be found, the action bar keeps its default icon.
            getSupportActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
        }
        catch (PackageManager.NameNotFoundException ex) {

        }
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 11 the combined plugin title becomes the window title; from API 11 the
        // caller's label is used instead and the plugin title goes into the subtitle set in
        // onCreateOptionsMenu.
        if (Build.VERSION.SDK_INT >= 11)
            setCallerTitle();
        else
            setTitle(PluginTitle.build(getApplicationContext(), getIntent(), getString(R.string.app_name)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.locale_plugin, menu);

        if (Build.VERSION.SDK_INT >= 11)
            applySubtitle();

        if (Build.VERSION.SDK_INT >= 14)
            applyHomeIcon();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (android.R.id.home == id)
            finish();
        else if (R.id.cancel == id) {
            cancelled = true;
            finish();
        }
        else if (R.id.confirm == id)
            finish();
        else
            return super.onOptionsItemSelected(item);

        // Returning true marks home, cancel and confirm as handled.
        return true;
    }

}

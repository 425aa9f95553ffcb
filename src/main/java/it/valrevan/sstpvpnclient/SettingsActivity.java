package it.valrevan.sstpvpnclient;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.shenlongip.sstp.R;

public class SettingsActivity
    extends AppCompatActivity {

    private Spinner fontSizeSpinner;
    private Spinner dataUnitSpinner;
    int dataUnit = 0;
    int theme = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the saved preferences. A recreated activity restores the unconfirmed
        // choices from the bundle instead.
        if (savedInstanceState == null) {
            String themeString = AppPrefs.getPreferences(this).getString("theme", "small");

            // Maps the stored name to spinner index 0 to 2. An unknown name leaves theme at 0.
            if (themeString.equals("small")) {
            this.theme = 0;
            } else if (themeString.equals("medium")) {
            this.theme = 1;
            } else if (themeString.equals("large")) {
            this.theme = 2;
            }

            this.dataUnit = AppPrefs.getDataUnit(this);
        } else {
            this.theme = savedInstanceState.getInt("current_theme", 0);
            this.dataUnit = savedInstanceState.getInt("current_unit", 0);
        }
        // setTheme has to run before setContentView, or the layout inflates with the default
        // style.
        if (this.theme == 0) {
            this.setTheme(R.style.AppTheme_Small);
        } else if (this.theme == 1) {
            this.setTheme(R.style.AppTheme_Medium);
        } else if (this.theme == 2) {
            this.setTheme(R.style.AppTheme_Large);
        }

        this.setContentView(R.layout.settings);
        this.fontSizeSpinner = (Spinner) findViewById(R.id.font_size);
        // Spinner position and theme index must stay in the same 0 to 2 order as the three style
        // names.
        this.fontSizeSpinner.setSelection(this.theme);
        this.fontSizeSpinner.setOnItemSelectedListener(new ThemeSpinnerListener(this));

        this.dataUnitSpinner = (Spinner) findViewById(R.id.data_unit);
        // dataUnit is used directly as the spinner position, so its entries must follow the order
        // of the stored unit values.
        this.dataUnitSpinner.setSelection(this.dataUnit);
        this.dataUnitSpinner.setOnItemSelectedListener(new DataUnitSelectListener((this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the confirm item saves. Any other item, including up/home, finishes with
        // RESULT_CANCELED and discards the changes.
        if (item.getItemId() == R.id.confirm) {
            SharedPreferences.Editor editor = AppPrefs.getPreferences(this).edit();
            // A theme index outside 0 to 2 writes no theme key, so the previous value stays.
            if (this.theme == 0) {
                editor.putString("theme", "small");
            } else if (this.theme == 1) {
                editor.putString("theme", "medium");
            } else if (this.theme == 2) {
                editor.putString("theme", "large");
            }
            editor.apply();

            AppPrefs.setDataUnit(this, this.dataUnit);

            this.setResult(RESULT_OK);
        } else {
            this.setResult(RESULT_CANCELED);
        }

        this.finish();
        return true;
    }

    /**
     * Keeps the unsaved selections across recreation, for example on rotation; onCreate reads them
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_theme", this.theme);
        outState.putInt("current_unit", this.dataUnit);
    }
}

/*
 * Reads and parses the file URI from the activity's intent off the main thread. Back on the main
 * thread, it then either shows one import error dialog or saves each parsed profile in order.
 */
package it.valrevan.sstpvpnclient;

import android.os.AsyncTask;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;

import java.io.InputStream;

/**
 * Imports the profiles of the XML file MainActivity was opened with (ACTION_VIEW) and saves them.
 */
class ProfileLoadTask extends AsyncTask<Void, Void, SstpProfile[]> {
    private final MainActivity activity;

    ProfileLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected SstpProfile[] doInBackground(Void... params) {
        // Try-with-resources closes the stream on every path. Any exception, whether from opening
        // or from parsing, becomes null, which onPostExecute treats as a failure.
        try (InputStream input = activity.getContentResolver().openInputStream(activity.getIntent().getData())) {
            return SstpProfile.parseXml(activity, input);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SstpProfile[] profiles) {
        if (profiles == null) {
            MessageDialogFragment.newInstance(-1, activity.getString(R.string.error),
                    activity.getString(R.string.error_cant_import)).show(activity.getFragmentManager(), "MDF");
            return;
        }
        for (SstpProfile profile : profiles) {
            profile.save(activity);
        }
    }
}

/*
 * Shows usage for the selected VPN profile: live figures for the current connection, and below
 * them per-session history and totals from UsageStatsDatabase for a day range picked in a spinner.
 * onCreateView builds the views, adapter and database helper; onStart turns the spinner position
 * into startMillis and endMillis. setConfiguration opens the database, registers a local broadcast
 * receiver and refreshes, while onStop or a null profile undoes that setup. Status and counter
 * broadcasts rerun refreshStatus, and status changes for the active profile also rerun
 * refreshTotals. The export menu item leads to onExportRequested, which writes a CSV to the cache
 * and offers it through a send-to dialog.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.shenlongip.sstp.R;

import it.valrevan.common.saveto.SendToSdCardActivity;
import it.valrevan.common.dialogs.AppDialogListener;
import it.valrevan.common.dialogs.SendToDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UsageFragment extends Fragment implements AppDialogListener,
        ExportCallback, StatusListener, ConfigurationReceiver {
    private TextView startTimeView;
    private TextView durationView;
    private TextView dataSentView;
    private TextView dataReceivedView;
    private Spinner historyRangeSpinner;
    private TextView totalDurationView;
    private TextView totalDataSentView;
    private TextView totalDataReceivedView;
    private ListView detailList;
    /**
     * Null until setConfiguration supplies a profile; refreshTotals, the menu and the unit items
     * skip their work while it is null.
     */
    private SstpProfile profile;
    private StatusReceiver statusReceiver;
    private UsageStatsDatabase usageDatabase;
    /**
     * Bounds of the history range in epoch milliseconds; only setHistoryRange sets them, and
     * refreshTotals and the export dialog read them.
     */
    private long startMillis;
    private long endMillis;
    /**
     * Highest detail row count seen so far; the list scrolls to the top only when a refresh
     * returns more rows than this.
     */
    private int lastRowCount;
    private UsageCursorAdapter historyAdapter;

    /**
     * Rebuilds the history list and totals for the current profile and range. The detail cursor
     * goes to the adapter, which closes it on the next swap or clear, while the summary cursor is
     * read once and closed here. The database must be open, which setConfiguration ensures before
     * calling this.
     */
    final void refreshTotals() {
        if (profile != null) {
            Cursor detailCursor = usageDatabase.queryUsage(
                    profile.getUuid(), startMillis, endMillis);
            historyAdapter.swapCursor(detailCursor);
            // Example: with lastRowCount 3, a refresh returning 4 rows scrolls to row 0 and stores
            // 4; a refresh returning 2 rows scrolls nothing and keeps 3.
            if (detailCursor.getCount() > lastRowCount) {
                detailList.smoothScrollToPosition(0);
                lastRowCount = detailCursor.getCount();
            }
            Cursor totalCursor = usageDatabase.querySummary(
                    profile.getUuid(), startMillis, endMillis);
            // The summary result is read as a single row holding duration, data_sent and
            // data_received columns.
            totalCursor.moveToFirst();
            long totalDuration = totalCursor.getLong(
                    totalCursor.getColumnIndex("duration"));
            totalDurationView.setText(AppPrefs.formatDuration(totalDuration));
            // The unit is re-read on each call, so a change made from the menu shows at once.
            int dataUnit = AppPrefs.getDataUnit(getActivity());
            long totalDataSent = totalCursor.getLong(
                    totalCursor.getColumnIndex("data_sent"));
            totalDataSentView.setText(AppPrefs.formatBytes(totalDataSent, dataUnit));
            long totalDataReceived = totalCursor.getLong(
                    totalCursor.getColumnIndex("data_received"));
            totalDataReceivedView.setText(AppPrefs.formatBytes(totalDataReceived, dataUnit));
            totalCursor.close();
        }
    }

    // Position 0 is today, 1 yesterday, 2-4 the last 7, 14 and 30 days up to today.
    final void setHistoryRange(int itemPosition) {
        // The start is today's local midnight; calendar2 copies it and moves to 23:59:59 of the
        // same day, keeping the millisecond field at 0.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(calendar.getTimeInMillis());
        calendar2.set(Calendar.HOUR_OF_DAY, 23);
        calendar2.set(Calendar.MINUTE, 59);
        calendar2.set(Calendar.SECOND, 59);
        // Position 0, and any position not matched below, keeps today's bounds. Example: position
        // 2 moves only the start back seven days, so the range runs from midnight a week ago
        // through 23:59:59 today; position 1 shifts both ends, giving all of yesterday.
        switch (itemPosition) {
            case 1: {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar2.add(Calendar.DAY_OF_YEAR, -1);
                break;
            }
            case 2: {
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            }
            case 3: {
                calendar.add(Calendar.DAY_OF_YEAR, -14);
                break;
            }
            case 4: {
                calendar.add(Calendar.DAY_OF_YEAR, -30);
                break;
            }
        }
        startMillis = calendar.getTimeInMillis();
        endMillis = calendar2.getTimeInMillis();
    }

    /**
     * Shows live figures only while the service reports a connect time above 0 and this profile is
     * the active one. Duration is wall-clock time since the connect, so a connect made 125000 ms
     * ago shows 125000 ms. Otherwise it shows the disconnected text with zero duration and zero
     * bytes.
     */
    private void refreshStatus() {
        long connectTime = SSTPVPNService.getConnectTime();
        int dataUnit = AppPrefs.getDataUnit(getActivity());
        if (connectTime > 0 && SSTPVPNService.isActiveProfile(profile)) {
            startTimeView.setText(AppPrefs.formatDateTime(connectTime));
            durationView.setText(AppPrefs.formatDuration(
                    System.currentTimeMillis() - connectTime));
            dataSentView.setText(
                    AppPrefs.formatBytes(SSTPVPNService.getTxBytes(), dataUnit));
            dataReceivedView.setText(
                    AppPrefs.formatBytes(SSTPVPNService.getRxBytes(), dataUnit));
        } else {
            startTimeView.setText(getText(R.string.disconnected));
            durationView.setText(AppPrefs.formatDuration(0));
            dataSentView.setText(AppPrefs.formatBytes(0, dataUnit));
            dataReceivedView.setText(AppPrefs.formatBytes(0, dataUnit));
        }
    }

    @Override
    public void onCountersChanged() {
        // Counter broadcasts touch only the live figures, not the history or totals.
        refreshStatus();
    }

    @Override
    public void onStatusChanged(int status) {
        refreshStatus();
        // History and totals are rebuilt only for status changes while this profile is the one in
        // use.
        if (SSTPVPNService.isActiveProfile(profile)) {
            refreshTotals();
        }
    }

    @Override
    public void onAppDialogResult(int fragmentId, int requestCode,
                               String packageName, String className, Object callbackData) {
        // callbackData is cast to a Uri, the type onExportRequested hands to the send-to dialog; a
        // wrong type or a failing startActivity ends in a toast showing the exception text.
        try {
            Uri uri = (Uri) callbackData;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName(packageName, className);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the chosen app read access to the content Uri.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Only the app's own SD card target is given the current theme.
            if (SendToSdCardActivity.class.getName().equals(className)) {
                intent.putExtra("theme", AppPrefs.getTheme(getActivity()));
            }
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the sessions between calendarFrom and calendarTo to cache/csv/<profile
     * name>_usage_statistics.csv, then offers the file through a send-to dialog. On any failure it
     * closes the writer if it was opened and shows the exception in a toast.
     */
    @Override
    public void onExportRequested(int fragmentId, int requestCode, Calendar calendarFrom, Calendar calendarTo) {
        PrintStream writer = null;
        try {
            String filename = profile.getName() + "_usage_statistics.csv";
            File cachePath = new File(getActivity().getCacheDir(), "csv");
            // The csv folder is created if needed; FileOutputStream replaces any earlier file of
            // the same name on each export.
            cachePath.mkdirs();
            AppPrefs.ensureDirectory(cachePath);
            File fileCsv = new File(cachePath, filename);
            writer = new PrintStream(new FileOutputStream(fileCsv));
            writer.printf("%s,%s,%s,%s\n",
                    "CONNECTION_START_TIME",
                    "TOTAL_CONNECTION_SECONDS",
                    "TOTAL_BYTES_SENT",
                    "TOTAL_BYTES_RECEIVED");
            Cursor cursor = usageDatabase.queryUsage(profile.getUuid(),
                    calendarFrom.getTimeInMillis(), calendarTo.getTimeInMillis());
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // Each session becomes one row: start time with zone offset, duration in whole
            // seconds, and raw byte counts whatever the display unit. Example: a duration of 90500
            // ms is written as 90.
            while (cursor.moveToNext()) {
                writer.printf("%s,%d,%d,%d\n",
                        df.format(cursor.getLong(cursor.getColumnIndex("start_time"))),
                        cursor.getLong(cursor.getColumnIndex("duration")) / 1000,
                        cursor.getLong(cursor.getColumnIndex("data_sent")),
                        cursor.getLong(cursor.getColumnIndex("data_received")));
            }
            cursor.close();
            writer.close();
            // The file is shared through the app's file provider.
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(getActivity().getPackageName() + ".fileprovider")
                    .appendPath("csv").appendPath(filename).build();
            SendToDialogFragment sendToFragment = SendToDialogFragment.newInstance(this.getId(), 0,
                    getString(R.string.export_usage_statistics), "text/plain", uri);
            sendToFragment.show(getFragmentManager(), "STDF");
        } catch (Exception e) {
            if (writer != null) {
                writer.close();
            }
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setConfiguration(SstpProfile profile) {
        this.profile = profile;
        if (this.profile == null) {
            if (statusReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
            historyAdapter.clearCursor();
            usageDatabase.close();
        } else {
            // The null check stops repeated calls from registering a second receiver.
            if (statusReceiver == null) {
                statusReceiver = new StatusReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.status");
                filter.addAction("it.valrevan.sstpvpnclient.SSTPVPNService.counters");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
            }
            // Must come before refreshTotals, which queries the database.
            usageDatabase.open();
            refreshStatus();
            refreshTotals();
        }
        // Runs in both branches, so the live figures follow the service's current state.
        onStatusChanged(SSTPVPNService.getState());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (profile != null) {
            menuInflater.inflate(R.menu.vpn_usage, menu);
            if (profile.contains(33)) {
                menu.findItem(R.id.export_usage_statistics).setEnabled(false);
            }
            if (AppPrefs.getDataUnit(getActivity()) == 0) {
                menu.findItem(R.id.show_as_bytes).setChecked(true);
            } else {
                menu.findItem(R.id.show_as_bits).setChecked(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup containerView, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, containerView, savedInstanceState);
        setHasOptionsMenu(true);
        View contentView = layoutInflater.inflate(R.layout.vpn_usage, containerView, false);
        startTimeView = (TextView) contentView.findViewById(R.id.start_time);
        durationView = (TextView) contentView.findViewById(R.id.duration);
        dataSentView = (TextView) contentView.findViewById(R.id.data_sent);
        dataReceivedView = (TextView) contentView.findViewById(R.id.data_received);
        historyRangeSpinner = (Spinner) contentView.findViewById(R.id.history_range);
        totalDurationView = (TextView) contentView.findViewById(R.id.total_duration);
        totalDataSentView = (TextView) contentView.findViewById(R.id.total_data_sent);
        totalDataReceivedView = (TextView) contentView.findViewById(R.id.total_data_received);
        detailList = (ListView) contentView.findViewById(R.id.detail_list);
        historyAdapter = new UsageCursorAdapter(this, null);
        detailList.setAdapter(historyAdapter);
        usageDatabase = new UsageStatsDatabase(getActivity());
        // The listener sets the range and refreshes the totals whenever the spinner selection
        // changes.
        historyRangeSpinner.setOnItemSelectedListener(new HistoryRangeListener(this));
        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.show_as_bytes: {
                if (profile == null) {
                    return false;
                }
                menuItem.setChecked(true);
                AppPrefs.setDataUnit(getActivity(), 0);
                refreshStatus();
                refreshTotals();
                return true;
            }

            case R.id.show_as_bits: {
                if (profile == null) {
                    return false;
                }
                menuItem.setChecked(true);
                AppPrefs.setDataUnit(getActivity(), 1);
                refreshStatus();
                refreshTotals();
                return true;
            }

            case R.id.export_usage_statistics: {
                ExportUsageStatisticsDialogFragment.newInstance(getId(), 0,
                        startMillis, endMillis).show(getFragmentManager(), "EUSDF");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputes the range from the spinner on every start, so the bounds are based on the
        // current day rather than the day they were first computed; it does not refresh the totals
        // itself.
        setHistoryRange(historyRangeSpinner.getSelectedItemPosition());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        historyAdapter.clearCursor();
        usageDatabase.close();
    }
}

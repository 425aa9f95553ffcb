/*
 * Stores one row per VPN session in usage_statistics through UsageStatsDbHelper and reads it back
 * as rows or sums. The database field stays null until open, so every other method except close
 * needs open first. close releases it and clears the field so open can reopen.
 */
package it.valrevan.sstpvpnclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

public class UsageStatsDatabase {

    private SQLiteDatabase database;
    private UsageStatsDbHelper helper;

    public UsageStatsDatabase(Context context) {
        helper = new UsageStatsDbHelper(context);
    }

    public Cursor queryUsage(String uuid, long startTime, long endTime) {
        String[] colNames = {"start_time", "duration", "data_sent", "data_received"};
        // Both time bounds are inclusive and are joined in as numbers. Only vpn_id is a bound
        // parameter. Rows come back newest first.
        String where = "vpn_id = ? AND start_time >= " + startTime + " AND start_time <= " + endTime;

        return database.query("usage_statistics", colNames, where, new String[]{String.valueOf(uuid)}, null, null, "start_time DESC");
    }

    public void open() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    public void deleteForVpn(String uuid) {
        String where = "vpn_id = ?";
        // Removes every session row for the VPN, whatever its age.
        database.delete("usage_statistics", where, new String[]{String.valueOf(uuid)});
    }

    public void recordUsage(String uuid, long startTime, long duration, long sent, long received) {
        ContentValues values = new ContentValues();

        values.put("vpn_id", uuid);
        values.put("start_time", startTime);
        values.put("duration", duration);
        values.put("data_sent", sent);
        values.put("data_received", received);

        database.insert("usage_statistics", null, values);

        // Remove stats older than 30 days
        Calendar cal = Calendar.getInstance();
        // The cutoff is local midnight 30 days before today. A session recorded at 15:00 keeps
        // every row from that midnight on. Only this uuid's rows are pruned, so other profiles are
        // pruned only when they record.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.DAY_OF_YEAR, -30);
        String where = "vpn_id = ? AND start_time < " + cal.getTimeInMillis();
        database.delete("usage_statistics", where, new String[]{String.valueOf(uuid)});
    }

    public Cursor querySummary(String uuid, long startTime, long endTime) {
        // Yields a single row; when no session matches, SQL sum returns NULL for each column.
        String[] colNames = {"sum(duration) AS duration", "sum(data_sent) AS data_sent", "sum(data_received) AS data_received"};
        String where = "vpn_id = ? AND start_time >= " + startTime + " AND start_time <= " + endTime;
        return database.query("usage_statistics", colNames, where, new String[]{String.valueOf(uuid)}, null, null, null);
    }

    public void close() {
        if (database != null) {
            database.close();
        }

        // Cleared even if never opened, so a later open always gets a fresh handle.
        database = null;
    }
}

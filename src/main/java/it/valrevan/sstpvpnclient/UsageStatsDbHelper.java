/*
 * Creates SQLite file "database" at version 1 with one usage_statistics table; onUpgrade does
 * nothing.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class UsageStatsDbHelper extends SQLiteOpenHelper {

    private String databasePath;

    UsageStatsDbHelper(Context context) {
        super(context, "database", null, 1);
        databasePath = context.getDatabasePath("database").getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the autoincrement _id is not null, so each insert must supply all
        // five values.
        String createCommand = "CREATE TABLE " +
            "usage_statistics (" +
            "_id integer primary key autoincrement, vpn_id text not null, " +
            "start_time integer not null, " +
            "duration integer not null, " +
            "data_sent integer not null, " +
            "data_received integer not null" +
            ");";

        db.execSQL(createCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

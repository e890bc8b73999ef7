/*
 * Creates the SQLite file that holds every alarm, as a single alarms table with one row per alarm.
 */
package app.alarmclock.wakeup.alarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDatabaseHelper extends SQLiteOpenHelper {

    public AlarmDatabaseHelper(Context context) {
        // Schema version 1; raising it would run onUpgrade, which leaves the table unchanged.
        super(context, "wa5.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only _id has a declared type; the other columns are typeless, so SQLite keeps each value
        // in the type it was written with, such as integers for flags and text for uuid.
        db.execSQL("create table alarms(" +
                " _id integer primary key autoincrement, uuid, ord, title, wakeupdate, sleepdate, night, postponed, postponeddate, microsleep, microsleepvalue," +
                " repeat, repeatweekdays," +
                " ringtone, ringtonetitle, vibrate, light, sound," +
                " description, enabled" +
                " )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do
    }
}

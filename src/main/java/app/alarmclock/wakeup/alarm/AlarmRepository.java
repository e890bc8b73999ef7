/*
 * Gives the app one shared access point to the stored alarms. It opens the database once and reads
 * rows through AlarmCursor, so lists come back sorted by the ord column. Writes go through
 * toContentValues. Adding, updating or deleting an alarm through this class is followed by a call
 * to AlarmScheduler.scheduleAlarm, while updateRow writes without that call. getNextAlarm sorts
 * the list with AlarmTimeComparator.
 */
package app.alarmclock.wakeup.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.alarmclock.wakeup.services.AlarmScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AlarmRepository {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static AlarmRepository instance;
    private Context context;
    private SQLiteDatabase database;

    public static AlarmRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmRepository(context);
        }
        return instance;
    }

    private AlarmRepository(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        // The database stays open for the instance's lifetime; the first open runs
        // AlarmDatabaseHelper.onCreate to make the table.
        database = new AlarmDatabaseHelper(this.context).getWritableDatabase();
    }

    /**
     * Returns every row in ord order. An empty table gives an empty list, because isAfterLast is
     * true at once on a cursor with no rows.
     */
    public List<Alarm> getAlarms() {
        List<Alarm> alarms = new ArrayList<>();

        AlarmCursor cursor = queryAlarms(null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                alarms.add(cursor.readAlarm());
                cursor.moveToNext();
            }
        } finally {
            // Runs even when readAlarm throws, so the cursor is always closed.
            cursor.close();
        }

        return alarms;
    }

    /**
     * Returns the first match in ord order, or null when no row has this uuid.
     */
    public Alarm getAlarm(UUID uuid) {
        AlarmCursor cursor = queryAlarms(
                "uuid = ?",
                new String[]{uuid.toString()}
        );

        try {
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursor.readAlarm();
        } finally {
            cursor.close();
        }
    }

    /**
     * Sorts by upcoming time and returns the first alarm only if it is enabled. Disabled alarms
     * have no current time, so the comparator sorts them last and this returns the soonest enabled
     * alarm, or null when none is enabled.
     */
    public Alarm getNextAlarm() {
        List<Alarm> alarms = getAlarms();
        if ( alarms.size() > 0) {
            Collections.sort(alarms, new AlarmTimeComparator());
            Alarm alm = alarms.get(0);
            if (alm.isEnabled()) {
                return alm;
            }
        }
        return null;
    }

    /**
     * Maps every field to its column for both insert and update; _id is left out, so the database
     * assigns it.
     */
    private static ContentValues toContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("uuid", alarm.getUuid().toString());
        values.put("ord", alarm.getOrder());
        values.put("title", alarm.getTitle());

        Date wakeupDate = alarm.getWakeupDate();
        // A missing date is stored as an empty string, not as SQL NULL.
        if (wakeupDate == null) values.put("wakeupdate", "");
        else values.put("wakeupdate", wakeupDate.getTime());

        Date sleepDate = alarm.getSleepDate();
        if (sleepDate == null) values.put("sleepdate", "");
        else values.put("sleepdate", sleepDate.getTime());

        Date postponedDate = alarm.getPostponedDate();
        if (postponedDate == null) values.put("postponeddate", "");
        else values.put("postponeddate", postponedDate.getTime());

        values.put("postponed", alarm.isPostponed() ? 1 : 0);
        values.put("enabled", alarm.isEnabled() ? 1 : 0);
        values.put("night", alarm.isNight() ? 1 : 0);
        values.put("microsleep", alarm.isMicrosleep() ? 1 : 0);
        values.put("microsleepvalue", alarm.getMicrosleepValue());
        values.put("repeat", alarm.isRepeat() ? 1 : 0);
        values.put("repeatweekdays", alarm.getRepeatWeekdays());
        values.put("ringtone", alarm.getRingtone());
        values.put("ringtonetitle", alarm.getRingtoneTitle());
        values.put("sound", alarm.isSound() ? 1 : 0);
        values.put("vibrate", alarm.isVibrate() ? 1 : 0);
        values.put("light", alarm.isLight() ? 1 : 0);
        values.put("description", alarm.getDescription());

        return values;
    }

    /**
     * The insert happens before the scheduler call, so the new row is already there when
     * scheduleAlarm runs.
     */
    public void addAlarm(Alarm alarm) {
        ContentValues values = toContentValues(alarm);

        database.insert("alarms", null, values);

        AlarmScheduler.scheduleAlarm(context);
    }

    public void updateAlarm(Alarm alarm) {
        updateRow(alarm);

        AlarmScheduler.scheduleAlarm(context);
    }

    /**
     * Overwrites every column of the row that has the alarm's uuid; nothing changes when the uuid
     * is not stored.
     */
    public void updateRow(Alarm alarm) {
        String uuidString = alarm.getUuid().toString();
        ContentValues values = toContentValues(alarm);

        database.update("alarms", values,
                "uuid = ?",
                new String[]{uuidString});
    }

    public void deleteAlarm(UUID uuid) {
        String uuidString = uuid.toString();

        database.delete("alarms",
                "uuid = ?",
                new String[] { uuidString });

        AlarmScheduler.scheduleAlarm(context);
    }

    /**
     * A null whereClause selects all rows; either way the rows come back sorted by ord, ascending.
     */
    private AlarmCursor queryAlarms(String whereClause, String[] whereArgs) {
        Cursor cursor = database.query(
                "alarms",
                null, // Colums - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                "ord ASC", // orderBy
                null // limit
        );

        return new AlarmCursor(cursor);
    }
}

package app.alarmclock.wakeup;

import android.database.sqlite.SQLiteDatabase;

import app.alarmclock.wakeup.alarm.AlarmRepository;

import java.lang.reflect.Field;

/**
 * Shared test set-up.
 */
public final class TestSupport {

    /**
     * Closes and drops the repository singleton, which would otherwise keep an earlier test's
     * database.
     */
    public static void resetRepository() throws Exception {
        Field instance = AlarmRepository.class.getDeclaredField("instance");
        Field database = AlarmRepository.class.getDeclaredField("database");
        instance.setAccessible(true);
        database.setAccessible(true);
        if (instance.get(null) != null) {
            ((SQLiteDatabase) database.get(instance.get(null))).close();
        }
        instance.set(null, null);
    }
}

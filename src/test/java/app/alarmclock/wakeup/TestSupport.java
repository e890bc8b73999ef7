package app.alarmclock.wakeup;

import android.database.sqlite.SQLiteDatabase;

import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared test set-up.
 */
public final class TestSupport {

    /**
     * Closes and drops the repository singleton, which would otherwise keep an earlier test's
     * database.
     */
    public static void resetRepository() throws Exception {
        // The private fields are read by name, so renaming them in AlarmRepository breaks this.
        Field instance = AlarmRepository.class.getDeclaredField("instance");
        Field database = AlarmRepository.class.getDeclaredField("database");
        instance.setAccessible(true);
        database.setAccessible(true);
        // The old database is closed before the singleton is dropped, so it is not left open.
        if (instance.get(null) != null) {
            ((SQLiteDatabase) database.get(instance.get(null))).close();
        }
        // Clearing the static field makes the next getInstance build a new repository.
        instance.set(null, null);
    }

    /**
     * The stored alarms' UUIDs in the repository's order.
     */
    public static List<UUID> storedUuids(AlarmRepository repo) {
        List<UUID> ids = new ArrayList<>();
        for (Alarm alarm : repo.getAlarms()) ids.add(alarm.getUuid());
        return ids;
    }
}

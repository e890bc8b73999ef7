package app.alarmclock.wakeup;

import app.alarmclock.wakeup.alarm.AlarmRepository;

import java.lang.reflect.Field;

/**
 * Shared test set-up.
 */
public final class TestSupport {

    /**
     * Drops the repository singleton, which would otherwise keep an earlier test's database.
     */
    public static void resetRepository() throws Exception {
        Field instance = AlarmRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

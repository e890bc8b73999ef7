/*
 * Checks alarm timing and storage rules. AlarmTimeCalculator supplies wake, sleep, postpone and
 * current times for plain, postponed, microsleep and weekday-repeating alarms. AlarmTimeComparator
 * orders alarms, Alarm keeps repeat days in a bitmask, and AlarmRepository round-trips alarms,
 * orders them by ord and picks the next one. Test alarms are stored nine days back, so expected
 * times come from at() with the same hour offset. Stored alarms are compared field by field
 * through reflection.
 */
package app.alarmclock.wakeup.alarm;

import static org.junit.Assert.*;

import app.alarmclock.wakeup.TestSupport;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private static final long MIN = 60000L, HOUR = 60 * MIN;
    private AlarmRepository repo;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRepository();
        // The instance is fetched only after the reset, so each test starts from the same
        // repository state.
        repo = AlarmRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    // now + hours + days, at second 45.123
    private static Calendar at(int hours, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        // The odd second and millisecond let the assertions show the calculator keeps the stored
        // time of day to the millisecond.
        c.set(Calendar.SECOND, 45);
        c.set(Calendar.MILLISECOND, 123);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    // 1 = Monday .. 7 = Sunday
    private static int bit(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);
        // Calendar counts SUNDAY as 1 and SATURDAY as 7: Monday 2 maps to 1, Saturday 7 to 6, and
        // Sunday to 7.
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    // enabled; the stored date is 9 days off, so only its time of day counts
    private static Alarm alarm(int hours, long sleepSpan) {
        Alarm a = new Alarm();
        a.setEnabled(true);
        a.setWakeupDate(at(hours, -9).getTime());
        a.setSleepDate(new Date(a.getWakeupDate().getTime() - sleepSpan));
        return a;
    }

    @Test
    public void regularAndMicrosleepTimes() {
        Alarm soon = alarm(1, 7 * HOUR + 30 * MIN);
        AlarmTimeCalculator c = new AlarmTimeCalculator(soon);
        // A wake one hour ahead, stored nine days back, moves to today at the same time.
        assertEquals(at(1, 0).getTime(), c.getWakeupTime());
        assertEquals(new Date(at(1, 0).getTimeInMillis() - 7 * HOUR - 30 * MIN), c.getSleepTime());
        assertEquals(at(1, 0).getTime(), c.getCurrentTime());

        Alarm passed = alarm(-1, 8 * HOUR);
        // A wake one hour ago moves to tomorrow (days = 1), and sleep sits 8 h before it.
        assertEquals(new Date(at(-1, 1).getTimeInMillis() - 8 * HOUR), new AlarmTimeCalculator(passed).getSleepTime());

        // postponed: the postpone date rings, and a past one gives no time at all
        passed.setPostponed(true);
        passed.setPostponedDate(at(2, 0).getTime());
        c = new AlarmTimeCalculator(passed);
        assertEquals(at(2, 0).getTime(), c.getPostponeTime());
        assertEquals(at(2, 0).getTime(), c.getCurrentTime());
        passed.setPostponedDate(at(-2, 0).getTime());
        assertNull(new AlarmTimeCalculator(passed).getCurrentTime());
        soon.setEnabled(false);
        // A disabled alarm has no current time even though its wake time is still ahead.
        assertNull(new AlarmTimeCalculator(soon).getCurrentTime());

        // microsleep: the stored date itself, sleep = wake - minutes, null once it has passed
        Alarm nap = alarm(0, 0);
        nap.setMicrosleep(true);
        nap.setMicrosleepValue(25);
        // For microsleep the stored date itself is used, 20 minutes ahead, with sleep 25 minutes
        // before it.
        nap.setWakeupDate(new Date(System.currentTimeMillis() + 20 * MIN));
        c = new AlarmTimeCalculator(nap);
        assertEquals(nap.getWakeupDate(), c.getWakeupTime());
        assertEquals(new Date(nap.getWakeupDate().getTime() - 25 * MIN), c.getSleepTime());
        assertEquals(nap.getWakeupDate(), c.getCurrentTime());
        nap.setWakeupDate(new Date(System.currentTimeMillis() - MIN));
        assertNull(new AlarmTimeCalculator(nap).getCurrentTime());
    }

    @Test
    public void repeatingAlarmWaitsForItsWeekday() {
        Alarm a = alarm(1, HOUR);
        a.setRepeat(true);
        for (int k = 0; k < 7; k++) {
            // The mask is cleared each pass, so only the weekday k days ahead is set and the wake
            // must land exactly k days out.
            a.setRepeatWeekdays(0);
            a.setRepeatWeekday(bit(at(1, k)), true);
            assertEquals(at(1, k).getTime(), new AlarmTimeCalculator(a).getWakeupTime());
        }
        // today's weekday but today's time has passed: a week later
        Alarm b = alarm(-1, HOUR);
        b.setRepeat(true);
        b.setRepeatWeekday(bit(at(-1, 0)), true);
        // The weekday matches today but its time passed an hour ago, so the next ring is seven
        // days ahead.
        assertEquals(at(-1, 7).getTime(), new AlarmTimeCalculator(b).getWakeupTime());

        Alarm w = new Alarm();
        for (int d = 1; d <= 5; d++) w.setRepeatWeekday(d, true);
        // Days 1 to 5 give 2+4+8+16+32 = 62, so day d is bit d and bit 0 goes unused.
        assertEquals(62, w.getRepeatWeekdays());
        w.setRepeatWeekday(3, false);
        w.setRepeatWeekday(7, true);
        // After clearing 3 and setting 7, days 1, 2, 4, 5 and 7 are set, while 0, 6 (d % 6 == 0)
        // and 3 are not.
        for (int d = 0; d <= 7; d++) assertEquals(d % 6 != 0 && d != 3, w.isRepeatWeekday(d));
    }

    @Test
    public void comparatorPutsAlarmsWithoutTimeLast() {
        Alarm later = alarm(2, 0), sooner = alarm(1, 0), off = alarm(0, 0), past = alarm(3, 0);
        off.setEnabled(false);
        past.setPostponed(true);
        // The alarm is enabled with a future wake, but its past postpone date leaves it with no
        // current time.
        past.setPostponedDate(at(-1, 0).getTime());
        AlarmTimeComparator cmp = new AlarmTimeComparator();
        assertEquals(0, cmp.compare(past, off));
        List<Alarm> list = new ArrayList<>(Arrays.asList(off, later, past, sooner));
        Collections.sort(list, cmp);
        // off and past compare equal and keep their input order because Collections.sort is
        // stable.
        assertEquals(Arrays.asList(sooner, later, off, past), list);
    }

    private static void assertSameAlarm(Alarm exp, Alarm act) throws Exception {
        for (Field f : Alarm.class.getDeclaredFields()) {
            f.setAccessible(true);
            // alarmId is skipped; the field name is the failure message, so a mismatch names the
            // column.
            if (!f.getName().equals("alarmId")) assertEquals(f.getName(), f.get(exp), f.get(act));
        }
    }

    @Test
    public void repositoryStoresEveryColumnAndOrdersByOrd() throws Exception {
        Alarm a = alarm(5, 7 * HOUR);
        a.setTitle("Work");
        a.setNight(true);
        a.setPostponed(true);
        a.setPostponedDate(at(1, 0).getTime());
        a.setMicrosleep(true);
        a.setMicrosleepValue(35);
        a.setRepeat(true);
        a.setRepeatWeekdays(62);
        a.setRingtone("tone://7");
        a.setRingtoneTitle("Chimes");
        a.setSound(true);
        a.setVibrate(true);
        a.setLight(true);
        a.setDescription("desc");
        repo.addAlarm(a);
        a.setOrder(5);
        // The order is changed after insertion and saved with updateRow before reading back.
        repo.updateRow(a);
        assertSameAlarm(a, repo.getAlarm(a.getUuid()));
        assertSameAlarm(a, repo.getAlarms().get(0));

        Alarm b = alarm(3, HOUR);
        b.setOrder(2);
        repo.addAlarm(b);
        // b (order 2) comes before a (order 5): stored rows are listed by ascending ord.
        assertEquals(Arrays.asList(b.getUuid(), a.getUuid()), TestSupport.storedUuids(repo));

        a.setTitle("Changed");
        a.setEnabled(false);
        a.setNight(false);
        a.setSound(false);
        a.setMicrosleep(false);
        a.setOrder(1);
        repo.updateAlarm(a);
        assertSameAlarm(a, repo.getAlarm(a.getUuid()));
        // Setting a's order to 1 moves it ahead of b.
        assertEquals(Arrays.asList(a.getUuid(), b.getUuid()), TestSupport.storedUuids(repo));

        repo.deleteAlarm(a.getUuid());
        assertNull(repo.getAlarm(a.getUuid()));
        assertEquals(Arrays.asList(b.getUuid()), TestSupport.storedUuids(repo));
        // An unknown UUID gives null, not an exception.
        assertNull(repo.getAlarm(UUID.randomUUID()));
    }


    @Test
    public void nextAlarmIsTheSoonestEnabledOne() {
        assertNull(repo.getNextAlarm());
        Alarm off = alarm(1, HOUR), later = alarm(3, HOUR), sooner = alarm(2, HOUR);
        off.setEnabled(false);
        repo.addAlarm(off);
        // A repository holding only a disabled alarm also has no next alarm.
        assertNull(repo.getNextAlarm());
        later.setOrder(1);
        repo.addAlarm(later);
        sooner.setOrder(2);
        repo.addAlarm(sooner);
        // sooner wins on time (2 h against 3 h) even though later has the lower order.
        assertEquals(sooner.getUuid(), repo.getNextAlarm().getUuid());
        sooner.setEnabled(false);
        repo.updateAlarm(sooner);
        assertEquals(later.getUuid(), repo.getNextAlarm().getUuid());
    }
}

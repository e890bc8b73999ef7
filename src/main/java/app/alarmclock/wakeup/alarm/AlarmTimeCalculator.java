package app.alarmclock.wakeup.alarm;

import java.util.Calendar;
import java.util.Date;

/**
 * Works out an alarm's upcoming times, measured from the moment the calculator was created.
 */
public class AlarmTimeCalculator {
    private final Alarm alarm;
    /**
     * Now is taken once, when the calculator is created, so repeated calls on one instance agree.
     */
    private final Date now = new Date();

    public AlarmTimeCalculator(Alarm alarm) {
        this.alarm = alarm;
    }

    /**
     * A regular alarm's sleep time is its wakeup time less the stored sleep span, a microsleep's
     * is its wakeup time less the microsleep minutes.
     */
    public Date getSleepTime() {
        long span;
        if (alarm.isMicrosleep()) {
            // Minutes to ms, e.g. 20 gives 1,200,000.
            span = alarm.getMicrosleepValue() * 60000L;
        } else {
            // Only the difference between the stored dates matters, e.g. waking at 07:00 and
            // sleeping at 23:00 the night before gives 8 hours.
            span = alarm.getWakeupDate().getTime() - alarm.getSleepDate().getTime();
        }
        return new Date(getWakeupTime().getTime() - span);
    }

    /**
     * A microsleep wakes at its stored date. A regular alarm wakes at the first moment after now
     * with the stored date's time of day, and when it repeats, on the next enabled weekday.
     */
    public Date getWakeupTime() {
        if (alarm.isMicrosleep()) {
            return alarm.getWakeupDate();
        }

        Calendar stored = Calendar.getInstance();
        stored.setTime(alarm.getWakeupDate());
        Calendar wakeup = Calendar.getInstance();
        wakeup.setTime(now);
        // Only the time of day is taken from the stored date; its day is ignored.
        wakeup.set(Calendar.HOUR_OF_DAY, stored.get(Calendar.HOUR_OF_DAY));
        wakeup.set(Calendar.MINUTE, stored.get(Calendar.MINUTE));
        wakeup.set(Calendar.SECOND, stored.get(Calendar.SECOND));
        wakeup.set(Calendar.MILLISECOND, stored.get(Calendar.MILLISECOND));
        // A time equal to now counts as passed and moves to the next day.
        if (!wakeup.getTime().after(now)) {
            wakeup.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (alarm.isRepeat()) {
            // Calendar numbers Sunday 1 to Saturday 7, the alarm Monday 1 to Sunday 7.
            for (int i = 0; i < 7 && !alarm.isRepeatWeekday((wakeup.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1); i++) {
                wakeup.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return wakeup.getTime();
    }

    public Date getPostponeTime() {
        return alarm.getPostponedDate();
    }

    /**
     * The time the alarm rings next: the postpone time when postponed, else the wakeup time. Null
     * when the alarm is disabled or that time is not after now.
     */
    public Date getCurrentTime() {
        if (!alarm.isEnabled()) {
            return null;
        }
        Date time = alarm.isPostponed() ? getPostponeTime() : getWakeupTime();
        // A postponed time or microsleep date that has already passed also gives null.
        return time.after(now) ? time : null;
    }
}

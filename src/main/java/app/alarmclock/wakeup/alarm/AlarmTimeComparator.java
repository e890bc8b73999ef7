/*
 * Orders alarms by the time AlarmTimeCalculator.getCurrentTime gives, earliest first. Alarms with
 * no time (null) sort after all others and tie with each other.
 */
package app.alarmclock.wakeup.alarm;

import java.util.Comparator;
import java.util.Date;

public class AlarmTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: any element that is not an Alarm throws ClassCastException.
        Alarm a1 = (Alarm)o1;
        Alarm a2 = (Alarm)o2;

        return compareByDate(a1, a2);
    }

    public int compareByDate(Alarm a1, Alarm a2) {
        AlarmTimeCalculator c1 = new AlarmTimeCalculator(a1);
        AlarmTimeCalculator c2 = new AlarmTimeCalculator(a2);
        Date d1 = c1.getCurrentTime();
        Date d2 = c2.getCurrentTime();

        if (d1 == null && d2 != null) {
            return 1;
        } else if (d1 != null && d2 == null) {
            return -1;
        }
        if (d1 == null) return 0;

        // Two equal dates give 0, so their order is decided by the sort's stable input order.
        return (d1.before(d2)) ? -1 : ((d1.equals(d2)) ? 0 : 1);
    }
}

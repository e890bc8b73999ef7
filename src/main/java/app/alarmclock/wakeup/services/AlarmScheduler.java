package app.alarmclock.wakeup.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.alarmclock.wakeup.activities.alarm.AlarmActivity;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;
import app.alarmclock.wakeup.alarm.AlarmTimeCalculator;

import java.util.Date;

/**
 * Keeps one system alarm clock set, for the alarm that rings next.
 */
public class AlarmScheduler {

    /**
     * Sets the system alarm clock to open AlarmActivity for the next alarm, or cancels it when no
     * alarm is due.
     */
    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Alarm next = AlarmRepository.getInstance(context).getNextAlarm();
        // A next alarm whose time is not after now also gives null and cancels.
        Date time = (next == null) ? null : new AlarmTimeCalculator(next).getCurrentTime();

        Intent intent = new Intent(context, AlarmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (next != null) {
            // Extras take no part in PendingIntent matching, so the cancel below still finds an
            // intent set earlier with an id.
            intent.putExtra("AlarmActivity.alarmid", next.getUuid().toString());
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent. Each call replaces
        // the previous alarm's extra rather than adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (time == null) {
            alarmManager.cancel(pendingIntent);
        } else {
            // The same intent is used as the clock's show intent and as its operation, so both
            // open AlarmActivity.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time.getTime(), pendingIntent), pendingIntent);
        }
    }
}

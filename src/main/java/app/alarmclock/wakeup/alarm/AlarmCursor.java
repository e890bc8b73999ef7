/*
 * Turns the current row of an alarms query into an Alarm. Each column is looked up by name, then
 * integer flags become booleans and millisecond columns become Dates. The cursor's position is
 * left to the caller, which moves it before each readAlarm call.
 */
package app.alarmclock.wakeup.alarm;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.UUID;

public class AlarmCursor extends CursorWrapper {

    public AlarmCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor is on; the caller must first move to a valid row, as
     * AlarmRepository does with moveToFirst and moveToNext.
     */
    public Alarm readAlarm() {
        int alarmId = getInt(getColumnIndex("_id"));

        int order = getInt(getColumnIndex("ord"));
        String uuid = getString(getColumnIndex("uuid"));
        String title = getString(getColumnIndex("title"));
        // Dates are read as primitive longs, so each Date built below exists, even for a row that
        // was saved without that date.
        long wakeupDate = getLong(getColumnIndex("wakeupdate"));
        long sleepDate = getLong(getColumnIndex("sleepdate"));
        int nightInt = getInt(getColumnIndex("night"));
        int enabledInt = getInt(getColumnIndex("enabled"));

        int microsleepEnabledInt = getInt(getColumnIndex("microsleep"));
        int microsleepValueInt = getInt(getColumnIndex("microsleepvalue"));

        int repeatInt = getInt(getColumnIndex("repeat"));
        int repeatWeekdays = getInt(getColumnIndex("repeatweekdays"));

        String ringtone = getString(getColumnIndex("ringtone"));
        String ringtoneTitle = getString(getColumnIndex("ringtonetitle"));
        int vibrateInt = getInt(getColumnIndex("vibrate"));
        int lightInt = getInt(getColumnIndex("light"));
        int soundInt = getInt(getColumnIndex("sound"));
        String description = getString(getColumnIndex("description"));

        long postponedDate = getLong(getColumnIndex("postponeddate"));
        int postponed = getInt(getColumnIndex("postponed"));

        // The stored uuid text must parse; UUID.fromString throws on a malformed or null value.
        Alarm alarm = new Alarm(UUID.fromString(uuid));
        alarm.setAlarmId(alarmId);
        alarm.setOrder(order);
        alarm.setTitle(title);
        alarm.setWakeupDate(new Date(wakeupDate));
        alarm.setSleepDate(new Date(sleepDate));
        alarm.setPostponedDate(new Date(postponedDate));

        // Flags are stored as 1 or 0; any non-zero value reads as true.
        boolean night = (nightInt != 0);
        alarm.setNight(night);

        boolean isPostponed = (postponed != 0);
        alarm.setPostponed(isPostponed);

        boolean enabled = (enabledInt != 0);
        alarm.setEnabled(enabled);

        boolean microsleep = (microsleepEnabledInt != 0);
        alarm.setMicrosleep(microsleep);

        boolean repeat = (repeatInt != 0);
        alarm.setRepeat(repeat);
        // The weekday bits are copied whether or not repeat is set.
        alarm.setRepeatWeekdays(repeatWeekdays);

        alarm.setRingtone(ringtone);
        alarm.setRingtoneTitle(ringtoneTitle);
        alarm.setSound((soundInt != 0));
        alarm.setVibrate((vibrateInt != 0));
        alarm.setLight((lightInt != 0));

        alarm.setDescription(description);

        alarm.setMicrosleepValue(microsleepValueInt);

        return alarm;
    }
}

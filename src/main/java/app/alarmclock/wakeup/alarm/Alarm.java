/*
 * Holds one alarm's settings as a plain mutable bean. AlarmCursor builds it from a database row
 * and AlarmRepository writes it back column by column. The days an alarm repeats on are packed
 * into one int, one bit per weekday, and are changed one day at a time through setRepeatWeekday
 * and read through isRepeatWeekday.
 */
package app.alarmclock.wakeup.alarm;

import java.util.Date;
import java.util.UUID;

public class Alarm {

    /**
     * Key by which the repository finds, updates and deletes the stored row.
     */
    private UUID uuid;
    private String title;
    /**
     * Filled from the autoincrement _id column when read back; toContentValues never writes it, so
     * a new Alarm keeps 0 here until reloaded.
     */
    private int alarmId;

    /**
     * Stored as epoch milliseconds; a null date is written as an empty string.
     */
    private Date wakeupDate;
    private Date sleepDate;

    private boolean postponed;
    private Date postponedDate;
    private boolean night;
    private boolean enabled;
    private boolean repeat;
    /**
     * Bit set of repeat days: bit n set means weekday n repeats. It is stored and restored as is,
     * whatever the repeat flag says.
     */
    private int repeatWeekdays;

    private boolean microsleep;
    private int microsleepValue;

    private boolean sound;
    /**
     * Ringtone URI as a string; when null, RingtoneService falls back to the stored default
     * ringtone and then to the system alarm sound.
     */
    private String ringtone;
    private String ringtoneTitle;
    private boolean vibrate;
    private boolean light;

    private String description;

    /**
     * Sort key: the repository lists alarms by this column, ascending.
     */
    private int order;

    /**
     * A fresh alarm gets a random UUID; every other field keeps its Java default (false, 0 or
     * null).
     */
    public Alarm() {
        this(UUID.randomUUID());
    }

    /**
     * Package-private so that AlarmCursor can rebuild an alarm under its stored UUID.
     */
    Alarm(UUID uuid) {
        this.uuid = uuid;
        microsleep = false;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getWakeupDate() {
        return wakeupDate;
    }

    public void setWakeupDate(Date wakeupDate) {
        this.wakeupDate = wakeupDate;
    }

    public Date getSleepDate() {
        return sleepDate;
    }

    public void setSleepDate(Date sleepDate) {
        this.sleepDate = sleepDate;
    }

    public boolean isNight() {
        return night;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public boolean isMicrosleep() {
        return microsleep;
    }

    public void setMicrosleep(boolean microsleep) {
        this.microsleep = microsleep;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getRepeatWeekdays() {
        return repeatWeekdays;
    }

    public void setRepeatWeekdays(int repeatWeekdays) {
        this.repeatWeekdays = repeatWeekdays;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public void setPostponedDate(Date postponedDate) {
        this.postponedDate = postponedDate;
    }

    public boolean isPostponed() {
        return postponed;
    }

    public void setPostponed(boolean postponed) {
        this.postponed = postponed;
    }

    public String getRingtoneTitle() {
        return ringtoneTitle;
    }

    public void setRingtoneTitle(String ringtoneTitle) {
        this.ringtoneTitle = ringtoneTitle;
    }

    public int getMicrosleepValue() {
        return microsleepValue;
    }

    public void setMicrosleepValue(int microsleepValue) {
        this.microsleepValue = microsleepValue;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Sets or clears only the bit for this weekday, leaving the others: starting from 0, enabling
     * weekday 2 gives 4 (binary 100), and enabling weekday 0 then gives 5; disabling 2 ANDs with
     * ~4 and gives 1 again. Java uses only the low five bits of the shift count, so weekday 32
     * would act on bit 0.
     */
    public void setRepeatWeekday(int weekday, boolean enabled) {
        if (enabled)
            repeatWeekdays = repeatWeekdays | (1 << weekday);
        else
            repeatWeekdays = repeatWeekdays & ~(1 << weekday);
    }

    /**
     * Shifts the day's bit down to position 0 and masks it: with repeatWeekdays 5 (binary 101),
     * weekday 2 gives (5 >> 2) & 1 = 1, so true, and weekday 1 gives 0, so false.
     */
    public boolean isRepeatWeekday(int weekday) {
        return (repeatWeekdays >> weekday & 1) == 1;
    }
}

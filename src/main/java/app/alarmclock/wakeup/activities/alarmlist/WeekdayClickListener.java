package app.alarmclock.wakeup.activities.alarmlist;

import android.view.View;

/**
 * Click listener shared by the seven weekday checkboxes of an alarm row.
 */
interface WeekdayClickListener extends View.OnClickListener {
}

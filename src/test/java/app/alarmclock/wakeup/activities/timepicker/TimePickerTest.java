/*
 * Drives the time-picker dialog under Robolectric. Each dialog test opens a TimePickerDialog aimed
 * at a Target fragment, works its dial, radio button or buttons, and checks the result the
 * fragment receives. open() shows the dialog and idles the main looper before returning the
 * AlertDialog. ok() clicks the positive button, idles again and takes exactly one result, so
 * results must be consumed as each dialog closes. One test checks the dial view's twelve-hour
 * labels without a dialog.
 */
package app.alarmclock.wakeup.activities.timepicker;

import static java.lang.Math.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.TestSupport;
import app.alarmclock.wakeup.views.CircleAlarmTimerView;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {
    // the fragment that opens the picker and gets its result
    public static class Target extends Fragment {
        /**
         * Each entry holds requestCode, resultCode and data in that order, which tests read as
         * r[0], r[1] and r[2].
         */
        final List<Object[]> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new Object[]{requestCode, resultCode, data});
        }
    }

    private AppCompatActivity activity;
    private Target target;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRepository();
        // setup() takes the activity through create, start and resume so its fragment manager
        // accepts the commit below.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        target = new Target();
        // commitNow attaches the fragment at once, so it exists before any picker names it as
        // target.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    private static Date time(int h, int m) {
        Calendar c = Calendar.getInstance();
        // Every time shares one calendar date, so only hour and minute differ; milliseconds keep
        // the current instant's value, yet assertTimes expects .000 in the result.
        c.set(2005, Calendar.AUGUST, 9, h, m, 0);
        return c.getTime();
    }

    private AlertDialog open(int sh, int sm, int wh, int wm, boolean night, UUID id) {
        TimePickerDialog picker = TimePickerDialog.newInstance(time(sh, sm), time(wh, wm), night, id);
        // Request code 0 is what ok() asserts in r[0].
        picker.setTargetFragment(target, 0);
        picker.show(activity.getSupportFragmentManager(), "DialogTime");
        // Idling runs the pending show transaction; without it getDialog would not yet return the
        // built dialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) picker.getDialog();
    }

    private Intent ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removing the result and then asserting the list is empty proves the click delivered
        // exactly one result.
        Object[] r = target.results.remove(0);
        assertTrue(target.results.isEmpty());
        assertEquals(0, r[0]);
        assertEquals(Activity.RESULT_OK, r[1]);
        return (Intent) r[2];
    }

    // times of day, and wake follows sleep by the given hours
    private static void assertTimes(Intent i, String sleep, String wake, double hours) {
        Date s = (Date) i.getSerializableExtra("app.alarmclock.sleep.time");
        Date w = (Date) i.getSerializableExtra("app.alarmclock.wakeup.time");
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
        assertEquals(sleep + ":00.000", f.format(s));
        assertEquals(wake + ":00.000", f.format(w));
        // The span is checked on real instants, not clock readings: 23:00 to 07:00 passes only if
        // wake falls on the next day, 8 * 3600000 ms; 1.5 hours gives 5400000.
        assertEquals((long) (hours * 3600000), w.getTime() - s.getTime());
    }

    private static String label(AlertDialog d, int value, int ampm) {
        // Joins value and am/pm text with a space, e.g. "11:00 AM".
        return ((TextView) d.findViewById(value)).getText() + " " + ((TextView) d.findViewById(ampm)).getText();
    }

    @Test
    public void dialReportsTwelveHourPositions() {
        CircleAlarmTimerView view = new CircleAlarmTimerView(RuntimeEnvironment.getApplication(), null);
        final List<String> got = new ArrayList<>();
        view.setOnTimeChangedListener(new CircleAlarmTimerView.OnTimeChangedListener() {
            public void onTimeChanged(int start, int end) { }
            public void onStartTimeChanged(String start) { got.add(start); }
            public void onEndTimeChanged(String end) { got.add(end); }
        });
        view.setTimes(time(23, 0), time(7, 0));
        view.setTimes(time(12, 30), time(6, 45));
        view.setTimes(time(0, 0), time(12, 0));
        // Each setTimes reports start, then end, on a twelve-hour face where twelve reads 00:
        // 23:00 gives 11:00, 12:30 gives 00:30 and 12:00 gives 00:00.
        assertEquals("[11:00, 07:00, 00:30, 06:45, 00:00, 00:00]", got.toString());
    }

    @Test
    public void dragBackAcrossTwelveFollowsTheFinger() {
        AlertDialog d = open(13, 45, 15, 0, false, null);
        CircleAlarmTimerView dial = d.findViewById(R.id.circletimerview);
        float c = dial.getWidth() / 2f, r = (c - 8) * (1 - 1.5f / 9);
        // A zero width would mean layout has not run and every touch would land at the origin.
        assertTrue(c > 0);
        // from the sleep handle at 1:45 to 11:00 in 7.5° finger steps, across 12
        for (int i = 0; i <= 11; i++) {
            // Angles run clockwise from twelve at 30° an hour: 52.5° is 1:45 and the last step,
            // 52.5 - 82.5 = -30°, is 11:00; y subtracts because screen y grows downward.
            double a = toRadians(52.5 - 7.5 * i);
            // The first event is DOWN to grab the sleep handle; the rest are MOVE.
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (float) (c + sin(a) * r), (float) (c - cos(a) * r), 0));
        }
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c, c, 0));
        assertEquals("11:00 AM", label(d, R.id.sleeptime_value, R.id.sleeptime_ampm));
        // Dragging back past twelve takes sleep from 13:45 to 11:00, not 23:00, so with wake at
        // 15:00 the span is 4 h.
        assertTimes(ok(d), "11:00", "15:00", 4);
    }

    @Test
    public void nightPickSleepsTheEveningBeforeWake() {
        UUID id = UUID.randomUUID();
        AlertDialog d = open(23, 0, 7, 0, true, id);
        assertEquals("11:00 PM", label(d, R.id.sleeptime_value, R.id.sleeptime_ampm));
        Intent i = ok(d);
        assertTimes(i, "23:00", "07:00", 8);
        assertEquals(Boolean.TRUE, i.getSerializableExtra("app.alarmclock.night"));
        // The id passed to newInstance comes back unchanged under this key.
        assertEquals(id, i.getSerializableExtra("app.alarmclock.wakeup.time_pos"));
    }

    @Test
    public void dayPickShiftsToTheAfternoon() {
        // opened in night mode, switched to day with the radio button
        AlertDialog d = open(13, 0, 15, 0, true, null);
        d.findViewById(R.id.dayRadioButton).performClick();
        // In day mode, wake at 15:00 shows as 03:00 PM.
        assertEquals("03:00 PM", label(d, R.id.wakeuptime_value, R.id.wakeuptime_ampm));
        Intent i = ok(d);
        assertTimes(i, "13:00", "15:00", 2);
        assertEquals(Boolean.FALSE, i.getSerializableExtra("app.alarmclock.night"));

        // dial sleep reads later than wake: wake moves 12 h forward
        assertTimes(ok(open(11, 0, 13, 0, false, null)), "11:00", "13:00", 2);
        // 12:30 reads 00:30 on the dial, earlier than the 11:00 sleep, yet wake resolves to 12:30
        // the same day, 1.5 h later.
        assertTimes(ok(open(11, 0, 12, 30, false, null)), "11:00", "12:30", 1.5);
    }

    @Test
    public void cancelSendsNoTimes() {
        AlertDialog d = open(23, 0, 7, 0, true, UUID.randomUUID());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A second dialog, with no id, is closed by cancel() rather than a button.
        d = open(23, 0, 7, 0, true, null);
        d.cancel(); // back key / touch outside
        ShadowLooper.idleMainLooper();
        assertEquals(2, target.results.size());
        for (Object[] r : target.results) {
            assertEquals(Activity.RESULT_CANCELED, r[1]);
            // Both close paths send an Intent, but it carries no extras at all.
            assertNull(((Intent) r[2]).getExtras());
        }
    }
}

/*
 * Drives the alarm list screen end to end under Robolectric. Each test seeds the shared
 * AlarmRepository, launches the activity, then clicks rows, dialogs and buttons, and checks both
 * the rendered rows and what the repository now stores. setUp empties the repository and grants
 * storage read permission before every test, and open must run before any helper that reads act or
 * rv. Every click goes through layout, which idles the main looper and lays the window out at a
 * fixed 1080x1920, so view holders exist for the rows the next step looks up.
 */
package app.alarmclock.wakeup.activities.alarmlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.TestSupport;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    /**
     * Millisecond units, used as offsets from the current time when seeding alarms and when
     * bounding elapsed times.
     */
    private static final long MIN = 60000L, HOUR = 3600000L;
    private Context app;
    private AlarmRepository repo;
    private ActivityController<AlarmListActivity> screen;
    private AlarmListActivity act;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRepository();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so a permission check made at launch finds the
        // storage read permission already held.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        repo = AlarmRepository.getInstance(app);
    }

    /**
     * Asserts first that the package's launcher intent resolves to AlarmListActivity, then builds
     * from that intent; setup().visible() runs create, start and resume and attaches the window so
     * views can be measured.
     */
    private void open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AlarmListActivity.class.getName(), launch.getComponent().getClassName());
        screen = Robolectric.buildActivity(AlarmListActivity.class, launch).setup().visible();
        act = screen.get();
        rv = act.findViewById(R.id.alarm_recycler_view);
        layout();
    }

    /**
     * Two rounds of idling and laying out: work posted while the first layout runs, such as
     * adapter updates, is run and laid out in the second, so holders show the latest state.
     */
    private void layout() {
        View d = act.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 1080, 1920);
        }
    }

    /**
     * RecyclerView returns null for a position with no attached holder, so this throws if the row
     * has not been laid out yet.
     */
    private View v(int row, int id) {
        return rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private String text(int row, int id) {
        return ((TextView) v(row, id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        layout();
    }

    /**
     * Throws if no fragment with that tag is shown, so a missing dialog fails the test at lookup.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String label(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void button(Dialog d, int which) {
        click(((AlertDialog) d).getButton(which));
    }

    /**
     * Formats in the JVM default time zone, the same zone the tests build their dates in, so HH:mm
     * checks compare wall-clock times.
     */
    private static String fmt(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    /**
     * Sleep and wake are offsets from now and may be negative; the alarm is stored as an enabled
     * night alarm. The same object is returned, so tests change it and then call updateAlarm to
     * store the change.
     */
    private Alarm add(int order, long sleepIn, long wakeIn) {
        long now = System.currentTimeMillis();
        Alarm a = new Alarm();
        a.setOrder(order);
        a.setSleepDate(new Date(now + sleepIn));
        a.setWakeupDate(new Date(now + wakeIn));
        a.setNight(true);
        a.setEnabled(true);
        repo.addAlarm(a);
        return a;
    }

    /**
     * Reads the repository again on every call, in its stored order, so assertions see what was
     * written rather than a held copy.
     */
    private Alarm stored(int i) {
        return repo.getAlarms().get(i);
    }


    @Test
    public void launcherOpensTheListWithBothAddButtons() {
        open();
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertTrue(act.findViewById(R.id.addAlarmButton).isShown());
        assertTrue(act.findViewById(R.id.addMicrosleepButton).isShown());
    }

    @Test
    public void addButtonAddsNightAlarmFromPickerDefaults() {
        // The vibrate default is switched off before the activity opens, so the new alarm should
        // take vibrate off while sound and light stay on.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("pref_default_vibro", false).commit();
        open();
        click(act.findViewById(R.id.addAlarmButton));
        Dialog d = dialog("DialogTime");
        // The picker opens at 11:00 PM to 07:00 AM, shown in 12-hour form with a separate AM/PM
        // label.
        assertEquals("11:00", label(d, R.id.sleeptime_value));
        assertEquals("PM", label(d, R.id.sleeptime_ampm));
        assertEquals("07:00", label(d, R.id.wakeuptime_value));
        assertEquals("AM", label(d, R.id.wakeuptime_ampm));
        button(d, DialogInterface.BUTTON_POSITIVE);

        List<Alarm> alarms = repo.getAlarms();
        assertEquals(1, alarms.size());
        Alarm a = alarms.get(0);
        assertTrue(a.isEnabled() && a.isNight() && !a.isMicrosleep());
        assertEquals("07:00", fmt(a.getWakeupDate(), "HH:mm"));
        assertEquals("23:00", fmt(a.getSleepDate(), "HH:mm"));
        // Sleep at 23:00 plus 12 hours is 11:00 on the next day, the same calendar day as the
        // 07:00 wake time, which proves the wake date lies on the day after the sleep date.
        assertEquals(fmt(a.getWakeupDate(), "yyyyMMdd"), fmt(new Date(a.getSleepDate().getTime() + 12 * HOUR), "yyyyMMdd"));
        assertTrue(a.isSound() && !a.isVibrate() && a.isLight());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("07:00", text(0, R.id.wakeup_time));
        assertEquals("AM", text(0, R.id.wakeup_ampm));
    }

    @Test
    public void editingTimesUpdatesAndReenablesThatAlarm() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm");
        Alarm a = new Alarm();
        a.setSleepDate(f.parse("20240601 22:30"));
        a.setWakeupDate(f.parse("20240602 06:15"));
        a.setNight(true);
        repo.addAlarm(a);
        open();
        click(v(0, R.id.wakeup_time));
        Dialog d = dialog("DialogTime");
        // The stored 22:30 sleep time appears as 10:30 in the dialog's 12-hour display.
        assertEquals("10:30", label(d, R.id.sleeptime_value));
        assertEquals("06:15", label(d, R.id.wakeuptime_value));
        // Switching to day mode shifts both times by twelve hours: sleep 22:30 is stored as 10:30
        // and wake 06:15 as 18:15.
        click(d.findViewById(R.id.dayRadioButton));
        button(d, DialogInterface.BUTTON_POSITIVE);

        // Still exactly one stored alarm with the same UUID, so the edit updates the alarm in
        // place instead of adding a new one.
        assertEquals(Arrays.asList(a.getUuid()), TestSupport.storedUuids(repo));
        Alarm e = stored(0);
        assertTrue(e.isEnabled());
        assertFalse(e.isNight());
        assertEquals("10:30", fmt(e.getSleepDate(), "HH:mm"));
        assertEquals("18:15", fmt(e.getWakeupDate(), "HH:mm"));
    }

    @Test
    public void napPickerConfirmsOnSecondTapOfSameOptionAndCancelAddsNone() {
        open();
        click(act.findViewById(R.id.addMicrosleepButton));
        Dialog d = dialog("DialogMicrosleep");
        // A first tap on an option only selects it; tapping a different option moves the
        // selection, and nothing is stored until the selected option is tapped again.
        click(d.findViewById(R.id.microsleep10));
        click(d.findViewById(R.id.microsleep20));
        assertTrue(repo.getAlarms().isEmpty());
        // Captured just before the confirming tap, so the wake time is at least 20 minutes later;
        // the 5000 ms margin covers the time the click and layout take.
        long before = System.currentTimeMillis();
        click(d.findViewById(R.id.microsleep20));
        List<Alarm> alarms = repo.getAlarms();
        assertEquals(1, alarms.size());
        Alarm a = alarms.get(0);
        assertTrue(a.isMicrosleep() && a.isEnabled() && !a.isNight());
        assertEquals(20, a.getMicrosleepValue());
        long in = a.getWakeupDate().getTime() - before;
        assertTrue("" + in, in >= 20 * MIN && in < 20 * MIN + 5000);
        // Confirming dismisses the dialog and removes its fragment, not just hides it.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("DialogMicrosleep"));
        assertEquals(1, rv.getAdapter().getItemCount());

        // The cancel path: opening the nap picker again and pressing negative leaves the single
        // existing alarm as the only one.
        click(act.findViewById(R.id.addMicrosleepButton));
        button(dialog("DialogMicrosleep"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, repo.getAlarms().size());
    }

    @Test
    public void rowSwitchWeekdaysRepeatAndOptionsAreStored() {
        // Sleep one hour ahead, wake eight hours ahead, plus a postponement ten minutes out, so
        // switching off can be seen to clear it.
        Alarm a = add(1, HOUR, 8 * HOUR);
        a.setPostponed(true);
        a.setPostponedDate(new Date(System.currentTimeMillis() + 10 * MIN));
        a.setSound(true); a.setVibrate(true); a.setLight(true);
        repo.updateAlarm(a);
        open();
        // Clicking the row itself expands its extra settings panel, which holds the controls used
        // below.
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(View.VISIBLE, v(0, R.id.more_settings).getVisibility());

        CompoundButton sw = (CompoundButton) v(0, R.id.active_switch);
        // Toggling while pressed counts as a user change: the alarm is stored disabled and its
        // postponement cleared. The later setChecked while not pressed leaves the stored alarm
        // disabled, so unpressed state changes, like those made while binding, are not written
        // back.
        sw.setPressed(true);
        sw.toggle();
        assertFalse(stored(0).isEnabled());
        assertFalse(stored(0).isPostponed());
        sw.setPressed(false);
        sw.setChecked(true);
        assertFalse(stored(0).isEnabled());

        // Monday is bit value 2; tapping it once sets repeat with weekdays 2, tapping again clears
        // to 0 and turns repeat off. The repeat checkbox then sets 62, every bit from 2 through
        // 32.
        click(v(0, R.id.alarm_settings_mon));
        assertEquals(2, stored(0).getRepeatWeekdays());
        assertTrue(stored(0).isRepeat());
        click(v(0, R.id.alarm_settings_mon));
        assertEquals(0, stored(0).getRepeatWeekdays());
        assertFalse(stored(0).isRepeat());
        click(v(0, R.id.alarm_settings_repeat_checkbox));
        assertEquals(62, stored(0).getRepeatWeekdays());
        assertTrue(stored(0).isRepeat());

        // Turning sound off also hides the ringtone selector, since a ringtone only matters while
        // sound is on.
        click(v(0, R.id.alarm_settings_sound_checkbox));
        assertFalse(stored(0).isSound());
        assertEquals(View.GONE, v(0, R.id.alarm_settings_select_ringtone).getVisibility());
        click(v(0, R.id.alarm_settings_vibro_checkbox));
        assertFalse(stored(0).isVibrate());
        click(v(0, R.id.alarm_settings_light_checkbox));
        assertFalse(stored(0).isLight());
    }

    @Test
    public void rowSettingsStayStoredWhenOtherRowsAreBound() {
        // Guards against rows writing stale values while being rebound: expanding another row and
        // adding a new alarm both rebind the existing rows, and the edited settings must survive
        // both.
        Alarm night = add(1, HOUR, 8 * HOUR), day = add(2, HOUR, 3 * HOUR);
        day.setSound(true); day.setLight(true);
        repo.updateAlarm(day);
        open();
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        click(v(0, R.id.alarm_settings_repeat_checkbox));
        click(rv.findViewHolderForAdapterPosition(1).itemView);
        click(v(1, R.id.alarm_settings_sound_checkbox));
        click(v(1, R.id.alarm_settings_light_checkbox));
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        assertSettingsKept(night, day);
        click(act.findViewById(R.id.addAlarmButton));
        button(dialog("DialogTime"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, repo.getAlarms().size());
        assertSettingsKept(night, day);
    }

    /**
     * Looks alarms up by UUID so the check does not depend on list position.
     */
    private void assertSettingsKept(Alarm night, Alarm day) {
        Alarm n = repo.getAlarm(night.getUuid()), d = repo.getAlarm(day.getUuid());
        assertTrue(n.isRepeat());
        assertEquals(62, n.getRepeatWeekdays());
        assertFalse(d.isSound() || d.isLight());
    }

    @Test
    public void ringtonePickAndDescriptionAreStored() {
        add(1, HOUR, 8 * HOUR);
        open();
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        click(v(0, R.id.alarm_settings_select_ringtone));
        // The row's ringtone button starts the system picker for a result, asking for alarm-type
        // sounds.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, pick.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the URI so the shadow media player accepts it as a playable
        // source when the app opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        // Lays out again after the result so the row rebinds and shows the new ringtone title.
        layout();
        assertEquals(uri.toString(), stored(0).getRingtone());
        assertNotNull(stored(0).getRingtoneTitle());
        assertEquals(stored(0).getRingtoneTitle(), text(0, R.id.alarm_settings_select_ringtone_text));

        describe("Gym first");
        assertEquals("Gym first", stored(0).getDescription());
        // An empty description is stored as null, not as an empty string.
        describe("");
        assertNull(stored(0).getDescription());
    }

    private void describe(String s) {
        // Opens the row's description dialog, finds its text field by searching the view tree,
        // types into it and confirms.
        click(v(0, R.id.alarm_settings_description_btn));
        Dialog d = ShadowDialog.getLatestDialog();
        EditText t = findEdit(d.getWindow().getDecorView());
        t.setText(s);
        button(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when the tree holds
     * none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void swipeDeletesAndDragStoresNewOrder() throws Exception {
        Alarm a = add(1, HOUR, 8 * HOUR), b = add(2, HOUR, 8 * HOUR), c = add(3, HOUR, 8 * HOUR);
        open();
        // ItemTouchHelper keeps its callback in a private field, read here by reflection; the
        // helper registers itself as an item decoration, and the test relies on it being
        // decoration 0.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback cb = (ItemTouchHelper.Callback) f.get(rv.getItemDecorationAt(0));

        // Moving the first row onto the third and then ending the drag with the idle state stores
        // the order b, c, a.
        cb.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(2));
        cb.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        layout();
        assertEquals(Arrays.asList(b.getUuid(), c.getUuid(), a.getUuid()), TestSupport.storedUuids(repo));

        // A left swipe on the first row (b) deletes it from both the repository and the adapter.
        cb.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        layout();
        assertEquals(Arrays.asList(c.getUuid(), a.getUuid()), TestSupport.storedUuids(repo));
        assertEquals(2, rv.getAdapter().getItemCount());

        // The row's delete button removes a, the alarm now at position 1, leaving only c.
        click(v(1, R.id.delete_button));
        assertEquals(Arrays.asList(c.getUuid()), TestSupport.storedUuids(repo));
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void rowsShowCountdownAndSummary() {
        long now = System.currentTimeMillis();
        // Sleep is 2 h 30 min 30 s away; the extra 30 s keeps the minutes at 30 while the test
        // runs, and seconds are hidden while hours are shown.
        add(1, 2 * HOUR + 30 * MIN + 30000, 10 * HOUR);
        Alarm r = add(2, HOUR, 8 * HOUR);
        r.setRepeat(true);
        // Bits 2, 4 and 32 are rendered as "Mon, Tue, Fri" on the summary line.
        r.setRepeatWeekdays(2 | 4 | 32);
        repo.updateAlarm(r);
        // Sleep lies an hour in the past, so the countdown switches to time before wake-up, and
        // the postponement shows in 12-hour KK:mm form.
        Alarm p = add(3, -HOUR, 8 * HOUR);
        p.setPostponed(true);
        p.setPostponedDate(new Date(now + 10 * MIN));
        repo.updateAlarm(p);
        // A nap alarm 20 min 30 s away counts down under "Time left" in minutes and seconds, with
        // the hours field hidden.
        Alarm m = new Alarm();
        m.setOrder(4);
        m.setMicrosleep(true);
        m.setMicrosleepValue(20);
        m.setWakeupDate(new Date(now + 20 * MIN + 30000));
        m.setEnabled(true);
        repo.addAlarm(m);
        open();

        assertEquals("Time before sleep", text(0, R.id.sleep_time_text));
        assertEquals("02", text(0, R.id.timeduration_hours_value));
        assertEquals("30", text(0, R.id.timeduration_minutes_value));
        assertEquals(View.GONE, v(0, R.id.timeduration_seconds).getVisibility());
        assertEquals(View.GONE, v(0, R.id.settings_info_weekdays).getVisibility());

        assertEquals("Mon, Tue, Fri", text(1, R.id.settings_info_weekdays));
        assertEquals(View.VISIBLE, v(1, R.id.settings_info_weekdays).getVisibility());

        assertEquals(View.VISIBLE, v(2, R.id.settings_info_postponed).getVisibility());
        assertEquals("Postponed to " + fmt(p.getPostponedDate(), "KK:mm"), text(2, R.id.settings_info_postponed));
        assertEquals("Time before wake-up", text(2, R.id.sleep_time_text));

        assertEquals("Time left", text(3, R.id.sleep_time_text));
        assertEquals("20", text(3, R.id.timeduration_minutes_value));
        assertEquals(View.VISIBLE, v(3, R.id.timeduration_seconds).getVisibility());
        assertEquals(View.GONE, v(3, R.id.timeduration_hours).getVisibility());
    }

    @Test
    public void leavingTheListStopsTheRowsCountdown() {
        add(1, HOUR, 8 * HOUR);
        add(2, 2 * HOUR, 9 * HOUR);
        open();
        // After the activity is paused, stopped and destroyed, nothing may remain queued on the
        // main looper; a duration of zero means no task is scheduled, so the rows' countdown
        // updates were removed.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(Duration.ZERO, shadowOf(act.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void debugStartSetsAlarmSevenSecondsAhead() {
        Alarm a = add(1, HOUR, 8 * HOUR);
        a.setEnabled(false);
        repo.updateAlarm(a);
        open();
        long now = System.currentTimeMillis();
        click(v(0, R.id.alarm_settings_debug_startalarm_btn));
        Alarm s = stored(0);
        assertTrue(s.isEnabled());
        long sleepIn = s.getSleepDate().getTime() - now, wake = s.getWakeupDate().getTime();
        // Sleep is set 2 to 3 seconds after the captured time, allowing for the time the click
        // takes, and wake exactly 5000 ms after sleep, about seven seconds in all.
        assertTrue("" + sleepIn, sleepIn >= 2000 && sleepIn < 3000);
        assertEquals(5000, wake - s.getSleepDate().getTime());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The wake time is also handed to AlarmManager as the next alarm clock, which shows the
        // alarm is scheduled, not just stored.
        assertEquals(wake, am.getNextAlarmClock().getTriggerTime());
    }
}

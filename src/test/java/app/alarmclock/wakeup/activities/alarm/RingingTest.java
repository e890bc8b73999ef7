/*
 * Robolectric tests of an alarm's ring path, end to end. Alarms are stored through
 * AlarmRepository, and the tests read the shadow AlarmManager's next alarm clock, fire its show
 * PendingIntent and build the AlarmActivity it starts. They act on that screen with real touches,
 * clicks or back key events, and advance the main looper's virtual clock to run its timed steps.
 * setUp drops the repository singleton first, so each test gets its own repository instance. The
 * last test builds RingtoneService directly, with a shadow camera, media player, audio and
 * vibrator, and watches the torch blink in real time.
 */
package app.alarmclock.wakeup.activities.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.TestSupport;
import app.alarmclock.wakeup.WakeupUtils;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;
import app.alarmclock.wakeup.services.RingtoneService;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    /**
     * Extra under which the show intent carries the alarm's UUID string.
     */
    private static final String EXTRA = "AlarmActivity.alarmid";
    private static final long MIN = 60_000L;
    private Application app;
    private AlarmRepository repo;
    private AlarmManager am;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRepository();
        app = RuntimeEnvironment.getApplication();
        repo = AlarmRepository.getInstance(app);
        am = app.getSystemService(AlarmManager.class);
    }

    /**
     * Regular one-off alarm: enabled, described as Work, with its sleep date 480 minutes, eight
     * hours, before the wakeup.
     */
    private static Alarm alarm(long wakeup) {
        Alarm a = new Alarm();
        a.setWakeupDate(new Date(wakeup));
        a.setSleepDate(new Date(wakeup - 480 * MIN));
        a.setEnabled(true);
        a.setDescription("Work");
        return a;
    }

    private static Alarm nap(boolean repeat) {
        // Nap due one minute from now whose microsleep value is 20 minutes.
        Alarm a = alarm(System.currentTimeMillis() + MIN);
        a.setMicrosleep(true);
        a.setMicrosleepValue(20);
        a.setRepeat(repeat);
        return a;
    }

    private AlarmActivity ring(Alarm a) throws Exception {
        return ringing(a).get();
    }

    /** Stores the alarm, fires the system alarm clock's PendingIntent and opens the screen it starts. */
    private ActivityController<AlarmActivity> ringing(Alarm a) throws Exception {
        repo.addAlarm(a);
        // Needs the add to have set the system alarm clock, else getNextAlarmClock is null;
        // sending the PendingIntent records the started activity, which is then built and taken
        // through setup like a real launch.
        am.getNextAlarmClock().getShowIntent().send();
        Intent fired = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AlarmActivity.class, fired).setup();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drags the switcher's knob with real touches from its resting place to the track's end. */
    private static void slide(AlarmActivity act) {
        View sw = act.findViewById(R.id.alarmSwitcher);
        int[] loc = new int[2];
        sw.getLocationInWindow(loc);
        // The touch starts at the knob's resting centre, one radius in from the switcher's left
        // and top edges, in window coordinates.
        float r = sw.getHeight() / 2f, x = loc[0] + r, y = loc[1] + r;
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five equal steps cover width - 2r + 10, ten px beyond the knob's full travel, so the
            // last move is clamped to the track's end; for a 560 by 128 px switcher each step is
            // 88.4 px.
            x += (sw.getWidth() - 2 * r + 10) / 5;
            act.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Text of the result screen shown in place of the ringing screen, or null when none is shown. */
    private static String offScreen(AlarmActivity act) {
        Fragment off = act.getSupportFragmentManager().findFragmentByTag("AlarmOffFragmentTag");
        // Assumes the result fragment's root view is the TextView holding the message.
        return off instanceof AlarmOffFragment ? ((TextView) off.getView()).getText().toString() : null;
    }

    private static void assertNear(long expected, Date actual) {
        // Five seconds of slack, since the expected and actual times come from separate clock
        // reads.
        assertTrue(expected + " vs " + actual.getTime(), Math.abs(expected - actual.getTime()) < 5000);
    }

    @Test
    public void schedulesTheSoonestEnabledAlarmAndClearsItWhenSwitchedOff() {
        Calendar seven = Calendar.getInstance();
        seven.set(Calendar.HOUR_OF_DAY, 7);
        seven.set(Calendar.MINUTE, 0);
        seven.set(Calendar.SECOND, 0);
        seven.set(Calendar.MILLISECOND, 0);
        // Next 07:00:00.000 strictly after now, the same rule AlarmTimeCalculator applies, so the
        // trigger time must match to the millisecond.
        if (!seven.after(Calendar.getInstance())) seven.add(Calendar.DAY_OF_MONTH, 1);
        Alarm a = alarm(seven.getTimeInMillis());
        repo.addAlarm(a);

        AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
        assertEquals(seven.getTimeInMillis(), info.getTriggerTime());
        Intent opens = shadowOf(info.getShowIntent()).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(a.getUuid().toString(), opens.getStringExtra(EXTRA));

        a.setEnabled(false);
        repo.updateAlarm(a);
        // With its only alarm disabled, the update must cancel the system alarm clock.
        assertNull(am.getNextAlarmClock());

        long now = System.currentTimeMillis();
        // The alarms are added out of time order, with the disabled one earliest, so only picking
        // the soonest enabled alarm yields soon. Its trigger equals now + 120 minutes exactly
        // because the calculator keeps the stored time of day to the millisecond.
        Alarm off = alarm(now + 60 * MIN), late = alarm(now + 180 * MIN), soon = alarm(now + 120 * MIN);
        off.setEnabled(false);
        repo.addAlarm(off);
        repo.addAlarm(late);
        repo.addAlarm(soon);
        info = am.getNextAlarmClock();
        assertEquals(now + 120 * MIN, info.getTriggerTime());
        assertEquals(soon.getUuid().toString(), shadowOf(info.getShowIntent()).getSavedIntent().getStringExtra(EXTRA));
    }

    @Test
    public void firedAlarmOpensRingingScreenThatStartsTheRingtone() throws Exception {
        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        AlarmActivity act = ring(a);

        assertEquals("Work", ((TextView) act.findViewById(R.id.alarm_description)).getText().toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(a.getUuid().toString(), service.getStringExtra("app.alarmclock.wakeup.alarm_id"));
    }

    @Test
    public void slidingTheSwitchDismissesShowsResultAndClosesAfterThreeSeconds() throws Exception {
        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        AlarmActivity act = ring(a);
        shadowOf(app).clearStartedServices();

        slide(act);
        // Sliding a one-off alarm disables it, clears any postponement, leaves no alarm clock and
        // stops the ringtone service.
        Alarm stored = repo.getAlarm(a.getUuid());
        assertFalse(stored.isEnabled());
        assertFalse(stored.isPostponed());
        assertNull(am.getNextAlarmClock());
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Half a second of main-looper time brings up the result screen while the activity is
        // still open.
        idle(500);
        assertEquals("Alarm switched off", offScreen(act));
        assertFalse(act.isFinishing());

        // Closing is timed on a HandlerThread named alarmoff_service rather than on the main
        // looper; the one with the highest id is taken as the newest, since earlier tests in the
        // same JVM may have left such threads behind.
        HandlerThread closer = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("alarmoff_service") && (closer == null || t.getId() > closer.getId())) {
                closer = (HandlerThread) t;
            }
        }
        // Idling 2400 ms and then 700 ms on that looper brackets the three-second close: not yet
        // closed at 2.4 s, closed by 3.1 s.
        shadowOf(closer.getLooper()).idleFor(Duration.ofMillis(2400));
        assertFalse(act.isFinishing());
        shadowOf(closer.getLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(act.isFinishing());
    }

    @Test
    public void postponeButtonPostponesAndReschedules() throws Exception {
        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        AlarmActivity act = ring(a);

        act.findViewById(R.id.postponeButton).performClick();
        Alarm stored = repo.getAlarm(a.getUuid());
        assertTrue(stored.isPostponed());
        assertTrue(stored.isEnabled());
        // The postponed time is expected ten minutes from now, and the rescheduled clock must fire
        // exactly then.
        assertNear(System.currentTimeMillis() + 10 * MIN, stored.getPostponedDate());
        assertEquals(stored.getPostponedDate().getTime(), am.getNextAlarmClock().getTriggerTime());
        idle(1000);
        assertEquals("Alarm postponed", offScreen(act));
    }

    @Test
    public void backCountsAsDismiss() throws Exception {
        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        AlarmActivity act = ring(a);

        // A full back press, down and up, must act as a dismissal: it disables the alarm and stops
        // the ringtone service.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(repo.getAlarm(a.getUuid()).isEnabled());
        assertNotNull(shadowOf(app).getNextStoppedService());
        idle(1000);
        assertEquals("Alarm switched off", offScreen(act));
    }

    @Test
    public void unansweredAlarmIsPostponedAfterAutoOffTime() throws Exception {
        // The auto-off time is stored as a string in minutes; with 1, the alarm is not yet
        // postponed after 59 s of virtual time but is after 60 s.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_auto_off_time", "1").commit();
        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        AlarmActivity act = ring(a);

        idle(59_000);
        assertFalse(repo.getAlarm(a.getUuid()).isPostponed());
        idle(1000);
        assertTrue(repo.getAlarm(a.getUuid()).isPostponed());
        idle(1000);
        assertEquals("Alarm postponed", offScreen(act));
    }

    @Test
    public void screenOpenPastTheWakeLockTimeoutClosesCleanly() throws Exception {
        // Auto-off at 30 minutes keeps the screen open past the 21 minutes idled, by which time
        // the wake lock taken on ringing is no longer held; tearing the activity down afterwards
        // must not throw.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_auto_off_time", "30").commit();
        ActivityController<AlarmActivity> screen = ringing(alarm(System.currentTimeMillis() + 30 * MIN));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        idle(21 * MIN);
        assertFalse(lock.isHeld());
        screen.pause().stop().destroy();
    }

    @Test
    public void dismissAndPostponeRulesForRepeatingAndNapAlarms() throws Exception {
        Alarm weekly = alarm(System.currentTimeMillis() + 30 * MIN);
        weekly.setRepeat(true);
        weekly.setRepeatWeekdays(0xFE);
        AlarmActivity act = ring(weekly);
        slide(act);
        // A dismissed repeating alarm stays enabled.
        assertTrue(repo.getAlarm(weekly.getUuid()).isEnabled());
        idle(1000);
        assertEquals("Alarm switched off", offScreen(act));

        Alarm once = nap(false);
        act = ring(once);
        slide(act);
        // A one-off nap is deleted once dismissed.
        assertNull(repo.getAlarm(once.getUuid()));
        idle(1000);
        assertEquals("Nap alarm switched off", offScreen(act));

        Alarm again = nap(true);
        act = ring(again);
        slide(act);
        // A repeating nap moves on from now by its 20-minute microsleep value.
        assertNear(System.currentTimeMillis() + 20 * MIN, repo.getAlarm(again.getUuid()).getWakeupDate());
        idle(1000);
        assertEquals("Nap alarm repeated", offScreen(act));

        Alarm later = nap(false);
        act = ring(later);
        // Postponing a nap does not set the postponed flag; it moves the wakeup 20 minutes on,
        // like a repeated nap.
        act.findViewById(R.id.postponeButton).performClick();
        Alarm stored = repo.getAlarm(later.getUuid());
        assertNear(System.currentTimeMillis() + 20 * MIN, stored.getWakeupDate());
        assertFalse(stored.isPostponed());
        idle(1000);
        assertEquals("Nap alarm repeated", offScreen(act));
    }

    @Test
    public void ringtoneServiceRingsInForegroundAndStopsEverythingOnDestroy() throws Exception {
        // Camera 0 reports a flash so CameraFlashlight can pick it. The torch callback logs every
        // torch change to a thread-safe list, because the test polls that list while the blinking
        // goes on in real time.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        List<Boolean> torch = new CopyOnWriteArrayList<>();
        CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean on) {
                torch.add(on);
            }
        };
        cameras.registerTorchCallback(torchCallback, null);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The shadow player needs media info for the data source, here 5000 ms long with no
        // preparation delay, and the content URI needs a stream to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app.getContentResolver()).registerInputStream(tone, new ByteArrayInputStream(new byte[0]));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Each created MediaPlayer is kept in creation order, so players.get(1) is the replacement
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Alarm a = alarm(System.currentTimeMillis() + 30 * MIN);
        a.setSound(true);
        a.setRingtone(tone.toString());
        a.setVibrate(true);
        a.setLight(true);
        repo.addAlarm(a);
        ServiceController<RingtoneService> controller = Robolectric.buildService(RingtoneService.class,
                RingtoneService.createIntent(app, a.getUuid().toString())).create().startCommand(0, 1);

        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("1", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("1"));
        assertEquals("Alarm is ringing", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Work", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While ringing, the service stores the alarm's id under nowringing_alarm_id, and destroy
        // must clear it.
        assertEquals(a.getUuid().toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("nowringing_alarm_id", null));

        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(app, tone), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Repeat index 0 means the vibration pattern loops from its start.
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // A second alarm, whose sound file is gone, takes over with the bundled sound.
        Uri bundled = WakeupUtils.getResourceUri(app, R.raw.budilnik);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bundled), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Alarm b = alarm(System.currentTimeMillis() + 60 * MIN);
        b.setSound(true);
        b.setRingtone("file:///nonexistent/gone.mp3");
        repo.addAlarm(b);
        // A second start on the same service releases the first player, which reaches END, and
        // starts a new one on the bundled sound.
        controller.withIntent(RingtoneService.createIntent(app, b.getUuid().toString())).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        player = players.get(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(app, bundled), shadowOf(player).getDataSource());

        // Polls for up to two real seconds for an on followed later by an off, that is, one blink.
        long until = System.currentTimeMillis() + 2000;
        while (!(torch.contains(true) && torch.lastIndexOf(false) > torch.indexOf(true))
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue("torch blinks: " + torch, torch.contains(true) && torch.lastIndexOf(false) > torch.indexOf(true));

        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("nowringing_alarm_id", null));
        Thread.sleep(1000); // longest flash step is 400 ms
        // After destroy and a second of settling, the last torch change must be off. A further 450
        // ms, past the longest step, must bring no new change.
        int events = torch.size();
        assertFalse(torch.get(events - 1));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        Thread.sleep(450);
        assertEquals(events, torch.size());
        assertNotNull(torchCallback); // the camera service holds torch callbacks weakly
    }
}

/*
 * Tests the settings screen and the default-ringtone rules under Robolectric: opening settings
 * from the list menu, the preferences shown, ringtone picking gated by storage read permission,
 * the volume preview, and how WakeupUtils chooses and titles the default ringtone. Results from
 * the picker and from the permission dialog are fed back through the shadow activity as the system
 * would deliver them. Any URI the app may play must first be registered with ShadowMediaPlayer,
 * through playable or addException, and values are checked in the default shared preferences.
 */
package app.alarmclock.wakeup.activities.settings;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;
import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.TestSupport;
import app.alarmclock.wakeup.WakeupUtils;
import app.alarmclock.wakeup.activities.alarmlist.AlarmListActivity;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetRepository();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private PreferenceFragmentCompat fragment(SettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles so the preference list has bound its rows, then clicks position 0, the ringtone
     * preference, which comes first in the order shown.
     */
    private void clickRingtone(SettingsActivity a) {
        RecyclerView list = fragment(a).getListView();
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** A sound the media player can play, as a picked or default ringtone is. */
    private Uri playable(String uri) {
        Uri u = Uri.parse(uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return u;
    }

    /** Answers the pending permission dialog as the system does, through the activity. */
    private void answer(Activity a, int result) {
        // Only the READ permission is answered, with one result matching it, delivered to the
        // activity's permission callback.
        Intent dialog = shadowOf(a).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {READ})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void menuOpensSettingsShowingEveryPreference() {
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // The settings menu item must be handled and must start SettingsActivity, whose intent is
        // reused to build the screen.
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_settings));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        RecyclerView rv = fragment(a).getListView();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) rv.getAdapter();
        List<String> shown = new ArrayList<>();
        // Binds every adapter item into a fresh holder rather than reading laid-out rows, so
        // off-screen preferences are included.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            PreferenceViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            shown.add(adapter.getItem(i).getKey() + "="
                    + ((TextView) h.itemView.findViewById(android.R.id.title)).getText());
        }
        assertEquals(Arrays.asList("pref_default_ringtone=Default ringtone",
                "pref_default_maxvolume=Maximum volume", "pref_default_ramping=Volume ramping",
                "pref_default_sound=Sound", "pref_default_vibro=Vibrate", "pref_default_light=Light",
                "pref_auto_off_time=Auto off after", "pref_postpone_time=Postpone for"), shown);
    }

    @Test
    public void ringtonePickIsStoredAndShown() {
        // With the permission already held, the click goes straight to the system picker without
        // asking.
        shadowOf(app).grantPermissions(READ);
        SettingsActivity a = openSettings();
        clickRingtone(a);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri picked = playable("file:///sdcard/Music/morning.mp3");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The pick is stored under default_ringtone_key and the summary shows the file name of the
        // URI.
        assertEquals(picked.toString(), prefs.getString("default_ringtone_key", null));
        assertEquals("morning.mp3",
                fragment(a).findPreference("pref_default_ringtone").getSummary().toString());
    }

    @Test
    public void ringtoneClickWithoutPermissionAsksFirst() {
        SettingsActivity a = openSettings();
        clickRingtone(a);
        // Without the permission the click asks for READ first; a refusal shows a toast and opens
        // no picker, while a later grant opens the picker.
        assertEquals(READ, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        clickRingtone(a);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void maxVolumeChangePlaysPreviewForThreeSeconds() {
        RingtonePreferences.saveDefaultRingtone(app, playable("file:///sdcard/alarm.mp3"));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the player the app creates so its shadow state can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        SettingsActivity a = openSettings();
        // A change to 75 starts a preview at volume 0.75, so the value is read as a percentage.
        assertTrue(fragment(a).findPreference("pref_default_maxvolume").callChangeListener(75));
        ShadowMediaPlayer player = shadowOf(created[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.75f, player.getLeftVolume(), 0.001f);

        // Still playing at 2.9 s and ended by 3.1 s, which brackets the three-second preview.
        ShadowLooper.idleMainLooper(2900, MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // A ringtone file that is gone plays no preview, and its player is released.
        Uri gone = Uri.parse("file:///nonexistent/gone.mp3");
        // Opening this URI throws FileNotFoundException; created[0] now holds the new player, and
        // its end state shows it was released after the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new FileNotFoundException());
        RingtonePreferences.saveDefaultRingtone(app, gone);
        assertTrue(fragment(a).findPreference("pref_default_maxvolume").callChangeListener(50));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }

    @Test
    public void brokenDefaultRingtoneFallsBackToBundledSoundWhenPermissionRefused() {
        // A missing file: Robolectric opens unserved content URIs as readable stand-in streams.
        Uri gone = Uri.parse("file:///nonexistent/gone.mp3");
        assertTrue(WakeupUtils.isUriBroken(app, gone));
        RingtonePreferences.saveDefaultRingtone(app, gone);

        // With the saved ringtone broken and no permission, launching the list asks for READ, with
        // a request code compared on its low 16 bits only.
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        PermissionsRequest req = shadowOf(list).getLastRequestedPermission();
        assertEquals(READ, req.requestedPermissions[0]);
        assertEquals(4, req.requestCode & 0xffff);
        answer(list, PackageManager.PERMISSION_DENIED);

        // After a refusal the default is replaced by the bundled raw resource URI, and that URI is
        // no longer reported broken.
        assertEquals("android.resource://app.alarmclock.wakeup/" + R.raw.budilnik,
                prefs.getString("default_ringtone_key", null));
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(WakeupUtils.isUriBroken(app, WakeupUtils.getDefaultRingtoneUri(app)));

        // With the permission held, a broken ringtone asks nothing.
        RingtonePreferences.saveDefaultRingtone(app, gone);
        shadowOf(app).grantPermissions(READ);
        list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // A broken ringtone with the permission held triggers no permission request at launch.
        assertNull(shadowOf(list).getLastRequestedPermission());
    }

    @Test
    public void defaultRingtoneFallbackOrder() {
        // The fallback chain: empty when nothing is set, then the system ringtone, then the system
        // alarm sound over it, then a saved pick over both; saving null drops the pick and falls
        // back to the alarm sound.
        assertEquals(Uri.EMPTY, WakeupUtils.getDefaultRingtoneUri(app));
        Uri ringtone = Uri.parse("content://media/internal/audio/media/2");
        Uri alarm = Uri.parse("content://media/internal/audio/media/1");
        Uri pick = Uri.parse("file:///sdcard/pick.mp3");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        assertEquals(ringtone, WakeupUtils.getDefaultRingtoneUri(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, alarm.toString());
        assertEquals(alarm, WakeupUtils.getDefaultRingtoneUri(app));
        RingtonePreferences.saveDefaultRingtone(app, pick);
        assertEquals(pick, WakeupUtils.getDefaultRingtoneUri(app));
        RingtonePreferences.saveDefaultRingtone(app, null);
        assertEquals(alarm, WakeupUtils.getDefaultRingtoneUri(app));
    }

    @Test
    public void ringtoneTitleIsCachedPerUri() {
        RingtonePreferences.saveDefaultRingtone(app, Uri.parse("file:///sdcard/old.mp3"));
        // Planting a cached title for the current URI shows the cached value is returned as-is
        // instead of one derived from the file name.
        prefs.edit().putString("default_ringtone_uri", "file:///sdcard/old.mp3")
                .putString("default_ringtone_title", "Cached title").apply();
        assertEquals("Cached title", WakeupUtils.getRingtoneTitle(app));

        // A new ringtone misses the cache, so its title is derived from the file name and both
        // cache keys are rewritten.
        RingtonePreferences.saveDefaultRingtone(app, playable("file:///sdcard/new.mp3"));
        assertEquals("new.mp3", WakeupUtils.getRingtoneTitle(app));
        assertEquals("file:///sdcard/new.mp3", prefs.getString("default_ringtone_uri", null));
        assertEquals("new.mp3", prefs.getString("default_ringtone_title", null));

        RingtonePreferences.saveDefaultRingtone(app,
                playable(WakeupUtils.getResourceUri(app, R.raw.budilnik).toString()));
        // The bundled resource gets its own title rather than one taken from its URI.
        assertEquals("Wakeup Alarm", WakeupUtils.getRingtoneTitle(app));
    }
}

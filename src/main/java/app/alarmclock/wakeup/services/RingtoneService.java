/*
 * Foreground service that rings one alarm. onStartCommand loads the alarm by the uuid extra,
 * records its id as ringing in shared preferences and posts a notification. It then starts the
 * sound, flashing light and vibration that the alarm enables. The volume ramp runs on the
 * service's handler thread and the light blinks on its own thread while the ringing flag is true.
 * onDestroy stops all three and clears the ringing record.
 */
package app.alarmclock.wakeup.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.alarmclock.wakeup.R;
import app.alarmclock.wakeup.WakeupUtils;
import app.alarmclock.wakeup.activities.alarm.AlarmActivity;
import app.alarmclock.wakeup.alarm.Alarm;
import app.alarmclock.wakeup.alarm.AlarmRepository;
import app.alarmclock.wakeup.alarmsound.CameraFlashlight;
import app.alarmclock.wakeup.alarmsound.LegacyFlashlight;
import app.alarmclock.wakeup.alarmsound.WakeupCallback;

import java.util.UUID;

public class RingtoneService extends Service {
    /**
     * Vibration timings in milliseconds: first a 0 ms wait, then on/off pairs whose pulses shrink
     * from 500 ms to 50 ms, ending with a 1500 ms buzz and a 2000 ms pause; repeat index 0 loops
     * the whole pattern.
     */
    private static long[] vibratePattern =  new long[] {
            0L,     500, 300L, 500, 300L,
            400, 300L, 400, 300L,
            300, 300L, 300, 300L,
            200, 300L, 200, 300L,
            100, 200L, 100, 200L,
            50, 100L, 50, 100L,
            50, 100L, 50, 100L,
            50, 100L, 50, 100L,
            50, 100L, 50, 100L,
            1500, 2000L
    };

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private WakeupCallback flashlight;

    /**
     * Replaced in onCreate by a handler on a dedicated thread, which runs the volume ramp.
     */
    private Handler handler = new Handler();
    /**
     * The blink thread checks this on each pass; volatile, so that thread sees the false that
     * onDestroy writes.
     */
    private volatile Boolean ringing = false;

    /**
     * Starts at 0 and is never reset, so a second ramp in the same service instance starts from
     * the level the first one reached.
     */
    private float volume = 0.0f;
    private float maxVolume = 1.0f;
    /**
     * Each step adds 0.01 and reposts itself after 600 ms until maxVolume is reached: about 100
     * steps, or 60 s, for 1.0, and about 50 steps, or 30 s, for 0.5.
     */
    private Runnable volumeRamper = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && volume < maxVolume) {
                volume += 0.01f;
                mediaPlayer.setVolume(volume, volume);
                handler.postDelayed(volumeRamper, 600);
            }
        }
    };

    /**
     * Puts the alarm's uuid string under the extra key that onStartCommand reads back.
     */
    public static Intent createIntent(Context context, String alarmUuidString) {
        Intent intent = new Intent(context, RingtoneService.class);
        intent.putExtra("app.alarmclock.wakeup.alarm_id", alarmUuidString);
        return intent;
    }

    @Override
    public void onCreate() {
        // Ramp steps posted to the handler run on this thread, not on the main thread.
        HandlerThread handlerThread = new HandlerThread("alarm_service");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Stops the ramper and ends its thread before releasing the player, so no posted step
        // touches a released MediaPlayer.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        if (mediaPlayer != null) {
            if ( mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        // Ends the flash thread's loop, which then turns the light off and calls release.
        ringing = false;

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Clears the ringing record written in onStartCommand.
        defaultSharedPrefs.edit().remove("nowringing_alarm_id").apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service; nothing rings then.
        if (intent == null) {
            return Service.START_STICKY;
        }

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String alarmIdString = intent.getStringExtra("app.alarmclock.wakeup.alarm_id");
        // The extra must hold a valid uuid string, or UUID.fromString throws.
        Alarm alarm = AlarmRepository.getInstance(this).getAlarm(UUID.fromString(alarmIdString));
        // A deleted alarm rings nothing, and no foreground notification is posted.
        if (alarm == null) {
            return Service.START_STICKY;
        }

        defaultSharedPrefs.edit().putString("nowringing_alarm_id", alarmIdString).apply();

        Notification notification = buildNotification(alarm);
        // Goes foreground before any sound, light or vibration starts, so the system treats the
        // service as in use while it rings.
        startForeground(1337, notification);

        if (alarm.isSound()) {
            String ringtoneString = alarm.getRingtone();

            Uri alert;
            // Fallback order: the alarm's own ringtone, then the default_ringtone_key preference,
            // then the system alarm ringtone.
            if (ringtoneString != null) {
                alert = Uri.parse(ringtoneString);
            } else {
                String storedSound = defaultSharedPrefs.getString("default_ringtone_key", null);
                if (storedSound != null) {
                    alert = Uri.parse(storedSound);
                } else {
                    alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
                }
            }

            // A new start command replaces the alarm that is ringing, so its player is released.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                // A ringtone that cannot be opened, such as a removed file, gives way to the
                // bundled sound.
                if (WakeupUtils.isUriBroken(this, alert)) {
                    alert = WakeupUtils.getResourceUri(this, R.raw.budilnik);
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, alert);

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Sound plays only when the alarm stream volume is non-zero; otherwise the player
                // is created but never prepared or started.
                if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.setLooping(true);

                    // The preference holds a percentage: 100 gives 1.0 and 40 gives 0.4.
                    maxVolume = defaultSharedPrefs.getInt("pref_default_maxvolume", 100) / 100f;

                    boolean ramping = defaultSharedPrefs.getBoolean("pref_default_ramping", true);
                    if (ramping) {
                        // Ramping starts the player at the current volume, 0 on a first ring, and
                        // the first step comes 600 ms later.
                        mediaPlayer.setVolume(volume, volume);
                        handler.postDelayed(volumeRamper, 600);
                    } else {
                        mediaPlayer.setVolume(maxVolume, maxVolume);
                    }

                    // Prepares synchronously, so start only runs once the source is loaded.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (alarm.isLight()) {
            // Set before the blink thread starts, so its loop runs from the first check.
            ringing = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flashlight = new CameraFlashlight(this);
            } else {
                flashlight = new LegacyFlashlight();
            }
            try {
                // A failed open is ignored; the loop still runs, and its own light calls ignore
                // the same exception.
                flashlight.open();
            } catch (IllegalStateException ignored) {}

            // Blink the light: on-time grows and off-time shrinks until the cycle restarts
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Boolean flashOn = true;
                        int onFor = 0;
                        int offFor = 0;
                        while(ringing) {
                            // Both kinds of pass add 10 to onFor and take 10 from offFor. Starting
                            // from 20/400, offFor reaches 10 after 39 passes, and this test puts
                            // the cycle back to 20/400.
                            if (offFor < 20) {
                                onFor = 20;
                                offFor = 400;
                            }
                            if (flashOn) {
                                try {
                                    flashlight.setLightOn(true);
                                } catch (IllegalStateException ignored) {}
                                Thread.sleep(onFor);
                            } else {
                                try {
                                    flashlight.setLightOn(false);
                                } catch (IllegalStateException ignored) {}
                                Thread.sleep(offFor);
                            }
                            flashOn = !flashOn;
                            onFor += 10;
                            offFor -= 10;
                        }
                        // Once ringing turns false, the light is switched off and released on this
                        // same thread.
                        try {
                            flashlight.setLightOn(false);
                        } catch (IllegalStateException ignored) {}
                        try {
                            flashlight.release();
                        } catch (IllegalStateException ignored) {}

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        if (alarm.isVibrate()) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // On API 26 and later a VibrationEffect is used; on both paths repeat index 0
                // loops the pattern until vibrator.cancel in onDestroy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibratePattern, 0);
                    vibrator.vibrate(vibrationEffect);
                } else {
                    vibrator.vibrate(vibratePattern, 0);
                }
            }
        }

        return Service.START_STICKY;
    }

    private Notification buildNotification(Alarm alarm) {
        // A tap on the notification opens AlarmActivity with the alarm's uuid under the
        // AlarmActivity.alarmid extra.
        Intent startIntent = new Intent(this, AlarmActivity.class);
        Bundle extras = new Bundle();
        extras.putString("AlarmActivity.alarmid", alarm.getUuid().toString());
        startIntent.putExtras(extras);

        PendingIntent startPendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(getString(R.string.notification_alarming))
                .setContentText(alarm.getDescription())
                .setContentIntent(startPendingIntent)
                .setAutoCancel(true);

        return builder.build();
    }
}

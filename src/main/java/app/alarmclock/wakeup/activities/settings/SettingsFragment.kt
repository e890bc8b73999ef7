/*
 * Shows the settings screen, with a ringtone picker and a maximum volume slider. Clicking the
 * ringtone entry first makes sure READ_EXTERNAL_STORAGE is granted, then opens the system picker.
 * The picked URI is saved through saveDefaultRingtone and the summary is refreshed through
 * getRingtoneTitle. Moving the slider plays the current alarm sound at that level on the alarm
 * stream for three seconds. previewPlayer and stopHandler hold the one running preview, each new
 * preview cancels the previous one, and onDestroyView tears both down.
 */
package app.alarmclock.wakeup.activities.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.widget.Toast
import app.alarmclock.wakeup.R
import app.alarmclock.wakeup.getDefaultRingtoneUri
import app.alarmclock.wakeup.getRingtoneTitle
import app.alarmclock.wakeup.runDelayed
import org.jetbrains.anko.AnkoLogger

class SettingsFragment : PreferenceFragmentCompat(), AnkoLogger {

    /**
     * Holds the current choice, which the picker shows as preselected; it is reloaded after each
     * successful pick.
     */
    private lateinit var ringtoneUri: Uri
    private lateinit var setDefaultRingtoneButton: Preference
    private lateinit var maxVolumeSeekbar: Preference

    private var previewPlayer: MediaPlayer? = null
    /**
     * Permission results and activity results come through separate callbacks, so sharing the
     * value 1 with the picker request does not mix them up.
     */
    private val permissionRequestCode = 1
    private var stopHandler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate inflates the preference tree through onCreatePreferences, so the
        // findPreference lookups below must come after it.
        super.onCreate(savedInstanceState)

        ringtoneUri = getDefaultRingtoneUri(context)

        // Ringtone picker
        setDefaultRingtoneButton = findPreference("pref_default_ringtone")
        setDefaultRingtoneButton.summary = getRingtoneTitle(context)
        setDefaultRingtoneButton.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val readPermissionStatus = ContextCompat.checkSelfPermission(
                    context!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            // When the permission is missing, the picker opens later from
            // onRequestPermissionsResult, and only if the permission is granted.
            if (readPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
            } else {
                openRingtonePicker()
            }
            true
        }


        // Volume
        maxVolumeSeekbar = findPreference("pref_default_maxvolume")
        // Returning true accepts the new slider value so the preference stores it.
        maxVolumeSeekbar.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            playPreview(newValue as Int)
            true
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        stopPreview()
        // Removing the pending auto-stop keeps it from firing after the view is gone.
        stopHandler?.removeCallbacksAndMessages(null)
    }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled picker returns a result other than RESULT_OK and leaves the saved choice
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val uri = intent?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            saveDefaultRingtone(context, uri)
            ringtoneUri = getDefaultRingtoneUri(context)
            setDefaultRingtoneButton.summary = getRingtoneTitle(context)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // the result arrays are empty when the request was interrupted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openRingtonePicker()
            } else {
                val message = resources.getString(R.string.permission_denied)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun openRingtonePicker() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                resources.getString(R.string.select_alarm_ringtone))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri)
        startActivityForResult(intent, 1)
    }

    private fun playPreview(volume: Int) {
        val uri = getDefaultRingtoneUri(context)
        // For example, a slider value of 40 becomes 0.4 for both channels.
        val volumeNorm = volume.toFloat() / 100
        // The old preview and its pending stop are both cleared, so an earlier timer cannot cut
        // off this preview.
        stopPreview()
        stopHandler?.removeCallbacksAndMessages(null)
        val player = MediaPlayer()
        try {
            previewPlayer = player.apply {
                setDataSource(context, uri)
                setAudioStreamType(AudioManager.STREAM_ALARM)
                isLooping = false
                setVolume(volumeNorm, volumeNorm)
                // prepare is synchronous; an unreadable URI throws here and is caught below.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A ringtone that cannot be played, such as a removed file, gives no preview.
            player.release()
            return
        }
        // Keeps the Handler so a later preview or onDestroyView can cancel this stop.
        stopHandler = runDelayed(3000L) {
            stopPreview()
        }
    }

    private fun stopPreview() {
        // Does nothing when no preview is running; setting the field to null keeps a released
        // player from being stopped again.
        previewPlayer?.let {
            it.stop()
            it.release()
            previewPlayer = null
        }
    }

}

/*
 * Holds top-level helpers shared across the app: notification channel setup, finding the alarm
 * sound URI and its title, probing whether a URI opens, building resource URIs, delayed callbacks
 * and pinning font scale. getDefaultRingtoneUri reads the user's choice stored by the settings
 * screen first. getRingtoneTitle builds on it and caches the title next to the URI it belongs to.
 * RingtoneManager is asked for a title again only when that URI changes. The JvmName annotation
 * exposes these functions to Java as WakeupUtils.
 */
@file:JvmName("WakeupUtils")
package app.alarmclock.wakeup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.preference.PreferenceManager
import android.view.WindowManager

fun createNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // NotificationChannel is only available on API 26+
        val name = "AlarmClockWakeUp"
        val description = "Show alarms notificationa"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Notifications posted on API 26+ must name channel id "1" to appear under this channel;
        // registering the same id on each launch does not add a second channel.
        val channel = NotificationChannel("1", name, importance)
        channel.description = description
        // Register the channel with the system
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
}

fun getDefaultRingtoneUri(context: Context?): Uri {
    val defaultRingtone = PreferenceManager.getDefaultSharedPreferences(context).getString("default_ringtone_key", "")

    val defaultAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(context?.applicationContext, RingtoneManager.TYPE_ALARM)
    val defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context?.applicationContext, RingtoneManager.TYPE_RINGTONE)

    // The first match wins: the saved preference, then the system alarm sound, then the phone
    // ringtone. For example, with nothing saved and no alarm sound set, the ringtone URI is
    // returned.
    val ringtoneUri = when {
        defaultRingtone != "" -> Uri.parse(defaultRingtone)
        defaultAlarmUri != null -> defaultAlarmUri
        defaultRingtoneUri != null -> defaultRingtoneUri
        else -> Uri.EMPTY
    }

    return ringtoneUri
}

/**
 * Probes the URI by opening and closing a stream. Any exception, such as a missing file or a
 * refused permission, counts as broken, while a null stream counts as not broken.
 */
fun isUriBroken(context: Context, uri: Uri): Boolean {
    try {
        val inputStream = context.contentResolver.openInputStream(uri)
        inputStream?.close()
        return false

    } catch (e: Exception) {
        return true
    }
}

fun getResourceUri(context: Context, resId: Int): Uri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resId)

/**
 * Returns the ringtone title and caches it in SharedPreferences
 */
fun getRingtoneTitle(context: Context?): String {
    val uri = getDefaultRingtoneUri(context)
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
    val savedUri = sharedPref.getString("default_ringtone_uri", "")
    // A cache hit needs the stored URI string to equal the current one exactly; otherwise the
    // title is looked up and both entries are rewritten.
    val title = if (savedUri == uri.toString()) {
        sharedPref.getString("default_ringtone_title", "Wakeup Alarm")
    } else {
        var ringtoneTitle = RingtoneManager.getRingtone(context, uri).getTitle(context)
        // A title equal to the numeric id of the bundled raw sound is replaced by a readable name.
        if (ringtoneTitle == R.raw.budilnik.toString()) {
            ringtoneTitle = "Wakeup Alarm"
        }
        sharedPref.edit().putString("default_ringtone_uri", uri.toString()).apply()
        sharedPref.edit().putString("default_ringtone_title", ringtoneTitle).apply()
        ringtoneTitle
    }
    return title
}

/**
 * Convenience function that runs some action after a delay.
 */
fun runDelayed(durationInMillis: Long, process: () -> Unit) = Handler().apply {
    // The returned Handler lets callers cancel the pending action with removeCallbacksAndMessages.
    // Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
    // such as the main thread.
    postDelayed({
        process()
    }, durationInMillis)
}

/**
 * Changes the passed configuration itself and resets scaledDensity to density times 1, so sp text
 * sizes match dp whatever the system font setting is.
 */
fun applyFontScale(context: Context, configuration: Configuration) {
    val fontScale = configuration.fontScale
    if (fontScale != 1f) {
        configuration.fontScale = 1f
        val metrics = context.resources.displayMetrics
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The display metrics are refreshed from the window's display before scaledDensity is
        // recalculated from them.
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        context.resources.updateConfiguration(configuration, metrics)
    }
}

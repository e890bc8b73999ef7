/*
 * Saves the picked alarm sound URI under the key getDefaultRingtoneUri reads first; putString with
 * null removes that key.
 */
@file:JvmName("RingtonePreferences")
package app.alarmclock.wakeup.activities.settings

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager

fun saveDefaultRingtone(ctx: Context?, uri: Uri?) {
    val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
    editor.putString("default_ringtone_key", uri?.toString())
    editor.apply()
}

/*
 * Sets up the app process: it starts Crashlytics crash reporting, registers the alarm notification
 * channel and pins the font scale to 1. The font scale is pinned at startup and again on every
 * configuration change, using the top-level applyFontScale in the same package.
 */
package app.alarmclock.wakeup

import android.app.Application
import android.content.res.Configuration
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric

class AlarmClockApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initCrashlytics()
        createNotificationChannel(this)
        applyFontScale(resources.configuration)
    }

    private fun initCrashlytics() {
        val core = CrashlyticsCore.Builder()
                .disabled(false)
                .build()

        Fabric.with(this, Crashlytics.Builder().core(core).build())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFontScale(newConfig)
    }

    private fun applyFontScale(configuration: Configuration) {
        // The top-level helper sets fontScale on the Configuration it receives, so it gets a copy
        // and the live resources configuration is left alone.
        val configCopy = Configuration(configuration) // copy of config
        app.alarmclock.wakeup.applyFontScale(applicationContext, configCopy)
    }

}

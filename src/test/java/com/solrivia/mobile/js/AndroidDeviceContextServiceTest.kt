/*
 * Robolectric tests of AndroidDeviceContextService: each test sets device state through Android
 * settings, system services, resource qualifiers and Robolectric shadows, then calls
 * getDeviceContext and checks the androidExt fields and the extra map it returns.
 */
package com.solrivia.mobile.js

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.LocaleList
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceContextServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a new service over the
     * Robolectric application context.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = AndroidDeviceContextService(context)

    @Test
    fun readsTheDevicesContext() {
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // The night qualifier is the state that isDarkMode is expected to report.
        RuntimeEnvironment.setQualifiers("+night")
        LocaleList.setDefault(LocaleList.forLanguageTags("de-DE,en-US"))
        // The sticky ACTION_BATTERY_CHANGED broadcast, plugged into USB, is the state that
        // isCharging is expected to report.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))

        val deviceContext = service.getDeviceContext()

        with(deviceContext.androidExt) {
            // The delta is zero, so the levels must match exactly: capacity 73 reads as 0.73, and
            // brightness 128 as 0.5.
            assertEquals(0.73, batteryLevel!!, 0.0)
            assertEquals(0.5, brightness!!, 0.0)
            assertTrue(isDarkMode)
            assertTrue(isCharging)
            assertEquals(listOf("de-DE", "en-US"), preferredLocales)
        }
        // The extra map must hold exactly these two entries and no others.
        assertEquals(mapOf("min_api_level" to "24", "kotlin_version" to KotlinVersion.CURRENT.toString()), deviceContext.extra)
    }

    @Test
    fun clampsLevelsAndLeavesUnknownsNull() {
        // 300 is stored as written, and the service must still report at most 1.0.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 300)
        assertEquals(1.0, service.getDeviceContext().androidExt.brightness!!, 0.0)
        // This test grants no notification policy access, and isDoNotDisturb is then expected to
        // stay null.
        assertNull(service.getDeviceContext().androidExt.isDoNotDisturb)
    }

    @Test
    fun doNotDisturbAndSilentModeAreReadWhenAllowed() {
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With policy access granted, the interruption filter is expected to be read.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals(true, service.getDeviceContext().androidExt.isDoNotDisturb)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        assertEquals(false, service.getDeviceContext().androidExt.isDoNotDisturb)
        // INTERRUPTION_FILTER_NONE counts as do-not-disturb, like PRIORITY, and a vibrate ringer
        // counts as silent.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_VIBRATE

        with(service.getDeviceContext().androidExt) {
            assertEquals(true, isDoNotDisturb)
            assertTrue(isSilent)
            // This test writes no SCREEN_BRIGHTNESS, and the service must report that as null
            // rather than as a default.
            assertNull(brightness)
        }
    }
}

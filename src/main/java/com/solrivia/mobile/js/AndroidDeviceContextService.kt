/*
 * Builds a one-shot snapshot of device state from Android system services and settings and packs
 * it into a DeviceContext. getDeviceContext reads each value on its own, and wraps reads that may
 * throw in runCatching so that one failed lookup becomes null or a default instead of aborting the
 * snapshot. Battery capacity is scaled to a fraction, storage is converted to megabytes and the
 * clock to epoch seconds. Most values go into DeviceContextExt, while the minimum API level and
 * the Kotlin version travel as strings in a separate map.
 */
package com.solrivia.mobile.js

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.solrivia.mobile.js.modules.DeviceContext
import com.solrivia.mobile.js.modules.DeviceContextExt
import com.solrivia.mobile.js.modules.DeviceContextServiceBase
import java.io.File
import java.util.Locale
import kotlin.KotlinVersion

/**
 * Holds only the Context and keeps no state between calls, so each getDeviceContext call reads
 * fresh values.
 */
class AndroidDeviceContextService(
    private val context: Context,
) : DeviceContextServiceBase() {
    override fun getDeviceContext(): DeviceContext {
        // Each system service is cast as nullable, so a missing service yields null or false
        // fields further down rather than a crash.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val isAirplaneOn =
            runCatching {
                Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) == 1
            }.getOrNull()

        // Null means unknown: either policy access is not granted or the read threw, which differs
        // from a definite false.
        val isDndOn =
            runCatching {
                if (notificationManager?.isNotificationPolicyAccessGranted == true) {
                    // Priority only, alarms only and total silence are all DND.
                    notificationManager.currentInterruptionFilter in setOf(NotificationManager.INTERRUPTION_FILTER_PRIORITY, NotificationManager.INTERRUPTION_FILTER_ALARMS, NotificationManager.INTERRUPTION_FILTER_NONE)
                } else {
                    null
                }
            }.getOrNull()
        val ringerMode = audioManager?.ringerMode
        // Vibrate counts as silent too, and a null ringerMode from a missing AudioManager gives
        // false.
        val isSilent = ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE

        val isDarkMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val batteryLevel =
            runCatching {
                // The capacity percent is scaled to a fraction, for example 87 becomes 0.87,
                // before clamp01 and round2 on the next line.
                batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.let { it.toDouble() / PERCENT_NORMALIZER }
            }.getOrNull()
        val roundedBatteryLevel = batteryLevel.clamp01().round2()

        // Registering a null receiver returns the sticky battery intent; a plugged value of 0, or
        // no intent at all, means not charging.
        val isCharging = (context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        val isLowPowerMode = powerManager?.isPowerSaveMode

        val brightness =
            runCatching {
                Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            }.getOrNull()
        // The raw setting is converted using MAX_BRIGHTNESS as its top value before clamping and
        // rounding, and a failed read stays null.
        val roundedBrightness = brightness.from0to255ToUnit(MAX_BRIGHTNESS).clamp01().round2()

        // API 24 and up report every user locale in preference order, while older versions expose
        // only the single default.
        val preferredLocales =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val localeList = LocaleList.getDefault()
                (0 until localeList.size()).map { localeList[it].toLanguageTag() }
            } else {
                listOf(Locale.getDefault().toLanguageTag())
            }

        // Storage (internal)
        val stat = StatFs(context.filesDir.absolutePath)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        val totalBlocks = stat.blockCountLong
        // Dividing by a Double gives fractional megabytes, for example 1,000,000 blocks of 4096
        // bytes give 3906.25 MB.
        val totalStorageMb = totalBlocks * blockSize / BYTE_IN_MEGABYTE
        val availableStorageMb = availableBlocks * blockSize / BYTE_IN_MEGABYTE

        // Memory
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the ActivityManager is absent, memoryInfo keeps its default values, so totalRam stays
        // 0.
        activityManager?.getMemoryInfo(memoryInfo)
        val totalRam = memoryInfo.totalMem

        // Integer division truncates to whole epoch seconds, while uptime on the next line stays
        // in milliseconds since boot, deep sleep included.
        val currentTimestamp = System.currentTimeMillis() / MILLIS_IN_SECOND
        val uptime = SystemClock.elapsedRealtime()

        // Headphones & Bluetooth
        val audioDevices =
            audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: emptyArray()
        // Bluetooth A2DP outputs count as headphones alongside wired ones, and the first such
        // device supplies the reported name.
        val headphonesConnected = audioDevices.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        val bluetoothDevice = audioDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        val connectedBluetoothDeviceName = bluetoothDevice?.productName?.toString()

        // Device name (best-effort)
        val deviceName =
            runCatching {
                Settings.Global.getString(context.contentResolver, DEVICE_NAME)
            }.getOrNull()

        // Only checks whether any listed su path exists, and an exception during the check reports
        // false.
        val isJailbroken =
            runCatching {
                ROOT_PATHS.any { path ->
                    File(path).exists()
                }
            }.getOrNull() ?: false

        // Zero stands for unavailable, whether below API 24 or when the read fails.
        val minApiLevel =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                runCatching { context.applicationInfo.minSdkVersion }.getOrNull() ?: 0
            } else {
                0
            }

        val kotlinVersion = KotlinVersion.CURRENT.toString()

        val androidExt =
            DeviceContextExt(
                preferredLocales,
                availableStorageMb,
                totalStorageMb,
                isSilent,
                isCharging,
                roundedBatteryLevel,
                isLowPowerMode,
                isDarkMode,
                isAirplaneOn,
                isDndOn,
                deviceName,
                currentTimestamp,
                headphonesConnected,
                connectedBluetoothDeviceName,
                roundedBrightness,
                isJailbroken,
                uptime,
                totalRam,
            )

        // Values in this map are strings, so the integer API level is converted.
        val extra =
            mapOf(
                "min_api_level" to minApiLevel.toString(),
                "kotlin_version" to kotlinVersion,
            )

        return DeviceContext(
            androidExt,
            extra,
        )
    }

    companion object {
        private val ROOT_PATHS =
            arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
            )

        private const val DEVICE_NAME = "device_name"
        private const val MILLIS_IN_SECOND = 1000L
        private const val PERCENT_NORMALIZER = 100.0
        private const val MAX_BRIGHTNESS = 255.0
        private const val BYTE_IN_MEGABYTE = 1024.0 * 1024.0
    }
}

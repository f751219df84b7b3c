package com.solrivia.mobile.js.modules

/** The device's context: the platform's values, and extra ones as strings. */
data class DeviceContext(
    val androidExt: DeviceContextExt,
    val extra: Map<String, String>,
)

/** Storage and RAM are in MB and bytes, levels 0..1 rounded to two decimals; null is unknown. */
data class DeviceContextExt(
    val preferredLocales: List<String>,
    val availableStorageMb: Double,
    val totalStorageMb: Double,
    val isSilent: Boolean,
    val isCharging: Boolean,
    val batteryLevel: Double?,
    val isLowPowerMode: Boolean?,
    val isDarkMode: Boolean,
    val isAirplaneMode: Boolean?,
    val isDoNotDisturb: Boolean?,
    val deviceName: String?,
    val timestamp: Long,
    val headphonesConnected: Boolean,
    val bluetoothDeviceName: String?,
    val brightness: Double?,
    val isRooted: Boolean,
    val uptimeMs: Long,
    val totalRamBytes: Long,
)

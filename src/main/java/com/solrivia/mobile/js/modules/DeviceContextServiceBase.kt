package com.solrivia.mobile.js.modules

/** Reads the device's context on each platform. */
abstract class DeviceContextServiceBase {
    abstract fun getDeviceContext(): DeviceContext
}

package com.google.firebase.messaging

/** Test-only access to the Firebase Messaging stand-in's token and topics. */
object DeviceMessaging {
    fun reset() {
        FirebaseMessaging.getInstance().token = null
        FirebaseMessaging.getInstance().topics.clear()
    }

    fun token(): String? = FirebaseMessaging.getInstance().token

    fun topics(): Set<String> = FirebaseMessaging.getInstance().topics.toSet()
}

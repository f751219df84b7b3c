/*
 * Runs stubs/server/ApiServer.java as a child JVM on port 8765, with the given app ids as further
 * arguments. It blocks until the first output line starts with "listening", then keeps every later
 * line in requests, in the order printed, for tests to compare against the calls they expect.
 */
package com.galbeto.core.fcm

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The API server stand-in (stubs/server) run as its own program on the api_url setting's port. */
class ApiServerProcess(vararg appIds: String) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/ApiServer.java", "8765") + appIds)
        .redirectErrorStream(true).start()

    init {
        val lines = process.inputStream.bufferedReader()
        check(lines.readLine()?.startsWith("listening") == true) { "API server did not start" }
        // A daemon thread appends while test threads read, which is why requests is a
        // copy-on-write list, and the daemon flag keeps the thread from holding the JVM open.
        Thread { lines.forEachLine { requests += it } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/*
 * Reuses a backend already named by obdalia.backend, or else copies the sample data to a temporary
 * folder, starts the jar on a free port and publishes its address and folder as system properties.
 */
package com.obdalia.viewer

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the backend replacement (stubs/backend, built by the README's test command) once per test
 * JVM on a copy of its sample data, and points the app at it through the obdalia.backend property.
 */
object Backend {
    val url: String
    val data: File

    init {
        val running = System.getProperty("obdalia.backend")
        val dataDir = System.getProperty("obdalia.backend.data")
        if (running != null) {
            url = running
            data = File(dataDir ?: "stubs/backend/sample")
        } else {
            data = File(System.getProperty("java.io.tmpdir"), "obdalia-backend-${ProcessHandle.current().pid()}")
            data.deleteRecursively()
            File("stubs/backend/sample").copyRecursively(data)
            val process = ProcessBuilder("java", "-jar", "stubs/backend/target/backend.jar", "--port", "0", "--data", data.path)
                .redirectErrorStream(true)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
            val reader = process.inputStream.bufferedReader()
            var line = reader.readLine()
            // Port 0 leaves the choice of port to the server, so the address comes from its
            // 'listening on ' line; if the output ends first, line is null and checkNotNull fails.
            while (line != null && !line.startsWith("listening on ")) line = reader.readLine()
            url = checkNotNull(line) { "the backend replacement did not start" }.removePrefix("listening on ").trim()
            // Keeps draining the merged output so the server never blocks on a full pipe; as a
            // daemon, the thread does not hold the JVM open.
            Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
            System.setProperty("obdalia.backend", url)
            System.setProperty("obdalia.backend.data", data.path)
        }
    }

    /** The data folder of the sample session's talks, which a test may change while the app runs. */
    fun talkDir(talkId: String) = File(data, "demo/talks/$talkId")
}

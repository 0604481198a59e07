package com.telvovia.castreceiver

import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** HTTP on 127.0.0.1, as a sender on this machine would talk to the app. */
object Loopback {
    /** (status, body) of [method] on http://127.0.0.1[path]. */
    fun http(port: Int, path: String, method: String = "GET", body: String? = null,
             headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 3000
        c.readTimeout = 3000
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        c.disconnect()
        return code to text
    }

    /** Waits until a server on 127.0.0.1:[port] accepts connections: the service binds its receivers on its own thread. */
    fun listening(port: Int) = eventually { Socket("127.0.0.1", port).close() }

    /** Retries [block] until it stops throwing (a server still binding its port), for up to [ms]. */
    fun <T> eventually(ms: Long = 5000, block: () -> T): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            try { return block() } catch (e: Throwable) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(100)
            }
        }
    }
}

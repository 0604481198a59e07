/*
 * Runs a TLS server socket that accepts Cast connections and gives each client its own reader and
 * writer coroutines. Messages read from a socket go to the session manager, which also gets a
 * broadcast hook that queues a message on every connected client. Outgoing messages wait on a
 * bounded channel for each client and a separate coroutine writes them, so callers never block on
 * the socket. start() and stop() share one lock and the isRunning flag. stop() closes the
 * listening socket and every client, and that ends the accept loop.
 */
package com.telvovia.castreceiver.core.cast

import android.util.Log

import com.telvovia.castreceiver.core.tls.TlsCertificateHelper

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLServerSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class CastChannelServer(
    private val port: Int = 8009,
    val sessionManager: CastSessionManager
) {
    val TAG = "CastChannelServer"
    val scope = CoroutineScope(Dispatchers.IO)

    private var serverSocket: SSLServerSocket? = null
    private var serverJob: Job? = null
    
    @Volatile
    var isRunning = false
        private set
    private val activeClients = ConcurrentHashMap<String, ClientConnection>()

    init {
        // Wire up broadcast functionality
        sessionManager.setBroadcastSender { broadcastMessage(it) }
    }

    @Synchronized
    fun start() {
        if (isRunning) return
        // Set before the coroutine launches, so a second start() returns at once while the first
        // is still binding.
        isRunning = true

        serverJob = scope.launch {
            try {
                val sslContext = TlsCertificateHelper.getOrCreateSslContext()
                val factory = sslContext.serverSocketFactory
                serverSocket = factory.createServerSocket() as SSLServerSocket
                serverSocket?.reuseAddress = true
                serverSocket?.bind(InetSocketAddress(port))
                sessionManager.log("🔒 Cast TLS Server gestart op poort $port")

                while (isActive && isRunning) {
                    // accept() blocks until a client connects; when stop() closes the socket it
                    // throws, and the catch below ends the loop.
                    val socket = serverSocket?.accept() ?: break
                    socket.tcpNoDelay = true
                    val clientIp = socket.inetAddress?.hostAddress ?: "unknown"
                    sessionManager.log("🔗 Nieuwe TLS verbinding van $clientIp")

                    val conn = ClientConnection(socket, clientIp)
                    // Registered before its coroutines start, so stop() and broadcasts can already
                    // reach it; close() removes it again.
                    activeClients[conn.connectionId] = conn
                    conn.start()
                }
            } catch (e: Exception) {
                // Once stop() has run, the exception comes from the closed socket and is not
                // logged.
                if (isRunning) {
                    sessionManager.log("❌ Cast Server fout: ${e.message}")
                }
            } finally {
                // Under the lock that start() and stop() hold, so neither runs halfway through this.
                synchronized(this@CastChannelServer) {
                    // A stop() that came before the bind found no socket to close, so the bound one is closed here.
                    if (!isRunning) serverSocket?.close()
                    // Resets isRunning after a bind or accept failure, so start() can run again; a run
                    // that stop() cancelled leaves alone a server that start() has begun again.
                    if (isActive) stop()
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        try {
            serverSocket?.close()
            serverSocket = null
        } catch (e: Exception) {
            Log.e(TAG, "Error closing server socket", e)
        }
        activeClients.values.forEach { it.close() }
        activeClients.clear()
        serverJob?.cancel()
        sessionManager.log("⏹️ Cast TLS Server gestopt")
    }

    private fun broadcastMessage(message: CastMessage) {
        activeClients.values.forEach { it.send(message) }
    }

    inner class ClientConnection(
        val socket: Socket,
        override val clientIp: String
    ) : CastClientRecipient {

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        /**
         * Adding nanoTime gives two connections from the same address distinct keys in
         * activeClients.
         */
        override val connectionId: String = "${clientIp}_${System.nanoTime()}"

        private val closed = AtomicBoolean(false)

        /**
         * Holds up to 128 queued messages; send() uses trySend, so once the channel is full or
         * closed further messages are dropped instead of waiting.
         */
        val sendChannel = Channel<CastMessage>(128)

        private var readJob: Job? = null
        var writeJob: Job? = null

        fun start() {
            readJob = scope.launch {
                try {
                    inputStream = socket.getInputStream()
                    outputStream = socket.getOutputStream()

                    // Launched only after both streams are assigned, so the writer finds
                    // outputStream set.
                    writeJob = scope.launch {
                        try {
                            for (msg in sendChannel) {
                                msg.writeDelimitedTo(outputStream ?: break)
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "[$connectionId] Write error: ${e.message}")
                            close()
                        }
                    }

                    val input = inputStream ?: return@launch
                    while (isActive && isRunning && !socket.isClosed) {
                        // A null result ends the loop, and the finally block then closes the
                        // connection.
                        val castMessage = CastMessage.readDelimitedFrom(input) ?: break
                        sessionManager.handleIncomingMessage(castMessage, this@ClientConnection)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "[$connectionId] Client socket disconnected: ${e.message}")
                } finally {
                    close()
                }
            }
        }

        override fun send(message: CastMessage) {
            if (!socket.isClosed) {
                sendChannel.trySend(message)
            }
        }

        fun close() {
            // The reader, the writer and stop() may all call close(); compareAndSet lets only the
            // first of them run the teardown.
            if (!closed.compareAndSet(false, true)) return
            sessionManager.unregisterClient(this)
            activeClients.remove(connectionId)

            // Closing the channel ends the writer's for-loop, and send() can no longer queue.
            sendChannel.close()
            readJob?.cancel()
            writeJob?.cancel()

            try { socket.close() } catch (e: Exception) {}
            sessionManager.log("🔌 TLS verbinding gesloten: $clientIp")
        }
    }
}

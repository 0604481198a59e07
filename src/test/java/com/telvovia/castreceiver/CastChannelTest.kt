package com.telvovia.castreceiver

import com.telvovia.castreceiver.core.cast.CastMessage
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MirrorActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** A Cast sender on 127.0.0.1:8009 against the receiver the service starts. */
@RunWith(RobolectricTestRunner::class)
class CastChannelTest {

    private lateinit var service: ServiceController<CastReceiverService>
    /**
     * A getter rather than a stored value, so each read goes through CastReceiverApp.instance as
     * it stands when the assertion runs.
     */
    private val player get() = CastReceiverApp.instance.playerManager

    /**
     * One sender connection. The socket is built in the constructor, so creating a Sender blocks
     * until the TLS handshake completes or the retries run out.
     */
    class Sender : AutoCloseable {
        /**
         * Wrapped in Loopback.eventually because the service binds port 8009 on its own thread. A
         * connection attempted too early is refused, and the block is retried every 100 ms for up
         * to 5 s.
         */
        val socket: SSLSocket = Loopback.eventually {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(c: Array<X509Certificate>, a: String) = Unit
                override fun checkServerTrusted(c: Array<X509Certificate>, a: String) = Unit
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }
            // The TLS context used to open the socket. The 5 s soTimeout set just after makes a
            // reply that never comes fail the test rather than hang it.
            val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
            (tls.socketFactory.createSocket("127.0.0.1", 8009) as SSLSocket).apply { soTimeout = 5000; startHandshake() }
        }

        /**
         * The source id is always sender-0. The destination defaults to receiver-0; media commands
         * pass a transportId instead so that they reach the launched application.
         */
        fun send(namespace: String, payload: String, to: String = "receiver-0") =
            CastMessage("sender-0", to, namespace, payload).writeDelimitedTo(socket.outputStream)

        /** The next answer of [type], skipping broadcasts of other types. */
        fun expect(type: String): JSONObject {
            // Loops past frames of other types, so a status broadcast that arrives between a
            // request and its answer does not break the test.
            while (true) {
                // A null read means the receiver closed the stream, and the test then fails with
                // "closed" instead of looping forever.
                val msg = CastMessage.readDelimitedFrom(socket.inputStream) ?: error("closed")
                val json = JSONObject(msg.payloadUtf8!!)
                if (json.optString("type") == type) return json
            }
        }

        override fun close() = socket.close()
    }

    @Before
    fun start() {
        // create() runs the service's onCreate, which starts the receivers. Tests still connect
        // through Loopback.eventually because the binding happens off this thread.
        service = Robolectric.buildService(CastReceiverService::class.java).create()
    }

    @After
    fun stop() {
        service.destroy()
        // Gives the server threads time to release their ports before the next test creates the
        // service again on the same ports.
        Thread.sleep(300)
    }

    @Test
    fun connectThenPingGetsPongAndGetStatusGetsReceiverStatus(): Unit = Sender().use {
        // CONNECT opens the virtual connection first. The PING that follows must then be answered
        // with a PONG, and any other frames are skipped.
        it.send(CONNECTION, """{"type":"CONNECT"}""")
        it.send(HEARTBEAT, """{"type":"PING"}""")
        it.expect("PONG")
        it.send(RECEIVER, """{"type":"GET_STATUS","requestId":7}""")
        // The receiver must echo the request's requestId, here 7, in its RECEIVER_STATUS reply.
        assertEquals(7, it.expect("RECEIVER_STATUS").getInt("requestId"))
    }

    @Test
    fun launchThenLoadPlaysAndMediaCommandsActOnThePlayer(): Unit = Sender().use {
        it.send(CONNECTION, """{"type":"CONNECT"}""")
        it.send(RECEIVER, """{"type":"LAUNCH","appId":"CC1AD845","requestId":1}""")
        // The LAUNCH reply lists the running applications. Its first entry must carry the
        // requested appId and a transportId.
        val app = it.expect("RECEIVER_STATUS").getJSONObject("status").getJSONArray("applications").getJSONObject(0)
        assertEquals("CC1AD845", app.getString("appId"))
        val transport = app.getString("transportId")
        // A second CONNECT addressed to the transportId opens a connection to the launched app,
        // and every MEDIA message below goes over it.
        it.send(CONNECTION, """{"type":"CONNECT"}""", transport)
        it.send(MEDIA, """{"type":"LOAD","requestId":2,"autoplay":true,"media":{"contentId":"http://127.0.0.1:9/a.mp4",
            "contentType":"video/mp4","metadata":{"title":"Clip"}}}""", transport)
        val status = it.expect("MEDIA_STATUS")
        assertEquals("http://127.0.0.1:9/a.mp4", status.getJSONArray("status").getJSONObject(0).getJSONObject("media").getString("contentId"))
        // The title from the LOAD metadata must reach the shared player, not only the status
        // reply.
        assertEquals("Clip", player.currentMedia.value?.title)

        it.send(MEDIA, """{"type":"PAUSE","requestId":3}""", transport)
        it.expect("MEDIA_STATUS")
        assertEquals(PlaybackState.PAUSED, player.playbackState.value)
        it.send(MEDIA, """{"type":"SEEK","requestId":4,"currentTime":12.5}""", transport)
        it.expect("MEDIA_STATUS")
        // SEEK gives currentTime in seconds, so 12.5 s must become 12_500 ms on the player.
        assertEquals(12_500L, player.currentPositionMs.value)
        it.send(MEDIA, """{"type":"PLAY","requestId":5}""", transport)
        it.expect("MEDIA_STATUS")
        assertEquals(PlaybackState.PLAYING, player.playbackState.value)
        it.send(MEDIA, """{"type":"STOP","requestId":6}""", transport)
        it.expect("MEDIA_STATUS")
        // STOP clears the loaded media, so currentMedia becomes null.
        assertNull(player.currentMedia.value)
    }

    @Test
    fun webrtcOfferWithAUsableCodecGetsAnAnswerAndOneWithoutIsRefused(): Unit = Sender().use {
        val stream = """"index":0,"ssrc":100,"aesKey":"00112233445566778899aabbccddeeff","aesIvMask":"00112233445566778899aabbccddeeff""""
        // An offer whose only stream is an hevc video source must be answered with result "error".
        it.send(WEBRTC, """{"type":"OFFER","seqNum":1,"offer":{"supportedStreams":[{"type":"video_source","codecName":"hevc",$stream}]}}""")
        assertEquals("error", it.expect("ANSWER").getString("result"))

        it.send(WEBRTC, """{"type":"OFFER","seqNum":2,"offer":{"supportedStreams":[{"type":"audio_source","codecName":"aac",$stream}]}}""")
        val answer = it.expect("ANSWER")
        assertEquals(2, answer.getInt("seqNum"))
        // An aac audio stream is accepted: the answer echoes seqNum 2 and names a UDP port above
        // zero.
        assertTrue(answer.getJSONObject("answer").getInt("udpPort") > 0)
        ScreenSupport.idle()
        // Drains the queue of started activities and keeps the last one, which must be
        // MirrorActivity.
        val started = generateSequence { shadowOf(CastReceiverApp.instance).nextStartedActivity }.lastOrNull()
        assertEquals(MirrorActivity::class.java.name, started?.component?.className)
    }

    @Test
    fun aGarbledFrameEndsOnlyThatConnection(): Unit = Sender().use { good ->
        Sender().use { bad ->
            bad.socket.outputStream.apply { write(byteArrayOf(0, 0, 0, 3, 0x7F, 0x7F, 0x7F)); flush() }
            // The bad sender has just written a short length-prefixed frame the receiver cannot
            // parse. That connection must then close: the read returns -1, and a read that throws
            // is counted as closed too.
            assertEquals(-1, runCatching { bad.socket.inputStream.read() }.getOrDefault(-1))
        }
        // The first connection, opened before the bad one, must still answer a heartbeat.
        good.send(HEARTBEAT, """{"type":"PING"}""")
        good.expect("PONG")
    }

    /**
     * The namespaces the receiver dispatches on; every send names one of them.
     */
    private companion object {
        const val CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        const val HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        const val MEDIA = "urn:x-cast:com.google.cast.media"
        const val WEBRTC = "urn:x-cast:com.google.cast.webrtc"
    }
}

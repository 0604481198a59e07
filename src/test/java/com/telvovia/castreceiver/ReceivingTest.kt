package com.telvovia.castreceiver

import android.content.Intent
import androidx.media3.common.Player
import com.telvovia.castreceiver.core.cast.CastChannelServer
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.core.ssdp.SsdpServer
import com.telvovia.castreceiver.service.CastEngineMode
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.PlayerActivity
import com.telvovia.castreceiver.ui.WebCastActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ReceivingTest {

    private lateinit var service: ServiceController<CastReceiverService>
    private val app get() = CastReceiverApp.instance

    @Before
    fun start() {
        service = Robolectric.buildService(CastReceiverService::class.java).create()
    }

    @After
    fun stop() {
        service.destroy()
        Thread.sleep(300)
    }

    /**
     * Takes the next recorded started activity; returns null once the queue is empty.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun servesEurekaInfoWithTheDeviceNameAndStandaloneCast() {
        app.preferences.deviceName = "Living Room"
        val (code, body) = Loopback.eventually { Loopback.http(8008, "/setup/eureka_info") }
        assertEquals(200, code)
        // The reply must carry both the configured name and the loopback address.
        assertTrue(body, body.contains("\"name\":\"Living Room\"") && body.contains("127.0.0.1"))
        // With nothing else set up, the service reports the standalone fallback mode.
        assertEquals(CastEngineMode.STANDALONE_FALLBACK, CastReceiverService.currentCastMode.value)
    }

    @Test
    fun airPlayPlayLoadsThePlayerAndOpensIt() {
        // The AirPlay body is a set of text/parameters lines, and Start-Position 0 plays from the
        // beginning.
        val (code, _) = Loopback.eventually {
            Loopback.http(7000, "/play", "POST", "Content-Location: http://127.0.0.1:9/clip.mp4\nStart-Position: 0\n",
                mapOf("Content-Type" to "text/parameters"))
        }
        assertEquals(200, code)
        ScreenSupport.idle()
        assertEquals("http://127.0.0.1:9/clip.mp4", app.playerManager.currentMedia.value?.contentId)
        // Loading the media must also open PlayerActivity.
        assertEquals(PlayerActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun airPlayStartPositionIsAFractionOfTheDuration() {
        // Ten seconds of silence: a WAV file of 8 kHz 16-bit mono samples.
        val pcm = 8000 * 2 * 10
        // A 44-byte header followed by 160000 zero bytes, which is 8000 samples per second times 2
        // bytes times 10 s at a byte rate of 16000. The clip lasts exactly 10 s, so a fraction
        // maps to a known time.
        val wav = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
            .putShort(16).put("data".toByteArray()).putInt(pcm).array()
        val file = File.createTempFile("clip", ".wav").apply { writeBytes(wav); deleteOnExit() }
        val seeks = ArrayList<Long>()
        val listener = object : Player.Listener {
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only seeks are recorded, so the initial load adds no position.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += newPosition.positionMs
            }
        }
        ScreenSupport.idle()
        // The player must exist by this point. The listener is removed in finally so that it does
        // not outlive the test.
        val player = app.playerManager.player!!
        player.addListener(listener)
        try {
            Loopback.eventually {
                // Start-Position 0.25 is a fraction of the duration, and a quarter of 10 s is 2500
                // ms.
                Loopback.http(7000, "/play", "POST", "Content-Location: ${file.toURI()}\nStart-Position: 0.25\n",
                    mapOf("Content-Type" to "text/parameters"))
            }
            Loopback.eventually { ScreenSupport.idle(); check(seeks.isNotEmpty()) }
            // Exactly one seek must have happened, to 2500 ms.
            assertEquals(listOf(2500L), seeks)
        } finally {
            player.removeListener(listener)
        }
    }

    @Test
    fun fcastAndRtspPortsAcceptConnections() {
        // Both ports only need to accept a connection; nothing is sent on them.
        Loopback.listening(46899)
        Loopback.listening(7236)
    }

    @Test
    fun dialYouTubeLaunchAnswersAtOnceWithItsBody() {
        val t0 = System.currentTimeMillis()
        val (code, _) = Loopback.eventually { Loopback.http(8008, "/apps/YouTube", "POST", "v=abc123&t=0") }
        assertEquals(201, code)
        // The 201 must arrive within 2.5 s of the first attempt, retries included.
        assertTrue(System.currentTimeMillis() - t0 < 2500)
        // Scans the recorded activities until it finds WebCastActivity, whose WEB_URL must carry
        // the video id sent in the body.
        val started = generateSequence { nextStarted() }.firstOrNull { it.component?.className == WebCastActivity::class.java.name }
        assertTrue(started?.getStringExtra("WEB_URL").orEmpty().contains("abc123"))
    }

    @Test
    fun restartFollowsTheSettings() {
        Loopback.listening(7000)
        app.preferences.airPlayEnabled = false
        service.get().restartEngines()
        // Passes once connecting to 7000 fails, that is, once AirPlay is down after the restart.
        Loopback.eventually { check(runCatching { Socket("127.0.0.1", 7000).close() }.isFailure) }
        // The other engines came back up after the restart.
        assertEquals(200, Loopback.eventually { Loopback.http(8008, "/setup/eureka_info") }.first)
        Loopback.listening(46899)

        // Two restarts in a row (settings switched one after another): Cast, AirPlay and FCast still answer.
        app.preferences.airPlayEnabled = true
        service.get().restartEngines()
        service.get().restartEngines()
        // Opening and closing a Sender shows that the TLS Cast channel on 8009 completes a
        // handshake.
        CastChannelTest.Sender().close()
        assertEquals(200, Loopback.eventually { Loopback.http(7000, "/server-info") }.first)
        // Passes once the FCast port sends a byte on a new connection. A closed connection reads
        // -1 and a silent one times out after 3 s, and either makes eventually retry.
        Loopback.eventually { Socket("127.0.0.1", 46899).use { it.soTimeout = 3000; check(it.getInputStream().read() != -1) } }
    }

    @Test
    fun aReceiverStoppedAndStartedAgainAtOnceKeepsRunning() {
        // Built apart from the service, on port 18009, so it does not clash with the service's own
        // Cast port.
        val cast = CastChannelServer(18009, CastSessionManager())
        val ssdp = SsdpServer(app, 8008, CastSessionManager(), app.preferences)
        try {
            cast.start()
            ssdp.start()
            Loopback.listening(18009)
            repeat(5) {
                // The first run ends after the second has begun, and must leave that one running.
                cast.stop(); cast.start()
                ssdp.stop(); ssdp.start()
                // Gives the previous run time to end before the running state is checked.
                Thread.sleep(300)
                assertTrue(cast.isRunning && ssdp.isRunning)
            }
            // After the five rounds, the port must still accept connections.
            Loopback.listening(18009)
        } finally {
            cast.stop()
            ssdp.stop()
        }
    }

    @Test
    fun airPlayVolumeZeroMutes() {
        assertEquals(200, Loopback.eventually { Loopback.http(7000, "/volume?volume=0", "POST") }.first)
        // AirPlay volume 0 must set the player volume to 0f.
        assertEquals(0f, app.playerManager.volume.value)
        Loopback.http(7000, "/volume?volume=-15", "POST")
        // -15 must land at 0.5f, between the two ends of the range.
        assertEquals(0.5f, app.playerManager.volume.value)
    }
}

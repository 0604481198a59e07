/*
 * Checks, without any screens, the rules that sending builds on. SmartUrlClassifier turns a string
 * into a content type. DeviceDiscoveryManager fills in defaults for a device added by hand and
 * replaces a device added twice. The scan test sleeps on the test thread for about twelve and a
 * half seconds of real time, because it checks a timed window rather than advancing the looper.
 */
package com.telvovia.castreceiver

import com.telvovia.castreceiver.core.sender.DeviceDiscoveryManager
import com.telvovia.castreceiver.core.sender.SenderProtocol
import com.telvovia.castreceiver.core.sender.SmartContentType
import com.telvovia.castreceiver.core.sender.SmartUrlClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sending rests on: what a link is, and the defaults of a screen added by hand. */
@RunWith(RobolectricTestRunner::class)
class SenderRulesTest {

    @Test
    fun linksAreClassifiedByWhatTheyPointAt() {
        // Surrounding spaces and words are tolerated, and the video id is taken from the short
        // youtu.be path.
        val yt = SmartUrlClassifier.classify("  watch this https://youtu.be/aqz-KE-bpKQ  ")
        assertEquals(SmartContentType.YOUTUBE, yt.type)
        assertEquals("aqz-KE-bpKQ", yt.youtubeVideoId)
        // An upper-case extension and a query string still make an HLS playlist a live stream.
        assertEquals(SmartContentType.LIVE_STREAM to true, SmartUrlClassifier.classify("http://h/x/index.M3U8?t=1").let { it.type to it.isLive })
        assertEquals(SmartContentType.VIDEO, SmartUrlClassifier.classify("http://h/movie.mp4").type)
        assertEquals(SmartContentType.PRESENTATION, SmartUrlClassifier.classify("http://h/deck.pptx").type)
        assertEquals(SmartContentType.WEBSITE, SmartUrlClassifier.classify("https://example.org/page").type)
    }

    @Test
    fun aScreenAddedByHandGetsItsProtocolsPortAndAName() {
        val discovery = DeviceDiscoveryManager(CastReceiverApp.instance)
        // Port 0 and an empty name fall back to defaults: port 8080 for DLNA, and a name built
        // from the protocol plus ip:port. The address is trimmed.
        val dlna = discovery.addManualDevice(" 127.0.0.1 ", 0, "", SenderProtocol.DLNA)
        assertEquals(8080, dlna.port)
        assertEquals("127.0.0.1", dlna.ip)
        assertEquals("DLNA (127.0.0.1:8080)", dlna.name)
        // A negative port also falls back, to 46899 for FCast.
        assertEquals(46899, discovery.addManualDevice("127.0.0.1", -1, "TV", SenderProtocol.FCAST).port)
        // Adding the same screen again replaces it.
        discovery.addManualDevice("127.0.0.1", 8080, "Renamed", SenderProtocol.DLNA)
        assertEquals(listOf("Renamed", "TV"), discovery.discoveredDevices.value.map { it.name }.sorted())
    }

    @Test
    fun aScanStartedAgainGetsItsOwnTwelveSeconds() {
        val discovery = DeviceDiscoveryManager(CastReceiverApp.instance)
        discovery.startScanning()
        discovery.stopScanning()
        Thread.sleep(3000)
        // The restart comes 3 s after the first start. At 12.5 s the first scan's twelve seconds
        // are over, but the second still has 2.5 s left.
        discovery.startScanning()
        // Past the first scan's twelve seconds, within the second's.
        Thread.sleep(9500)
        assertTrue(discovery.isScanning.value)
        discovery.stopScanning()
    }
}

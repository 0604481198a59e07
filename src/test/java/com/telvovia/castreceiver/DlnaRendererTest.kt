/*
 * Checks the DLNA media renderer that CastReceiverService serves over HTTP on port 8008. It covers
 * the device and service descriptions, SOAP control of AVTransport and RenderingControl, and the
 * fault and shutdown behaviour. Each test starts the service itself through startService, so a
 * preference can be set first, and stop destroys the service if one was started. The soap helper
 * wraps an action in an envelope and posts it to the service's control path, and results are
 * checked both in the SOAP replies and on the app's playerManager.
 */
package com.telvovia.castreceiver

import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.service.CastReceiverService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DlnaRendererTest {

    /**
     * Nullable so that stop destroys a service only if a test got as far as starting one.
     */
    private var service: ServiceController<CastReceiverService>? = null
    private val player get() = CastReceiverApp.instance.playerManager

    private fun startService() {
        service = Robolectric.buildService(CastReceiverService::class.java).create()
    }

    @After
    fun stop() {
        service?.destroy()
        Thread.sleep(300)
    }

    /**
     * Posts to /upnp/control/<service> with InstanceID 0 always included, and a SOAPACTION header
     * quoting the service URN followed by #<action>. Returns (status, body) as Loopback.http gives
     * them.
     */
    private fun soap(service: String, action: String, args: String): Pair<Int, String> = Loopback.http(
        8008, "/upnp/control/$service", "POST",
        """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
            """<u:$action xmlns:u="urn:schemas-upnp-org:service:$service:1"><InstanceID>0</InstanceID>$args</u:$action>""" +
            "</s:Body></s:Envelope>",
        mapOf("SOAPACTION" to "\"urn:schemas-upnp-org:service:$service:1#$action\"", "Content-Type" to "text/xml"))

    @Test
    fun describesTheRendererAndItsServices() {
        // Set before startService so that the description served from the start carries this name.
        CastReceiverApp.instance.preferences.deviceName = "Den TV"
        startService()
        val (code, xml) = Loopback.eventually { Loopback.http(8008, "/upnp/description.xml") }
        assertEquals(200, code)
        assertTrue(xml.contains("<friendlyName>Den TV</friendlyName>"))
        // Both descriptions (the renderer's and the one SSDP's DIAL reply points at) name the same service pages.
        val firstAction = mapOf("AVTransport" to "SetAVTransportURI", "RenderingControl" to "GetVolume", "ConnectionManager" to "GetProtocolInfo")
        listOf(xml, Loopback.http(8008, "/ssdp/device-desc.xml").second).forEach { description ->
            val pages = Regex("<SCPDURL>(/upnp/[^<]+)</SCPDURL>").findAll(description).map { it.groupValues[1] }.toList()
            assertEquals(firstAction.keys.map { "/upnp/$it.xml" }, pages)
            firstAction.forEach { (service, action) ->
                val (status, scpd) = Loopback.http(8008, "/upnp/$service.xml")
                // The service name is passed as the failure message, so a failing page is named in
                // the report.
                assertEquals(service, 200, status)
                assertTrue(scpd, scpd.contains("<name>$action</name>"))
            }
        }
    }

    @Test
    fun setUriPlayPositionPauseSeekVolumeMuteStop() {
        startService()
        // The DIDL-Lite metadata is XML-escaped so that it travels as the text of
        // CurrentURIMetaData. The renderer must still extract the title Holiday from it.
        val meta = "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;Holiday&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;"
        // The first request retries until the HTTP server is up; the later ones can assume it is.
        assertEquals(200, Loopback.eventually {
            soap("AVTransport", "SetAVTransportURI", "<CurrentURI>http://127.0.0.1:9/a.mp4</CurrentURI><CurrentURIMetaData>$meta</CurrentURIMetaData>")
        }.first)
        assertEquals(200, soap("AVTransport", "Play", "<Speed>1</Speed>").first)
        assertEquals("Holiday", player.currentMedia.value?.title)
        assertEquals(PlaybackState.PLAYING, player.playbackState.value)
        assertTrue(soap("AVTransport", "GetTransportInfo", "").second.contains("<CurrentTransportState>PLAYING<"))

        // REL_TIME 0:01:05 is 65 s, and GetPositionInfo must report the same time back.
        soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:01:05</Target>")
        assertTrue(soap("AVTransport", "GetPositionInfo", "").second.contains("<RelTime>0:01:05</RelTime>"))
        soap("AVTransport", "Pause", "")
        assertEquals(PlaybackState.PAUSED, player.playbackState.value)

        soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")
        assertTrue(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>").second.contains("<CurrentVolume>40<"))
        // DesiredMute 1 turns mute on, so GetMute must then read 1.
        soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")
        assertTrue(soap("RenderingControl", "GetMute", "<Channel>Master</Channel>").second.contains("<CurrentMute>1<"))

        soap("AVTransport", "Stop", "")
        // Stop must clear the loaded media.
        assertEquals(null, player.currentMedia.value)
    }

    @Test
    fun unknownActionIsAFaultAndDlnaOffServesNothing() {
        startService()
        val (code, body) = Loopback.eventually { soap("AVTransport", "Rewind", "") }
        // An action the service does not define is answered with HTTP 500 and UPnP error code 401
        // in the fault body.
        assertEquals(500, code)
        assertTrue(body.contains("<errorCode>401</errorCode>"))

        CastReceiverApp.instance.preferences.dlnaEnabled = false
        // restartEngines rereads the preferences. With DLNA turned off, the description must
        // eventually answer 404.
        service!!.get().restartEngines()
        Loopback.eventually { check(Loopback.http(8008, "/upnp/description.xml").first == 404) }
    }
}

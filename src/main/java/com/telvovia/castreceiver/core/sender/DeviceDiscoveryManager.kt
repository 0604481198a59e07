/*
 * Finds cast and display receivers on the local network and publishes them as one sorted list. It
 * runs mDNS/NSD browsing for six service types and two SSDP M-SEARCH queries side by side, and
 * both feed addDevice, which writes into deviceMap and republishes discoveredDevices. NSD hits are
 * resolved one at a time through resolveQueue and its single worker coroutine before a
 * DiscoveredDevice is built from the host, port and TXT records. startScanning clears the map,
 * starts both scanners and arms a 12-second timer that calls stopScanning, while release() stops
 * everything and cancels the shared scope for good.
 */
package com.telvovia.castreceiver.core.sender

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.telvovia.castreceiver.core.utils.NetworkUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class DeviceDiscoveryManager(private val context: Context) {

    private val TAG = "DeviceDiscoveryManager"

    /**
     * SupervisorJob lets one failed child coroutine (a resolve, an SSDP query, a description
     * fetch) fail without cancelling the resolve worker or the other children; Dispatchers.IO
     * suits the blocking socket and HTTP calls made here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Alle ontdekte apparaten in dit tijdvenster, gekeyd op device.id
    private val deviceMap = ConcurrentHashMap<String, DiscoveredDevice>()

    /**
     * Holds a fresh sorted snapshot that publishDevices replaces wholesale, so collectors always
     * get an immutable list rather than a live view of deviceMap.
     */
    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()

    /**
     * True from startScanning until stopScanning; it is also the guard that makes a second
     * startScanning during a scan a no-op.
     */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Set by startNsdDiscovery and read by resolveOnce and stopNsdDiscovery; while it is null,
     * resolves return null and stop calls do nothing.
     */
    private var nsdManager: NsdManager? = null
    private var ssdpScanJob: Job? = null
    private var scanTimerJob: Job? = null

    /**
     * The exact listener instances passed to discoverServices are kept, because
     * stopServiceDiscovery has to receive the same object that was registered.
     */
    private var castDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var airplayDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var fcastDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var clickshareDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var presentationDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var widiDiscoveryListener: NsdManager.DiscoveryListener? = null

    // Houdt bij welke service-naam naar welk device-id verwijst (voor serviceLost)
    private val serviceNameToId = ConcurrentHashMap<String, String>()

    // Serialiseer NSD-resolves: een wachtrij met één consumer-coroutine zorgt dat er steeds
    // maar één resolveService tegelijk actief is.
    private val resolveQueue = Channel<Pair<NsdServiceInfo, (NsdServiceInfo) -> Unit>>(Channel.UNLIMITED)
    /**
     * Started once when the manager is built and runs until scope is cancelled in release(); it is
     * the only consumer of resolveQueue, which is what keeps resolves strictly sequential.
     */
    private val resolveWorker = scope.launch {
        for ((info, onResolved) in resolveQueue) {
            // A failed or timed-out resolve just drops that service; no device is added and the
            // loop moves on to the next queued item.
            val resolved = resolveOnce(info) ?: continue
            // The callback runs on the worker, so an exception thrown by it would end the loop and
            // stop all later resolves; catching it keeps the worker alive.
            try {
                onResolved(resolved)
            } catch (e: Exception) {
                Log.w(TAG, "Fout bij verwerken van ${info.serviceName}: ${e.message}")
            }
        }
    }

    /**
     * Expected call order is startScanning, then stopScanning (by hand or from the timer), any
     * number of times, and release() only once at the end.
     */
    fun startScanning() {
        if (_isScanning.value) return
        _isScanning.value = true
        // Every new scan starts from an empty list, which also drops manually added devices and
        // anything left from the previous window.
        deviceMap.clear()
        publishDevices()

        startNsdDiscovery()
        startSsdpDiscovery()

        // Automatisch stoppen na 12 seconden
        scanTimerJob = scope.launch {
            delay(12_000)
            // This runs inside scanTimerJob, so stopScanning cancels the very job that calls it;
            // since this is its last step, nothing after it is lost.
            stopScanning()
        }
    }

    /**
     * Safe to call when no scan is running: every step null-checks or tolerates already-stopped
     * state.
     */
    fun stopScanning() {
        _isScanning.value = false
        stopNsdDiscovery()
        ssdpScanJob?.cancel()
        ssdpScanJob = null
        // A scan started after this one gets its own 12 s, not what is left of this timer.
        scanTimerJob?.cancel()
        scanTimerJob = null
    }

    /**
     * Sorting by name gives collectors a stable order no matter which scanner reported a device
     * first; devices with equal names keep map iteration order.
     */
    private fun publishDevices() {
        _discoveredDevices.value = deviceMap.values.toList().sortedBy { it.name }
    }

    /**
     * A device with an id already in the map replaces the earlier entry, so repeated NSD or SSDP
     * hits for the same host and port update one row instead of adding duplicates.
     */
    fun addDevice(device: DiscoveredDevice) {
        val localIp = NetworkUtils.getLocalIpAddress(context)
        // Filter lokaal IP alleen als het om een lokale caster/server poort gaat
        if (device.ip == localIp &&
            (device.port == 8009 || device.port == 7000 || device.port == 8008 || device.port == 46899 || device.port == 7236)) {
            return
        }
        // The filter above only drops this host on the listed receiver ports; for example, the
        // local IP on port 8009 is skipped, while the local IP on port 8080 is still added.
        deviceMap[device.id] = device
        publishDevices()
    }

    /**
     * Voegt handmatig een beeldscherm toe via IP-adres en poort.
     * Kiest bij een ongeldige poort de standaardpoort van het protocol.
     */
    fun addManualDevice(
        ip: String,
        port: Int = 8009,
        name: String = "",
        protocol: SenderProtocol = SenderProtocol.GOOGLE_CAST
    ): DiscoveredDevice {
        // Only surrounding whitespace is removed; the IP text is not otherwise validated before
        // being stored.
        val cleanIp = ip.trim()
        val cleanPort = if (port <= 0) {
            when (protocol) {
                SenderProtocol.GOOGLE_CAST -> 8009
                SenderProtocol.AIRPLAY -> 7000
                SenderProtocol.OPEN_SCREEN -> 8009
                SenderProtocol.DLNA -> 8080
                SenderProtocol.FCAST -> 46899
                SenderProtocol.POWERPOINT_SLIDES -> 8082
                SenderProtocol.MIRACAST -> 7236
                SenderProtocol.WIDI -> 7236
                SenderProtocol.CLICKSHARE -> 8082
            }
        } else {
            port
        }

        val finalName = name.trim().ifEmpty { "${protocol.name} ($cleanIp:$cleanPort)" }
        val stableId = "manual_${protocol.name.lowercase()}_${cleanIp.replace(".", "_")}_$cleanPort"

        val device = DiscoveredDevice(
            id = stableId,
            name = finalName,
            ip = cleanIp,
            port = cleanPort,
            protocol = protocol,
            model = "Handmatig geconfigureerd"
        )

        // Writes straight into deviceMap, bypassing addDevice, so the local-IP filter does not
        // apply to manual entries.
        deviceMap[stableId] = device
        publishDevices()
        return device
    }

    /** Reiht een NSD-resolve in; de worker verwerkt ze één voor één (zie resolveWorker). */
    private fun enqueueResolve(info: NsdServiceInfo, onResolved: (NsdServiceInfo) -> Unit) {
        // The channel is unlimited, so trySend does not suspend or drop while the channel is open,
        // and NSD callbacks never block on a busy resolve.
        resolveQueue.trySend(info to onResolved)
    }

    /**
     * Eén resolveService-stap, suspenderend en met timeout. Geeft het mDNS-attributenrijke
     * [NsdServiceInfo] terug (of null bij falen/timeout). Wordt uitsluitend van de rij-worker
     * aangeroepen, dus er is altijd precies één resolve actief.
     */
    private suspend fun resolveOnce(info: NsdServiceInfo): NsdServiceInfo? {
        // Resolves queued before any scan, or after nsdManager was never obtained, return null at
        // once and are skipped by the worker.
        val mgr = nsdManager ?: return null
        // Caps each resolve at 5 seconds so a listener that never calls back cannot stall the
        // queue; on timeout the suspended coroutine is cancelled and null is returned.
        return withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine<NsdServiceInfo?> { cont ->
                try {
                    mgr.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            // The isActive check avoids resuming a continuation that the timeout
                            // has already cancelled.
                            if (cont.isActive) cont.resume(null) {}
                        }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            if (cont.isActive) cont.resume(serviceInfo) {}
                        }
                    })
                } catch (e: Exception) {
                    // resolveService can throw synchronously, for example when the platform
                    // rejects the request; that is treated like a failed resolve so the worker
                    // continues.
                    if (cont.isActive) cont.resume(null) {}
                }
            }
        }
    }

    /** Leest een TXT-record-attribuut als tekst, of null als het ontbreekt of leeg is. */
    private fun txt(info: NsdServiceInfo, key: String): String? =
        info.attributes[key]?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }

    // ------------------------------------------------------------------
    // mDNS / NSD Scanning
    // ------------------------------------------------------------------
    private fun startNsdDiscovery() {
        // One try covers both fetching the NsdManager and registering all six listeners, so any
        // exception here is only logged.
        try {
            // A missing NSD service leaves nsdManager null and returns; the SSDP scan still runs
            // in that case.
            nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
            val manager = nsdManager ?: return

            // --- Google Cast ---
            castDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // TXT-records (friendly name "fn", model "md") worden uit het resolved
                    // info-object gelezen. Geserialiseerd via de rij (zie resolveQueue).
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // Name falls back in order: the "fn" TXT value, then the service name,
                        // then "Chromecast"; a blank "fn" counts as absent because txt() returns
                        // null for blank text.
                        val name = txt(resolved, "fn")
                            ?: resolved.serviceName
                            ?: "Chromecast"
                        val device = DiscoveredDevice(
                            id = "cast_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.GOOGLE_CAST,
                            model = txt(resolved, "md") ?: "Google Cast"
                        )
                        // The key is the name from the original onServiceFound info, not the
                        // resolved one, because onServiceLost only gets that original name to look
                        // up; a null name maps to "".
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }

                // Services never seen resolved have no mapping and are ignored; otherwise the
                // device disappears from the list right away.
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val id = serviceNameToId.remove(serviceInfo.serviceName ?: "") ?: return
                    deviceMap.remove(id)
                    publishDevices()
                }
            }

            // --- Apple AirPlay ---
            airplayDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Model komt uit TXT-record 'model'. Eerst resolven.
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // The AirPlay name comes only from the service name, not from a TXT field,
                        // before the fixed fallback.
                        val name = resolved.serviceName ?: "Apple TV / AirPlay"
                        val device = DiscoveredDevice(
                            id = "airplay_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.AIRPLAY,
                            model = txt(resolved, "model") ?: "Apple AirPlay"
                        )
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }
            }

            // --- FCast ---
            fcastDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // FCast devices use a fixed model string and read no TXT records at all.
                        val name = resolved.serviceName ?: "FCast Ontvanger"
                        val device = DiscoveredDevice(
                            id = "fcast_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.FCAST,
                            model = "FCast"
                        )
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val id = serviceNameToId.remove(serviceInfo.serviceName ?: "") ?: return
                    deviceMap.remove(id)
                    publishDevices()
                }
            }

            // --- Barco ClickShare ---
            clickshareDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // Same fallback chain as Cast, using "fn", then the service name, then a
                        // fixed label.
                        val name = txt(resolved, "fn") ?: resolved.serviceName ?: "Barco ClickShare"
                        val device = DiscoveredDevice(
                            id = "cs_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.CLICKSHARE,
                            model = txt(resolved, "model") ?: "ClickShare CS-200"
                        )
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val id = serviceNameToId.remove(serviceInfo.serviceName ?: "") ?: return
                    deviceMap.remove(id)
                    publishDevices()
                }
            }

            // --- PowerPoint Slides ---
            presentationDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // The "pres_" id prefix keeps these apart from other protocols on the same
                        // host and port.
                        val name = txt(resolved, "fn") ?: resolved.serviceName ?: "PowerPoint Receiver"
                        val device = DiscoveredDevice(
                            id = "pres_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.POWERPOINT_SLIDES,
                            model = "PowerPoint Suite"
                        )
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val id = serviceNameToId.remove(serviceInfo.serviceName ?: "") ?: return
                    deviceMap.remove(id)
                    publishDevices()
                }
            }

            // --- Intel WiDi / MS-MICE ---
            widiDiscoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueueResolve(serviceInfo) { resolved ->
                        val host = resolved.host?.hostAddress ?: return@enqueueResolve
                        val port = resolved.port
                        // This type reads its name from the "friendly_name" TXT key rather than
                        // "fn".
                        val name = txt(resolved, "friendly_name") ?: resolved.serviceName ?: "Draadloos Beeldscherm"
                        val device = DiscoveredDevice(
                            id = "widi_${host}_$port",
                            name = name,
                            ip = host,
                            port = port,
                            protocol = SenderProtocol.WIDI,
                            model = "Intel WiDi / MS-MICE"
                        )
                        serviceNameToId[serviceInfo.serviceName ?: ""] = device.id
                        addDevice(device)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    val id = serviceNameToId.remove(serviceInfo.serviceName ?: "") ?: return
                    deviceMap.remove(id)
                    publishDevices()
                }
            }

            // Registrations run in this order; if one throws, the later types are not registered
            // and the catch below logs it.
            manager.discoverServices("_googlecast._tcp", NsdManager.PROTOCOL_DNS_SD, castDiscoveryListener!!)
            manager.discoverServices("_airplay._tcp", NsdManager.PROTOCOL_DNS_SD, airplayDiscoveryListener!!)
            manager.discoverServices("_fcast._tcp", NsdManager.PROTOCOL_DNS_SD, fcastDiscoveryListener!!)
            manager.discoverServices("_clickshare._tcp", NsdManager.PROTOCOL_DNS_SD, clickshareDiscoveryListener!!)
            manager.discoverServices("_presentation._tcp", NsdManager.PROTOCOL_DNS_SD, presentationDiscoveryListener!!)
            manager.discoverServices("_display._tcp", NsdManager.PROTOCOL_DNS_SD, widiDiscoveryListener!!) // Intel WiDi / MS-MICE
        } catch (e: Exception) {
            Log.w(TAG, "Fout bij starten NSD discovery: ${e.message}")
        }
    }

    /**
     * Leaves nsdManager set, so a later startNsdDiscovery simply fetches it again.
     */
    private fun stopNsdDiscovery() {
        // Each is stopped on its own, so one that failed to start (and throws here) leaves the others stopped.
        castDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        airplayDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        fcastDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        clickshareDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        presentationDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        widiDiscoveryListener?.let { runCatching { nsdManager?.stopServiceDiscovery(it) } }
        // Clearing the fields makes a second stopNsdDiscovery a no-op and lets the next scan
        // register fresh listener objects.
        castDiscoveryListener = null
        airplayDiscoveryListener = null
        fcastDiscoveryListener = null
        clickshareDiscoveryListener = null
        presentationDiscoveryListener = null
        widiDiscoveryListener = null
    }

    // ------------------------------------------------------------------
    // SSDP / UPnP Scanning (Smart TVs / DLNA Renderers)
    // ------------------------------------------------------------------
    private fun startSsdpDiscovery() {
        // Cancels any earlier SSDP job before launching a new one, so at most one query loop is
        // tracked in ssdpScanJob.
        ssdpScanJob?.cancel()
        ssdpScanJob = scope.launch(Dispatchers.IO) {
            // One M-SEARCH is sent per search target, each with its own socket and listening
            // window, so a device may answer both and is then merged by id.
            val targets = listOf(
                "urn:schemas-upnp-org:service:AVTransport:1",
                "urn:schemas-upnp-org:device:MediaRenderer:1"
            )

            for (st in targets) {
                if (!isActive) break
                // MX: 2 asks responders to reply within 2 seconds, which fits inside the
                // 2.5-second listening window below.
                val ssdpPayload = "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\n" +
                        "ST: $st\r\n\r\n"

                var socket: DatagramSocket? = null
                try {
                    // soTimeout makes receive() throw SocketTimeoutException after 2.5 s of
                    // silence instead of blocking forever.
                    socket = DatagramSocket().apply {
                        soTimeout = 2500
                    }
                    val payloadBytes = ssdpPayload.toByteArray()
                    // The datagram is addressed to whatever NetworkUtils.multicastGroup returns
                    // for the given group, on the standard SSDP port 1900.
                    val packet = DatagramPacket(
                        payloadBytes,
                        payloadBytes.size,
                        InetAddress.getByName(NetworkUtils.multicastGroup("239.255.255.250")),
                        1900
                    )
                    socket.send(packet)

                    // One 4096-byte buffer is reused for every reply; each reply is turned into a
                    // String before the next receive overwrites the buffer.
                    val buffer = ByteArray(4096)
                    val startTime = System.currentTimeMillis()

                    // The loop stops when 2.5 s have passed since sending or when a receive times
                    // out; isActive is only checked between receives, so a cancel can wait up to
                    // one receive timeout.
                    while (isActive && System.currentTimeMillis() - startTime < 2500) {
                        try {
                            val response = DatagramPacket(buffer, buffer.size)
                            // Any error other than a timeout on a single receive is swallowed so
                            // one bad packet does not end the listening window.
                            socket.receive(response)
                            val responseString = String(response.data, 0, response.length)
                            // Falls back to "" when no host address is available; the IP is only
                            // used in parseSsdpResponse's fallback name.
                            val senderIp = response.address.hostAddress ?: ""
                            parseSsdpResponse(responseString, senderIp)
                        } catch (_: SocketTimeoutException) {
                            break
                        } catch (_: Exception) { }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "SSDP query fout: ${e.message}")
                } finally {
                    try { socket?.close() } catch (_: Exception) {}
                }
            }
        }
    }

    private fun parseSsdpResponse(response: String, senderIp: String) {
        // Replies without a LOCATION header are ignored; the header match is case-insensitive and
        // the URL runs to the first whitespace.
        val match = Regex("LOCATION:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(response) ?: return
        val locationUrl = match.groupValues[1].trim()

        // The description fetch runs in the manager's scope, not under ssdpScanJob, so
        // stopScanning does not cancel it and only release() does; it can therefore still add a
        // device shortly after a scan ends.
        scope.launch(Dispatchers.IO) {
            try {
                val url = URL(locationUrl)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3_000
                    readTimeout = 3_000
                }
                // Only 2xx responses are parsed; other status codes and any network or parse error
                // leave no device.
                if (conn.responseCode in 200..299) {
                    val xmlString = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

                    // The first friendlyName element wins, and since . does not match newlines by
                    // default, a value split across lines is not found and the fallback name is
                    // used.
                    val nameMatch = Regex("<friendlyName>(.*?)</friendlyName>").find(xmlString)
                    val name = nameMatch?.groupValues?.get(1)?.trim() ?: "Smart TV ($senderIp)"

                    val modelMatch = Regex("<modelName>(.*?)</modelName>").find(xmlString)
                    val modelName = modelMatch?.groupValues?.get(1)?.trim() ?: "DLNA Media Renderer"

                    val hostIp = url.host ?: senderIp
                    val hostPort = if (url.port > 0) url.port else 80

                    val device = DiscoveredDevice(
                        id = "dlna_${hostIp}_${hostPort}",
                        name = name,
                        ip = hostIp,
                        port = hostPort,
                        protocol = SenderProtocol.DLNA,
                        model = modelName,
                        locationUrl = locationUrl
                    )
                    // Going through addDevice applies the local-IP port filter, so a local
                    // description server on one of the listed ports would be skipped.
                    addDevice(device)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * After scope.cancel() the resolve worker ends and later launches on this scope do not run, so
     * the manager cannot scan again once released.
     */
    fun release() {
        stopScanning()
        scope.cancel()
    }
}

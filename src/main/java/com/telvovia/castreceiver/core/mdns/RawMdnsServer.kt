/*
 * Answers and announces mDNS service records for several screen-casting service types from one UDP
 * multicast socket. start launches two coroutines on an IO scope. runServer binds the socket,
 * sends an initial announcement burst, then reads queries, matches each one by substring against
 * service names and replies with the matching packets. runBeaconLoop re-multicasts every packet
 * every 15 seconds. Each build*MdnsPacket method assembles a complete DNS response in a fresh
 * DnsBuffer with its own name-compression table, and returns null when its feature is off or no
 * local address is known. The socket, the running flag and the advertised state are shared between
 * these coroutines and the callers of start, updateState and stop.
 */
package com.telvovia.castreceiver.core.mdns

import android.content.Context
import android.util.Log
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.core.utils.NetworkUtils
import com.telvovia.castreceiver.data.ReceiverPreferences
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.Arrays
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Raw mDNS Server gebaseerd op pure MulticastSocket.
 * Adverteert de aanwezigheid van de receiver op het lokale netwerk via mDNS.
 */
class RawMdnsServer(
    private val context: Context,
    private val port: Int = 8009,
    private val sessionManager: CastSessionManager,
    private val prefs: ReceiverPreferences
) {

    /**
     * Gates only buildMdnsPacket; the other service types are switched by ReceiverPreferences
     * flags or are always built. It is volatile because packet builders read it on IO threads.
     */
    @Volatile var advertiseCast = true
    private val TAG = "RawMdnsServer"

    companion object {
        private const val MDNS_PORT = 5353
        private const val MDNS_GROUP = ""
        
        /**
         * Each entry adds one extra PTR answer named entry._sub._googlecast._tcp.local in
         * buildMdnsPacket, so the list size feeds that packet's answer count.
         */
        val CAST_SUBTYPES = listOf(
            "", "",
            "", "", "", "", "",
            "", ""
        )
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others. stop
     * cancels the individual jobs but never the scope, so start can launch again afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverJob: Job? = null
    private var beaconJob: Job? = null

    /**
     * Set before the coroutines launch and cleared by stop. Both loops poll it, and it is what
     * actually ends runServer's loop, because cancelling serverJob does not interrupt the blocking
     * receive.
     */
    @Volatile var isRunning = false
        private set

    /**
     * Both values go into the Cast TXT record. start or updateState write them on the caller's
     * thread, and packet builders read them on IO threads, hence volatile.
     */
    @Volatile private var isActiveState = false
    @Volatile private var activeAppId = ""
    /**
     * Only runServer stores a socket here. The beacon loop and announcement bursts read it and do
     * nothing while it is still null.
     */
    private var multicastSocket: MulticastSocket? = null

    // ── Lifecycle ────────────────────────────────────────────────────────────

    fun start(isActive: Boolean = false, currentApp: String = "") {
        // A second start spawns no new coroutines; it only refreshes the advertised state and
        // sends a short burst.
        if (isRunning) {
            updateState(isActive, currentApp)
            return
        }
        // The flag and state are set before launching, so runServer's loop and its first burst see
        // them.
        isRunning = true
        isActiveState = isActive
        activeAppId = currentApp
        
        // Both coroutines run concurrently. The beacon's first send waits 15 seconds, by which
        // time runServer has normally stored the socket.
        serverJob = scope.launch { runServer() }
        beaconJob = scope.launch { runBeaconLoop() }
    }

    fun updateState(isActive: Boolean, currentApp: String) {
        isActiveState = isActive
        activeAppId = currentApp
        // The burst runs in its own coroutine, so the caller is not held up by the 250 ms pauses.
        // If no socket exists yet, the burst returns at once, and the new state first goes out in
        // the server's initial burst or the next beacon.
        scope.launch { multicastAnnouncementBurst(2) }
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        // The beacon is cancelled first; its delay is a suspension point, so it ends promptly.
        beaconJob?.cancel()
        beaconJob = null
        serverJob?.cancel()
        serverJob = null
        // Closing the socket is what unblocks socket.receive in runServer. That call throws, the
        // catch stays silent because isRunning is already false, and the loop condition then ends
        // the loop.
        try { multicastSocket?.close() } catch (e: Exception) { Log.e(TAG, "Error closing mDNS socket", e) }
        multicastSocket = null
        sessionManager.log("📡 Raw mDNS Server gestopt")
    }

    // ── Server loop ──────────────────────────────────────────────────────────

    private suspend fun runServer() {
        // Resolved once and used both as the joined group and as the destination of every
        // multicast send.
        val group = InetAddress.getByName(MDNS_GROUP)
        try {
            // The socket is created unbound so that reuseAddress is already in effect when
            // MDNS_PORT is bound.
            val socket = MulticastSocket(null)
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(MDNS_PORT))
            socket.timeToLive = 255
            multicastSocket = socket
            
            joinAllInterfaces(socket, group)
            sessionManager.log("📡 Raw mDNS Server luistert op $MDNS_GROUP:$MDNS_PORT (poort $port)")
        } catch (e: Exception) {
            // Binding MDNS_PORT failed, so a socket on a system-chosen port is used instead. It
            // can still send announcements and replies, but it is not bound to MDNS_PORT.
            Log.w(TAG, "Could not bind port $MDNS_PORT exclusively (${e.message}), creating fallback sender socket")
            try {
                val socket = MulticastSocket()
                socket.timeToLive = 255
                multicastSocket = socket
                joinAllInterfaces(socket, group)
                sessionManager.log("📡 Raw mDNS Sender actief (fallback socket)")
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to create fallback mDNS socket", e2)
                // With no socket at all, runServer ends. The beacon loop keeps running while
                // isRunning is true, but it finds multicastSocket null on every tick.
                return
            }
        }

        // Read back from the field, because either branch may have stored it.
        val socket = multicastSocket ?: return
        // Een stop() van vóór het opslaan van de socket vond er geen om te sluiten.
        if (!isRunning) { socket.close(); return }

        // Stuur initiele aankondiging
        multicastAnnouncementBurst(3)

        // Buffer of 2048 bytes. A longer datagram is truncated to this size by receive, and only
        // the part that fits is searched.
        val buf = ByteArray(2048)
        val packet = DatagramPacket(buf, buf.size)

        while (scope.isActive && isRunning) {
            try {
                // Blocks until a datagram arrives; each receive resets packet.length to the size
                // of that datagram.
                socket.receive(packet)

                // Shorter than the 12-byte DNS header, so there are no flags or counts to read.
                if (packet.length < 12) continue

                // Parse DNS header
                val header = packet.data
                // Flags and QDCOUNT are big-endian 16-bit fields at bytes 2–3 and 4–5. Masking
                // with 0xFF undoes the sign extension of Kotlin's signed bytes. Example: bytes
                // 0x84 and 0x00 give flags 0x8400, which is a response.
                val flags = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
                val isResponse = flags and 0x8000 != 0
                val qdcount = ((header[4].toInt() and 0xFF) shl 8) or (header[5].toInt() and 0xFF)
                
                // Responses (QR bit 0x8000 set) and messages with no questions are never answered.
                // This also drops any echo of this server's own packets, which carry flags 0x8400.
                if (isResponse || qdcount <= 0) continue

                // ISO_8859_1 maps each byte to exactly one char, so raw labels, length bytes and
                // pointer bytes can be searched as text. Everything after the header is searched,
                // not just the question names, so a match in any section counts.
                val queryBytes = String(packet.data, 12, (packet.length - 12).coerceAtLeast(0), Charsets.ISO_8859_1)
                // Read for each datagram, so a changed deviceId takes effect without a restart.
                val deviceId = prefs.deviceId
                
                // The message is not parsed; a name only has to contain one of these strings. The
                // last test matches the length-prefixed labels _services._dns-sd (label lengths 9
                // and 7), the service-enumeration query. On its own, that query sets only
                // asksForCast.
                val asksForCast = queryBytes.contains("_googlecast") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains("") ||
                                     queryBytes.contains(deviceId) ||
                                     queryBytes.contains("\u0009_services\u0007_dns-sd")
                
                // The flags are independent. One query can set several of them and gets one reply
                // packet per matching service type, in the order of the blocks below.
                val asksForAirplay = queryBytes.contains("_airplay") ||
                                        queryBytes.contains("_raop")
                
                val asksForOpenScreen = queryBytes.contains("_openscreen")

                val asksForFCast = queryBytes.contains("_fcast")

                val asksForClickShare = queryBytes.contains("clickshare")

                val asksForPresentation = queryBytes.contains("presentation") ||
                                             queryBytes.contains("slidesync")

                val asksForMiracast = queryBytes.contains("_display") ||
                                         queryBytes.contains("")

                // Every block below follows the same steps. It builds the packet and skips it if
                // the builder returned null. It unicasts a copy when the source port is not
                // MDNS_PORT, then multicasts to the group.
                if (asksForCast) {
                    val packetBytes = buildMdnsPacket()
                    if (packetBytes != null) {
                        // Unicast naar de oorsprong
                        if (packet.port != MDNS_PORT) {
                            // A failed direct send is ignored, so the multicast still goes out.
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        // Multicast naar alle
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("💬 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port} (Cast)")
                    }
                }

                if (asksForAirplay) {
                    // A single packet holds both _airplay and _raop records, so a query for either
                    // one gets both. Unlike the Cast packet, it is not gated by advertiseCast.
                    val packetBytes = buildAirPlayMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("🍏 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port}" + "")
                    }
                }

                if (asksForOpenScreen) {
                    // Built whenever a local address is known; no preference gates it.
                    val packetBytes = buildOpenScreenMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("🌐 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port} (Open Screen)")
                    }
                }

                if (asksForFCast) {
                    val packetBytes = buildFCastMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("📡 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port} (FCast)")
                    }
                }

                if (asksForClickShare) {
                    // Null, and so nothing is sent, while prefs.clickShareEnabled is false.
                    val packetBytes = buildClickShareMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("🔘 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port} (ClickShare)")
                    }
                }

                if (asksForPresentation) {
                    // Null while prefs.presentationEnabled is false.
                    val packetBytes = buildPresentationMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("📊 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port} (Presentation)")
                    }
                }

                if (asksForMiracast) {
                    // Null unless prefs.widiEnabled or prefs.miracastEnabled is true.
                    val packetBytes = buildMiracastInfrastructureMdnsPacket()
                    if (packetBytes != null) {
                        if (packet.port != MDNS_PORT) {
                            try { socket.send(DatagramPacket(packetBytes, packetBytes.size, packet.address, packet.port)) } catch(e: Exception) {}
                        }
                        broadcastMulticast(socket, packetBytes, group)
                        sessionManager.log("📶 mDNS query beantwoord voor ${packet.address.hostAddress}:${packet.port}" + "")
                    }
                }

            } catch (e: Exception) {
                // Errors after stop are the expected result of closing the socket and are not
                // logged. Other errors are logged at debug level, and the loop moves on to the
                // next datagram.
                if (isRunning && scope.isActive) {
                    Log.d(TAG, "mDNS receive error: ${e.message}")
                }
            }
        }
    }

    /**
     * Re-announces every service type on a fixed period, well inside the 120-second TTL of the
     * shortest records, so caches on other hosts stay filled.
     */
    private suspend fun runBeaconLoop() {
        val group = InetAddress.getByName(MDNS_GROUP)
        while (scope.isActive && isRunning) {
            // The delay comes first, so the first beacon goes out 15 seconds after start; the
            // immediate announcement is the burst in runServer.
            delay(15_000)
            // Read fresh on every tick, because runServer stores the socket only after binding and
            // stop sets it back to null.
            val socket = multicastSocket
            if (socket != null) {
                buildMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildAirPlayMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildOpenScreenMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildFCastMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildClickShareMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildPresentationMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
                buildMiracastInfrastructureMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            }
        }
    }

    /**
     * Sends all seven packets `times` times with 250 ms between rounds. Example: times = 3 sends
     * rounds at 0, 250 and 500 ms and returns after about 750 ms.
     */
    private suspend fun multicastAnnouncementBurst(times: Int) {
        val socket = multicastSocket ?: return
        val group = InetAddress.getByName(MDNS_GROUP)
        
        repeat(times) {
            buildMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildAirPlayMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildOpenScreenMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildFCastMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildClickShareMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildPresentationMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            buildMiracastInfrastructureMdnsPacket()?.let { broadcastMulticast(socket, it, group) }
            delay(250)
        }
    }

    /**
     * Always addressed to groupAddr on MDNS_PORT, whatever port the socket itself is bound to. A
     * send failure is logged and swallowed, so the caller goes on with its remaining packets.
     */
    private fun broadcastMulticast(socket: MulticastSocket, packetBytes: ByteArray, groupAddr: InetAddress) {
        val packet = DatagramPacket(packetBytes, packetBytes.size, groupAddr, MDNS_PORT)
        try { socket.send(packet) } catch (e: Exception) { Log.e(TAG, "Multicast send error: ${e.message}") }
    }

    /**
     * Sets the outgoing interface first, then joins the group on every usable interface.
     */
    private fun joinAllInterfaces(socket: MulticastSocket, groupAddr: InetAddress) {
        val activeNi = NetworkUtils.getActiveNetworkInterface(context)
        if (activeNi != null) {
            // If this fails, the system's default outgoing interface stays in place.
            try { socket.networkInterface = activeNi } catch(e: Exception) {}
        }
        try {
            val groupSocketAddress = InetSocketAddress(groupAddr, MDNS_PORT)
            // A null enumeration means no group is joined at all.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                // Down, loopback and non-multicast interfaces are skipped. Each join is tried on
                // its own and a failure is ignored, so one unsuitable interface does not block the
                // rest.
                if (ni.isUp && !ni.isLoopback && ni.supportsMulticast()) {
                    try { socket.joinGroup(groupSocketAddress, ni) } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) { Log.e(TAG, "Error joining multicast group", e) }
    }

    // ── Packet building methods ──────────────────────────────────────────────

    private fun getLocalIpv4(): InetAddress? {
        // A null result makes every builder return null, so nothing is advertised until a local
        // address is known.
        return NetworkUtils.getLocalInetAddress(context)
    }

    /**
     * Builds the Cast response: one PTR answer for the service type plus one per CAST_SUBTYPES
     * entry, then SRV, TXT and A as additional records. Returns null when advertiseCast is false
     * or no local address is found.
     */
    private fun buildMdnsPacket(): ByteArray? {
        if (!advertiseCast) return null
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val instance = "Chromecast-${deviceId}"
        // The first 12 characters of deviceId in upper case; a shorter deviceId is used whole.
        val hexId = deviceId.take(12).uppercase()
        val instanceFqdn = "${instance}._googlecast._tcp.local"
        val targetHost = "${deviceId}.local"

        // Each packet gets a fresh buffer and compression table, because the stored offsets are
        // positions from the start of this message only.
        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        // One PTR for the service type plus one per subtype
        val totalRecords = CAST_SUBTYPES.size + 1

        // Header: ID 0, flags 0x8400 (response plus authoritative), no questions, totalRecords
        // answers, no authority records, and three additional records (SRV, TXT, A).
        buf.writeShort(0); buf.writeShort(0x8400)
        buf.writeShort(0); buf.writeShort(totalRecords)
        buf.writeShort(0); buf.writeShort(3)

        // Each PTR has type 12 and class 1 without the cache-flush bit, since the service-type
        // name is shared with other devices. The RDATA length is written as 0 and patched once the
        // encoded size of the target name is known.
        fun ptrRecord(recordName: String) {
            buf.writeCastName(nameOffsets,        recordName)
            buf.writeShort(12)
            buf.writeShort(0x0001)
            buf.writeInt(4500L)
            // Example: if the instance name encodes as one 16-byte label followed by a pointer,
            // the patched length is 1 + 16 + 2 = 19.
            val rdataLenOff = buf.length; buf.writeShort(0)
            val rdataStart  = buf.length
            buf.writeCastName(nameOffsets,        instanceFqdn)
            buf.setShort(rdataLenOff, buf.length - rdataStart)
        }

        // Written first, so the suffix _googlecast._tcp.local is recorded at offset 12, right
        // after the header. Every later name ending in it then compresses to the pointer 0xC00C.
        ptrRecord("_googlecast._tcp.local")

        for (sub in CAST_SUBTYPES) ptrRecord("$sub._sub._googlecast._tcp.local")

        // SRV (type 33) uses class 0x8001, which is class IN plus the cache-flush bit, because
        // this record belongs only to this device. The RDATA is priority 0, weight 0, the port and
        // then the target host.
        buf.writeCastName(nameOffsets,        instanceFqdn)
        buf.writeShort(33)
        buf.writeShort(0x8001)
        // SRV and A records carry a 120-second TTL; PTR and TXT carry 4500 seconds.
        buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart  = buf.length
        buf.writeShort(0)
        buf.writeShort(0)
        buf.writeShort(port)
        buf.writeCastName(nameOffsets,        targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writeCastName(nameOffsets,        instanceFqdn)
        buf.writeShort(16)
        buf.writeShort(0x8001)
        buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart  = buf.length
        // One entry is 1 or 0 from isActiveState, and the last carries activeAppId only while
        // active, so an updateState call changes what the next packet says.
        val txtStrings = arrayOf(
            "" + deviceId,
            "" + deviceId,
            "",
            "",
            "md=Chromecast",
            "rmodel=Chromecast",
            "ic=/setup/icon.png",
            "" + deviceName,
            "",
            "" + (if (isActiveState) "1" else "0"),
            "" + hexId,
            "",
            "" + (if (isActiveState) activeAppId else "")
        )
        // Each TXT string is a length byte followed by its UTF-8 bytes. The length counts bytes,
        // not chars, so non-ASCII device names take more room.
        for (entry in txtStrings) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size)
            buf.writeBytes(bytes)
        }
        // Patches the TXT RDATA length with the total bytes written since txtStart.
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writeCastName(nameOffsets,        targetHost)
        buf.writeShort(1)
        buf.writeShort(0x8001)
        buf.writeInt(120L)
        buf.writeShort(4)
        // A record: a fixed RDLENGTH of 4, then the raw bytes of the address from getLocalIpv4.
        buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    /**
     * Builds one packet with two PTR answers, one for _airplay._tcp and one for _raop._tcp, then
     * SRV and TXT for each instance and a shared A record.
     */
    private fun buildAirPlayMdnsPacket(): ByteArray? {
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val hexId = deviceId.take(12).uppercase()
        // Colon-separated pairs taken from hexId. Example: A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6.
        val hwAddr = hexId.chunked(2).joinToString(":")
        val airplayRecord = "${deviceName}._airplay._tcp.local"
        // The RAOP instance name is hexId, then '@', then deviceName. Any dot in deviceName splits
        // it into extra labels when the name is encoded.
        val raopRecord    = "${hexId}@${deviceName}._raop._tcp.local"
        val targetHost    = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        // Two answers (the PTRs) and five additional records (two SRV, two TXT and one A),
        // matching the calls at the end of the method.
        buf.writeShort(0)
        buf.writeShort(0x8400)
        buf.writeShort(0)
        buf.writeShort(2)
        buf.writeShort(0)
        buf.writeShort(5)

        // These local helpers all share buf and nameOffsets, so a name written by one of them
        // compresses in the ones called later.
        fun ptrAirplay(instance: String) {
            buf.writeAirPlayName(nameOffsets, "_airplay._tcp.local")
            buf.writeShort(12)
            buf.writeShort(0x0001)
            buf.writeInt(4500L)
            val lenOff = buf.length; buf.writeShort(0)
            val start  = buf.length
            buf.writeAirPlayName(nameOffsets, instance)
            buf.setShort(lenOff, buf.length - start)
        }

        fun ptrRaop(instance: String) {
            buf.writeAirPlayName(nameOffsets, "_raop._tcp.local")
            buf.writeShort(12)
            buf.writeShort(0x0001)
            buf.writeInt(4500L)
            val lenOff = buf.length; buf.writeShort(0)
            val start  = buf.length
            buf.writeAirPlayName(nameOffsets, instance)
            buf.setShort(lenOff, buf.length - start)
        }

        // srvAirplay and srvRaop encode the same layout: priority 0, weight 0, the given port,
        // then the host name.
        fun srvAirplay(instance: String, host: String, airplayPort: Int) {
            buf.writeAirPlayName(nameOffsets, instance)
            buf.writeShort(33)
            buf.writeShort(0x8001)
            buf.writeInt(120L)
            val lenOff = buf.length; buf.writeShort(0)
            val start  = buf.length
            buf.writeShort(0)
            buf.writeShort(0)
            buf.writeShort(airplayPort)
            buf.writeAirPlayName(nameOffsets, host)
            buf.setShort(lenOff, buf.length - start)
        }

        fun srvRaop(instance: String, host: String, raopPort: Int) {
            buf.writeAirPlayName(nameOffsets, instance)
            buf.writeShort(33)
            buf.writeShort(0x8001)
            buf.writeInt(120L)
            val lenOff = buf.length; buf.writeShort(0)
            val start  = buf.length
            buf.writeShort(0)
            buf.writeShort(0)
            buf.writeShort(raopPort)
            buf.writeAirPlayName(nameOffsets, host)
            buf.setShort(lenOff, buf.length - start)
        }

        // The vararg strings are written back to back as length-prefixed TXT strings, then the
        // RDATA length is patched.
        fun txtRecord(instance: String, vararg pairs: String) {
            buf.writeAirPlayName(nameOffsets, instance)
            buf.writeShort(16)
            buf.writeShort(0x8001)
            buf.writeInt(4500L)
            val lenOff = buf.length; buf.writeShort(0)
            val start  = buf.length
            for (entry in pairs) {
                val bytes = entry.toByteArray(Charsets.UTF_8)
                buf.writeByte(bytes.size)
                buf.writeBytes(bytes)
            }
            buf.setShort(lenOff, buf.length - start)
        }

        // By the time this runs, targetHost is already in nameOffsets from the SRV records, so the
        // owner name encodes as a single 2-byte pointer.
        fun aRecord(host: String) {
            buf.writeAirPlayName(nameOffsets, host)
            buf.writeShort(1)
            buf.writeShort(0x8001)
            buf.writeInt(120L)
            buf.writeShort(4)
            buf.writeBytes(localIpv4.address)
        }

        // The PTR answers are written before any additional record, so the sections appear in the
        // order the header counts describe.
        ptrAirplay(airplayRecord)
        ptrRaop(raopRecord)

        // Both SRV records point at targetHost on port 7000.
        srvAirplay(airplayRecord, targetHost, 7000)
        txtRecord(airplayRecord,
            "deviceid=$hwAddr", "",
            "model=AppleTV3,2",
            "srcvers=220.68", "flags=0x44",
            "", "")

        srvRaop(raopRecord, targetHost, 7000)
        txtRecord(raopRecord,
            "", "", "", "", "", "",
            "", "", "", "", "", "")

        aRecord(targetHost)

        return buf.toByteArray()
    }

    /**
     * Builds an _openscreen._udp packet: one PTR answer, then SRV, TXT and A as additional
     * records. Its SRV uses the constructor port, as the Cast packet does.
     */
    private fun buildOpenScreenMdnsPacket(): ByteArray? {
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId   = prefs.deviceId
        val deviceName = prefs.deviceName
        val serviceType = "_openscreen._udp.local"
        // deviceName becomes the instance label, and any dot in it splits into extra labels.
        val instanceFqdn = "${deviceName}.$serviceType"
        val targetHost   = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        buf.writeShort(0)
        buf.writeShort(0x8400)
        buf.writeShort(0)
        buf.writeShort(1)
        buf.writeShort(0)
        buf.writeShort(3)

        // The PTR's owner name is written first, at offset 12, so the instance name and later
        // names can point back into it.
        buf.writeOpenScreenName(nameOffsets, serviceType)
        buf.writeShort(12)
        buf.writeShort(0x0001)
        buf.writeInt(4500L)
        val ptrLenOff = buf.length; buf.writeShort(0)
        val ptrStart  = buf.length
        buf.writeOpenScreenName(nameOffsets, instanceFqdn)
        buf.setShort(ptrLenOff, buf.length - ptrStart)

        // SRV, TXT and A follow, each with the cache-flush class 0x8001.
        buf.writeOpenScreenName(nameOffsets, instanceFqdn)
        buf.writeShort(33)
        buf.writeShort(0x8001)
        buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart  = buf.length
        buf.writeShort(0)
        buf.writeShort(0)
        buf.writeShort(port)
        buf.writeOpenScreenName(nameOffsets, targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writeOpenScreenName(nameOffsets, instanceFqdn)
        buf.writeShort(16)
        buf.writeShort(0x8001)
        buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart  = buf.length
        val txtStrings = arrayOf(
            "",
            "" + deviceName,
            "" + deviceId,
            ""
        )
        for (entry in txtStrings) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size)
            buf.writeBytes(bytes)
        }
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writeOpenScreenName(nameOffsets, targetHost)
        buf.writeShort(1)
        buf.writeShort(0x8001)
        buf.writeInt(120L)
        buf.writeShort(4)
        buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    /**
     * Same layout as buildOpenScreenMdnsPacket, for _fcast._tcp, with the SRV port fixed at 46899
     * instead of the constructor port.
     */
    private fun buildFCastMdnsPacket(): ByteArray? {
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val serviceType = "_fcast._tcp.local"
        val instanceFqdn = "${deviceName}.${serviceType}"
        val targetHost = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        buf.writeShort(0); buf.writeShort(0x8400)
        buf.writeShort(0); buf.writeShort(1)
        buf.writeShort(0); buf.writeShort(3)

        buf.writeFCastName(nameOffsets, serviceType)
        buf.writeShort(12); buf.writeShort(0x0001); buf.writeInt(4500L)
        val ptrLenOff = buf.length; buf.writeShort(0)
        val ptrStart = buf.length
        buf.writeFCastName(nameOffsets, instanceFqdn)
        buf.setShort(ptrLenOff, buf.length - ptrStart)

        buf.writeFCastName(nameOffsets, instanceFqdn)
        buf.writeShort(33); buf.writeShort(0x8001); buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart = buf.length
        buf.writeShort(0); buf.writeShort(0); buf.writeShort(46899)
        buf.writeFCastName(nameOffsets, targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writeFCastName(nameOffsets, instanceFqdn)
        buf.writeShort(16); buf.writeShort(0x8001); buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart = buf.length
        // Two TXT strings, one of them built from deviceName.
        for (entry in arrayOf("" + deviceName, "")) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size); buf.writeBytes(bytes)
        }
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writeFCastName(nameOffsets, targetHost)
        buf.writeShort(1); buf.writeShort(0x8001); buf.writeInt(120L)
        buf.writeShort(4); buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    /**
     * Returns null while prefs.clickShareEnabled is false. Otherwise it uses the same one-PTR
     * layout for _clickshare._tcp, with SRV port 8008.
     */
    private fun buildClickShareMdnsPacket(): ByteArray? {
        if (!prefs.clickShareEnabled) return null
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val serviceType = "_clickshare._tcp.local"
        val instanceFqdn = "${deviceName}.${serviceType}"
        val targetHost = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        buf.writeShort(0); buf.writeShort(0x8400)
        buf.writeShort(0); buf.writeShort(1)
        buf.writeShort(0); buf.writeShort(3)

        buf.writeClickShareName(nameOffsets, serviceType)
        buf.writeShort(12); buf.writeShort(0x0001); buf.writeInt(4500L)
        val ptrLenOff = buf.length; buf.writeShort(0)
        val ptrStart = buf.length
        buf.writeClickShareName(nameOffsets, instanceFqdn)
        buf.setShort(ptrLenOff, buf.length - ptrStart)

        buf.writeClickShareName(nameOffsets, instanceFqdn)
        buf.writeShort(33); buf.writeShort(0x8001); buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart = buf.length
        buf.writeShort(0); buf.writeShort(0); buf.writeShort(8008)
        buf.writeClickShareName(nameOffsets, targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writeClickShareName(nameOffsets, instanceFqdn)
        buf.writeShort(16); buf.writeShort(0x8001); buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart = buf.length
        // Four fixed TXT strings plus two built from deviceName and deviceId.
        for (entry in arrayOf("model=CS-200", "version=1.12.0.4", "status=available", "pin=off", "" + deviceName, "" + deviceId)) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size); buf.writeBytes(bytes)
        }
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writeClickShareName(nameOffsets, targetHost)
        buf.writeShort(1); buf.writeShort(0x8001); buf.writeInt(120L)
        buf.writeShort(4); buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    /**
     * Returns null while prefs.presentationEnabled is false. Otherwise it uses the same one-PTR
     * layout for _presentation._tcp, with SRV port 8008.
     */
    private fun buildPresentationMdnsPacket(): ByteArray? {
        if (!prefs.presentationEnabled) return null
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val serviceType = "_presentation._tcp.local"
        val instanceFqdn = "${deviceName}.${serviceType}"
        val targetHost = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        buf.writeShort(0); buf.writeShort(0x8400)
        buf.writeShort(0); buf.writeShort(1)
        buf.writeShort(0); buf.writeShort(3)

        buf.writePresentationName(nameOffsets, serviceType)
        buf.writeShort(12); buf.writeShort(0x0001); buf.writeInt(4500L)
        val ptrLenOff = buf.length; buf.writeShort(0)
        val ptrStart = buf.length
        buf.writePresentationName(nameOffsets, instanceFqdn)
        buf.setShort(ptrLenOff, buf.length - ptrStart)

        buf.writePresentationName(nameOffsets, instanceFqdn)
        buf.writeShort(33); buf.writeShort(0x8001); buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart = buf.length
        buf.writeShort(0); buf.writeShort(0); buf.writeShort(8008)
        buf.writePresentationName(nameOffsets, targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writePresentationName(nameOffsets, instanceFqdn)
        buf.writeShort(16); buf.writeShort(0x8001); buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart = buf.length
        // Fixed TXT strings, plus one built from deviceName.
        for (entry in arrayOf("service=powerpoint-slidesync", "path=/present", "" + deviceName, "webrtc=true", "clicker=true")) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size); buf.writeBytes(bytes)
        }
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writePresentationName(nameOffsets, targetHost)
        buf.writeShort(1); buf.writeShort(0x8001); buf.writeInt(120L)
        buf.writeShort(4); buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    /**
     * Built when either widiEnabled or miracastEnabled is true, as _display._tcp with SRV port
     * 7236.
     */
    private fun buildMiracastInfrastructureMdnsPacket(): ByteArray? {
        if (!prefs.widiEnabled && !prefs.miracastEnabled) return null
        val localIpv4 = getLocalIpv4() ?: return null
        val deviceId = prefs.deviceId
        val deviceName = prefs.deviceName
        val serviceType = "_display._tcp.local"
        val instanceFqdn = "${deviceName}.${serviceType}"
        val targetHost = "${deviceId}.local"

        val buf = DnsBuffer(1024)
        val nameOffsets = LinkedHashMap<String, Int>()

        buf.writeShort(0); buf.writeShort(0x8400)
        buf.writeShort(0); buf.writeShort(1)
        buf.writeShort(0); buf.writeShort(3)

        buf.writeMiracastName(nameOffsets, serviceType)
        buf.writeShort(12); buf.writeShort(0x0001); buf.writeInt(4500L)
        val ptrLenOff = buf.length; buf.writeShort(0)
        val ptrStart = buf.length
        buf.writeMiracastName(nameOffsets, instanceFqdn)
        buf.setShort(ptrLenOff, buf.length - ptrStart)

        buf.writeMiracastName(nameOffsets, instanceFqdn)
        buf.writeShort(33); buf.writeShort(0x8001); buf.writeInt(120L)
        val srvLenOff = buf.length; buf.writeShort(0)
        val srvStart = buf.length
        buf.writeShort(0); buf.writeShort(0); buf.writeShort(7236)
        buf.writeMiracastName(nameOffsets, targetHost)
        buf.setShort(srvLenOff, buf.length - srvStart)

        buf.writeMiracastName(nameOffsets, instanceFqdn)
        buf.writeShort(16); buf.writeShort(0x8001); buf.writeInt(4500L)
        val txtLenOff = buf.length; buf.writeShort(0)
        val txtStart = buf.length
        // container_id carries the full deviceId, not the truncated hex form.
        for (entry in arrayOf("container_id=$deviceId", "" + deviceName, "wfd_service_status=1", "", "wfd_dev_info=00000000")) {
            val bytes = entry.toByteArray(Charsets.UTF_8)
            buf.writeByte(bytes.size); buf.writeBytes(bytes)
        }
        buf.setShort(txtLenOff, buf.length - txtStart)

        buf.writeMiracastName(nameOffsets, targetHost)
        buf.writeShort(1); buf.writeShort(0x8001); buf.writeInt(120L)
        buf.writeShort(4); buf.writeBytes(localIpv4.address)

        return buf.toByteArray()
    }

    // ── DnsBuffer & Extensions ──────────────────────────────────────────────
    
    private class DnsBuffer(initialCapacity: Int = 1024) {
        /**
         * The backing array may be larger than the message. Only the first length bytes are valid,
         * and toByteArray trims to them.
         */
        private var data = ByteArray(initialCapacity)
        var length      = 0
            private set

        /**
         * Grows to twice the current size or to exactly what is needed, whichever is larger.
         * Example: with capacity 1024, length 1020 and 10 bytes needed, it grows to max(2048,
         * 1030) = 2048.
         */
        private fun ensureCapacity(needed: Int) {
            if (length + needed > data.size) {
                data = Arrays.copyOf(data, max(data.size * 2, length + needed))
            }
        }

        /**
         * Only the low 8 bits of v are kept.
         */
        fun writeByte(v: Int) {
            ensureCapacity(1)
            data[length++] = (v and 0xFF).toByte()
        }

        /**
         * Big-endian (network order), high byte first; only the low 16 bits of v are kept.
         */
        fun writeShort(v: Int) {
            ensureCapacity(2)
            data[length++] = ((v shr 8) and 0xFF).toByte()
            data[length++] = (v and 0xFF).toByte()
        }

        /**
         * Takes a Long so unsigned 32-bit values such as TTLs can be passed. Written big-endian,
         * low 32 bits only.
         */
        fun writeInt(v: Long) {
            ensureCapacity(4)
            data[length++] = ((v shr 24) and 0xFF).toByte()
            data[length++] = ((v shr 16) and 0xFF).toByte()
            data[length++] = ((v shr 8)  and 0xFF).toByte()
            data[length++] = (v and 0xFF).toByte()
        }

        fun writeBytes(bytes: ByteArray) {
            ensureCapacity(bytes.size)
            bytes.copyInto(data, length)
            length += bytes.size
        }

        /**
         * Overwrites two bytes already written, without growing the array or changing length. It
         * is called only to patch the RDATA length placeholders written as writeShort(0).
         */
        fun setShort(offset: Int, v: Int) {
            data[offset]     = ((v shr 8) and 0xFF).toByte()
            data[offset + 1] = (v and 0xFF).toByte()
        }

        /**
         * Returns a copy, so later writes to the buffer do not change a packet already handed out.
         */
        fun toByteArray(): ByteArray = Arrays.copyOf(data, length)
    }

    // DNS names are encoded as sequences of length-prefixed labels.
    // A pointer (0xC0 | offset) tells the reader to jump back in the byte
    // stream to reuse a name we already wrote, keeping packet size minimal.
    private fun DnsBuffer.writeCastName(
        nameOffsets     : MutableMap<String, Int>,
        name       : String
    ) {
        // Walks the labels left to right and looks up each remaining suffix. At the first suffix
        // already written, a 2-byte pointer ends the name; otherwise the label is written and its
        // offset recorded. Example: after _googlecast._tcp.local at 12, writing
        // X._googlecast._tcp.local gives label X followed by 0xC00C.
        val labels   = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix   = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) {
                // Masking with 0x3FFF keeps the offset within the 14 bits a pointer can hold.
                writeShort(0xC000 or (existing and 0x3FFF))
                // No zero byte follows a pointer, because the name it points to already ends with
                // one.
                return
            }
            // Recorded before the label is written, so the stored offset is where this suffix's
            // first length byte sits.
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size)
            writeBytes(lb)
        }
        // The zero-length root label ends a name that was written without any pointer.
        writeByte(0)
    }

    private fun DnsBuffer.writeAirPlayName(
        nameOffsets     : MutableMap<String, Int>,
        name       : String
    ) {
        // Same suffix lookup, pointer and label encoding as writeCastName, applied to the names in
        // buildAirPlayMdnsPacket.
        val labels = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) {
                writeShort(0xC000 or (existing and 0x3FFF))
                return
            }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size)
            writeBytes(lb)
        }
        writeByte(0)
    }

    private fun DnsBuffer.writeOpenScreenName(
        nameOffsets     : MutableMap<String, Int>,
        name       : String
    ) {
        // Same algorithm as writeCastName; offsets are valid only inside the buffer whose
        // nameOffsets map is passed in.
        val labels   = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix   = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) {
                writeShort(0xC000 or (existing and 0x3FFF))
                return
            }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size)
            writeBytes(lb)
        }
        writeByte(0)
    }

    private fun DnsBuffer.writeFCastName(nameOffsets: MutableMap<String, Int>, name: String) {
        // Same suffix-compression algorithm as writeCastName, used by buildFCastMdnsPacket.
        val labels = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) { writeShort(0xC000 or (existing and 0x3FFF)); return }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size); writeBytes(lb)
        }
        writeByte(0)
    }

    private fun DnsBuffer.writeClickShareName(nameOffsets: MutableMap<String, Int>, name: String) {
        // Same suffix-compression algorithm as writeCastName, used by buildClickShareMdnsPacket.
        val labels = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) { writeShort(0xC000 or (existing and 0x3FFF)); return }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size); writeBytes(lb)
        }
        writeByte(0)
    }

    private fun DnsBuffer.writePresentationName(nameOffsets: MutableMap<String, Int>, name: String) {
        // Same suffix-compression algorithm as writeCastName, used by buildPresentationMdnsPacket.
        val labels = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) { writeShort(0xC000 or (existing and 0x3FFF)); return }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size); writeBytes(lb)
        }
        writeByte(0)
    }

    private fun DnsBuffer.writeMiracastName(nameOffsets: MutableMap<String, Int>, name: String) {
        // Same suffix-compression algorithm as writeCastName, used by
        // buildMiracastInfrastructureMdnsPacket.
        val labels = name.trimEnd('.').split('.')
        for (i in labels.indices) {
            val suffix = labels.subList(i, labels.size).joinToString(".")
            val existing = nameOffsets[suffix]
            if (existing != null) { writeShort(0xC000 or (existing and 0x3FFF)); return }
            nameOffsets[suffix] = length
            val lb = labels[i].toByteArray(Charsets.UTF_8)
            writeByte(lb.size); writeBytes(lb)
        }
        writeByte(0)
    }
}

/*
 * Receives a Cast mirroring session: start() picks at most one audio and one video stream from the
 * sender's OFFER, binds a UDP socket on a free port and returns that port and the receiver SSRCs
 * for the ANSWER. A receive thread accepts datagrams only from the first sender address it sees,
 * separates RTCP from RTP, and passes RTP packets to a StreamState keyed by the sender SSRC.
 * StreamState rebuilds each frame, releases frames strictly in frame-id order, decrypts them and
 * queues them on the audio or video decoder. A second thread wakes every 20 ms and sends each
 * stream's RTCP compound (receiver report, reference time, optional PLI, ACK/NACK) back to that
 * sender. Both threads run while the running flag is set; stop() clears it, and the receive thread
 * calls stop() itself after 8 seconds of silence.
 */
package com.telvovia.castreceiver.core.cast.streaming

import android.media.MediaCodecList
import android.media.MediaFormat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cast **Mirroring** ontvanger.
 *
 * Verwerkt de OFFER van de zender, ontvangt de RTP-pakketten via UDP, voegt ze
 * per frame samen, ontsleutelt ze (AES-128-CTR) en geeft ze door aan
 * [MirrorVideoDecoder]/[MirrorAudioDecoder]. Daarnaast stuurt hij per stream
 * RTCP-feedback terug: welke frames/pakketten er binnen zijn of ontbreken, of de
 * decoder een nieuwe keyframe nodig heeft (PLI) en wat de afspeelvertraging is.
 */
class CastStreamingReceiver(
    private val log: (String) -> Unit,
    /** Wordt aangeroepen zodra de stream stopt. */
    private val onStopped: () -> Unit,
) {
    companion object { const val TAG = "CastStreaming" }

    /**
     * Shared between start(), stop() and the feedback thread; the receive thread gets its own
     * reference as a parameter.
     */
    private var socket: DatagramSocket? = null
    private val running = AtomicBoolean(false)
    /**
     * Set from the first accepted datagram and used as the destination for all feedback, so
     * feedback starts only after media or RTCP has arrived.
     */
    private var senderAddress: InetSocketAddress? = null
    /**
     * Reset in start() so the 8-second silence check counts from the start of the session.
     */
    private var lastPacketAt = 0L

    // Gelijktijdig gelezen door de ontvangst- en feedbackthread terwijl stop() hem leegt.
    private val streams = ConcurrentHashMap<Long, StreamState>() // sendSsrc → state

    /** Actieve decoders; null als er geen mirroring loopt of de stream ontbreekt. */
    var video: MirrorVideoDecoder? = null
        private set
    var audio: MirrorAudioDecoder? = null
        private set

    /**
     * Verwerk de OFFER van de zender, open de UDP-socket en antwoord met de
     * ANSWER-body (udpPort + sendIndexes + ssrcs). Geeft null terug als de OFFER
     * geen bruikbare stream bevat.
     */
    fun start(offer: JSONObject): JSONObject? {
        val supported = offer.optJSONArray("supportedStreams") ?: return null
        val streams = (0 until supported.length()).mapNotNull {
            parseStream(supported.getJSONObject(it))
        }

        // Preference order decides the pick: an OFFER with both aac and opus gets opus, and audio
        // is not checked against the device decoders.
        val audioOffer = listOf("opus", "aac")
            .firstNotNullOfOrNull { c -> streams.firstOrNull { it.isAudio && it.codec == c } }
        // A video codec is chosen only if MediaCodec reports a decoder for it, so an offered vp9
        // with no vp9 decoder falls through to the next codec in the list.
        val videoOffer = listOf("h264", "vp8", "vp9")
            .firstNotNullOfOrNull { c -> streams.firstOrNull { !it.isAudio && it.codec == c && hasDecoder(videoMime(c)) } }

        if (audioOffer == null && videoOffer == null) {
            log("🖥️ Mirroring: geen bruikbare codecs in OFFER (${streams.joinToString { it.codec }})")
            return null
        }

        // Created unbound so reuseAddress can be set before binding; port 0 lets the system choose
        // the port that is reported as udpPort.
        val sock = DatagramSocket(null).apply {
            reuseAddress = true
            receiveBufferSize = 2 * 1024 * 1024
            bind(InetSocketAddress(0))
            soTimeout = 500 // zodat de timeout-check in receiveLoop afloopt
        }
        socket = sock
        running.set(true)
        lastPacketAt = System.currentTimeMillis()

        val sendIndexes = JSONArray()
        val ssrcs = JSONArray()
        audioOffer?.let {
            // The receiver SSRC is the sender SSRC plus one, the same value StreamState uses as
            // receiverSsrc in its feedback.
            sendIndexes.put(it.index); ssrcs.put(it.ssrc + 1)
            this.streams[it.ssrc] = StreamState(it)
            audio = MirrorAudioDecoder(it.codec, it.channels.coerceIn(1, 2), it.timeBase, log)
        }
        videoOffer?.let {
            sendIndexes.put(it.index); ssrcs.put(it.ssrc + 1)
            this.streams[it.ssrc] = StreamState(it)
            video = MirrorVideoDecoder(videoMime(it.codec), log)
        }

        // Both threads exit once running is false; the receive thread also exits when the socket
        // is closed.
        Thread({ receiveLoop(sock) }, "cast-streaming-rx").start()
        Thread({ feedbackLoop() }, "cast-streaming-rtcp").start()

        val videoLabel = videoOffer?.codec ?: "-"
        val audioLabel = audioOffer?.codec ?: "-"
        log("🖥️ Mirroring gestart: video=$videoLabel audio=$audioLabel op UDP ${sock.localPort}")
        return JSONObject()
            .put("udpPort", sock.localPort)
            .put("sendIndexes", sendIndexes)
            .put("ssrcs", ssrcs)
    }

    /**
     * Runs only once per session because getAndSet lets only the first caller through; later
     * calls, including one from the receive thread's timeout, return immediately.
     */
    fun stop() {
        if (!running.getAndSet(false)) return
        // Closing the socket makes a blocked receive() throw, which ends receiveLoop through its
        // generic catch.
        runCatching { socket?.close() }
        video?.release(); video = null
        audio?.release(); audio = null
        streams.clear()
        senderAddress = null
        log("🖥️ Mirroring gestopt")
        onStopped()
    }

    // --- Ontvangst ----------------------------------------------------------

    private fun receiveLoop(sock: DatagramSocket) {
        // One buffer is reused for every datagram; handleRtp copies the payload out before the
        // next receive overwrites it.
        val buf = ByteArray(2048)
        val pkt = DatagramPacket(buf, buf.size)
        while (running.get()) {
            try {
                sock.receive(pkt)
            } catch (_: SocketTimeoutException) {
                // The receive timeout of 500 ms makes this check run about twice a second while no
                // packets arrive; after 8000 ms of silence the session stops.
                if (System.currentTimeMillis() - lastPacketAt > 8_000) {
                    log("🖥️ Mirroring: geen pakketten meer van de zender")
                    stop()
                }
                continue
            } catch (_: Exception) {
                break
            }
            val from = InetSocketAddress(pkt.address, pkt.port)
            val known = senderAddress
            // The first datagram fixes the sender; datagrams from any other address or port are
            // ignored.
            if (known == null) senderAddress = from
            else if (known != from) continue // alleen pakketten van de zender
            lastPacketAt = System.currentTimeMillis()
            val len = pkt.length
            if (len < 2) continue
            // A second byte of 200 to 207 is treated as RTCP from the sender; everything else goes
            // to the RTP path.
            val pt = buf[1].toInt() and 0xFF
            if (pt in 200..207) handleSenderRtcp(buf, len) else handleRtp(buf, len)
        }
    }

    private fun handleRtp(b: ByteArray, len: Int) {
        // 18 bytes is the 12-byte RTP header plus the 6 bytes of Cast header read below.
        if (len < 18) return
        // Alleen RTP v2 zonder padding, extensie of CSRC's.
        if ((b[0].toInt() and 0xFF) != 0x80) return
        // Packets whose SSRC was not chosen in start() are dropped here.
        val ssrc = u32(b, 8)
        val state = streams[ssrc] ?: return // geen stream van ons

        val rtpTs = u32(b, 4)
        // Cast-header: flags(8) frame_id(8) packet_id(16) max_packet_id(16)
        val flags = b[12].toInt() and 0xFF
        val isKey = (flags and 0x80) != 0
        val hasReference = (flags and 0x40) != 0
        val extensionCount = flags and 0x3F
        val frameId = state.expandFrameId(b[13].toInt() and 0xFF)
        val packetId = u16(b, 14)
        val maxPacketId = u16(b, 16)
        // Rejecting packetId above maxPacketId keeps the index within a FrameBuffer sized from
        // maxPacketId.
        if (maxPacketId == 0xFFFF || packetId > maxPacketId) return

        // A reference frame id takes one extra byte after the Cast header; it is skipped, not
        // read.
        var off = if (hasReference) 19 else 18
        repeat(extensionCount) {
            if (off + 2 > len) return
            val idAndLen = u16(b, off)
            // Each extension header holds the type in its upper 6 bits and the byte length in its
            // lower 10 bits.
            val elen = idAndLen and 0x3FF
            // Afspeelvertraging van de zender.
            if ((idAndLen shr 10) == 1 && elen == 2 && off + 4 <= len) {
                state.playoutDelayMs = u16(b, off + 2)
            }
            off += 2 + elen
        }
        // A declared extension length that runs past the datagram drops the packet; off equal to
        // len leaves an empty payload.
        if (off > len) return

        state.onPacket(frameId, packetId, maxPacketId, isKey, rtpTs, b.copyOfRange(off, len))
    }

    /** RTCP van de zender: onthoud per stream het laatste sender report. */
    private fun handleSenderRtcp(b: ByteArray, len: Int) {
        var off = 0
        // Walks a compound RTCP datagram packet by packet; each length field counts 32-bit words
        // minus one, so 6 gives a 28-byte packet.
        while (off + 4 <= len) {
            val pt = b[off + 1].toInt() and 0xFF
            val words = u16(b, off + 2)
            val pktLen = (words + 1) * 4
            // 28 bytes covers the SR header and sender info, so the NTP timestamp can be read.
            if (pt == 200 && off + 28 <= len) { // SR
                val ssrc = u32(b, off + 4)
                // Middelste 32 bits van de NTP-tijd.
                val ntpMid = ((u32(b, off + 8) and 0xFFFF).shl(16)) or (u32(b, off + 12) shr 16)
                streams[ssrc]?.let {
                    it.lastSrNtpMiddle = ntpMid
                    it.lastSrReceivedAt = System.nanoTime()
                }
            }
            if (pktLen <= 0) break
            off += pktLen
        }
    }

    // --- Feedback-lus (~20 ms tick) -----------------------------------------

    private fun feedbackLoop() {
        var lastForced = 0L
        while (running.get()) {
            Thread.sleep(20)
            val addr = senderAddress ?: continue
            val sock = socket ?: continue
            val now = System.currentTimeMillis()
            // Every stream is reported at least every 100 ms; in between, only streams that
            // completed a frame since their last report are sent.
            val force = now - lastForced > 100 // minstens elke 100 ms terugmelden
            if (force) lastForced = now
            // Iterates a copy so stop() clearing the map cannot disturb the loop.
            for (state in streams.values.toList()) {
                if (!state.feedbackDue && !force) continue
                val payload = state.buildFeedback()
                // Send errors are discarded so one failed send does not end the feedback thread.
                runCatching {
                    sock.send(DatagramPacket(payload, payload.size, addr))
                }
            }
        }
    }

    // --- Hulpfuncties -------------------------------------------------------

    private fun parseStream(s: JSONObject): OfferStream? {
        val type = s.optString("type")
        val isAudio = type == "audio_source"
        if (!isAudio && type != "video_source") return null
        // Key and IV mask must each be exactly 32 characters, giving 16 bytes; any other length
        // rejects the stream.
        val aesKey = hex(s.optString("aesKey")) ?: return null
        val aesIvMask = hex(s.optString("aesIvMask")) ?: return null
        // Only the part after the slash is parsed, so "1/90000" gives 90000; with no slash the
        // whole string is parsed.
        val timeBase = s.optString("timeBase", if (isAudio) "1/48000" else "1/90000")
            .substringAfter("/").toIntOrNull() ?: return null
        return OfferStream(
            index = s.optInt("index"),
            isAudio = isAudio,
            codec = s.optString("codecName").lowercase(),
            ssrc = s.optLong("ssrc"),
            aesKey = aesKey,
            aesIvMask = aesIvMask,
            timeBase = timeBase,
            channels = s.optInt("channels", 2),
            targetDelayMs = s.optInt("targetDelay", 400),
        )
    }

    private fun hex(s: String): ByteArray? {
        if (s.length != 32) return null
        // Each pair of characters is read as one hex byte; a non-hex character makes toInt(16)
        // throw NumberFormatException.
        return ByteArray(16) { i -> s.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Any codec other than h264 or vp9 maps to VP8.
     */
    private fun videoMime(codec: String) = when (codec) {
        "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
        "vp9" -> MediaFormat.MIMETYPE_VIDEO_VP9
        else -> MediaFormat.MIMETYPE_VIDEO_VP8
    }

    /**
     * Probes with a 1280x720 format; any exception counts as no decoder.
     */
    private fun hasDecoder(mime: String): Boolean = runCatching {
        val format = MediaFormat.createVideoFormat(mime, 1280, 720)
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null
    }.getOrDefault(false)

    /**
     * Big-endian unsigned reads; u32 returns a Long so values above 0x7FFFFFFF stay positive.
     */
    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or
        ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF)

    /** Huidige NTP-tijd (32.32 fixed point). */
    private fun ntpNow(): Long {
        val ms = System.currentTimeMillis()
        // Moves Unix seconds to the NTP epoch of 1900.
        val secs = ms / 1000 + 2_208_988_800L
        // Milliseconds become a 32-bit binary fraction: 500 ms gives 0x80000000.
        val frac = ((ms % 1000) shl 32) / 1000
        return (secs shl 32) or frac
    }

    // --- Types --------------------------------------------------------------

    data class OfferStream(
        val index: Int, val isAudio: Boolean, val codec: String, val ssrc: Long,
        val aesKey: ByteArray, val aesIvMask: ByteArray,
        val timeBase: Int, val channels: Int, val targetDelayMs: Int,
    )

    /**
     * Sized from the first packet seen for the frame; a frame is complete once every packet id
     * from 0 to maxPacketId has arrived.
     */
    private class FrameBuffer(val maxPacketId: Int, val isKey: Boolean, val rtpTs: Long) {
        val chunks = arrayOfNulls<ByteArray>(maxPacketId + 1)
        var received = 0
        val createdAt = System.nanoTime()
        val isComplete get() = received == maxPacketId + 1
    }

    /**
     * Inner class so delivered frames can reach the receiver's current audio and video decoders;
     * onPacket and buildFeedback are synchronized because the receive and feedback threads both
     * use frames.
     */
    private inner class StreamState(val offer: OfferStream) {
        val receiverSsrc = offer.ssrc + 1L
        // Laatste sender report van de zender.
        var lastSrNtpMiddle = 0L
        var lastSrReceivedAt = 0L
        // Afspeelvertraging, eerst uit de offer, later uit de RTP-extensie van de zender.
        var playoutDelayMs = offer.targetDelayMs

        /**
         * Starts at -1, so the first expanded frame id is taken against 0.
         */
        var highestFrameId = -1L   // hoogste frame-id ooit gezien
        /**
         * Frames up to and including this id have been delivered or skipped; -1 means none yet,
         * which reports as 0xFF in feedback.
         */
        var checkpoint = -1L       // t/m dit frame-id staat alles afgeleverd
        val frames = sortedMapOf<Long, FrameBuffer>()
        var needKeyFrame = !offer.isAudio // eerste videoframe moet een keyframe zijn
        var feedbackCount = 0
        @Volatile var feedbackDue = false
        val key = SecretKeySpec(offer.aesKey, "AES")

        /** Breid een byte-frame_id uit naar een doorlopende 64-bits teller. */
        fun expandFrameId(low: Int): Long {
            // Chooses the value closest to the highest id seen: with highest 254 and low byte 1,
            // the raw value 1 is below 127 and becomes 257.
            val ref = if (highestFrameId < 0) 0L else highestFrameId
            var expanded = (ref and 0xFFL.inv()) or low.toLong()
            if (expanded < ref - 127) expanded += 0x100
            if (expanded > ref + 128) expanded -= 0x100
            return expanded
        }

        @Synchronized
        fun onPacket(frameId: Long, packetId: Int, maxPacketId: Int, isKey: Boolean, rtpTs: Long, payload: ByteArray) {
            // Packets for frames at or below the checkpoint are dropped, including late
            // retransmissions.
            if (frameId <= checkpoint) return // pakket van een al afgeleverd frame
            // frame_id gaat als één byte over de lijn: verder vooruit is niet eenduidig.
            if (frameId > checkpoint + 0xFF) return
            if (frameId > highestFrameId) highestFrameId = frameId
            val fb = frames.getOrPut(frameId) { FrameBuffer(maxPacketId, isKey, rtpTs) }
            // Duplicates are ignored, so received counts distinct packets and isComplete cannot be
            // reached early.
            if (packetId > fb.maxPacketId || fb.chunks[packetId] != null) return
            fb.chunks[packetId] = payload
            fb.received++
            if (fb.isComplete) {
                feedbackDue = true
                deliverCompleted()
            }
        }

        /** Lever opeenvolgende complete frames af in decode-volgorde. */
        private fun deliverCompleted() {
            // Frames are released only in order: if frame checkpoint + 1 is missing or incomplete,
            // later complete frames wait in the map.
            while (true) {
                val next = frames[checkpoint + 1] ?: break
                if (!next.isComplete) break
                frames.remove(checkpoint + 1)
                checkpoint++
                val access = decrypt(checkpoint, next)
                if (offer.isAudio) {
                    audio?.queue(access, next.rtpTs)
                } else {
                    // The checkpoint has already moved past this frame, so frames before the first
                    // keyframe are discarded rather than kept.
                    if (needKeyFrame && !next.isKey) continue // wachten op een keyframe
                    needKeyFrame = false
                    // RTP ticks become microseconds: rtpTs 180000 at a 90000 time base gives
                    // 2000000.
                    video?.queue(access, next.rtpTs * 1_000_000L / offer.timeBase, next.isKey)
                }
            }
        }

        /** AES-128-CTR met per-frame IV: frame_id (32-bit, vanaf byte 8) ⊕ aesIvMask. */
        private fun decrypt(frameId: Long, fb: FrameBuffer): ByteArray {
            var total = 0
            // The non-null assertions hold because deliverCompleted calls this only for complete
            // frames; chunks are joined in packet-id order.
            for (c in fb.chunks) total += c!!.size
            val joined = ByteArray(total)
            var o = 0
            for (c in fb.chunks) { c!!.copyInto(joined, o); o += c.size }
            val iv = ByteArray(16)
            // Puts the low 32 bits of the frame id big-endian in bytes 8 to 11 of a zero IV before
            // applying the mask.
            ByteBuffer.wrap(iv, 8, 4).putInt((frameId and 0xFFFFFFFFL).toInt())
            for (i in iv.indices) iv[i] = ((iv[i].toInt()) xor (offer.aesIvMask[i].toInt())).toByte()
            val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            }
            return cipher.doFinal(joined)
        }

        /** Bouw één RTCP-compound die de toestand van deze stream beschrijft. */
        @Synchronized
        fun buildFeedback(): ByteArray {
            // 64 missing-packet entries of 4 bytes plus a bit vector of at most 254 bytes stay
            // well under this 1400-byte buffer.
            val b = ByteBuffer.allocate(1400)
            // RR
            b.put((0x80).toByte()); b.put((201).toByte()); b.putShort(1); b.putInt(receiverSsrc.toInt())
            // XR met de receiver reference time
            b.put((0x80).toByte()); b.put((207).toByte()); b.putShort(4); b.putInt(receiverSsrc.toInt())
            // Receiver reference time block: type 4, block length 2 words, then the 64-bit NTP
            // time.
            b.put(4); b.put(0); b.putShort(2); b.putLong(ntpNow())
            // PLI bij behoefte
            val videoDecoder = video
            // needKeyFrame stays set until a keyframe is delivered, so a PLI goes into every
            // report until then; the decoder's request is cleared once it has been sent.
            if (!offer.isAudio && (needKeyFrame || videoDecoder?.wantsKeyFrame == true)) {
                b.put((0x81).toByte()); b.put((206).toByte()); b.putShort(2)
                b.putInt(receiverSsrc.toInt()); b.putInt(offer.ssrc.toInt())
                videoDecoder?.wantsKeyFrame = false
            }
            // Cast-feedback (type 206) met ACK/NACK-rapport
            val feedbackStart = b.position()
            b.putInt(0) // header zetten we achteraf in
            b.putInt(receiverSsrc.toInt()); b.putInt(offer.ssrc.toInt())
            b.putInt(0x43415354) // 'CAST'
            // Only the low byte of the checkpoint is sent, so -1 goes out as 0xFF.
            b.put((checkpoint and 0xFF).toByte()) // alleen de laagste byte
            val mpsCountOffset = b.position()
            b.put(0) // aantal ontbrekende-pakketvelden, achteraf ingevuld
            // Clamped to fit the 16-bit field.
            val delay = playoutDelayMs.coerceIn(1, 0xFFFF)
            b.putShort(delay.toShort())
            // Ontbrekende pakketten: per pakket-id plus een bitmask voor de 8 volgende.
            val nowNanos = System.nanoTime()
            var mpsCount = 0
            var fid = checkpoint + 1
            // A frame with no packets at all is reported with packet id 0xFFFF; at most 64 entries
            // are written across all frames.
            while (fid <= highestFrameId && mpsCount < 64) {
                val fb = frames[fid]
                if (fb == null) {
                    b.put((fid and 0xFF).toByte()); b.putShort(0xFFFF.toShort()); b.put(0)
                    mpsCount++
                } else if (!fb.isComplete && (nowNanos - fb.createdAt) > 30_000_000L) {
                    var pid = 0
                    while (pid <= fb.maxPacketId && mpsCount < 64) {
                        if (fb.chunks[pid] == null) {
                            var bitmask = 0
                            // The bitmask marks which of the next 8 ids are also missing: with
                            // packets 3 and 5 missing, packet 3 gets bitmask 0x02.
                            for (next in 1..8) if (pid + next <= fb.maxPacketId && fb.chunks[pid + next] == null) bitmask = bitmask or (1 shl (next - 1))
                            b.put((fid and 0xFF).toByte()); b.putShort(pid.toShort()); b.put(bitmask.toByte())
                            // Skipping 9 ids steps past the packet and the 8 ids its bitmask
                            // already covers.
                            mpsCount++; pid += 9
                        } else pid++
                    }
                }
                fid++
            }
            val afterMps = b.position()
            b.position(mpsCountOffset); b.put(mpsCount.toByte()); b.position(afterMps)
            // Bitvector van de complete frames voorbij checkpoint + 1.
            b.putInt(0x43535432) // 'CST2'
            b.put((feedbackCount and 0xFF).toByte())
            val recv = sortedMapOf<Long, FrameBuffer>()
            // Frame checkpoint + 1 is never complete here (it would have been delivered), so the
            // bits start at checkpoint + 2.
            for ((fid, fb) in frames) if (fb.isComplete && fid >= checkpoint + 2) recv[fid] = fb
            val span = (recv.keys.maxOrNull()?.minus(checkpoint + 2))?.toInt() ?: -1
            var blockBytes = 2
            // The block grows 2, 6, 10 and so on up to 254 bytes, keeping the whole packet a
            // multiple of 4 bytes; a span of 20 gives 6 bytes.
            while (span / 8 >= blockBytes && blockBytes + 4 <= 0xFE) blockBytes += 4
            b.put(blockBytes.toByte())
            val bits = ByteArray(blockBytes)
            for (fid in recv.keys) {
                val offset = (fid - (checkpoint + 2)).toInt()
                // With checkpoint 10 and frames 13 and 20 complete, offsets 1 and 8 give bytes
                // 0x02 and 0x01; frames beyond the block are left out.
                if (offset / 8 < bits.size) bits[offset / 8] = (bits[offset / 8].toInt() or (1 shl (offset % 8))).toByte()
            }
            b.put(bits)
            // Lengte nu bekend → header (lengte in 32-bit woorden min 1).
            val feedbackLength = b.position() - feedbackStart - 4
            // Version 2 with format 15 and type 206; the length is the byte count after the header
            // divided by 4, which is the number of 32-bit words minus one.
            b.put(feedbackStart, 0x8F.toByte()); b.put(feedbackStart + 1, 206.toByte())
            b.putShort(feedbackStart + 2, (feedbackLength / 4).toShort())

            feedbackCount++
            feedbackDue = false
            // Only the bytes written are returned.
            return b.array().copyOf(b.position())
        }
    }
}

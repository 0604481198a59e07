/*
 * Decodes mirrored Opus or AAC audio frames and plays them as 16-bit PCM. The constructor builds
 * the codec with codec-specific data, starts a streaming AudioTrack and then spawns a worker
 * thread. queue() feeds a bounded queue that the thread drains into the codec, writing each
 * decoded output buffer to the track. release() clears the shared running flag and waits for the
 * thread before freeing the codec and track. If any setup step throws, the remaining steps are
 * skipped.
 */
package com.telvovia.castreceiver.core.cast.streaming

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Audiopijplijn van schermspiegeling: neemt Opus- of AAC-frames aan en speelt die af
 * via een [MediaCodec]-decoder + [AudioTrack].
 *
 * De decoder wordt geïnitialiseerd met standaard CSD voor die formaten. Als starten
 * mislukt, wordt dat gelogd en blijft het object verder stil.
 */
class MirrorAudioDecoder(
    codecName: String,
    private val channels: Int,
    private val sampleRate: Int,
    private val log: (String) -> Unit,
) {
    /**
     * Capacity is 200 frames. When it is full, queue() discards the backlog instead of blocking
     * the caller.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(200)
    /**
     * Volatile so the worker thread sees the change made by release().
     */
    @Volatile private var running = true
    private var codec: MediaCodec? = null
    private var track: AudioTrack? = null
    private var thread: Thread? = null

    init {
        try {
            // Any codecName other than "aac" selects Opus.
            val mime = if (codecName == "aac") MediaFormat.MIMETYPE_AUDIO_AAC
                       else MediaFormat.MIMETYPE_AUDIO_OPUS
            val fmt = MediaFormat.createAudioFormat(mime, sampleRate, channels)
            if (mime == MediaFormat.MIMETYPE_AUDIO_OPUS) {
                fmt.setByteBuffer("csd-0", opusHead())
                // Both values are 64-bit little-endian nanosecond counts: zero pre-skip, and
                // 80,000,000 ns (80 ms) of pre-roll.
                fmt.setByteBuffer("csd-1", le64(0L))                 // pre-skip
                fmt.setByteBuffer("csd-2", le64(80_000_000L))        // seek pre-roll (ns)
            } else {
                fmt.setByteBuffer("csd-0", aacConfig())
            }
            val c = MediaCodec.createDecoderByType(mime)
            c.configure(fmt, null, null, 0)
            c.start()
            codec = c

            val chanMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO
                           else AudioFormat.CHANNEL_OUT_STEREO
            // The track buffer is four times this minimum. For example, a minimum of 3,840 bytes
            // gives 15,360.
            val minBuf = AudioTrack.getMinBufferSize(sampleRate, chanMask,
                AudioFormat.ENCODING_PCM_16BIT)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(chanMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(minBuf * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            t.play()
            track = t

            // The thread gets the local codec c, so it never reads the field that release() sets
            // to null.
            val th = Thread({ loop(c) }, "mirror-audio")
            th.start()
            thread = th
            log("🔊 Audiodecoder gestart ($codecName, $sampleRate Hz, $channels kan.)")
        } catch (e: Throwable) {
            log("🔊 Audiodecoder kon niet starten: ${e.message}")
        }
    }

    /** Voer één audio-frame in; bij een volle wachtrij wordt die geleegd. */
    fun queue(data: ByteArray, rtpTs: Long) {
        // offer fails only when 200 frames are waiting. The clear then drops all of them, plus
        // this frame, so playback jumps ahead rather than lagging.
        if (!queue.offer(data)) queue.clear()
    }

    fun release() {
        running = false
        // The loop sees running=false within one 20 ms poll plus up to 10 ms waiting for an input
        // buffer, so 500 ms normally suffices.
        thread?.join(500)
        try { codec?.stop(); codec?.release() } catch (_: Throwable) {}
        try { track?.stop(); track?.release() } catch (_: Throwable) {}
        codec = null; track = null
    }

    private fun loop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var pts = 0L
        while (running) {
            // The timeout lets the loop recheck running and drain output even when no frame
            // arrives.
            val data = queue.poll(20, TimeUnit.MILLISECONDS)
            try {
                if (data != null) {
                    val idx = c.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val ib = c.getInputBuffer(idx)!!
                        ib.clear(); ib.put(data)
                        // Timestamps are synthetic: each frame adds 10,000 µs, so the fifth frame
                        // is stamped 40,000.
                        c.queueInputBuffer(idx, 0, data.size, pts, 0); pts += 10_000
                    }
                }
                // Drains every ready output buffer without waiting. Any negative index, such as
                // try-again or format-changed, ends the drain.
                while (true) {
                    val oi = c.dequeueOutputBuffer(info, 0)
                    if (oi < 0) break
                    val ob = c.getOutputBuffer(oi)!!
                    // Copies info.size bytes from info.offset so the codec buffer can be released
                    // before the possibly blocking track write.
                    val chunk = ByteArray(info.size)
                    ob.position(info.offset); ob.get(chunk)
                    c.releaseOutputBuffer(oi, false)
                    track?.write(chunk, 0, chunk.size)
                }
            } catch (e: Exception) {
                // Errors after release() end the loop silently. Exceptions other than
                // IllegalStateException skip only this round.
                if (!running) break
                // Een codec in fouttoestand herstelt niet: melden en stoppen in plaats van eindeloos door te draaien.
                if (e is IllegalStateException) { log("🔊 Audiodecoder fout: ${e.message}"); break }
            }
        }
    }

    /**
     * Builds the 19-byte Opus header in little-endian order. flip() limits the buffer to exactly
     * these bytes for the codec.
     */
    private fun opusHead(): ByteBuffer {
        val b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        b.put("OpusHead".toByteArray(Charsets.UTF_8))
        b.put(1.toByte())               // versie
        b.put(channels.toByte())        // kanalen
        b.putShort(0.toShort())         // pre-skip
        b.putInt(sampleRate)
        b.putShort(0.toShort())         // output-gain
        b.put(0.toByte())               // kanaal-mappingfamilie
        b.flip(); return b
    }

    private fun le64(v: Long): ByteBuffer {
        val b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v)
        b.flip(); return b
    }

    /** Minimale AudioSpecificConfig voor AAC-LC. */
    private fun aacConfig(): ByteBuffer {
        val sampleRates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
        // Sample rates not in the table fall back to index 3, the 48000 Hz entry.
        val idx = sampleRates.indexOf(sampleRate).let { if (it < 0) 3 else it }
        val profile = 2   // AAC-LC
        // Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel count, then 3
        // zero bits. For 48000 Hz stereo: 4096 | 384 | 16 = 4496 = 0x1190, giving bytes 0x11 and
        // 0x90.
        val v = (profile shl 11) or (idx shl 7) or (channels shl 3)
        return ByteBuffer.wrap(byteArrayOf((v shr 8).toByte(), v.toByte()))
    }
}

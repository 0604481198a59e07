/*
 * Feeds encoded video frames from a bounded queue into a platform MediaCodec decoder that renders
 * straight to a Surface. Producers call queue() from any thread, and attach() builds and starts
 * the codec plus one worker thread that runs loop(). The worker gates frames until a keyframe
 * arrives and drains decoded output to the Surface. The volatile flags are the state shared
 * between producer, worker and caller: waitingForKey drops frames the decoder cannot use, and
 * wantsKeyFrame asks for a new keyframe. detach() stops the worker and the codec, and release()
 * also empties the queue.
 */
package com.telvovia.castreceiver.core.cast.streaming

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodeert mirror-videoframes direct naar een Surface.
 */
class MirrorVideoDecoder(
    private val mime: String,
    private val log: (String) -> Unit,
) {
    private data class Frame(val data: ByteArray, val ptsUs: Long, val isKey: Boolean)
    /**
     * Bounded at 120 frames, so once it is full offer() fails instead of blocking the producer.
     */
    private val queue = LinkedBlockingQueue<Frame>(120)

    @Volatile private var running = true
    /**
     * Request for a fresh keyframe; this class only ever sets it to true.
     */
    @Volatile var wantsKeyFrame = false
    // Na een nieuwe decoder of een geleegde wachtrij mist de decoder zijn referenties tot een keyframe.
    @Volatile private var waitingForKey = true
    /**
     * Invoked on the worker thread with the visible width and height whenever the codec reports a
     * new output format.
     */
    @Volatile var onVideoSize: ((Int, Int) -> Unit)? = null

    private var codec: MediaCodec? = null
    private var thread: Thread? = null

    /** Zet een frame in de wachtrij; bij volle wachtrij wordt die geleegd en op een keyframe gewacht. */
    fun queue(data: ByteArray, ptsUs: Long, isKey: Boolean) {
        // On overflow the incoming frame is dropped and the whole backlog discarded, because later
        // inter frames would reference the discarded ones.
        if (!queue.offer(Frame(data, ptsUs, isKey))) {
            queue.clear()
            waitingForKey = true
            wantsKeyFrame = true
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun attach(surface: Surface) {
        // Tears down any previous codec and thread first, so that at most one worker feeds the
        // Surface.
        detach()
        running = true
        val c = MediaCodec.createDecoderByType(mime)
        val fmt = MediaFormat.createVideoFormat(mime, 1920, 1080)
        // Lage latency aanvragen bij de decoder.
        fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        c.configure(fmt, surface, null, 0)
        c.start()
        codec = c
        // Een nieuw Surface = nieuwe decoder-sessie: vraag een keyframe,
        // anders start het beeld op een P-frame.
        waitingForKey = true
        wantsKeyFrame = true

        // The worker receives the codec as a parameter, so it keeps using this instance even after
        // the codec field changes.
        thread = Thread({ loop(c) }, "mirror-video").also { it.start() }
        log("🖥️ Videodecoder gestart ($mime)")
    }

    @Synchronized
    fun detach() {
        running = false
        // Waits at most 500 ms for the worker to see running == false. Stopping the codec
        // afterwards makes pending codec calls throw, which also ends the loop.
        thread?.join(500); thread = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }

    fun release() { detach(); queue.clear() }

    private fun loop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            // The 20 ms poll bounds how long the worker goes without checking running and draining
            // output.
            val f = queue.poll(20, TimeUnit.MILLISECONDS)
            if (f != null) {
                // An inter frame seen while waiting is discarded, not retried, and a keyframe is
                // requested again.
                if (waitingForKey && !f.isKey) wantsKeyFrame = true
                else {
                    try {
                        // The timeout is in microseconds, so this waits up to 10 ms. With no free
                        // buffer the frame is lost.
                        val inIdx = c.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            waitingForKey = false
                            val buf = c.getInputBuffer(inIdx)!!
                            buf.clear()
                            if (f.data.size <= buf.capacity()) {
                                buf.put(f.data)
                                c.queueInputBuffer(inIdx, 0, f.data.size, f.ptsUs, if (f.isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                            } else {
                                // Frame groter dan de invoerbuffer → overslaan in plaats van crashen.
                                c.queueInputBuffer(inIdx, 0, 0, f.ptsUs, 0)
                                // The skipped frame breaks the reference chain, so decoding waits
                                // for the next keyframe. The empty queueInputBuffer call still
                                // hands the index back to the codec.
                                waitingForKey = true; wantsKeyFrame = true
                            }
                        }
                    } catch (e: Exception) {
                        log("🖥️ Videodecoder fout: ${e.message}")
                        waitingForKey = true; wantsKeyFrame = true
                    }
                }
            }
            // Output drainen en frames direct renderen; bij een formaatwijziging
            // de zichtbare videogrootte doorgeven.
            try {
                // An IllegalStateException from a stopped or released codec ends the worker
                // thread.
                while (true) {
                    // A timeout of 0 makes this non-blocking, and any other negative code ends the
                    // drain for this pass.
                    val outIdx = c.dequeueOutputBuffer(info, 0)
                    when {
                        outIdx >= 0 -> c.releaseOutputBuffer(outIdx, true)
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val of = c.outputFormat
                            // Crop bounds are inclusive, hence the + 1: crop-left 0 and crop-right
                            // 1919 give a width of 1920. Without crop keys the coded size is used.
                            val w = if (of.containsKey("crop-right")) of.getInteger("crop-right") - of.getInteger("crop-left") + 1 else of.getInteger(MediaFormat.KEY_WIDTH)
                            val h = if (of.containsKey("crop-bottom")) of.getInteger("crop-bottom") - of.getInteger("crop-top") + 1 else of.getInteger(MediaFormat.KEY_HEIGHT)
                            onVideoSize?.invoke(w, h)
                        }
                        else -> break
                    }
                }
            } catch (_: IllegalStateException) { break }
        }
    }
}

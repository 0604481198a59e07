/*
 * Encodes and decodes Cast v2 channel messages by hand, without a protobuf library. toByteArray
 * writes the version, source, destination, namespace, payload-type flag and one payload field.
 * writeDelimitedTo puts a big-endian length in front of those bytes and writes the whole frame at
 * once. On the reading side, readDelimitedFrom reads the length, checks it against MAX_FRAME and
 * hands the body to parse. parse accepts only varint and length-delimited fields, and for a
 * repeated field it keeps the last value it saw.
 */
package com.telvovia.castreceiver.core.cast

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One Cast v2 channel message. On port 8009 each one travels as a 4-byte big-endian length followed
 * by the message's protobuf bytes (fields 1-7 of CastMessage).
 */
data class CastMessage(
    val sourceId: String,
    val destinationId: String,
    val namespace: String,
    val payloadUtf8: String? = null,
    val payloadBinary: ByteArray? = null,
    val protocolVersion: Int = 0,
) {
    /**
     * Only payloadBinary decides this, so a message carrying both payloads is encoded as binary
     * and payloadUtf8 is dropped.
     */
    val isBinary get() = payloadBinary != null

    fun toByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        // A protobuf key is the field number shifted left three bits with the wire type in the low
        // bits; for example, field 2 with wire type 2 gives key 18.
        fun tag(field: Int, wireType: Int) = varint(out, (field shl 3 or wireType).toLong())
        // A length-delimited field is written as the key with wire type 2, then the byte count as
        // a varint, then the raw bytes.
        fun bytes(field: Int, value: ByteArray) { tag(field, 2); varint(out, value.size.toLong()); out.write(value) }
        // Field 1 is written even when the version is 0, so every encoding starts with the same
        // key byte.
        tag(1, 0); varint(out, protocolVersion.toLong())
        bytes(2, sourceId.toByteArray())
        bytes(3, destinationId.toByteArray())
        bytes(4, namespace.toByteArray())
        // Field 5 holds 1 for a binary payload and 0 for text, and parse reads it back to choose
        // field 7 or field 6.
        tag(5, 0); varint(out, if (isBinary) 1 else 0)
        // A null text payload still writes field 6 with zero length, so parse gives "" rather than
        // null.
        if (payloadBinary != null) bytes(7, payloadBinary) else bytes(6, (payloadUtf8 ?: "").toByteArray())
        return out.toByteArray()
    }

    fun writeDelimitedTo(out: OutputStream) {
        val body = toByteArray()
        val frame = ByteArray(4 + body.size)
        // Shifts of 24, 16, 8 and 0 give the length in big-endian order; for example, a 300-byte
        // body gets the prefix 00 00 01 2C.
        for (i in 0 until 4) frame[i] = (body.size ushr (24 - 8 * i)).toByte()
        body.copyInto(frame, 4)
        // One write per frame, so messages from several threads never interleave.
        synchronized(out) { out.write(frame); out.flush() }
    }

    companion object {
        /**
         * This is the largest body accepted, 65536 bytes; readDelimitedFrom rejects bigger or
         * non-positive lengths before it allocates.
         */
        const val MAX_FRAME = 64 * 1024

        /** The next frame's message; null when the stream ends between frames, IOException when a frame is garbled. */
        fun readDelimitedFrom(input: InputStream): CastMessage? {
            val data = DataInputStream(input)
            // Only the first header byte uses read(), so an end of stream before a frame returns
            // null, while the later header reads throw EOFException if the stream ends inside the
            // header.
            val first = data.read()
            if (first < 0) return null
            // For example, the bytes 00 00 01 2C give 0x012C = 300. A first byte of 0x80 or above
            // makes the int negative, and the check below rejects it.
            val length = (first shl 24) or (data.readUnsignedByte() shl 16) or data.readUnsignedShort()
            if (length <= 0 || length > MAX_FRAME) throw IOException("Bad Cast frame length $length")
            val body = ByteArray(length)
            // readFully blocks until the whole body is in and throws EOFException if the stream
            // ends first.
            data.readFully(body)
            return parse(body)
        }

        fun parse(body: ByteArray): CastMessage {
            var pos = 0
            // Each byte adds its low seven bits at the current shift, and a byte with the high bit
            // clear ends the number; for example, 0xAC 0x02 gives 0x2C + (2 shl 7) = 300.
            fun readVarint(): Long {
                var result = 0L
                var shift = 0
                while (true) {
                    // Running past the end of the body, or past a 63-bit shift, is treated as a
                    // truncated message rather than read on.
                    if (pos >= body.size || shift > 63) throw EOFException("Truncated Cast message")
                    val b = body[pos++].toInt()
                    result = result or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) return result
                    shift += 7
                }
            }
            // The map is keyed by field number, so when a field repeats, only the last bytes for
            // it remain.
            val strings = HashMap<Int, ByteArray>()
            var version = 0
            var binary = false
            while (pos < body.size) {
                // The key's low three bits are the wire type and the rest is the field number;
                // varint fields other than 1 and 5 are read and then discarded.
                val key = readVarint().toInt()
                when (key and 7) {
                    0 -> { val v = readVarint().toInt(); if (key shr 3 == 1) version = v else if (key shr 3 == 5) binary = v == 1 }
                    2 -> {
                        val len = readVarint().toInt()
                        // This rejects a negative length coming from an oversized varint, and a
                        // length that would run past the end of the body.
                        if (len < 0 || pos + len > body.size) throw EOFException("Truncated Cast message")
                        strings[key shr 3] = body.copyOfRange(pos, pos + len)
                        pos += len
                    }
                    else -> throw IOException("Unexpected wire type in Cast message")
                }
            }
            // The namespace is the only required field; a missing source or destination becomes
            // "".
            val namespace = strings[4] ?: throw IOException("Cast message without namespace")
            return CastMessage(
                sourceId = strings[2]?.decodeToString() ?: "",
                destinationId = strings[3]?.decodeToString() ?: "",
                namespace = namespace.decodeToString(),
                payloadUtf8 = if (binary) null else strings[6]?.decodeToString() ?: "",
                payloadBinary = if (binary) strings[7] ?: ByteArray(0) else null,
                protocolVersion = version,
            )
        }

        /**
         * Writes seven bits per byte, low bits first, with the high bit set on every byte except
         * the last; a negative value shifts down with ushr and takes ten bytes.
         */
        private fun varint(out: ByteArrayOutputStream, value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
    }
}

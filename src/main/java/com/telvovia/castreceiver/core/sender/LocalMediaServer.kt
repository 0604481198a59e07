package com.telvovia.castreceiver.core.sender

import android.content.Context
import android.net.Uri
import android.util.Log
import com.telvovia.castreceiver.core.utils.NetworkUtils
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Ingebouwde lokale webserver gebaseerd op NanoHTTPD.
 * Stelt geselecteerde lokale bestanden via HTTP beschikbaar zodat TV's (DLNA/Chromecast)
 * ze kunnen benaderen via het lokale Wi-Fi netwerk.
 */
class LocalMediaServer(
    private val context: Context,
    private val port: Int = 8090
) : NanoHTTPD(port) {

    private val TAG = "LocalMediaServer"

    // Map van media ID naar lokaal bestand
    private val mediaMap = ConcurrentHashMap<String, LocalSharedMedia>()

    /**
     * Registreert een lokaal bestand in de server en genereert een URL.
     * @return De lokale HTTP URL die door TV's opgehaald kan worden.
     */
    fun registerMedia(uri: Uri, mimeType: String, title: String): String {
        // A request only matches this exact id after "/media/".
        val id = UUID.randomUUID().toString()
        
        // Bepaal de bestandsgrootte (indien mogelijk)
        var size = -1L
        // The size stays -1 when no descriptor can be opened. Later, -1 means unknown: no bounded
        // range and a chunked full response.
        try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                size = pfd.statSize
            }
        } catch (e: Exception) {
            Log.w(TAG, "Kon bestandsgrootte niet bepalen voor $uri", e)
        }

        // The entry is stored before the server starts, so it exists even if starting fails. The
        // URL is returned either way.
        mediaMap[id] = LocalSharedMedia(id, uri, mimeType, title, size)

        // Zorg dat de server draait
        if (!wasStarted()) {
            try {
                start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
                Log.i(TAG, "LocalMediaServer gestart op poort $port")
            } catch (e: Exception) {
                Log.e(TAG, "Kon LocalMediaServer niet starten op poort $port", e)
            }
        }

        val ip = NetworkUtils.getLocalIpAddress(context)
        val url = "http://$ip:$port/media/$id"
        Log.d(TAG, "Geregistreerd lokaal bestand: $title ($size bytes) -> $url")
        return url
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        val remoteIp = session.remoteIpAddress
        Log.d(TAG, "HTTP $method $uri van $remoteIp")

        // Ondersteuning voor OPTIONS (CORS preflight)
        if (method == Method.OPTIONS) {
            val response = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            addCorsHeaders(response)
            return response
        }

        if (uri.startsWith("/media/")) {
            val idStr = uri.removePrefix("/media/")
            val mediaItem = mediaMap[idStr]

            if (mediaItem == null) {
                val response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Media Not Found")
                addCorsHeaders(response)
                return response
            }

            return try {
                serveFileStream(session, mediaItem)
            } catch (e: Exception) {
                Log.e(TAG, "Fout bij streamen van lokaal bestand", e)
                val errResponse = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Stream error: ${e.message}")
                addCorsHeaders(errResponse)
                errResponse
            }
        }

        val response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
        addCorsHeaders(response)
        return response
    }

    /**
     * Streamt de inhoud van het bestand op basis van Range-headers.
     * HTTP 206 Partial Content wordt gebruikt bij specifieke Range-verzoeken van TV's.
     */
    private fun serveFileStream(session: IHTTPSession, item: LocalSharedMedia): Response {
        // NanoHTTPD stores header names in lowercase, so "range" also matches "Range".
        val rangeHeader = session.headers["range"]
        val totalSize = item.size

        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Ondersteuning voor Range Requests
            val parts = rangeHeader.removePrefix("bytes=").trim().split("-")
            // "bytes=-N" asks for the last N bytes.
            val suffix = parts[0].isEmpty() && totalSize > 0 && parts.size > 1
            val start = if (suffix) (totalSize - (parts[1].toLongOrNull() ?: 0L)).coerceAtLeast(0L) else parts[0].toLongOrNull() ?: 0L
            val end = if (suffix) totalSize - 1 else if (parts.size > 1 && parts[1].isNotEmpty()) {
                // An end past the known size is cut to the last byte.
                parts[1].toLongOrNull()?.let { if (totalSize > 0) it.coerceAtMost(totalSize - 1) else it } ?: if (totalSize > 0) totalSize - 1 else -1L
            } else {
                if (totalSize > 0) totalSize - 1 else -1L
            }

            val fileStream = context.contentResolver.openInputStream(item.uri)
                ?: return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Cannot open stream")

            // Spring naar startpunt als nodig
            if (start > 0) {
                fileStream.skip(start)
            }

            // Length is inclusive of both ends. For "bytes=100-199", start is 100, end is 199 and
            // length is 100. For "bytes=500-" with a size of 1000, end becomes 999 and length is
            // 500. With an unknown size, end is -1, so length is -1.
            val length = if (end >= start) (end - start + 1) else -1L
            val boundedStream = if (length > 0) {
                // The stream is only bounded when the length is known. Otherwise the rest of the
                // file is sent.
                BoundedInputStream(fileStream, length)
            } else {
                fileStream
            }

            val response = newFixedLengthResponse(
                Response.Status.PARTIAL_CONTENT,
                item.mimeType,
                boundedStream,
                length
            )

            // Correcte Content-Range headers zenden
            val rangeEnd = if (end >= 0) end else ""
            // A size of -1 (unknown) is sent as "*" in Content-Range. An unknown end is left
            // empty.
            val rangeTotal = if (totalSize > 0) totalSize else "*"
            response.addHeader("Content-Range", "bytes $start-$rangeEnd/$rangeTotal")
            response.addHeader("Accept-Ranges", "bytes")
            addCorsHeaders(response)
            return response

        } else {
            // Standaard volledige download (HTTP 200 OK)
            val fullStream = context.contentResolver.openInputStream(item.uri)
                ?: return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Cannot open stream")

            // A size of 0 also goes to the chunked branch.
            val response = if (totalSize > 0) {
                newFixedLengthResponse(Response.Status.OK, item.mimeType, fullStream, totalSize)
            } else {
                // Chunked response voor onbekende groottes
                newChunkedResponse(Response.Status.OK, item.mimeType, fullStream)
            }
            // This tells clients they may follow up with Range requests.
            response.addHeader("Accept-Ranges", "bytes")
            addCorsHeaders(response)
            return response
        }
    }

    private fun addCorsHeaders(response: Response) {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Range, User-Agent")
    }

    /**
     * Helperklasse die een InputStream begrenst tot een specifiek aantal bytes.
     */
    private class BoundedInputStream(
        private val wrapped: InputStream,
        private var remaining: Long
    ) : InputStream() {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val res = wrapped.read()
            // End of stream (-1) must not count against the remaining bytes.
            if (res != -1) remaining--
            return res
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            // This caps each read at the bytes remaining in the range, so the wrapper never reads
            // past the range end. The Int conversion fits because the value never exceeds len.
            val toRead = len.toLong().coerceAtMost(remaining).toInt()
            val res = wrapped.read(b, off, toRead)
            if (res != -1) remaining -= res
            return res
        }

        override fun close() {
            wrapped.close()
        }
    }
}

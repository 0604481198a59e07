/*
 * Records a media item by copying the bytes its URL serves on a background thread, one recording
 * at a time. Finished recordings are kept in a StateFlow list that is mirrored to a JSON index.
 * _recordingBytes also acts as the busy flag: it is non-null from startRecording until the worker
 * thread ends. Each list change (new recording, delete, rename) rewrites the whole index through
 * save, and load at construction drops entries whose files are gone. getInstance hands out one
 * shared instance.
 */
package com.telvovia.castreceiver.core.recorder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.ui.PlayerActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved recordings: copies of what a stream's URL serves, kept in the app's files/recordings/ with
 * an index (recordings.json), so the list survives restarts.
 */
class StreamRecorderManager(context: Context) {

    /**
     * The application context is kept so the singleton holds no reference to an activity.
     */
    private val context = context.applicationContext
    /**
     * The directory is created at construction, so it exists for recordings and the index.
     */
    private val dir = File(this.context.filesDir, "recordings").apply { mkdirs() }
    private val index = File(dir, "recordings.json")

    /**
     * The index is read from disk synchronously, inside the constructor.
     */
    private val _recordings = MutableStateFlow(load())
    val recordings: StateFlow<List<RecordedStreamItem>> = _recordings.asStateFlow()

    /** Bytes written by the running recording; null while none runs. */
    private val _recordingBytes = MutableStateFlow<Long?>(null)
    val recordingBytes: StateFlow<Long?> = _recordingBytes.asStateFlow()

    @Volatile private var stopRequested = false

    /** Whether [item] can be recorded, with the reason shown either way. */
    fun checkRecordable(item: CastMediaItem?): RecordableInfo = when {
        // The checks run in order, so a missing item reports "no stream" before the DRM or URL
        // checks run.
        item == null || item.contentId.isBlank() -> RecordableInfo(false, context.getString(R.string.sender_err_rec_no_stream))
        item.drmLicenseUrl != null || item.drmScheme != null -> RecordableInfo(false, context.getString(R.string.sender_err_rec_drm))
        // HTML and youtube content types are refused, as is any contentId not starting with "http"
        // (for example a file URI); "https" also passes this test.
        item.contentType.contains("html") || item.contentType.contains("youtube") || !item.contentId.startsWith("http") ->
            RecordableInfo(false, context.getString(R.string.sender_err_rec_webtv))
        else -> RecordableInfo(true, context.getString(R.string.sender_err_rec_ok))
    }

    /** Starts copying [item]'s stream into a file until [stopRecording] or its end; refused ones give their reason. */
    fun startRecording(item: CastMediaItem): RecordableInfo {
        val info = checkRecordable(item)
        // When a recording is already running, the check result is returned unchanged and no
        // second thread starts.
        if (!info.canRecord || _recordingBytes.value != null) return info
        stopRequested = false
        // The value is set before the thread starts, so a call right after this one already sees a
        // recording in progress.
        _recordingBytes.value = 0L
        // The extension depends only on the content type; the bytes themselves are copied
        // unchanged.
        val extension = if (item.contentType.startsWith("audio")) "m4a" else "mp4"
        val file = File(dir, "rec_${System.currentTimeMillis()}.$extension")
        Thread({
            val started = System.currentTimeMillis()
            try {
                val conn = URL(item.contentId).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // An HTTP error status makes inputStream throw, which lands in the catch below and
                // deletes the file.
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buffer = ByteArray(16 * 1024)
                        // The stop flag is checked between reads, so stopping takes effect once
                        // the current read returns.
                        while (!stopRequested) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            // This updates from the worker thread; for example, reads of 16384 and
                            // then 900 bytes show 17284.
                            _recordingBytes.update { (it ?: 0L) + n }
                        }
                    }
                }
                // A stopped recording is saved just like one that reached its end, and durationMs
                // is the wall-clock time of the copy.
                val saved = RecordedStreamItem(
                    title = item.title.ifBlank { context.getString(R.string.send_rec_default_title) },
                    protocol = item.protocol, file = file, sizeBytes = file.length(),
                    durationMs = System.currentTimeMillis() - started, mimeType = item.contentType,
                )
                // New recordings go to the front of the list.
                _recordings.update { listOf(saved) + it }
                save()
            } catch (e: Exception) {
                Log.w(TAG, "Opname mislukt: ${e.message}")
                // A failed copy, including a read timeout, deletes the partial file and adds
                // nothing to the list.
                file.delete()
            } finally {
                // This is cleared in finally, so on every path the next startRecording is
                // accepted.
                _recordingBytes.value = null
            }
        }, "stream-recorder").start()
        return info
    }

    fun stopRecording() {
        stopRequested = true
    }

    fun playRecording(ctx: Context, item: RecordedStreamItem) {
        // Playback runs through PlayerActivity with a file URI; NEW_TASK lets a non-activity
        // context start it.
        ctx.startActivity(Intent(ctx, PlayerActivity::class.java)
            .putExtra("MEDIA_ITEM", CastMediaItem(Uri.fromFile(item.file).toString(), item.mimeType, item.title, protocol = item.protocol))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun shareRecording(ctx: Context, item: RecordedStreamItem) {
        try {
            // The authority is the package name plus ".fileprovider"; a failure to build the URI
            // or start the chooser shows the toast instead.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", item.file)
            val send = Intent(Intent.ACTION_SEND).setType(item.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(Intent.createChooser(send, item.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(ctx, R.string.sender_err_share_recording, Toast.LENGTH_SHORT).show()
        }
    }

    fun deleteRecording(item: RecordedStreamItem) {
        // The file is deleted and the entry is removed by id, even if the delete fails.
        item.file.delete()
        _recordings.update { list -> list.filterNot { it.id == item.id } }
        save()
    }

    fun rename(item: RecordedStreamItem, title: String) {
        // The title is trimmed, so an all-space title is stored as empty.
        _recordings.update { list -> list.map { if (it.id == item.id) it.copy(title = title.trim()) else it } }
        save()
    }

    /**
     * The whole list is rewritten each time, and only the file name is stored; load resolves it
     * against dir.
     */
    private fun save() {
        val array = JSONArray()
        _recordings.value.forEach {
            array.put(JSONObject().put("id", it.id).put("title", it.title).put("protocol", it.protocol)
                .put("file", it.file.name).put("size", it.sizeBytes).put("duration", it.durationMs)
                .put("at", it.recordedAt).put("mime", it.mimeType))
        }
        index.writeText(array.toString())
    }

    private fun load(): List<RecordedStreamItem> = runCatching {
        // A missing or malformed index, or any entry lacking a key, makes the whole list empty.
        val array = JSONArray(index.readText())
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            RecordedStreamItem(it.getString("id"), it.getString("title"), it.getString("protocol"),
                File(dir, it.getString("file")), it.getLong("size"), it.getLong("duration"), it.getLong("at"), it.getString("mime"))
        }.filter { it.file.exists() }
    }.getOrDefault(emptyList())

    companion object {
        private const val TAG = "StreamRecorder"

        @Volatile
        private var INSTANCE: StreamRecorderManager? = null

        // INSTANCE is checked again inside the lock, so concurrent first calls still create only
        // one instance.
        fun getInstance(context: Context): StreamRecorderManager =
            INSTANCE ?: synchronized(this) { INSTANCE ?: StreamRecorderManager(context).also { INSTANCE = it } }

        /** 999 -> "999 B", 1536 -> "1.5 KB", 5_242_880 -> "5.0 MB". */
        fun formatBytes(bytes: Long): String = when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
            bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        }
    }
}

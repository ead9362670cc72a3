// Stand-in for FFmpegKitConfig of FFmpegKit (com.arthenica.ffmpegkit), which is not served here:
// the statistics callback, and URIs mapped to files the ffmpeg program can read or write.
package com.arthenica.ffmpegkit

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide settings of [FFmpegKit] and the mapping of URIs to files.
 */
object FFmpegKitConfig {
    private const val TAG = "FFmpegKitConfig"

    @Volatile
    internal var statisticsCallback: StatisticsCallback? = null
        private set

    private class PendingWrite(val resolver: ContentResolver, val uri: Uri)

    /** Temporary output files, by path, waiting to be copied to their content URIs. */
    private val pendingWrites = ConcurrentHashMap<String, PendingWrite>()

    /** Temporary copies of content URIs, deleted after the run that reads them. */
    private val readCopies: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Sets the callback that gets the progress of every later run, replacing the previous one.
     */
    @JvmStatic
    fun enableStatisticsCallback(statisticsCallback: StatisticsCallback) {
        this.statisticsCallback = statisticsCallback
    }

    /**
     * Returns a file path ffmpeg can read [uri] from: the path itself for a file URI or a plain
     * path, otherwise a temporary file in the cache dir holding the content read through the
     * ContentResolver. When the content cannot be read, the returned path does not exist, so the
     * run fails.
     */
    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri?): String {
        if (uri == null) {
            Log.w(TAG, "No URI to read")
            return File(context.cacheDir, "saf_missing_input").path
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return plainPath(uri)
        val file = File.createTempFile("saf_read_", extensionOf(context, uri), context.cacheDir)
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw java.io.IOException("No stream for $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            readCopies.add(file.path)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot read $uri", e)
            file.delete()
        }
        return file.path
    }

    /**
     * Returns a file path ffmpeg can write [uri] to: the path itself for a file URI or a plain
     * path, otherwise a temporary file in the cache dir, with the extension of the URI's display
     * name (ffmpeg picks the format from it), that is copied into the ContentResolver's output
     * stream for [uri] when a successful run that wrote it ends.
     */
    @JvmStatic
    fun getSafParameterForWrite(context: Context, uri: Uri?): String {
        if (uri == null) {
            Log.w(TAG, "No URI to write")
            return File(context.cacheDir, "saf_missing_output").path
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return plainPath(uri)
        val file = File.createTempFile("saf_write_", extensionOf(context, uri), context.cacheDir)
        // ffmpeg creates the file; one already there would make it refuse to overwrite.
        file.delete()
        pendingWrites[file.path] = PendingWrite(context.contentResolver, uri)
        return file.path
    }

    /**
     * Called by [FFmpegKit.execute] when a run ends: copies the run's temporary outputs to their
     * URIs if it succeeded, and deletes its temporary files. Returns false when a copy failed.
     */
    internal fun finishRun(arguments: List<String>, success: Boolean): Boolean {
        var copied = true
        for (argument in arguments) {
            val write = pendingWrites.remove(argument)
            if (write != null) {
                val file = File(argument)
                if (success) {
                    try {
                        val output = write.resolver.openOutputStream(write.uri)
                            ?: throw java.io.IOException("No stream for ${write.uri}")
                        output.use { target -> file.inputStream().use { it.copyTo(target) } }
                    } catch (e: Exception) {
                        Log.w(TAG, "Cannot write ${write.uri}", e)
                        copied = false
                    }
                }
                file.delete()
            }
            if (readCopies.remove(argument)) File(argument).delete()
        }
        return copied
    }

    /**
     * Splits a command into arguments as FFmpeg's own parser does: whitespace separates them, and
     * single or double quotes group text (spaces included) into one argument, the quotes dropped.
     */
    internal fun parseArguments(command: String): List<String> {
        val arguments = ArrayList<String>()
        val current = StringBuilder()
        var inArgument = false
        var quote: Char? = null
        for (c in command) {
            if (quote != null) {
                if (c == quote) {
                    quote = null
                } else {
                    current.append(c)
                }
            } else if (c == '"' || c == '\'') {
                quote = c
                inArgument = true
            } else if (c.isWhitespace()) {
                if (inArgument) {
                    arguments.add(current.toString())
                    current.setLength(0)
                    inArgument = false
                }
            } else {
                current.append(c)
                inArgument = true
            }
        }
        if (inArgument) arguments.add(current.toString())
        return arguments
    }

    private fun plainPath(uri: Uri): String {
        val scheme = uri.scheme
        return if (scheme == null || scheme == ContentResolver.SCHEME_FILE) uri.path ?: uri.toString() else uri.toString()
    }

    /**
     * The extension, dot included, of the URI's display name (its last path segment when the
     * provider gives none), or "" when it has none.
     */
    private fun extensionOf(context: Context, uri: Uri): String {
        var name: String? = null
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) name = cursor.getString(column)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cannot query the display name of $uri", e)
        }
        val extension = (name ?: uri.lastPathSegment ?: "").substringAfterLast('.', "")
        return if (extension.isEmpty() || extension.any { it.isWhitespace() || it == '/' }) "" else ".$extension"
    }
}

// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which is not served here: execute runs
// Debian's ffmpeg program on the same arguments and reads its progress output.
package com.arthenica.ffmpegkit

import android.util.Log
import java.io.IOException
import java.util.ArrayDeque

/**
 * Runs FFmpeg commands through the `ffmpeg` program on the PATH.
 */
object FFmpegKit {
    private const val TAG = "FFmpegKit"

    /**
     * Splits [command] as FFmpeg's argument parser does, runs `ffmpeg` on those arguments and
     * blocks until it exits. Each progress time ffmpeg prints goes, in milliseconds, to the
     * callback set by [FFmpegKitConfig.enableStatisticsCallback], on this thread. Outputs made by
     * [FFmpegKitConfig.getSafParameterForWrite] are copied to their URIs before this returns.
     */
    @JvmStatic
    fun execute(command: String): FFmpegSession {
        val arguments = FFmpegKitConfig.parseArguments(command)
        val process = try {
            ProcessBuilder(
                listOf("ffmpeg", "-hide_banner", "-nostdin", "-progress", "pipe:1", "-nostats") + arguments
            ).start()
        } catch (e: IOException) {
            Log.e(TAG, "Cannot start ffmpeg", e)
            FFmpegKitConfig.finishRun(arguments, false)
            return FFmpegSession(ReturnCode(1))
        }
        process.outputStream.close()

        // stderr is drained on its own thread so ffmpeg never blocks on a full pipe; its last
        // lines are logged when the run fails.
        val errorTail = ArrayDeque<String>()
        val errorReader = Thread {
            process.errorStream.bufferedReader().forEachLine { line ->
                synchronized(errorTail) {
                    errorTail.addLast(line)
                    if (errorTail.size > 30) errorTail.removeFirst()
                }
            }
        }
        errorReader.start()

        // -progress writes key=value blocks, each ending with a "progress=" line. out_time_us
        // (and the older out_time_ms) hold the output time in microseconds.
        var timeMicros = -1L
        process.inputStream.bufferedReader().forEachLine { line ->
            val key = line.substringBefore('=').trim()
            val value = line.substringAfter('=', "").trim()
            when (key) {
                "out_time_us", "out_time_ms" -> value.toLongOrNull()?.let { timeMicros = it }
                "progress" -> {
                    if (timeMicros >= 0) {
                        FFmpegKitConfig.statisticsCallback?.apply(Statistics(timeMicros / 1000.0))
                    }
                    timeMicros = -1L
                }
                else -> {}
            }
        }
        val exitCode = process.waitFor()
        errorReader.join()
        if (exitCode != 0) {
            Log.w(TAG, "ffmpeg exited with $exitCode: ${synchronized(errorTail) { errorTail.joinToString("\n") }}")
        }
        // A run whose output could not be copied to its content URI counts as failed.
        val copied = FFmpegKitConfig.finishRun(arguments, exitCode == 0)
        return FFmpegSession(ReturnCode(if (exitCode == 0 && !copied) 1 else exitCode))
    }
}

/**
 * A finished FFmpeg run.
 */
class FFmpegSession(val returnCode: ReturnCode)

/**
 * The exit status of an FFmpeg run.
 */
class ReturnCode(val value: Int) {
    val isValueSuccess: Boolean
        get() = value == 0

    override fun toString(): String = value.toString()
}

/**
 * One progress report of a running FFmpeg command.
 *
 * @property time the output time reached so far, in milliseconds
 */
class Statistics(val time: Double)

/**
 * Receives the progress reports of FFmpeg runs.
 */
fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

/*
 * Shared helpers for the Robolectric tests. They run the host's ffmpeg and ffprobe programs to
 * make real input files under target/host, write the JSON file whose path goes into the
 * firebase.database.file system property, register media durations with ShadowMediaPlayer, and
 * install MediaProvider under MediaStore's authority. The video and image are built lazily once
 * per JVM and reused by every test after that. idle and waitFor drive the main looper, which runs
 * posted work only when it is idled.
 */
package sj.videoconverter

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The host's part that the tests play: inputs made with Debian's ffmpeg, the database stand-in's
 * data file, media durations for Robolectric's MediaPlayer and a media provider.
 */
object Host {
    /**
     * The path is relative to the test's working directory and is created when the object first
     * loads.
     */
    private val work = File("target/host").apply { mkdirs() }

    /**
     * Runs the tasks queued on the main looper that are due now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, while ffmpeg works on another thread. */
    fun waitFor(seconds: Int = 60, done: () -> Boolean) {
        // Polls every 50 ms and idles the looper each time. With the default 60 seconds the
        // deadline is 60,000 ms away, and past it check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(50)
        }
        // One more idle after done() holds flushes work posted by whatever made it true.
        idle()
    }

    /**
     * -y overwrites an earlier output and inheritIO sends ffmpeg's messages to the test log. The
     * call blocks until ffmpeg exits and returns true only on exit code 0.
     */
    fun ffmpeg(vararg args: String): Boolean =
        ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).inheritIO().start().waitFor() == 0

    fun ffprobe(file: File, entries: String): String {
        // The nw=1:nk=1 writer prints bare values with no section wrappers or keys. Stderr is
        // merged in, so error text ends up in the returned string.
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.path)
            .redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the process can't stall on a full pipe.
        return p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
    }

    /** A 3-second 320x240 video with sound, its duration known to the MediaPlayer. */
    val video: File by lazy {
        File(work, "input.mp4").also {
            // check turns a non-zero ffmpeg exit into an IllegalStateException on first use.
            // -shortest ends the file at the shorter of the two 3-second inputs.
            check(ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=15", "-f", "lavfi", "-i",
                "sine=duration=3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", it.path))
        }
    }

    val image: File by lazy {
        // A single 64x64 red frame saved as PNG.
        File(work, "logo.png").also { check(ffmpeg("-f", "lavfi", "-i", "color=red:size=64x64", "-frames:v", "1", it.path)) }
    }

    fun knowDuration(source: String, ms: Int = 3000) {
        // MediaInfo(ms, 0) gives the duration in milliseconds and no preparation delay, so the
        // player reports 3000 ms by default.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    fun knowDuration(uri: Uri, ms: Int = 3000) {
        // The DataSource is built from context and URI. It has to match the form the app passes to
        // its player for the lookup to hit.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(), uri), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /** Points the database stand-in at [json]. */
    fun database(json: String) {
        // The same file is overwritten on every call, so activities built after the last call read
        // the latest JSON.
        val file = File(work, "database.json")
        file.writeText(json)
        System.setProperty("firebase.database.file", file.absolutePath)
    }

    /**
     * Points the property at a fixed sample file under stubs/, relative to the working directory.
     */
    fun sampleDatabase() = System.setProperty("firebase.database.file", File("stubs/firebase-sample.json").absolutePath)

    /**
     * Creates the provider and registers it for MediaStore.AUTHORITY, so content resolver calls to
     * that authority reach it.
     */
    fun mediaProvider(): MediaProvider = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)

    /** Files on the external storage, as MediaStore keeps them: at RELATIVE_PATH/DISPLAY_NAME. */
    class MediaProvider : ContentProvider() {
        // Maps row ids to files. insert and add share it. Entries are never removed, so size + 1
        // always gives a new id, starting at 1.
        val files = HashMap<Long, File>()

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // With no RELATIVE_PATH the file goes in the external storage root.
            val dir = File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
            dir.mkdirs()
            // After two files the next id is 3, and the returned URI ends in /3.
            val id = files.size + 1L
            files[id] = File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            return ContentUris.withAppendedId(uri, id)
        }

        /** Adds an existing file, as the system's picker would hand it over. */
        fun add(file: File): Uri {
            val id = files.size + 1L
            files[id] = file
            // Always returns a URI under the external video collection. The other methods read
            // only its trailing id.
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        }

        // parseId reads the last path segment. An unknown id fails with NullPointerException
        // through !!.
        fun file(uri: Uri) = files[ContentUris.parseId(uri)]!!

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val file = file(uri)
            // With no projection the cursor has three columns. Any requested column other than
            // these three comes back null.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map {
                    when (it) {
                        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
                        MediaStore.MediaColumns.DATA -> file.path
                        // The size is the file's length at query time.
                        MediaStore.MediaColumns.SIZE -> file.length()
                        else -> null
                    }
                })
            }
        }

        // parseMode turns a mode string such as "r" or "rw" into the flags the file is opened
        // with.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

        // Changes nothing and reports one row updated.
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1

        // Deletes the file on disk but keeps its map entry, so its id is never reused.
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

        override fun getType(uri: Uri) = "video/*"
    }
}

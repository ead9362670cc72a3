/*
 * Drives each tool job end to end under Robolectric and checks what it leaves behind. runJob taps
 * a home tile, answers the picker with a media item, follows the queued intents into the tool
 * screen, picks spinner items and saves under a name. It then builds the progress screen and the
 * service by hand from the intents the tool screen started, and runs the service's start command.
 * The job tests check the output path, ffprobe's view of the file and the app's own listing. The
 * other tests send local broadcasts to the progress screen, check GetSeconds arithmetic and check
 * save-name validation.
 */
package sj.videoconverter

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.daimajia.numberprogressbar.NumberProgressBar
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sj.videoconverter.services.VideoConvertService
import sj.videoconverter.utils.GetSeconds
import sj.videoconverter.utils.Utilities
import java.io.File

/**
 * Convert, video to audio and compress (home tile -> picker -> preview -> tool screen -> name ->
 * service -> progress screen -> player), the progress screen's broadcasts and the rules they rest
 * on.
 */
@RunWith(RobolectricTestRunner::class)
class ConversionJobsTest {
    /**
     * A getter rather than a stored value, so each read takes the application Robolectric made for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with no purchase state left over from an earlier test and with the sample
     * database loaded.
     */
    @Before
    fun start() {
        Purchases.testState.reset()
        Host.sampleDatabase()
    }

    @Test
    fun convertsAVideoToAnotherContainerAndPlaysIt() {
        // The hook runs while the name dialog is open, so the empty-name check uses the same
        // dialog before runJob types the real name and saves.
        val (out, processing) = runJob(R.id.video_converter_layout, "mkv", "clip") { dialog ->
            // An empty name is refused with a message, and nothing is started.
            dialog.findViewById<EditText>(R.id.file_name_edit).setText("")
            dialog.findViewById<View>(R.id.save_btn).performClick()
            assertEquals("Please enter file name", ShadowToast.getTextOfLatestToast())
            // No queued service shows that the refusal starts nothing, and the dialog staying open
            // lets runJob's later save go through on it.
            assertNull(shadowOf(app).nextStartedService)
            assertTrue(dialog.isShowing)
        }
        // out is the last file the media provider received, so this confirms that the typed name
        // plus the chosen extension landed under DCIM/Converted Videos.
        assertEquals(File(Environment.getExternalStorageDirectory(), "DCIM/Converted Videos/clip.mkv"), out)
        // ffprobe reports mkv files under the matroska format name, and the first stream listed
        // must be the video track.
        assertTrue(Host.ffprobe(out, "format=format_name").contains("matroska"))
        assertEquals("video", Host.ffprobe(out, "stream=codec_type").lines().first())
        assertTrue(out in Utilities.getListFiles(File(Environment.getExternalStorageDirectory().toString() + Utilities.CONVERTED_VIDEO_PATH)))

        // The play button starts the player with a content URI from the media store, not a file
        // path, and the player must open it without finishing.
        processing.findViewById<Button>(R.id.play_video_file_btn_vid_proc_act).performClick()
        val play = shadowOf(processing).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getStringExtra("videopath")!!.startsWith("content://media/"))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup().get()
        assertFalse(player.isFinishing)
    }

    @Test
    fun extractsTheAudioOfAVideo() {
        // The audio tool saves under Music/Video to Audio Files and ffprobe must find only an
        // audio stream.
        val (out, _) = runJob(R.id.video_to_audio_converter_layout, "mp3", "song")
        assertEquals(File(Environment.getExternalStorageDirectory(), "Music/Video to Audio Files/song.mp3"), out)
        assertEquals("mp3", Host.ffprobe(out, "format=format_name"))
        assertEquals("audio", Host.ffprobe(out, "stream=codec_type"))
        assertTrue(out in Utilities.getAudioListFiles(File(Environment.getExternalStorageDirectory().toString() + Utilities.CONVERTED_VIDEO_TO_AUDIO_PATH)))
        // A container that could hold video gets the sound alone too.
        assertEquals("audio", Host.ffprobe(runJob(R.id.video_to_audio_converter_layout, "m4a", "tune").first, "stream=codec_type"))
    }

    @Test
    fun compressesAVideoToTheChosenSize() {
        // size picks an item from the compress spinner after the format spinner is set.
        val (out, _) = runJob(R.id.video_compressor_layout, "mp4", "small", size = "360p")
        assertEquals(File(Environment.getExternalStorageDirectory(), "DCIM/Compressed Videos/small.mp4"), out)
        // ffprobe prints width and then height on separate lines, so the first two lines, 480 and
        // 360, mean the output frame is 480 by 360.
        assertEquals("480\n360", Host.ffprobe(out, "stream=width,height").lines().take(2).joinToString("\n"))
        assertTrue(out in Utilities.getListFiles(File(Environment.getExternalStorageDirectory().toString() + Utilities.COMPRESS_VIDEO_PATH)))
    }

    @Test
    fun broadcastsMoveTheProgressBarAndAFailedJobClosesTheScreen() {
        // The progress screen is opened without any job, with only format_type "compress", so its
        // label reads Compressing.... and every change comes from the broadcasts below.
        val controller = Robolectric.buildActivity(VideoProcessingActivity::class.java,
            Intent(app, VideoProcessingActivity::class.java).putExtra("format_type", "compress")).setup()
        val screen = controller.get()
        assertEquals("Compressing....", screen.findViewById<TextView>(R.id.progress_label_vid_proc_act).text.toString())
        val bar = screen.findViewById<NumberProgressBar>(R.id.number_progress_vid_proc_act)
        val simple = screen.findViewById<View>(R.id.simple_progress_bar_vid_proc_act)
        // Each broadcast carries the action, uri_string "null" and conversion_type "compress". Int
        // values and Boolean values go in as their own extra types, and idling lets the receiver
        // run before the asserts.
        fun send(vararg extras: Pair<String, Any>) {
            val i = Intent("VIDEO_CON_INTERNAL_BROADCAST").putExtra("uri_string", "null").putExtra("conversion_type", "compress")
            for ((k, v) in extras) if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as Boolean)
            LocalBroadcastManager.getInstance(app).sendBroadcast(i)
            Host.idle()
        }
        // A result_value of 99 is treated as still running, so a progress of 37 moves the numbered
        // bar and keeps the plain spinner hidden.
        send("conversion_progress" to 37, "result_value" to 99)
        assertEquals(37, bar.progress)
        assertTrue(bar.visibility == View.VISIBLE && simple.visibility == View.GONE)
        // enable_simple_progress swaps the bars: the numbered bar hides and the plain spinner
        // shows.
        send("conversion_progress" to 0, "enable_simple_progress" to true, "result_value" to 99)
        assertTrue(bar.visibility == View.GONE && simple.visibility == View.VISIBLE)
        assertFalse(screen.isFinishing)
        // A progress of -1 with a result_value of 0 is a failure: the screen finishes and shows
        // the error toast.
        send("conversion_progress" to -1, "result_value" to 0)
        assertTrue(screen.isFinishing)
        assertEquals("Something went wrong or try another file name", ShadowToast.getTextOfLatestToast())
        // Once destroyed, the screen takes no more broadcasts.
        controller.destroy()
        // The bar still reads 37 after this send, which shows the receiver was removed when the
        // screen was destroyed.
        send("conversion_progress" to 80, "result_value" to 99)
        assertEquals(37, bar.progress)
    }

    @Test
    fun progressPercentageOfAnFfmpegLine() {
        // %s takes the time field, so each case changes only the time and keeps the rest of the
        // ffmpeg line.
        val line = "frame=  90 fps=30 q=28.0 size=256kB time=%s bitrate=500kbits/s speed=1.2x"
        // A duration of 180_500 ms reads back as 180 seconds, with the half second dropped.
        Host.knowDuration(android.net.Uri.parse("host:long"), 180_500)
        assertEquals(180, GetSeconds.getVideoLength(app, "host:long"))
        // 00:01:30.50 is 90.5 s, and 90.5 of 180 gives 50 per cent in whole numbers.
        assertEquals(50, GetSeconds.getProgress(line.format("00:01:30.50")))
        // The same time in a line without the frame= ... size= prefix still gives 0.
        assertEquals(0, GetSeconds.getProgress("time=00:01:30.50 bitrate=500kbits/s"))
        // 900 ms reads back as 0 seconds, and a 2-second time then gives 200, so a zero length
        // neither fails nor caps the result at 100.
        Host.knowDuration(android.net.Uri.parse("host:short"), 900)
        assertEquals(0, GetSeconds.getVideoLength(app, "host:short"))
        assertEquals(200, GetSeconds.getProgress(line.format("00:00:02.00")))
        // A line without a usable time, and a source the player cannot open, count as nothing.
        assertEquals(0, GetSeconds.getProgress(line.format("N/A")))
        // A negative time counts as 0, and so does a source with no known duration.
        assertEquals(0, GetSeconds.getProgress(line.format("-00:00:00.05")))
        assertEquals(0, GetSeconds.getVideoLength(app, "host:missing"))
    }

    @Test
    fun saveNamesRefuseReservedCharacters() {
        // Every reserved character, tab and newline included, must be refused. The character is
        // the assert message, so a failure names it.
        for (c in listOf("/", "\t", "\n", "<", ">", ":", "\"", "\\", "|", "?", "*")) {
            assertFalse(c, AddWatermarkActivity.isValidSaveName("my${c}clip"))
        }
        // Spaces, parentheses, hyphens, underscores and dots are all allowed in one name.
        assertTrue(AddWatermarkActivity.isValidSaveName("My clip (2) - final_v.1"))
    }

    /**
     * Walks a tool from its home tile to the finished job: picks Host.video, chooses [format] (and
     * [size]), saves as [name], runs the service the screen started and waits for the progress
     * screen's success. Returns the output file and the progress screen.
     */
    private fun runJob(tile: Int, format: String, name: String, size: String? = null,
                       beforeSaving: (android.app.Dialog) -> Unit = {}): Pair<File, Activity> {
        // Host.video goes into the media provider and its duration is registered, so the tool can
        // read a length for progress.
        val media = Host.mediaProvider()
        val picked = media.add(Host.video)
        Host.knowDuration(picked)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        main.findViewById<View>(tile).performClick()
        // The tile opens a source dialog, and option_two starts the picker for a result.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.option_two).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        // The picked content URI is handed back as the picker's RESULT_OK result.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.continue_btn).performClick()
        // The picker intent may still be first in the queue, so it is skipped to reach the tool
        // screen's intent.
        var next = shadowOf(main).nextStartedActivity
        if (next === pick) next = shadowOf(main).nextStartedActivity
        assertEquals(VideoConverterActivity::class.java.name, next.component!!.className)

        val tool = Robolectric.buildActivity(VideoConverterActivity::class.java, next).setup().get()
        // The item is chosen by its adapter text; first throws if no item matches, which fails the
        // test.
        fun choose(spinner: Int, item: String) = tool.findViewById<Spinner>(spinner).run {
            setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == item })
        }
        choose(R.id.select_format, format)
        size?.let { choose(R.id.select_format_for_compress, it) }
        tool.findViewById<View>(R.id.convert_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        beforeSaving(dialog)
        dialog.findViewById<EditText>(R.id.file_name_edit).setText(name)
        dialog.findViewById<View>(R.id.save_btn).performClick()

        // Robolectric does not run started activities or services, so the progress screen and the
        // service are built from the queued intents. startCommand(0, 1) gives the job start id 1.
        val progress = shadowOf(tool).nextStartedActivity
        val processing = Robolectric.buildActivity(VideoProcessingActivity::class.java, progress).setup().get()
        val job = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(VideoConvertService::class.java, job).create().startCommand(0, 1).get()
        val label = processing.findViewById<TextView>(R.id.progress_label_vid_proc_act)
        // The wait also ends if the screen finishes, so a failed job falls through to the Success
        // assert rather than waiting forever.
        Host.waitFor { label.text == "Success" || processing.isFinishing }
        assertEquals("Success", label.text.toString())
        // The finished job stops only its own start, so a job started later keeps the service.
        Host.waitFor { shadowOf(service).isStoppedBySelf }
        // Start id 1 is the one passed to startCommand above.
        assertEquals(1, shadowOf(service).stopSelfId)
        // The last file the media provider received is taken as this job's output.
        val out = media.files.values.last()
        assertTrue(out.length() > 0)
        return out to processing
    }
}

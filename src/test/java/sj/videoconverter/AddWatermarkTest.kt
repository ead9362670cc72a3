/*
 * Robolectric tests drive AddWatermarkActivity and check the real FFmpeg output by sampling pixel
 * colours and probing durations. Each test first sets the Purchases test state to a paid or unpaid
 * user, then opens the screen for a 7-second video added to a media provider, then feeds a
 * watermark image back as the picker's result. Preview and add are driven by clicking the screen's
 * buttons. The service the screen asks for is not run on its own, so add() builds
 * VideoConvertService with the recorded intent and then waits for the progress dialog to close.
 */
package sj.videoconverter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import me.valnolio.customtogglebutton.CustomToggleButton
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sj.videoconverter.services.VideoConvertService
import sj.videoconverter.utils.Utilities
import java.io.File

/** The watermark screen, opened as the home screen's watermark tile opens it. */
@RunWith(RobolectricTestRunner::class)
class AddWatermarkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open(), so every test must call open() before using it; the failure test destroys the
     * screen through it.
     */
    private lateinit var opened: ActivityController<AddWatermarkActivity>

    /** A 7-second video, longer than the preview. */
    private val input: File by lazy {
        // Made once per test instance on first use; check throws if Host.ffmpeg returns false, so
        // a missing input fails the test here.
        File("target/host/seven.mp4").also {
            check(Host.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=7:size=320x240:rate=15", "-f", "lavfi", "-i",
                "sine=duration=7", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", it.path))
        }
    }

    /** The colour of the first frame at (x, y). */
    private fun rgb(file: File, x: Int, y: Int): List<Int> {
        // The frame is converted to rgb24 and cropped to a 2x2 block at (x, y), then written raw
        // to stdout; the first three bytes are R, G, B of the block's top-left pixel.
        val p = ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", file.path, "-vf", "format=rgb24,crop=2:2:$x:$y",
            "-frames:v", "1", "-f", "rawvideo", "-").start()
        // Kotlin bytes are signed, so and 255 maps them to 0..255, for example -56 to 200; stdout
        // is read to the end before waitFor.
        return p.inputStream.readBytes().take(3).map { it.toInt() and 255 }.also { p.waitFor() }
    }

    /**
     * Every channel must differ by less than 30: (120, 10, 5) is near (140, 20, 0).
     */
    private fun near(a: List<Int>, b: List<Int>) = a.indices.all { Math.abs(a[it] - b[it]) < 30 }

    /** A red logo at half transparency, a quarter of the height (60 px), 5 px in from the top left. */
    private fun assertLogoTopLeft(file: File) {
        // At 240 px high, a quarter is 60 px, so a logo placed at 5 px covers 5..64; (20, 20) and
        // (55, 55) lie inside it, while (75, 40) and (300, 220) lie outside and must match the
        // input.
        val red = rgb(file, 20, 20)
        assertTrue("$red", red[0] in 100..155 && red[1] < 30 && red[2] < 30)
        assertFalse(near(rgb(file, 55, 55), rgb(input, 55, 55)))
        assertTrue(near(rgb(file, 75, 40), rgb(input, 75, 40)) && near(rgb(file, 300, 220), rgb(input, 300, 220)))
    }

    private fun seconds(file: File) = Host.ffprobe(file, "format=duration").toDouble()

    /** The screen for a picked video, from the intent MainActivity makes for tile 103. */
    private fun open(media: Host.MediaProvider): AddWatermarkActivity {
        val video = media.add(input)
        Host.knowDuration(video, 7000)
        val intent = Intent(app, AddWatermarkActivity::class.java)
            .putExtra("video_uri", video.toString()).putExtra("video_path", "null").putExtra("format_type", "video")
        opened = Robolectric.buildActivity(AddWatermarkActivity::class.java, intent).setup()
        return opened.get().also { Host.idle() }
    }

    /**
     * Null when no dialog exists or the latest one is closed, so tests assert a dialog is gone
     * with == null.
     */
    private fun dialogView(id: Int): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)

    /** The picker answers with [image]. */
    private fun pick(screen: AddWatermarkActivity, image: Uri) {
        screen.findViewById<View>(R.id.select_watermark_img_btn).performClick()
        // nextStartedActivity takes the picker intent off the queue; receiveResult then answers it
        // as the picker would.
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        Host.idle()
    }

    /** Preview: the player's intent once ffmpeg is done, or null when none opened. */
    private fun preview(screen: AddWatermarkActivity): Intent? {
        // Cleared so the wait ends only on a toast from this preview; when a toast ends it and no
        // activity started, the result is null.
        ShadowToast.reset()
        screen.findViewById<View>(R.id.preview_video_button).performClick()
        Host.waitFor { shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return shadowOf(screen).nextStartedActivity
    }

    /** Add, saved as [name], run by the service the screen starts; returns the progress dialog. */
    private fun add(screen: AddWatermarkActivity, name: String): Dialog {
        screen.findViewById<View>(R.id.add_watermark_button).performClick()
        (dialogView(R.id.file_name_edit) as EditText).setText(name)
        dialogView(R.id.save_btn)!!.performClick()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing && progress.findViewById<View>(R.id.number_progress) != null)
        val job = shadowOf(app).nextStartedService
        assertTrue(job.getBooleanExtra("watermark_video", false))
        // The recorded service intent is run by hand, with start id 1.
        Robolectric.buildService(VideoConvertService::class.java, job).create().startCommand(0, 1)
        // The dialog closes on success and on failure alike.
        Host.waitFor { !progress.isShowing }
        return progress
    }

    private fun paidUser() {
        Purchases.testState.reset()
        Purchases.testState.activeSubscriptions.add("vid_con_month")
    }

    @Test
    fun paidUserPreviewsAndAddsAWatermark() {
        paidUser()
        val media = Host.mediaProvider()
        val screen = open(media)
        pick(screen, media.add(Host.image))
        val size = screen.findViewById<SeekBar>(R.id.watermark_size_range)
        val transparency = screen.findViewById<SeekBar>(R.id.transparency_range)
        assertTrue(size.isEnabled && transparency.isEnabled)
        // Size 25 and transparency 50 give the quarter-height, half-transparent logo that
        // assertLogoTopLeft expects.
        screen.findViewById<View>(R.id.radio_top_left).performClick()
        size.progress = 25
        transparency.progress = 50

        // The 5-second preview opens in the player.
        val play = preview(screen)!!
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        val preview = File(play.getStringExtra("videopath")!!)
        // The preview covers 5 of the 7 seconds, within 0.2 s.
        assertEquals(5.0, seconds(preview), 0.2)
        assertLogoTopLeft(preview)
        Host.knowDuration(preview.path)
        // The player screen must open on the preview's path without finishing itself.
        assertFalse(Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup().get().isFinishing)

        // Add: a bad name is refused, then the service makes the file under DCIM/Watermark Videos/.
        screen.findViewById<View>(R.id.add_watermark_button).performClick()
        (dialogView(R.id.file_name_edit) as EditText).setText("a:b")
        dialogView(R.id.save_btn)!!.performClick()
        assertEquals("Invalid file name please try another file name.", ShadowToast.getTextOfLatestToast())
        dialogView(R.id.cancel_btn)!!.performClick()
        val progress = add(screen, "marked")

        // When the service finishes, a new AlertDialog replaces the progress dialog.
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(progress, done)
        val output = File(Environment.getExternalStorageDirectory(), "DCIM/Watermark Videos/marked.mp4")
        // The saved file keeps the input's full 7 seconds.
        assertEquals(7.0, seconds(output), 0.2)
        assertLogoTopLeft(output)
        done.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        val result = shadowOf(screen).nextStartedActivity
        // The player gets a content URI; media.file maps it back to the saved file.
        assertEquals(output, media.file(Uri.parse(result.getStringExtra("videopath"))))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anImageFfmpegCannotReadFailsWithAMessage() {
        paidUser()
        val media = Host.mediaProvider()
        val screen = open(media)
        // A text file with a .png name, which FFmpeg cannot decode.
        pick(screen, media.add(File("target/host/not-an-image.png").apply { writeText("text") }))

        assertNull(preview(screen))
        assertEquals("Something went wrong or please try to add watermark", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // Add still runs the service; it fails with a toast, writes no file and leaves the screen
        // open with its button enabled.
        add(screen, "failed")
        assertEquals("Something went wrong or try another file name", ShadowToast.getTextOfLatestToast())
        assertFalse(File(Environment.getExternalStorageDirectory(), "DCIM/Watermark Videos/failed.mp4").exists())
        assertTrue(screen.findViewById<View>(R.id.add_watermark_button).isEnabled && !screen.isFinishing)

        // Once closed, the screen takes no more of the service's broadcasts.
        opened.destroy()
        // A result broadcast after destroy must not mark the service as running on the closed
        // screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("VIDEO_CON_INTERNAL_BROADCAST").putExtra("result_value", 99))
        Host.idle()
        assertFalse(screen.isConversionServiceRunning)
    }

    /** The position toggles' corners are the layout's 6dp: 12 pixels at density 2. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun positionTogglesHaveTheCornersTheLayoutGives() {
        Purchases.testState.reset()
        val toggle = open(Host.mediaProvider()).findViewById<CustomToggleButton>(R.id.radio_top_left)
        // 6dp times density 2 gives 12 px; the check reads the GradientDrawable of state entry 1.
        assertEquals(12f, ((toggle.background as StateListDrawable).getStateDrawable(1) as GradientDrawable).cornerRadius)
    }

    @Test
    fun addingIsGatedForUnpaidUsersAndNeedsAnImage() {
        Purchases.testState.reset()
        // The flag is process-wide and outlives earlier tests in the same process, so it is
        // cleared here.
        Utilities.JUST_PURCHASED_PREMIUM = false
        val screen = open(Host.mediaProvider())
        val prefs = app.getSharedPreferences("ad_pref", Context.MODE_PRIVATE)
        val add = screen.findViewById<View>(R.id.add_watermark_button)

        // No ad-removal period, then an expired one: the premium / watch-ad dialog.
        for (expiry in listOf<Long?>(null, System.currentTimeMillis() - 60_000)) {
            if (expiry != null) prefs.edit().putLong("ad_removal_key", expiry).commit()
            add.performClick()
            assertTrue(dialogView(R.id.premium_dia_watch_ad_layout)!!.isShown)
            dialogView(R.id.premium_dia_go_prem_layout)!!.performClick()
            assertEquals(GoPremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            // Choosing premium closes the dialog, so the next loop run opens a fresh one.
            assertTrue(dialogView(R.id.premium_dia_watch_ad_layout) == null)
        }

        // An active period passes the gate; without a picked image the app says so, and so does
        // the preview.
        prefs.edit().putLong("ad_removal_key", System.currentTimeMillis() + 3_600_000).commit()
        for (button in listOf(R.id.add_watermark_button, R.id.preview_video_button)) {
            ShadowToast.reset()
            screen.findViewById<View>(button).performClick()
            assertEquals("Please select watermark image", ShadowToast.getTextOfLatestToast())
            assertTrue(dialogView(R.id.premium_dia_watch_ad_layout) == null && dialogView(R.id.file_name_edit) == null)
        }
        // Neither click started any activity, so no picker and no player opened.
        assertTrue(shadowOf(screen).nextStartedActivity == null)
    }
}

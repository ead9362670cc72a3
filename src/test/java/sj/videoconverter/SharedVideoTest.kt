/*
 * Checks MainActivity as the target of an ACTION_SEND share. A video share opens a chooser dialog
 * whose four buttons each start a tool with the shared URI as a string and a format type, and the
 * converter opened this way shows the shared file. Non-video shares open no chooser, and a video
 * share with no stream reaches the tool as the string "null", which the tool refuses by finishing.
 */
package sj.videoconverter

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A video shared into the app opens the chooser, and each choice opens its tool on it. */
@RunWith(RobolectricTestRunner::class)
class SharedVideoTest {

    @Test
    fun sharedVideoOpensTheChooserAndEachToolOnIt() {
        Purchases.testState.reset()
        Host.sampleDatabase()
        // A new provider hands out id 1, so the URI points at Host.video through the media
        // provider.
        val uri: Uri = Host.mediaProvider().add(Host.video)
        // As the sharing app's startActivity leaves it: the stream as an extra and as clip data.
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
        share.clipData = ClipData.newRawUri("", uri)
        // An explicit class name makes Robolectric build MainActivity directly with this intent.
        share.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        val app = RuntimeEnvironment.getApplication()
        // Checks that the manifest resolves a video ACTION_SEND within the app's own package to
        // MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(
            Intent(Intent.ACTION_SEND).setType("video/mp4").setPackage(app.packageName), 0)!!.activityInfo.name)

        val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        Host.idle()
        val chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser.isShowing)

        // Three choices open VideoConverterActivity with format video, audio or compress. The
        // watermark choice opens AddWatermarkActivity with format video.
        val choices = listOf(
            Triple(R.id.video_converter_from_dialog, VideoConverterActivity::class.java, "video"),
            Triple(R.id.video_to_audio_from_dialog, VideoConverterActivity::class.java, "audio"),
            Triple(R.id.video_compressor_from_dialog, VideoConverterActivity::class.java, "compress"),
            Triple(R.id.video_watermark_layout_from_dialog, AddWatermarkActivity::class.java, "video"))
        val opened = choices.map { (id, screen, format) ->
            assertTrue(chooser.findViewById<android.view.View>(id).performClick())
            val next = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals(uri.toString(), next.getStringExtra("video_uri"))
            assertEquals(format, next.getStringExtra("format_type"))
            next
        }

        // The converter opened from the chooser shows the shared file.
        val tool = Robolectric.buildActivity(VideoConverterActivity::class.java, opened[1]).setup().get()
        Host.idle()
        assertFalse(tool.isFinishing)
        assertEquals(Host.video.name, tool.findViewById<TextView>(R.id.file_name).text.toString())
    }

    @Test
    fun shareWithoutAVideoOpensNoChooserAndAMissingStreamOpensNoTool() {
        Purchases.testState.reset()
        Host.sampleDatabase()
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")
        Robolectric.buildActivity(MainActivity::class.java, text).setup()
        Host.idle()
        // A text share leaves no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // A video share whose stream is missing reaches the tool as "null", which refuses it.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("video/*")).setup().get()
        Host.idle()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.video_converter_from_dialog).performClick()
        val next = shadowOf(main).nextStartedActivity
        // With no stream extra the URI reaches the tool as the four-character string "null".
        assertEquals("null", next.getStringExtra("video_uri"))
        val tool = Robolectric.buildActivity(VideoConverterActivity::class.java, next).setup().get()
        // The tool finishes during setup when it can't use the URI.
        assertTrue(tool.isFinishing)
    }
}

/*
 * Walks the launch path for an unpaid user: the launcher intent opens SplashActivity, Continue
 * opens GoPremiumActivity, and its back arrow opens MainActivity, each screen built from the
 * intent the one before it queued. On the home screen it checks the four tool tiles, prints every
 * visible non-blank text, and draws the decor view to target/home.png. Native graphics mode gives
 * real drawing, so the PNG shows actual pixels.
 */
package sj.videoconverter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the launcher's screen, Continue, the premium offer an unpaid
 * user meets, its back arrow, then the home screen. Prints the home screen's texts and writes
 * target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherLeadsAnUnpaidUserThroughThePremiumOfferToTheHomeScreen() {
        Purchases.testState.reset()
        Host.sampleDatabase()
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest's launcher entry, and it must name
        // SplashActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        Host.idle()
        splash.findViewById<Button>(R.id.continue_btn_start_app).performClick()
        // For an unpaid user, Continue leads to the premium offer rather than straight to the home
        // screen.
        val offer = shadowOf(splash).nextStartedActivity
        assertEquals(GoPremiumActivity::class.java.name, offer.component!!.className)

        val premium = Robolectric.buildActivity(GoPremiumActivity::class.java, offer).setup().get()
        Host.idle()
        premium.findViewById<View>(R.id.go_premium_goback).performClick()
        val home = shadowOf(premium).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)

        // visible() attaches and lays out the window, which isShown and the drawing below both
        // need.
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().visible().get()
        Host.idle()
        for (tile in listOf(R.id.video_converter_layout, R.id.video_to_audio_converter_layout,
                R.id.video_compressor_layout, R.id.video_watermark_layout)) {
            // isShown is true only if the tile and all its ancestors are visible and attached.
            assertTrue(main.findViewById<View>(tile).isShown)
        }

        val texts = ArrayList<String>()
        // Walks the view tree depth-first. A hidden view's whole subtree is skipped.
        fun collect(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        val root = main.window.decorView
        collect(root)
        println("Home screen: " + texts.joinToString(" | "))
        assertTrue(texts.contains(main.getString(R.string.video_converter)))

        // The bitmap takes the decor view's laid-out size, so it captures the whole window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect on the output.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

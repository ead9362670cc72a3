/*
 * Drives the home screen under Robolectric against a JSON database written through Host.database,
 * and checks what the quotes card, the custom and small ads and the show_ad_page node put on
 * screen for an unpaid user and for a paid one, and how back press leaves each. Every test resets
 * Purchases.testState and writes the database before home() builds MainActivity, because the
 * activity has to find both in place when it is set up. Utilities.showAdDialog is static: the home
 * screen sets it and the processing screen reads it, so it carries over between tests unless it is
 * cleared.
 */
package sj.videoconverter

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.revenuecat.purchases.Purchases
import org.junit.After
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
import sj.videoconverter.utils.Utilities

/**
 * What the database's quotes, custom_ad, small_ad and show_ad_page nodes put on the home screen
 * (and the processing screen's ad dialog), for unpaid and paid users, and the way out of the home
 * screen for each.
 */
@RunWith(RobolectricTestRunner::class)
class HomeRemoteSettingsTest {

    /**
     * Builds one JSON document with every node the home screen reads and every ad switch on. Only
     * show_quotes varies, and it is interpolated as a bare Boolean, so the JSON holds a literal
     * true or false. games_info keeps the games section off.
     */
    private fun database(showQuotes: Boolean = true) = Host.database("""{
      "custom_ad": {"show_custom_ad": true, "ad_logo": "", "ad_title": "Big Ad", "ad_desc": "Ad text",
                    "ad_btn_txt": "Go", "ad_landing_url": "https://example.com/land"},
      "small_ad": {"show_ad": true, "img_link": "", "title": "Small Ad", "link": "https://example.com/small"},
      "show_ad_page": {"show_rewarded_ad": true, "show_ad_dialog": true, "ad_dialog_title": "Dialog Ad",
                    "ad_dialog_desc": "Dialog text", "ad_dialog_btn_text": "Open", "ad_dialog_landing_url":
                    "https://example.com/dialog", "ad_dialog_main_logo": ""},
      "quotes": {"show_quotes": $showQuotes, "quotes_list": [{"quote": "Cut twice.", "author": "An Editor"}]},
      "games_info": {"show_games": false}
    }""")

    /**
     * Runs MainActivity through create, start and resume with an explicit Intent, then idles the
     * main looper so work the activity posted during setup has run before any assertion.
     */
    private fun home(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
            .setup().get().also { Host.idle() }

    /**
     * Checks only the view's own visibility flag, not its parents', unlike View.isShown.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * JUnit runs this after every test, failed ones included, so the static flag and the purchase
     * state don't leak into the next test in the same JVM.
     */
    @After
    fun resetSharedFlags() {
        Utilities.showAdDialog = false
        Purchases.testState.reset()
    }

    @Test
    fun quoteCardShowsTheDatabaseQuoteAndCopiesItOrIsHidden() {
        // Reset purchase state means no purchase and no subscription, which is the unpaid path
        // this test expects.
        Purchases.testState.reset()
        database()
        val main = home()
        assertTrue(main.shown(R.id.daily_quote_layout_card))
        // The card wraps the quote in double quotes, and the copy button puts that same quoted
        // string on the clipboard.
        assertEquals("\"Cut twice.\"", main.text(R.id.daily_quote_main_txt))
        assertEquals("An Editor", main.text(R.id.daily_quote_author_txt))
        main.findViewById<View>(R.id.daily_quote_copy_image_btn).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("\"Cut twice.\"", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A fresh activity is built after the file is rewritten, so the hidden card comes from the
        // new database contents, not the first activity.
        database(showQuotes = false)
        assertFalse(home().shown(R.id.daily_quote_layout_card))
    }

    @Test
    fun unpaidUserSeesTheRemoteAdsAndLeavesThroughTheExitSheet() {
        Purchases.testState.reset()
        database()
        val main = home()
        assertTrue(main.shown(R.id.custom_ad_layout))
        // When custom_ad is on, the remote custom ad is shown and the adView1 banner stays hidden.
        assertFalse(main.shown(R.id.adView1))
        assertEquals(listOf("Big Ad", "Ad text", "Go"),
            listOf(R.id.custom_ad_title, R.id.custom_ad_desc, R.id.custom_ad_btn).map { main.text(it) })
        main.findViewById<Button>(R.id.custom_ad_btn).performClick()
        // nextStartedActivity takes the oldest queued intent off the shadow's queue, so each read
        // returns the intent from the click just before it.
        assertEquals("https://example.com/land", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.shown(R.id.small_ad_li_layout))
        assertEquals("Small Ad", main.text(R.id.small_ad_txt))
        main.findViewById<View>(R.id.small_ad_li_layout).performClick()
        assertEquals("https://example.com/small", shadowOf(main).nextStartedActivity.dataString)

        // Back shows the exit sheet, a second back hides it, the next shows it again; Exit leaves.
        main.onBackPressedDispatcher.onBackPressed()
        // On the unpaid path the first back press shows both the overlay sheet and the dark fade
        // layer behind it.
        assertTrue(main.shown(R.id.overlayLayout) && main.shown(R.id.fade_black_color_layout))
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.shown(R.id.fade_black_color_layout))
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.shown(R.id.fade_black_color_layout))
        main.findViewById<Button>(R.id.btnExit).performClick()
        assertTrue(main.isFinishing)

        // show_ad_page, copied by the home screen, makes the processing screen show the ad dialog.
        assertTrue(Utilities.showAdDialog)
        // The intent is built from the home activity, and format_type "video" is the extra the
        // processing screen expects.
        val processing = Robolectric.buildActivity(VideoProcessingActivity::class.java,
            Intent(main, VideoProcessingActivity::class.java).putExtra("format_type", "video")).setup().get()
        Host.idle()
        // getLatestDialog returns the most recently shown dialog, here the ad dialog opened while
        // the processing screen was set up.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Dialog Ad", dialog.findViewById<TextView>(R.id.ad_dialog_title).text.toString())
        assertEquals("Open", dialog.findViewById<TextView>(R.id.ad_dialog_btn_text).text.toString())
        dialog.findViewById<View>(R.id.ad_dialog_btn_layout).performClick()
        assertEquals("https://example.com/dialog", shadowOf(processing).nextStartedActivity.dataString)
        dialog.findViewById<View>(R.id.ad_dialog_cancel_img).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun paidUserSeesNoAdsAndGetsTheExitDialog() {
        // The two ways to count as paid are a lifetime product id and a monthly subscription. Each
        // lambda edits the freshly reset state, so each pass tests one path alone.
        for (paid in listOf<(Purchases.TestState) -> Unit>(
                { it.purchasedProductIds.add("vid_con_life_time_pur_no_ad") },
                { it.activeSubscriptions.add("vid_con_monthly") })) {
            Purchases.testState.reset()
            paid(Purchases.testState)
            // Cleared so the assertion below shows this home screen left the flag unset, instead
            // of passing on a value from an earlier pass.
            Utilities.showAdDialog = false
            database()
            val main = home()
            for (ad in listOf(R.id.custom_ad_layout, R.id.small_ad_li_layout, R.id.adView1, R.id.adView_exit)) {
                assertFalse(main.shown(ad))
            }
            assertFalse(Utilities.showAdDialog)
            assertFalse(Utilities.SHOW_APP_OPEN_AD)

            main.onBackPressedDispatcher.onBackPressed()
            // A paid user gets no overlay sheet on back. An AlertDialog opens instead.
            assertFalse(main.shown(R.id.overlayLayout))
            val exit = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(exit.isShowing)
            // The negative button only dismisses the dialog. Idling lets the dismissal run before
            // the check that the activity is still open.
            exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            Host.idle()
            assertFalse(exit.isShowing || main.isFinishing)
            main.onBackPressedDispatcher.onBackPressed()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle()
            assertTrue(main.isFinishing)
        }
    }
}

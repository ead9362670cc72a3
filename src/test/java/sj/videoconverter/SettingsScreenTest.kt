/*
 * Follows the home screen's settings icon to SettingsActivity and checks the intent each settings
 * row starts, then that the back arrow closes the screen.
 */
package sj.videoconverter

import android.content.Intent
import android.view.View
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen, opened from the home screen, and what each of its rows opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @Test
    fun homeSettingsIconOpensSettingsWhoseRowsOpenTheirPages() {
        Purchases.testState.reset()
        Host.sampleDatabase()
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        Host.idle()
        // The settings icon starts SettingsActivity, and its intent is used to build the settings
        // screen.
        main.findViewById<View>(R.id.more_opt_img).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, open.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open).setup().get()
        // Clicks a row and returns the intent it queued, which also takes that intent off the
        // queue.
        fun tap(id: Int): Intent {
            settings.findViewById<View>(id).performClick()
            return shadowOf(settings).nextStartedActivity
        }
        assertEquals(GoPremiumActivity::class.java.name, tap(R.id.premium_no_ad_settings).component!!.className)
        // Each link row opens an ACTION_VIEW on the URL held in its string resource, and that URL
        // must use https.
        for ((row, page) in listOf(R.id.privacy_policy_settings to R.string.privacy_policy, R.id.license_settings to R.string.license)) {
            val view = tap(row)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(settings.getString(page), view.dataString)
            assertTrue(view.dataString!!.startsWith("https://"))
        }
        // Contact opens a mailto SENDTO with the app's name as the subject.
        val mail = tap(R.id.contactus_settings)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(settings.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // The back arrow finishes the settings activity instead of starting another screen.
        settings.findViewById<View>(R.id.settings_goback).performClick()
        assertTrue(settings.isFinishing)
    }
}

package sj.videoconverter

import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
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
import sj.videoconverter.utils.Utilities

/**
 * The app-open ad manager the application class creates: the app coming to the foreground over
 * the home screen (the process lifecycle's onStart, the system's part) fetches an ad only for an
 * unpaid user and not on the return from a picker, and starting never breaks on it.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {

    @After
    fun resetSharedFlags() {
        Utilities.SHOW_APP_OPEN_AD = false
        Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = false
        Purchases.testState.reset()
    }

    @Test
    fun foregroundFetchesAnAppOpenAdOnlyForUnpaidUsersAndNotAfterAPicker() {
        Host.sampleDatabase()
        val app = RuntimeEnvironment.getApplication() as VideoConverterApplication
        val manager = app.appOpenManager
        for ((owned, wanted) in listOf(null to true, "vid_con_life_time_pur_no_ad" to false)) {
            Purchases.testState.reset()
            owned?.let { Purchases.testState.purchasedProductIds.add(it) }
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
            Host.idle()
            assertEquals(wanted, Utilities.SHOW_APP_OPEN_AD)

            Utilities.SHOW_APP_OPEN_AD = !wanted
            manager.onStart(ProcessLifecycleOwner.get())
            Host.idle()
            assertEquals(wanted, Utilities.SHOW_APP_OPEN_AD)
            assertFalse(main.isFinishing)
        }

        // Back from a picker: the flag set before leaving keeps the manager from fetching.
        Purchases.testState.reset()
        Utilities.SHOW_APP_OPEN_AD = false
        Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
        manager.onStart(ProcessLifecycleOwner.get())
        Host.idle()
        assertFalse(Utilities.SHOW_APP_OPEN_AD)
        assertTrue(Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT)
    }
}

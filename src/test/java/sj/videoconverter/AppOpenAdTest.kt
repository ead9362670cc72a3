package sj.videoconverter

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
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

    @Test
    fun aHeldAdThatIsStaleOrFailsToShowMakesWayForAFreshOne() {
        Host.sampleDatabase()
        val manager = (RuntimeEnvironment.getApplication() as VideoConverterApplication).appOpenManager
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.idle()
        Utilities.SHOW_APP_OPEN_AD = true
        var shows = 0
        // An ad as the ad server would hand it over, which then cannot show.
        val ad = object : AppOpenAd() {
            override var fullScreenContentCallback: FullScreenContentCallback? = null
            override fun show(activity: Activity) {
                shows++
                fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "Ad expired", "test"))
            }
        }
        fun hold(loadedAgo: Long) = mapOf("appOpenAd" to ad, "loadTime" to System.currentTimeMillis() - loadedAgo)
            .forEach { (name, value) -> AppOpenManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(manager, value) }

        hold(5 * 3_600_000L)
        assertFalse(manager.isAdAvailable)
        manager.showAdIfAvailable()
        assertEquals(0, shows)

        hold(60_000L)
        assertTrue(manager.isAdAvailable)
        manager.showAdIfAvailable()
        assertEquals(1, shows)
        assertFalse(manager.isAdAvailable)
    }
}

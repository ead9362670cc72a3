/*
 * Drives the premium screen against the Purchases test state. The setup fills the offering with
 * four packages in the order the screen reads them, and marks the user unpaid through the shared
 * Utilities flags. Tests set whether a purchase succeeds and which entitlements it grants, then
 * tap tiles through buy, which checks that a loading dialog opens and has closed after idling. The
 * flags and the purchase state are reset after each test so later tests start at the defaults.
 */
package sj.videoconverter

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sj.videoconverter.utils.Utilities

/**
 * The premium screen's prices from the offered packages, buying week / month / lifetime,
 * a failed purchase, restore and the store's subscriptions page.
 */
@RunWith(RobolectricTestRunner::class)
class GoPremiumPurchaseTest {
    /**
     * The URL both tests expect the manage button to open.
     */
    private val subscriptions = "https://play.google.com/store/account/subscriptions"

    @Before
    fun unpaid() {
        Purchases.testState.reset()
        Utilities.JUST_PURCHASED_PREMIUM = false
        // true stands for an unpaid user, who still gets app-open ads.
        Utilities.SHOW_APP_OPEN_AD = true
        // The offering in the order the screen reads it: [0] monthly, [1] three months,
        // [2] lifetime, [3] weekly.
        Purchases.testState.packages.addAll(listOf(
            offer("vid_con_one_mon_sub_no_ad", "$2.99", true),
            offer("vid_con_three_mon_sub_no_ad", "$6.99", true),
            offer("vid_con_life_time_pur_no_ad", "$19.99", false),
            offer("vid_con_one_week_sub_no_ad", "$0.99", true)))
    }

    @After
    fun backToDefaults() {
        Purchases.testState.reset()
        Utilities.JUST_PURCHASED_PREMIUM = false
        Utilities.SHOW_APP_OPEN_AD = false
    }

    /**
     * Each package uses the product id as its package id too.
     */
    private fun offer(id: String, price: String, subscription: Boolean) =
        Package(id, StoreProduct(id, Price(price), subscription))

    private fun GoPremiumActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun GoPremiumActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Idling after setup lets the offering load before the screen is checked.
     */
    private fun open(): GoPremiumActivity =
        Robolectric.buildActivity(GoPremiumActivity::class.java).setup().get().also { Host.idle() }

    /** Taps [tile]: a loading dialog shows until the store answers. */
    private fun buy(premium: GoPremiumActivity, tile: Int) {
        // The loading dialog must show at once and be closed once the store answers during idling.
        premium.findViewById<View>(tile).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        Host.idle()
        assertFalse(loading.isShowing)
    }

    @Test
    fun homeDiamondOpensPricesAndBuyingEachPackageMarksItsTileAndSetsTheFlags() {
        Host.sampleDatabase()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        main.findViewById<View>(R.id.premium_app_img).performClick()
        val offer = shadowOf(main).nextStartedActivity
        assertEquals(GoPremiumActivity::class.java.name, offer.component!!.className)
        val premium = Robolectric.buildActivity(GoPremiumActivity::class.java, offer).setup().get()
        Host.idle()

        // The three-month package is offered but its price is not checked. Weekly and monthly
        // prices carry a period and lifetime shows the bare price.
        assertFalse(premium.shown(R.id.go_premium_progress))
        assertTrue(premium.shown(R.id.go_premium_subscription_layout))
        assertEquals("$0.99 /week", premium.text(R.id.per_one_week_price_txt))
        assertEquals("$2.99 /month", premium.text(R.id.per_one_month_price_txt))
        assertEquals("$19.99", premium.text(R.id.lifetime_remove_price_txt))
        // The manage button stays hidden until something is bought or restored.
        assertFalse(premium.shown(R.id.manage_purchase))

        // From here every purchase succeeds and grants the Premium entitlement.
        Purchases.testState.purchaseSucceeds = true
        Purchases.testState.entitlementsGrantedByPurchase.add("Premium")
        buy(premium, R.id.per_one_week_lo)
        assertTrue(premium.shown(R.id.per_one_week_purchased_txt))
        assertFalse(premium.shown(R.id.per_one_month_purchased_txt))
        assertEquals(premium.getString(R.string.success_text), ShadowToast.getTextOfLatestToast())
        assertTrue(Utilities.JUST_PURCHASED_PREMIUM)
        // A success sets the just-purchased flag and turns off app-open ads.
        assertFalse(Utilities.SHOW_APP_OPEN_AD)
        assertEquals(setOf("vid_con_one_week_sub_no_ad"), Purchases.testState.activeSubscriptions)

        buy(premium, R.id.per_one_month_lo)
        assertTrue(premium.shown(R.id.per_one_month_purchased_txt))
        buy(premium, R.id.lifetime_remove_lo)
        assertTrue(premium.shown(R.id.lifetime_remove_purchased_txt))
        // After three purchases the store holds all three product ids.
        assertEquals(setOf("vid_con_one_week_sub_no_ad", "vid_con_one_mon_sub_no_ad", "vid_con_life_time_pur_no_ad"),
            Purchases.testState.purchasedProductIds)

        premium.findViewById<View>(R.id.manage_purchase).performClick()
        val store = shadowOf(premium).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(subscriptions, store.dataString)
    }

    @Test
    fun aFailedPurchaseLeavesTheUserUnpaidAndNoOfferingKeepsTheTilesHidden() {
        // With the purchase state as reset leaves it, both taps fail: nothing is marked, no toast
        // shows, the flags stay unpaid and no product is held.
        val premium = open()
        buy(premium, R.id.per_one_week_lo)
        buy(premium, R.id.lifetime_remove_lo)
        for (mark in listOf(R.id.per_one_week_purchased_txt, R.id.per_one_month_purchased_txt,
                R.id.lifetime_remove_purchased_txt, R.id.manage_purchase)) {
            assertFalse(premium.shown(mark))
        }
        assertNull(ShadowToast.getLatestToast())
        assertFalse(Utilities.JUST_PURCHASED_PREMIUM)
        assertTrue(Utilities.SHOW_APP_OPEN_AD)
        assertTrue(Purchases.testState.purchasedProductIds.isEmpty())

        // With no packages on offer, the progress bar stays up and the tiles and the restore
        // button stay hidden.
        Purchases.testState.packages.clear()
        val empty = open()
        assertTrue(empty.shown(R.id.go_premium_progress))
        assertFalse(empty.shown(R.id.go_premium_subscription_layout))
        assertFalse(empty.shown(R.id.restore_purchase_lo))
    }

    @Test
    fun restoreMarksWhatTheStoreHoldsSetsTheFlagsAndSaysSo() {
        val premium = open()
        assertFalse(premium.shown(R.id.per_one_week_purchased_txt))
        // Bought earlier, on another device: the store now holds it.
        Purchases.testState.purchasedProductIds.addAll(listOf("vid_con_life_time_pur_no_ad", "vid_con_one_week_sub_no_ad"))
        Purchases.testState.activeSubscriptions.add("vid_con_one_week_sub_no_ad")

        premium.findViewById<View>(R.id.restore_purchase_lo).performClick()
        val restoring = ShadowDialog.getLatestDialog()
        assertTrue(restoring.isShowing)
        Host.idle()
        assertFalse(restoring.isShowing)
        // Restore marks exactly the held products, lifetime and weekly, and leaves monthly
        // unmarked.
        assertTrue(premium.shown(R.id.lifetime_remove_purchased_txt))
        assertTrue(premium.shown(R.id.per_one_week_purchased_txt))
        assertFalse(premium.shown(R.id.per_one_month_purchased_txt))
        assertTrue(Utilities.JUST_PURCHASED_PREMIUM)
        assertFalse(Utilities.SHOW_APP_OPEN_AD)
        assertEquals(premium.getString(R.string.purchases_restored_successfully), ShadowToast.getTextOfLatestToast())

        // After restore the manage button opens the store's subscriptions page.
        premium.findViewById<View>(R.id.manage_purchase).performClick()
        assertEquals(subscriptions, shadowOf(premium).nextStartedActivity.dataString)
    }
}

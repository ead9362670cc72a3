/*
 * Shows the premium purchase screen using the RevenueCat Purchases SDK. It reads the user's
 * current purchases and the current offering, puts prices on three purchase tiles, and starts a
 * purchase when a tile is tapped. onCreate binds the views and then fires two independent
 * asynchronous requests: one for customer info, which marks owned items, and one for offerings,
 * which reveals the tiles and wires their click handlers. The packages list is filled in the
 * offerings callback before any tile listener exists, so a tap always finds it set. Restore and
 * purchase results also set shared flags in Utilities that turn off app-open ads.
 */
package sj.videoconverter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.rewarded.RewardedAd
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.purchaseWith
import sj.videoconverter.utils.Utilities

/**
 * Every view field is lateinit and is bound in onCreate before the purchase requests start,
 * because the SDK callbacks write to these views.
 */
class GoPremiumActivity : AppCompatActivity() {

    lateinit var progressBar : ProgressBar
    lateinit var goPremiumRelativeLayout : RelativeLayout
    lateinit var oneWeekSubPrice : TextView
    lateinit var oneMonthSubPrice : TextView
    lateinit var lifetimeRemovePrice : TextView
    lateinit var perWeekLinearLayout :LinearLayout
    lateinit var perMonthLinearLayout :LinearLayout
    lateinit var lifetimeRemoveLinearLayout : LinearLayout
    lateinit var purchasedOneWeek : TextView
    lateinit var purchasedOneMonth : TextView
    lateinit var purchasedLifeTime : TextView
    /**
     * Set only inside the offerings success callback; the tile listeners read it at positions 0, 2
     * and 3.
     */
    lateinit var packages: List<Package>
    lateinit var managePurchases : Button
    lateinit var goBack : ImageView
    lateinit var restorePurchases: LinearLayout
    /**
     * True when the launching intent carries the is_from_start_activity extra; it decides whether
     * leaving the screen opens MainActivity first.
     */
    var isFromSplashActivity = false
    private var rewardedAd: RewardedAd? = null

    private lateinit var sharedPreferences: SharedPreferences
    private val adRemovalKey = "ad_removal_key"
    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120,000.
     */
    private val adRemovalDurationMillis = 2 * 60 * 1000


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_premium)

        // Private preference file holding the ad-removal expiry that isAdRemovalActive reads and
        // setAdRemovalFlag writes.
        sharedPreferences = getSharedPreferences("ad_pref", Context.MODE_PRIVATE)
        try {
            // getBooleanExtra returns false when the extra is absent, so a plain launch takes the
            // finish-only path.
            isFromSplashActivity = intent.getBooleanExtra("is_from_start_activity", false)
        } catch (ex: Exception) {
        }
        // System back follows the same rule as the goBack icon below: with the flag set it starts
        // MainActivity and then finishes, otherwise it only finishes.
        this.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFromSplashActivity) {
                    val intent = Intent(this@GoPremiumActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
            }
        })

        progressBar = findViewById(R.id.go_premium_progress)
        goPremiumRelativeLayout = findViewById(R.id.go_premium_subscription_layout)
        oneWeekSubPrice = findViewById(R.id.per_one_week_price_txt)
        oneMonthSubPrice = findViewById(R.id.per_one_month_price_txt)
        lifetimeRemovePrice = findViewById(R.id.lifetime_remove_price_txt)
        perWeekLinearLayout= findViewById(R.id.per_one_week_lo)
        perMonthLinearLayout = findViewById(R.id.per_one_month_lo)
        lifetimeRemoveLinearLayout = findViewById(R.id.lifetime_remove_lo)
        purchasedOneWeek = findViewById(R.id.per_one_week_purchased_txt)
        purchasedOneMonth = findViewById(R.id.per_one_month_purchased_txt)
        purchasedLifeTime = findViewById(R.id.lifetime_remove_purchased_txt)
        goBack = findViewById(R.id.go_premium_goback)
        managePurchases = findViewById(R.id.manage_purchase)
        restorePurchases = findViewById(R.id.restore_purchase_lo)

        // Both requests run asynchronously and may complete in either order. Each one's callback
        // changes its own set of views, so neither depends on the other arriving first.
        // Purchases.sharedInstance requires the SDK to be configured before this runs.
        getAllPurchases()
        gettingOfferings()
        goBack.setOnClickListener {
            if (isFromSplashActivity) {
                val intent = Intent(this@GoPremiumActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                finish()
            }
        }

        // Restore asks the store for the account's past purchases. It applies them the same way
        // getAllPurchases does, but also sets the Utilities premium flags.
        restorePurchases.setOnClickListener {
            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            // Passing the content view as root with attachToRoot false lets the layout params
            // resolve without adding the view there; the dialog hosts it through setView.
            val dialogView = inflater.inflate(R.layout.loding_progress_layout, findViewById(android.R.id.content), false)
            val loadingProgressLabel = dialogView.findViewById<TextView>(R.id.loading_progress_label)
            loadingProgressLabel.text = "Restoring Purchases..."
            builder.setView(dialogView)
            alertDialog = builder.create()
            // Not cancelable, so the dialog stays until one of the restore callbacks dismisses it.
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
            // Logs the SDK configuration under the purchases_x tag, the same tag used for the
            // restored product ids below.
            Log.d("purchases_x", Purchases.sharedInstance.currentConfiguration.toString())
            Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
                override fun onError(error: PurchasesError) {
                    // On failure only the error toast and the dismissal happen; no label, button
                    // or flag changes.
                    Toast.makeText(this@GoPremiumActivity, getString(R.string.error_on_restoring_purchases), Toast.LENGTH_SHORT).show()
                    try {
                        alertDialog!!.dismiss()
                    }
                    catch (_:Exception){}
                }

                override fun onReceived(customerInfo: CustomerInfo) {
                    val allPurchases = customerInfo.allPurchasedProductIds
                    Log.d("purchases_x", allPurchases.toString())
                    if (allPurchases.isNotEmpty()) {
                        for (purchase in allPurchases) {
                            // This is a substring match on product ids, so an id such as
                            // vid_con_life_time_pur_no_ad:extra would also count as the lifetime
                            // purchase.
                            if (purchase.contains("vid_con_life_time_pur_no_ad")) {
                                purchasedLifeTime.visibility = View.VISIBLE
                                Utilities.JUST_PURCHASED_PREMIUM = true
                                Utilities.SHOW_APP_OPEN_AD = false
                            }
                        }
                    }
                    // activeSubscriptions lists only subscriptions still active, so an expired
                    // weekly plan shows no purchased label even though it appears in
                    // allPurchasedProductIds.
                    val activeSubs = customerInfo.activeSubscriptions
                    if (activeSubs.isNotEmpty()) {
                        managePurchases.visibility = View.VISIBLE
                        // Opens the store's subscription management page in whatever app handles
                        // ACTION_VIEW for that address.
                        managePurchases.setOnClickListener {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions")
                                )
                            )
                        }
                        // Each active id is tested against all three substrings independently, so
                        // one id that matched two of them would reveal two labels.
                        for (activeSub in activeSubs) {
                            if (activeSub.contains("vid_con_one_week_sub_no_ad")) {
                                purchasedOneWeek.visibility = View.VISIBLE
                                Utilities.JUST_PURCHASED_PREMIUM = true
                                Utilities.SHOW_APP_OPEN_AD = false
                            }
                            if (activeSub.contains("vid_con_one_mon_sub_no_ad")) {
                                purchasedOneMonth.visibility = View.VISIBLE
                                Utilities.JUST_PURCHASED_PREMIUM = true
                                Utilities.SHOW_APP_OPEN_AD = false
                            }
                            // The three-month id has no tile on this screen, so a match only sets
                            // the premium flags.
                            if (activeSub.contains("vid_con_three_mon_sub_no_ad")) {
                                Utilities.JUST_PURCHASED_PREMIUM = true
                                Utilities.SHOW_APP_OPEN_AD = false
                            }
                        }
                    }
                    try {
                        alertDialog!!.dismiss()
                    }
                    catch (_:Exception){}
                    // The success toast appears whenever onReceived runs, including when no
                    // purchased id matched any check.
                    Toast.makeText(this@GoPremiumActivity, getString(R.string.purchases_restored_successfully), Toast.LENGTH_SHORT).show()
                }
            })
        }

    }

    /**
     * Counterpart of the restore handler without a dialog or toast on success. It shows purchased
     * labels and the manage button from the customer info but leaves the Utilities flags
     * unchanged.
     */
    private fun getAllPurchases()
    {
        Purchases.sharedInstance.getCustomerInfo(object :
            ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
                // Shows the SDK's own error message as a long toast; no labels change.
                Toast.makeText(
                    this@GoPremiumActivity,
                    error.message,
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onReceived(customerInfo: CustomerInfo) {
                val allPurchases = customerInfo.allPurchasedProductIds
                if (allPurchases.isNotEmpty()){
                    for (purchase in allPurchases){
                        if (purchase.contains("vid_con_life_time_pur_no_ad")){
                            purchasedLifeTime.visibility = View.VISIBLE
                        }
                    }
                }
                val activeSubs = customerInfo.activeSubscriptions
                // Any active subscription reveals the manage button, even one whose id matches
                // none of the checks below.
                if (activeSubs.isNotEmpty()){
                    managePurchases.visibility = View.VISIBLE
                    managePurchases.setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
                    }
                    for (activeSub in activeSubs){
                        if (activeSub.contains("vid_con_one_week_sub_no_ad")){
                            purchasedOneWeek.visibility = View.VISIBLE
                        }
                        if (activeSub.contains("vid_con_one_mon_sub_no_ad")){
                            purchasedOneMonth.visibility = View.VISIBLE
                        }
                        // A three-month match leaves the screen unchanged here.
                        if (activeSub.contains("vid_con_three_mon_sub_no_ad")){

                        }
                    }
                }
            }
        })
    }
    /**
     * Loads the current offering, reveals the tiles and sets their prices, then wires each tile to
     * buy one package chosen by fixed index.
     */
    private fun gettingOfferings() {
        // The error lambda is empty. An offering with no current entry or no packages yields null
        // through ifEmpty. In both cases none of the visibility changes below run and no tile gets
        // a click listener.
        Purchases.sharedInstance.getOfferingsWith(
            { error ->
            },
            onSuccess = { offerings ->
                offerings.current?.availablePackages?.ifEmpty { null }
                    ?.let { availablePackages ->
                        progressBar.visibility = View.GONE
                        // Tiles and the restore row become visible only once package prices are
                        // available.
                        goPremiumRelativeLayout.visibility = View.VISIBLE
                        restorePurchases.visibility = View.VISIBLE
                        // Package 3 is shown as the weekly price, package 0 as the monthly one
                        val productForWeekly = availablePackages[0].product
                        val productForMonthly = availablePackages[1].product
                        val productForLifetimeRemoveAd = availablePackages[2].product
                        val productForNoSubAndNoAds = availablePackages[3].product
                        // Example: if package 3's formatted price is 1.99 and week_text is "week",
                        // the weekly tile reads "1.99 /week". The monthly tile builds its text the
                        // same way from package 0, and the lifetime tile shows only the bare
                        // price.
                        oneWeekSubPrice.text = productForNoSubAndNoAds.price.formatted + " /" + getString(R.string.week_text)
                        oneMonthSubPrice.text = productForWeekly.price.formatted+ " /" + getString(R.string.month_text)
                        lifetimeRemovePrice.text = productForLifetimeRemoveAd.price.formatted
                        // Stored after the texts are set; the listeners below read this field, not
                        // the local list.
                        packages = availablePackages
                        // The weekly tile buys packages[3], the same package whose price it
                        // displays.
                        perWeekLinearLayout.setOnClickListener {
                            var loadingDialog: AlertDialog? = null
                            // Each tile builds its own non-cancelable loading dialog, held in
                            // loadingDialog so the purchase callbacks can close it.
                            fun createLoadingDialog(): AlertDialog {
                                val builder = AlertDialog.Builder(this)
                                val inflater = LayoutInflater.from(this)
                                val dialogView =
                                    inflater.inflate(R.layout.loding_progress_layout, findViewById(android.R.id.content), false)
                                val loadingProgressLabel =
                                    dialogView.findViewById<TextView>(R.id.loading_progress_label)
                                loadingProgressLabel.text = "Loading..."
                                builder.setView(dialogView)
                                val alertDialog = builder.create()
                                alertDialog.setCancelable(false)
                                return alertDialog
                            }
                            fun showLoadingDialog() {
                                // also stores the new dialog in loadingDialog before show, so
                                // dismissLoadingDialog can reach it from the purchase callbacks.
                                createLoadingDialog().also { loadingDialog = it }.show()
                            }

                            fun dismissLoadingDialog() {
                                loadingDialog?.dismiss()
                            }
                            showLoadingDialog()
                            // The purchase flow needs this activity to launch the billing screen;
                            // both outcomes close the loading dialog first.
                            Purchases.sharedInstance.purchaseWith(PurchaseParams.Builder(this, packages[3]).build(), onError = { error, userCancelled ->
                                try {
                                    // On error, including a user cancel, only the dialog closes;
                                    // neither error nor userCancelled is inspected.
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                            }, onSuccess = { transaction, customerInfo ->
                                try {
                                    // Dismissal errors are swallowed so the entitlement check
                                    // below still runs.
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                                val entitlements = customerInfo.entitlements["Premium"]
                                if (entitlements?.isActive == true) {
                                    // Only an active "Premium" entitlement updates the screen; a
                                    // completed transaction without it leaves everything as it
                                    // was.
                                    purchasedOneWeek.visibility = View.VISIBLE
                                    Toast.makeText(this, getString(R.string.success_text), Toast.LENGTH_SHORT).show()
                                    // These are the same premium flags the restore handler sets.
                                    Utilities.JUST_PURCHASED_PREMIUM = true
                                    Utilities.SHOW_APP_OPEN_AD = false
                                    managePurchases.visibility = View.VISIBLE
                                    managePurchases.setOnClickListener {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
                                    }
                                }
                            })
                        }
                        // The monthly tile buys packages[0], the package whose price it shows.
                        perMonthLinearLayout.setOnClickListener {
                            var loadingDialog: AlertDialog? = null
                            fun createLoadingDialog(): AlertDialog {
                                val builder = AlertDialog.Builder(this)
                                val inflater = LayoutInflater.from(this)
                                val dialogView =
                                    inflater.inflate(R.layout.loding_progress_layout, findViewById(android.R.id.content), false)
                                val loadingProgressLabel =
                                    dialogView.findViewById<TextView>(R.id.loading_progress_label)
                                loadingProgressLabel.text = "Loading..."
                                builder.setView(dialogView)
                                val alertDialog = builder.create()
                                alertDialog.setCancelable(false)
                                return alertDialog
                            }

                            fun showLoadingDialog() {
                                createLoadingDialog().also { loadingDialog = it }.show()
                            }

                            fun dismissLoadingDialog() {
                                loadingDialog?.dismiss()
                            }
                            showLoadingDialog()
                            // Same flow as the weekly tile; only the package index and the
                            // purchased label differ.
                            Purchases.sharedInstance.purchaseWith(PurchaseParams.Builder(this, packages[0]).build(), onError = { error, userCancelled ->
                                try {
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                            }, onSuccess = { transaction, customerInfo ->
                                try {
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                                val entitlements = customerInfo.entitlements["Premium"]
                                if (entitlements?.isActive == true) {
                                    purchasedOneMonth.visibility = View.VISIBLE
                                    Toast.makeText(this, getString(R.string.success_text), Toast.LENGTH_SHORT).show()
                                    Utilities.JUST_PURCHASED_PREMIUM = true
                                    Utilities.SHOW_APP_OPEN_AD = false
                                    managePurchases.visibility = View.VISIBLE
                                    managePurchases.setOnClickListener {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
                                    }
                                }
                            })
                        }
                        // The lifetime tile buys packages[2], whose bare price it shows.
                        lifetimeRemoveLinearLayout.setOnClickListener {
                            var loadingDialog: AlertDialog? = null
                            fun createLoadingDialog(): AlertDialog {
                                val builder = AlertDialog.Builder(this)
                                val inflater = LayoutInflater.from(this)
                                val dialogView =
                                    inflater.inflate(R.layout.loding_progress_layout, findViewById(android.R.id.content), false)
                                val loadingProgressLabel =
                                    dialogView.findViewById<TextView>(R.id.loading_progress_label)
                                loadingProgressLabel.text = "Loading..."
                                builder.setView(dialogView)
                                val alertDialog = builder.create()
                                alertDialog.setCancelable(false)
                                return alertDialog
                            }

                            fun showLoadingDialog() {
                                createLoadingDialog().also { loadingDialog = it }.show()
                            }

                            fun dismissLoadingDialog() {
                                loadingDialog?.dismiss()
                            }
                            showLoadingDialog()
                            Purchases.sharedInstance.purchaseWith(PurchaseParams.Builder(this, packages[2]).build(), onError = { error, userCancelled ->
                                try {
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                            }, onSuccess = { transaction, customerInfo ->
                                try {
                                    dismissLoadingDialog()
                                }
                                catch (_:Exception){}

                                val entitlements = customerInfo.entitlements["Premium"]
                                if (entitlements?.isActive == true) {
                                    // Unlike the subscription tiles, a lifetime purchase does not
                                    // reveal the manage button.
                                    purchasedLifeTime.visibility = View.VISIBLE
                                    Toast.makeText(this, getString(R.string.success_text), Toast.LENGTH_SHORT).show()
                                    Utilities.JUST_PURCHASED_PREMIUM = true
                                    Utilities.SHOW_APP_OPEN_AD = false
                                }
                            })
                        }
                    }
            })
    }

    /**
     * True while the stored expiry lies in the future; with no stored value, the default 0 makes
     * it false.
     */
    private fun isAdRemovalActive(): Boolean {
        val adRemovalExpiryMillis = sharedPreferences.getLong(adRemovalKey, 0)
        val currentTimeMillis = System.currentTimeMillis()
        // Example: with an expiry of 1,000,120,000 and now at 1,000,000,000, this returns true;
        // once now reaches the expiry it returns false.
        return adRemovalExpiryMillis > currentTimeMillis
    }

    /**
     * Stores now plus adRemovalDurationMillis as an absolute expiry, so isAdRemovalActive returns
     * true for the next two minutes.
     */
    private fun setAdRemovalFlag() {
        val editor = sharedPreferences.edit()
        val expiryMillis = System.currentTimeMillis() + adRemovalDurationMillis
        editor.putLong(adRemovalKey, expiryMillis)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate isAdRemovalActive call already sees the new expiry.
        editor.apply()
    }
}

package sj.videoconverter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

/**
 * The launcher screen. It reads the purchase state first; Continue then opens the premium offer
 * for a user with no purchase (whose back goes on to MainActivity) and MainActivity for one with a
 * purchase.
 */
class SplashActivity : AppCompatActivity() {

    lateinit var progressBar: ProgressBar
    lateinit var continueButton: Button

    /**
     * Stays false until the purchase state arrives, and when it cannot be read.
     */
    var hasPurchase = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_application)

        progressBar = findViewById(R.id.progress_start_app)
        continueButton = findViewById(R.id.continue_btn_start_app)

        progressBar.visibility = View.VISIBLE
        continueButton.visibility = View.GONE

        continueButton.setOnClickListener {
            val intent = if (hasPurchase) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, GoPremiumActivity::class.java).putExtra("is_from_start_activity", true)
            }
            startActivity(intent)
            finish()
        }

        // The same rule as MainActivity and AppOpenManager: an active subscription, or any product
        // id containing the lifetime id, is a purchase.
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                var isLifetimeProductOwned = false
                for (productId in customerInfo.allPurchasedProductIds) {
                    if (productId.contains("vid_con_life_time_pur_no_ad")) {
                        isLifetimeProductOwned = true
                    }
                }
                hasPurchase = customerInfo.activeSubscriptions.isNotEmpty() || isLifetimeProductOwned
                showContinue()
            }

            override fun onError(error: PurchasesError) {
                showContinue()
            }
        })
    }

    private fun showContinue() {
        runOnUiThread {
            progressBar.visibility = View.GONE
            continueButton.visibility = View.VISIBLE
        }
    }
}

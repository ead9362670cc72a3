/*
 * Shows the progress and result of a conversion that runs elsewhere and reports back through local
 * broadcasts, and decides which ads, if any, to show. On creation it registers an inner receiver
 * for "VIDEO_CON_INTERNAL_BROADCAST" and queries the purchase service. For users with no
 * subscription and no matching lifetime product, it loads either a custom ad configured in the
 * Firebase database or a banner ad. Progress broadcasts switch between a simple and a numbered
 * progress bar, and a finishing broadcast calls showConversionCompleteDialog, which either closes
 * the screen or wires a play button to the saved file. An in-app review prompt is requested only
 * while a network is present and a stored launch flag is still zero.
 */
package sj.videoconverter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.daimajia.numberprogressbar.NumberProgressBar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

import sj.videoconverter.utils.Utilities
import sj.videoconverter.utils.Utilities.SHOW_APP_OPEN_AD

class VideoProcessingActivity : AppCompatActivity() {
    /**
     * Registered in onCreate only on Android Q and later; onDestroy unregisters it only when it is
     * non-null, so on older versions both steps are skipped.
     */
    var receiver: VideoProcessingBroadcastReceiver? = null
    private var batteryOptimizationLauncher: ActivityResultLauncher<Intent>? = null
    lateinit var adViewVideoProcessingActivity:AdView
    lateinit var customAdLayout: LinearLayout
    lateinit var customAdImageView: ImageView
    lateinit var customAdTitle: TextView
    lateinit var customAdDesc: TextView
    lateinit var customAdBtn: Button
    lateinit var simpleProgressBar:LinearLayout
    lateinit var numberProgressBar: NumberProgressBar
    lateinit var timeNumberProgress:TextView
    lateinit var progressLabel:TextView
    lateinit var lottieAnimationView: LottieAnimationView
    lateinit var linearLayoutForGone:LinearLayout
    lateinit var successBtnLayout: LinearLayout
    lateinit var playSuccesVideoBtn:Button
    lateinit var savedPathInfo:TextView
    lateinit var goBackImg:ImageView
    /**
     * Guards the body of the Firebase listener in showAd so the ad fields and views are filled at
     * most once per activity instance.
     */
    var loadOnce:Boolean = true
    /**
     * Set true on every matching broadcast and back to false when a finishing result arrives; read
     * only inside the receiver in this class.
     */
    var isConversionServiceRunning:Boolean = false
    var isPremium: Boolean = false
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Key under which the "ad_pref" preferences hold an expiry in epoch milliseconds; see
     * isAdRemovalActive.
     */
    private val adRemovalKey = "ad_removal_key"

    var database: FirebaseDatabase? = null
    var myRef: DatabaseReference? = null
    var showCustomAd:Boolean = false
    var imgLink: String? = null
    var titleAd: String? = null
    var desc: String? = null
    var btnTxt: String? = null
    var landingUrl: String? = null
    /**
     * Set on broadcasts that request the simple progress bar; not reset anywhere in this class.
     */
    var enableSimpleProgressBar: Boolean = false
    /**
     * Carries the same Q requirement as the receiver and showConversionCompleteDialog it leads to.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       setContentView(R.layout.activity_video_processing)
        sharedPreferences = getSharedPreferences("ad_pref", Context.MODE_PRIVATE)
        val manager = ReviewManagerFactory.create(this)
        // The review task starts here and is handed to showInAppReview at the end of the method,
        // which attaches its listener only under that method's conditions.
        val request = manager.requestReviewFlow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            receiver = VideoProcessingBroadcastReceiver()
            val intentFilter = IntentFilter("VIDEO_CON_INTERNAL_BROADCAST")
            // Local broadcasts stay inside this app's process; the action string must match the
            // sender's, or no progress or result arrives.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver!!, intentFilter)

        }
        // Empty completion callback; banner loading in showAd does not wait on it.
        MobileAds.initialize(
            this
        ) { }
        // These ad views are found before the purchase query because its callback and showAd write
        // to them.
        adViewVideoProcessingActivity = findViewById(R.id.adView_vid_proc_act)
        customAdLayout = findViewById(R.id.custom_ad_layout_vid_proc_act)

        customAdImageView = findViewById(R.id.custom_ad_main_logo_vid_proc_act)
        customAdTitle = findViewById(R.id.custom_ad_title_vid_proc_act)
        customAdDesc = findViewById(R.id.custom_ad_desc_vid_proc_act)
        customAdBtn = findViewById(R.id.custom_ad_btn_vid_proc_act)

        // Decides ad visibility from purchase state: a purchased product id containing the given
        // text, or any active subscription, takes the premium path and hides both ad views;
        // otherwise the shared SHOW_APP_OPEN_AD flag follows isAdRemovalActive and showAd runs.
        // onError does nothing, so on failure neither path runs.
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {

            // Set when a purchased product id matches; combined with the subscription list below
            // to choose the premium path.
            var pregnancyAppPurchase = false
            val activeProductsList = customerInfo.allPurchasedProductIds
            if (activeProductsList.isNotEmpty()) {
                for (productId in activeProductsList) {
                    // Substring match, so any product id that contains this text counts, for
                    // example a longer id with an extra suffix.
                    if (productId.contains("vid_con_life_time_pur_no_ad")) {
                        //productId is present in activeProductsList
                        pregnancyAppPurchase = true
                        SHOW_APP_OPEN_AD = false
                    }
                }
            }

            val subscriptions = customerInfo.activeSubscriptions

            //subscriptions not empty
            if (subscriptions.isNotEmpty()) {
                SHOW_APP_OPEN_AD = false
            }

            // Reached only when neither a subscription nor a matching product was found; showAd is
            // called here whatever isAdRemovalActive returns, and that check only sets
            // SHOW_APP_OPEN_AD.
            if (subscriptions.isEmpty() && !pregnancyAppPurchase) {

                if (isAdRemovalActive()) {
                    SHOW_APP_OPEN_AD = false
                }
                else{
                    SHOW_APP_OPEN_AD = true
                }
                showAd()

                // Optional promotion dialog whose text, logo and landing URL all come from
                // Utilities fields.
                if (Utilities.showAdDialog){


                    val dialogBuilder = AlertDialog.Builder(this@VideoProcessingActivity, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                    val inflater: LayoutInflater = this@VideoProcessingActivity.layoutInflater
                    val dialogView: View = inflater.inflate(R.layout.ad_dialog, null)

                    val adLayout = dialogView.findViewById<LinearLayout>(R.id.ad_dialog_btn_layout)
                    val adBtnTxt = dialogView.findViewById<TextView>(R.id.ad_dialog_btn_text)
                    val adcancelImg = dialogView.findViewById<ImageView>(R.id.ad_dialog_cancel_img)
                    val adTitle = dialogView.findViewById<TextView>(R.id.ad_dialog_title)
                    val adDesc = dialogView.findViewById<TextView>(R.id.ad_dialog_desc)
                    val adMainLogo = dialogView.findViewById<ImageView>(R.id.ad_dialog_main_logo)

                    adTitle.setText(Utilities.adDialogTitle)
                    adDesc.setText(Utilities.adDialogDesc)
                    Glide.with(this@VideoProcessingActivity).load(Utilities.adDialogMainLogo).into(adMainLogo)
                    adBtnTxt.setText(Utilities.adDialogBtnTxt)




                    dialogBuilder.setView(dialogView)
                    // Not cancelable by back press or an outside touch, so the cancel image is the
                    // only way in this code to close it.
                    dialogBuilder.setCancelable(false)

                    // Declared before the listeners so the cancel lambda can capture it; it is
                    // assigned by show() below, and the try block swallows any exception thrown
                    // while dismissing.
                    var alertDialog: AlertDialog? = null

                    adcancelImg.setOnClickListener {
                        try {
                            alertDialog!!.dismiss()
                        }
                        catch (e: Exception){

                        }
                    }
                    // Opens the landing URL in an external viewer without dismissing the dialog.
                    adLayout.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.adDialogLandingUrl))
                        startActivity(intent)
                    }

                     alertDialog = dialogBuilder.show()
                }
            }
            // Same condition as above; the else branch is the premium path.
            if (subscriptions.isEmpty() && !pregnancyAppPurchase) {

            } else {
                //Disable AdmobAds
                adViewVideoProcessingActivity.visibility = View.GONE
                //Disable Custom Ad
                customAdLayout.visibility = View.GONE
                // Written here but not read elsewhere in this class.
                isPremium = true
                /// premium user

            }
            }

            override fun onError(error: PurchasesError) {}
        })
        // Progress and result views used by the receiver and by showConversionCompleteDialog.
        numberProgressBar = findViewById(R.id.number_progress_vid_proc_act)
        simpleProgressBar = findViewById(R.id.simple_progress_bar_vid_proc_act)
        timeNumberProgress = findViewById(R.id.number_progress_time_vid_proc_act)
        progressLabel = findViewById(R.id.progress_label_vid_proc_act)
        lottieAnimationView = findViewById(R.id.animation_view_vid_proc_act)
        linearLayoutForGone = findViewById(R.id.linear_layout_for_gone_vid_proc_act)
        successBtnLayout = findViewById(R.id.success_btns_layout)
        savedPathInfo = findViewById(R.id.saved_path_info_txt)
        playSuccesVideoBtn = findViewById(R.id.play_video_file_btn_vid_proc_act)
        goBackImg = findViewById(R.id.close_img_vid_proc_act)

        goBackImg.setOnClickListener {
            finish()
        }

        // Only compression changes the label; other format types keep the layout's default text.
        if (intent.getStringExtra("format_type") == "compress") {
            progressLabel.text = "Compressing...."
        }

        showInAppReview(request, manager)
    }

    /**
     * Unregisters the local receiver so it does not outlive the activity.
     */
    override fun onDestroy() {
        receiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }
    /**
     * Handles a finished conversion. A result of 1 switches to the success view and, for "audio",
     * "video" or "compress", sets the saved-path text and a play button. Null or any other value,
     * such as 0, shows a toast and finishes before the type is examined. An unknown type leaves
     * the button without a click listener.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun showConversionCompleteDialog(
        result: Int?,
        uriString: String?,
        conversionType: String?
    ) {
            if (result != null && result == 1) {
                linearLayoutForGone.visibility = View.GONE
                successBtnLayout.visibility = View.VISIBLE
                // The success animation plays once, since repeatCount is 0.
                lottieAnimationView.setAnimation(R.raw.success_json)
                lottieAnimationView.repeatCount = 0
                lottieAnimationView.playAnimation()
                progressLabel.text = "Success"
            }
            else{
                Toast.makeText(this,"Something went wrong or try another file name",Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            if (conversionType != null) {
                when(conversionType) {
                "audio" -> {
                    // Each branch repeats the method's Q check; below Q nothing in the branch is
                    // set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        savedPathInfo.text =
                            "Saved Audio Path:\nMusic/Video to Audio Files"
                        playSuccesVideoBtn.text = "Play Audio"
                        playSuccesVideoBtn.setOnClickListener { v ->

                            val intent = Intent(Intent.ACTION_VIEW);

                            intent.setDataAndType(Uri.parse(uriString), "audio/*");

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            finish()
                        }
                    }
                }
                "video" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        savedPathInfo.text =
                            "Saved Video Path:\nDCIM/Converted Videos"
                        playSuccesVideoBtn.text = "Play Converted Video"
                        // Video and compressed results open in the in-app player, which receives
                        // the URI string under "videopath".
                        playSuccesVideoBtn.setOnClickListener { v ->
                            val intent = Intent(this, VideoPlayerActivity::class.java)
                            intent.putExtra("videopath", uriString)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
                "compress" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        savedPathInfo.text =
                            "Saved Video Path:\nDCIM/Compressed Videos"
                        playSuccesVideoBtn.text = "Play Compressed Video"
                        playSuccesVideoBtn.setOnClickListener { v ->
                            val intent = Intent(this, VideoPlayerActivity::class.java)
                            intent.putExtra("videopath", uriString)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
            }
    }
    /**
     * Inner class so it can update this activity's views directly; every exception inside
     * onReceive is caught and ignored.
     */
    inner class VideoProcessingBroadcastReceiver : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == "VIDEO_CON_INTERNAL_BROADCAST") {
                    // A missing "result_value" reads as 0, so such a broadcast is treated as a
                    // failed finish: showConversionCompleteDialog gets 0, shows the toast and
                    // finishes.
                    isConversionServiceRunning = true
                    // result_value 0 or 1 means the conversion has finished; anything else is a progress update
                    if (intent.getIntExtra("result_value", 0) == 0 || intent.getIntExtra(
                            "result_value",
                            0
                        ) == 1
                    ) {
                        isConversionServiceRunning = false
                        if (isConversionServiceRunning == false) {
                            showConversionCompleteDialog(
                                intent.getIntExtra("result_value", 0),
                                intent.getStringExtra("uri_string"),
                                intent.getStringExtra("conversion_type")
                            )
                        }
                    }
                    else if (intent.getBooleanExtra("enable_simple_progress",false)){
                        // Simple mode hides the numbered bar; a later progress broadcast without
                        // the flag switches back.
                        enableSimpleProgressBar = true
                        simpleProgressBar.visibility = View.VISIBLE
                        numberProgressBar.visibility = View.GONE
                    }
                    else {
                        simpleProgressBar.visibility = View.GONE
                        numberProgressBar.visibility = View.VISIBLE
                        // For example, a broadcast with result_value 2 and conversion_progress 45
                        // shows 45 on the numbered bar; a missing progress extra shows 0.
                        numberProgressBar.progress = intent.getIntExtra("conversion_progress",0)
                    }
                }
            } catch (_: Exception) {

            }
        }
    }

    /**
     * Reads the "custom_ad_a" node once. If its "show_custom_ad_a" child is true, the custom ad
     * view is filled from the other children and the banner is hidden; otherwise the banner is
     * shown and loaded.
     */
    private fun showAd() {
            database = FirebaseDatabase.getInstance()
            myRef = database!!.getReference("custom_ad_a")
            myRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // The listener is removed after the first snapshot, so later edits under
                    // "custom_ad_a" are ignored until the activity is recreated.
                    if (loadOnce) {
                        loadOnce = false
                        for (snapshot in dataSnapshot.children) {
                            if (snapshot.key == "show_custom_ad_a") {
                                // The cast expects the stored value to be a Boolean; any other
                                // type throws inside the callback.
                                showCustomAd = snapshot.value as Boolean
                            }
                            if (snapshot.key == "ad_logo_a") {
                                // Only children that are present are visited, so an absent child
                                // leaves its field null, and that null is what reaches Glide or
                                // the text view.
                                imgLink = snapshot.value.toString()
                            }
                            if (snapshot.key == "ad_title_a") {
                                titleAd = snapshot.value.toString()
                            }
                            if (snapshot.key == "ad_desc_a") {
                                desc = snapshot.value.toString()
                            }
                            if (snapshot.key == "ad_btn_txt_a") {
                                btnTxt = snapshot.value.toString()
                            }
                            if (snapshot.key == "ad_landing_url_a") {
                                landingUrl = snapshot.value.toString()
                            }
                        }
                        if (showCustomAd) {
                            adViewVideoProcessingActivity.visibility = View.GONE
                            customAdLayout.visibility = View.VISIBLE

                            // Glide loads the logo asynchronously into the image view.
                            Glide.with(this@VideoProcessingActivity).load(imgLink)
                                .into(customAdImageView)
                            customAdTitle.text = titleAd
                            customAdDesc.text = desc


                            customAdBtn.text = btnTxt

                            customAdBtn.setOnClickListener {
                                val intent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
                                // Uri.parse runs only on click, using whatever landingUrl held
                                // after the snapshot.
                                startActivity(intent)
                            }
                        }
                        else {
                            customAdLayout.visibility = View.GONE
                            adViewVideoProcessingActivity.visibility = View.VISIBLE


                            val adRequest = AdRequest.Builder().build()
                            adViewVideoProcessingActivity.loadAd(adRequest)
                        }
                    }
                }

                // Cancellation leaves both ad views as onCreate left them.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * Runs the review flow only with a network and only while "app_launch" in "sharedPr" is 0. The
     * flag is set to 1 right after the listener is attached, whether or not the flow later
     * succeeds, so later launches skip the prompt.
     */
    private fun showInAppReview(request:Task<ReviewInfo>,manager:ReviewManager) {
        if (isInternetAvailable()){
            val usageCheckPr = getSharedPreferences("sharedPr", Context.MODE_PRIVATE)
            val appLaunch = usageCheckPr.getInt("app_launch", 0)
            if (appLaunch == 0) {
                request.addOnCompleteListener { task ->

                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        val flow = manager.launchReviewFlow(this@VideoProcessingActivity, reviewInfo)
                        flow.addOnCompleteListener { _ -> // The flow has finished.
                        }
                    } else {
                        // There was some problem
                        val reviewErrorCode = (task.exception as ReviewException).errorCode
                    }
                }
                val usageEdit = usageCheckPr.edit()
                usageEdit.putInt("app_launch", 1)
                // apply writes asynchronously; the commit fallback writes synchronously if apply
                // throws.
                try {
                    usageEdit.apply()
                } catch (_: Exception) {
                    usageEdit.commit()
                }
            }
        }
    }

    /**
     * Counts only Wi-Fi, cellular and Ethernet transports; an active network with none of these,
     * or with no capabilities, returns false. For example, a connected Wi-Fi network returns true
     * at the first transport check.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        if (network == null) {
            return false
        }
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities == null) {
            return false
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true
        }
        return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            true
        } else false
    }

    /**
     * The stored value is an expiry in epoch milliseconds, and the default 0 is always in the
     * past, so a missing entry means inactive. For example, a value stored 1,000 ms after now
     * returns true until that moment passes.
     */
    private fun isAdRemovalActive(): Boolean {
        val adRemovalExpiration = sharedPreferences.getLong(adRemovalKey, 0)
        val currentTime = System.currentTimeMillis()
        return adRemovalExpiration > currentTime
    }
}

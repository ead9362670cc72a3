/*
 * Runs the home screen: it binds the menu tiles, picks which ads to load from the store purchase
 * state, reads display settings from several Firebase Realtime Database nodes once each, and
 * forwards a picked or shared video to a converter or watermark screen. A tile click passes a
 * request code through a storage permission gate to a picker. The code waits in pickerRequestCode
 * until the user confirms the preview, then selects the target screen and its extras. Some remote
 * values are copied into Utilities statics for other screens. Back presses open either an exit
 * confirmation for premium users or a sliding exit overlay.
 */
package sj.videoconverter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

import sj.videoconverter.models.Game
import sj.videoconverter.adapter.HorizontalGameAdapter
import sj.videoconverter.universalvideoview.UniversalMediaController
import sj.videoconverter.universalvideoview.UniversalVideoView
import sj.videoconverter.utils.Utilities

/**
 * Every lateinit view field is assigned in onCreate right after setContentView. Reading one
 * earlier throws UninitializedPropertyAccessException, so helpers that touch views must not run
 * before those lookups.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Banner shown when the remote custom ad is switched off. showAd hides it in favour of the
     * custom ad layout, and onResume hides it after a fresh premium purchase.
     */
    lateinit var adViewMainActivity: AdView
    /**
     * Banner inside the bottom exit overlay. It starts hidden, is loaded only on the free-user
     * path of the purchase callback, and becomes visible only through showAdExit.
     */
    private lateinit var exitAdView : AdView

    lateinit var customAdLayout : LinearLayout
    lateinit var customAdImageView : ImageView
    lateinit var customAdTitle : TextView
    lateinit var customAdDesc : TextView
    lateinit var customAdBtn : Button

    /**
     * The overlay slides in from below to hold the exit banner and buttons. fadeBlackColorLayout
     * dims the screen behind it and closes it when tapped.
     */
    private lateinit var overlayLayout : RelativeLayout
    private lateinit var fadeBlackColorLayout : LinearLayout
    /**
     * True while the exit overlay is open, so the next back press hides it instead of showing it
     * again. showAdExit sets it and hideAd clears it.
     */
    private var isAdVisible = false

    lateinit var smallAdLinearLayout : LinearLayout
    lateinit var smallAdImageView : ImageView
    lateinit var smallAdTextView : TextView

    lateinit var quotesCardView : CardView
    lateinit var quotesAuthorTextView : TextView
    lateinit var mainQuotesTextView : TextView
    lateinit var copyImageView : ImageView

    lateinit var videoConverterLayout: RelativeLayout
    lateinit var videoToAudioConverterLayout : RelativeLayout
    lateinit var videoCompressLayout : RelativeLayout
    lateinit var convertedMediaLayout : RelativeLayout
    lateinit var convertedMediaLayoutCard : CardView
    lateinit var videoWatermarkLayout : RelativeLayout

    lateinit var shareImage : ImageView
    lateinit var moreOptionImage : ImageView
    lateinit var rateImage : ImageView
    lateinit var diamondImg : ImageView

    /**
     * Filled from the custom_ad node by showAd and shown in the custom ad card. Each stays null
     * when its key is absent from the node.
     */
    var title: String? = null
    var btnTxt: String? = null
    var desc: String? = null
    var imgLink: String? = null
    var landingUrl: String? = null
    /**
     * Raw list read from quotes/quotes_list. Each entry is expected to map "quote" and "author" to
     * text, which showQuoteFunc displays.
     */
    var quotesList: ArrayList<Map<String, String>>? = null
    /**
     * Filled from the small_ad node by showSmallAdFunc and left null for any key the node lacks.
     */
    var smallAdTitle: String? = null
    var smallAdLandingUrl : String? = null
    var smallAdImgLink: String? = null

    /**
     * Feature switches read from the remote nodes. They start false, so a missing key keeps the
     * feature off; for the custom ad that means the banner is loaded instead.
     */
    var showCustomAd: Boolean = false
    var showQuotes: Boolean = false
    var showSmallAd: Boolean = false
    var showGames: Boolean = false

    /**
     * Read from games_info/chrome_tab and handed to HorizontalGameAdapter unchanged.
     */
    var gamesInChromeTab: Boolean = false

    lateinit var top7gamesrecyclerView : RecyclerView
    lateinit var gamesLoadingProgressBar : ProgressBar
    lateinit var gamesTitleTextView : TextView

    /**
     * Each remote read keeps its own database handle and reference, all taken from
     * FirebaseDatabase.getInstance().
     */
    var database: FirebaseDatabase? = null
    var myRef: DatabaseReference? = null

    var quotesDatabase: FirebaseDatabase? = null
    var quotesDatabaseRef: DatabaseReference? = null

    var smallAdDatabase: FirebaseDatabase? = null
    var smallAdMyRef: DatabaseReference? = null

    var gamesDatabase: FirebaseDatabase? = null
    var gamesMyRef: DatabaseReference? = null

    /**
     * Load-once guards, one per remote node. The first snapshot clears the flag, so the UI setup
     * in that handler runs at most once per activity instance even if the handler fires again.
     */
    var loadOnce = true
    var loadQuotesOnce = true
    var smallAdLoadOnce = true
    var loadOnceGames = true
    /**
     * Decides the back-press behaviour. The purchase callback sets it for subscribers or lifetime
     * owners, and onResume sets it after Utilities.JUST_PURCHASED_PREMIUM.
     */
    private var isPremium = false
    /**
     * Preference key whose long value is an expiry time in epoch milliseconds; isAdRemovalActive
     * compares it with the clock.
     */
    private val adRemovalKey = "ad_removal_key"
    /**
     * Last game list received by checkAndShowGame's fetch, replaced whole on each successful
     * response.
     */
    var games : List<Game> = ArrayList()

    private lateinit var sharedPreferences: SharedPreferences
    private var editor: SharedPreferences.Editor? = null
    /**
     * Set in onCreate before requestConsentInfoUpdate. loadForm dereferences it with !!, which
     * holds because loadForm is reached only from that request's success callback.
     */
    var consentInformation: ConsentInformation? = null
    var consentForm: ConsentForm? = null

    /**
     * Request code of the tile that opened the picker: 100 video conversion, 101 audio extraction,
     * 102 compression, 103 watermark. It is written just before each launch and read by
     * goToNextActivityAfterAdver; null routes nowhere.
     */
    var pickerRequestCode: Int? = null
    /**
     * Values from the show_ad_page node, mirrored into the matching Utilities statics by
     * showPageAd. They keep these defaults when the node is not read.
     */
    var showRewardedAd = true
    var showAdDialog = false
    var adDialogMainLogo = ""
    var adDialogTitle = ""
    var adDialogDesc = ""
    var adDialogLandingUrl = ""
    var adDialogBtnTxt = ""

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge is called before super.onCreate and setContentView, and every
        // findViewById below needs the layout already set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Private preferences file that holds the ad removal expiry read by isAdRemovalActive.
        sharedPreferences = getSharedPreferences("ad_pref", MODE_PRIVATE)

        // App-open ads stay off until the purchase callback has run. Only the free-user path
        // without an active ad removal turns them back on.
        Utilities.SHOW_APP_OPEN_AD = false

        adViewMainActivity = findViewById(R.id.adView1)

        customAdLayout = findViewById(R.id.custom_ad_layout)
        customAdImageView = findViewById(R.id.custom_ad_main_logo)
        customAdTitle = findViewById(R.id.custom_ad_title)
        customAdDesc = findViewById(R.id.custom_ad_desc)
        customAdBtn = findViewById(R.id.custom_ad_btn)

        exitAdView = findViewById(R.id.adView_exit)
        overlayLayout = findViewById(R.id.overlayLayout)
        fadeBlackColorLayout = findViewById(R.id.fade_black_color_layout)
        // The exit banner stays hidden until a back press opens the overlay, even after it has
        // loaded.
        exitAdView.visibility = View.GONE

        smallAdLinearLayout = findViewById(R.id.small_ad_li_layout)
        smallAdImageView = findViewById(R.id.small_ad_image)
        smallAdTextView = findViewById(R.id.small_ad_txt)

        quotesCardView = findViewById(R.id.daily_quote_layout_card)
        quotesAuthorTextView = findViewById(R.id.daily_quote_author_txt)
        mainQuotesTextView = findViewById(R.id.daily_quote_main_txt)
        copyImageView = findViewById<ImageView>(R.id.daily_quote_copy_image_btn)

        videoConverterLayout = findViewById(R.id.video_converter_layout)
        videoToAudioConverterLayout = findViewById(R.id.video_to_audio_converter_layout)
        videoCompressLayout = findViewById(R.id.video_compressor_layout)
        convertedMediaLayout = findViewById(R.id.converted_media_layout)
        convertedMediaLayoutCard = findViewById(R.id.converted_media_layout_card)
        videoWatermarkLayout = findViewById(R.id.video_watermark_layout)

        shareImage = findViewById(R.id.share_app_img)
        moreOptionImage = findViewById(R.id.more_opt_img)
        rateImage =findViewById(R.id.rate_app_img)
        diamondImg = findViewById(R.id.premium_app_img)

        top7gamesrecyclerView = findViewById(R.id.horizontalGamesRecyclerView)
        gamesTitleTextView = findViewById(R.id.game_title_textview)
        gamesLoadingProgressBar = findViewById(R.id.games_loading_progress)

        // Quotes are requested for every user, before the purchase state is known, unlike the
        // custom and small ads, which load only on the free-user path.
        showQuoteFunc()

        // Icon loading is best effort. An exception here is swallowed so the rest of onCreate
        // still runs, though any icons after the failing call stay unloaded.
        try {
            val icon1 = findViewById<ImageView>(R.id.icon1)
            val icon2 = findViewById<ImageView>(R.id.icon2)
            val icon3 = findViewById<ImageView>(R.id.icon3)
            val icon4 = findViewById<ImageView>(R.id.icon4)
            val watermarkIcon = findViewById<ImageView>(R.id.video_watermark_icon)

            Glide.with(this)
                .load(R.drawable.video_converter)
                .into(icon1)

            Glide.with(this)
                .load(R.drawable.video_to_audio)
                .into(icon2)

            Glide.with(this)
                .load(R.drawable.video_compressor)
                .into(icon3)

            Glide.with(this)
                .load(R.drawable.converted_media)
                .into(icon4)

            Glide.with(this)
                .load(R.drawable.watermark_icon_lg)
                .into(watermarkIcon)

            Glide.with(this)
                .load(R.drawable.diamond_2)
                .into(diamondImg)

            Glide.with(this)
                .load(R.drawable.share)
                .into(shareImage)

            Glide.with(this)
                .load(R.drawable.rate)
                .into(rateImage)

            Glide.with(this)
                .load(R.drawable.settings_icon)
                .into(moreOptionImage)

        }catch (_: Exception){}

        // From Android 10 on, the converted media tile is hidden, so on this screen
        // goToNextActivity(0, false) is reached only on older versions.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) convertedMediaLayoutCard.visibility = View.GONE

        // Starts the Mobile Ads SDK. Its completion callback is empty, and the banner loads issued
        // later do not wait for it.
        MobileAds.initialize(this) {}

        // Purchases must be configured before sharedInstance is used on the next line.
        Purchases.configure(PurchasesConfiguration.Builder(this, "goog_REVENUECAT_PUBLIC_API_KEY").build())
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback{
            @SuppressLint("SuspiciousIndentation")
            override fun onReceived(customerInfo: CustomerInfo) {
                // A purchased product counts as the lifetime no-ads item when its id contains this
                // substring, so longer ids that embed it also match.
                val managedProductIds = customerInfo.allPurchasedProductIds
                var isLifetimeProductOwned = false

                if (!managedProductIds.isEmpty()) {
                    for (productId in managedProductIds) {
                        if (productId.contains("vid_con_life_time_pur_no_ad")) {
                            isLifetimeProductOwned = true
                            Utilities.SHOW_APP_OPEN_AD = false
                        }
                    }
                }

                // Any active subscription also turns app-open ads off.
                if(customerInfo.activeSubscriptions.isNotEmpty()){
                    Utilities.SHOW_APP_OPEN_AD = false
                }

                    // Free-user path. An active ad removal only skips the page ad settings and
                    // keeps app-open ads off; the exit banner, the custom ad or banner, and the
                    // small ad are still loaded.
                    if (customerInfo.activeSubscriptions.isEmpty() && !isLifetimeProductOwned ) {
                        if (!isAdRemovalActive()) {

                            Utilities.SHOW_APP_OPEN_AD = true

                            // Reads show_ad_page into Utilities so other screens can use those
                            // settings.
                            showPageAd()
                        }else{
                            Utilities.SHOW_APP_OPEN_AD = false
                        }

                        // Loads the exit banner now so it is ready when a back press first opens
                        // the overlay.
                        val adRequest1 = AdRequest.Builder().build()
                        exitAdView.loadAd(adRequest1)

                        showAd()

                        showSmallAdFunc()

                    }

                // Free users leave here with isPremium still false. The lines below run only for
                // subscribers or lifetime owners.
                if(customerInfo.activeSubscriptions.isEmpty() && !isLifetimeProductOwned) return

                // Makes the back press show the exit confirmation instead of the ad overlay.
                isPremium = true
                exitAdView.visibility = View.GONE
            }

            override fun onError(error: PurchasesError) {

            }

        })

        // Consent status is refreshed on each launch, with the user not tagged as under age.
        // loadForm runs only when a form is available, and an update error is ignored.
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation!!.requestConsentInfoUpdate(this, params, {
            if (consentInformation!!.isConsentFormAvailable) {
                loadForm()
            }
        }, {

        })

        // Creates the notification channel and the messaging topic subscriptions.
        onNotificationService()

        // Must run here, in onCreate. The Activity Result API only allows registering launchers
        // before the activity is started, and the tile handlers below launch them.
        registerForActivity()

        // Each tool tile passes its request code and asks for the picker; pickerRequestCode lists
        // what each code means.
        videoConverterLayout.setOnClickListener {
            goToNextActivity(100,true)
        }

        videoToAudioConverterLayout.setOnClickListener {
            goToNextActivity(101,true)
        }

        videoCompressLayout.setOnClickListener {
            goToNextActivity(102,true)
        }

        // Code 0 is never read because openPicker is false. This tile opens the converted media
        // list after the permission gate.
        convertedMediaLayout.setOnClickListener {
            goToNextActivity(0,false)
        }

        videoWatermarkLayout.setOnClickListener {
            goToNextActivity(103,true)
        }

        // Shares a fixed plain-text message through ACTION_SEND, started directly without a
        // chooser.
        shareImage.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Video Converter, Video Compressor and Video to Audio Converter app at: https://play.google.com/store/apps/details?id=sj.videoconverter")
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        // Opens the app's store page through ACTION_VIEW; the system picks the app that handles
        // it.
        rateImage.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sj.videoconverter")))
        }

        diamondImg.setOnClickListener {
            startActivity(Intent(this, GoPremiumActivity::class.java))
        }

        moreOptionImage.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // The layout manager is set here; the adapter is attached later, in the games fetch
        // callback.
        top7gamesrecyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false)

        // The games row is loaded for every user, whatever the purchase state.
        checkAndShowGame()

        val action = intent.action
        val type = intent.type

        // Share-target entry. A launch by ACTION_SEND whose MIME type contains "video", such as
        // "video/mp4", shows a dialog with the four tools; other types, such as "image/png", skip
        // it.
        if (Intent.ACTION_SEND == action && type != null) {
            if ("video" in type) {
                val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                val view = layoutInflater.inflate(R.layout.choose_action_dialog,null)
                val icon11 = view.findViewById<ImageView>(R.id.icon11)
                val icon22 = view.findViewById<ImageView>(R.id.icon22)
                val icon33 = view.findViewById<ImageView>(R.id.icon33)
                val watermarkIcon = view.findViewById<ImageView>(R.id.video_watermark_icon_from_dialog)

                Glide.with(this)
                    .load(R.drawable.video_converter)
                    .into(icon11)

                Glide.with(this)
                    .load(R.drawable.video_to_audio)
                    .into(icon22)

                Glide.with(this)
                    .load(R.drawable.video_compressor)
                    .into(icon33)

                Glide.with(this)
                    .load(R.drawable.watermark_icon_lg)
                    .into(watermarkIcon)

                val videoConverterLayoutFromDialog = view.findViewById<RelativeLayout>(R.id.video_converter_from_dialog)
                videoConverterLayoutFromDialog.setOnClickListener {
                    // From Android 10 on, the shared URI is taken from the first ClipData item; on
                    // older versions it comes from EXTRA_STREAM. If neither is present, toString
                    // turns the null into the text "null".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        val uri = intent.clipData?.getItemAt(0)?.uri
                        gotoVideoConverterFromDialogForAboveOrEqualQ(uri.toString(),"video")
                    }else{
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        gotoVideoConverterFromDialogForBelowQ(uri.toString(),"video")
                    }
                }

                val videoToAudioLayoutFromDialog = view.findViewById<RelativeLayout>(R.id.video_to_audio_from_dialog)
                videoToAudioLayoutFromDialog.setOnClickListener {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        val uri = intent.clipData?.getItemAt(0)?.uri
                        gotoVideoConverterFromDialogForAboveOrEqualQ(uri.toString(),"audio")
                    }else{
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        gotoVideoConverterFromDialogForBelowQ(uri.toString(),"audio")
                    }
                }

                val videoCompressorFromDialog = view.findViewById<RelativeLayout>(R.id.video_compressor_from_dialog)
                videoCompressorFromDialog.setOnClickListener {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        val uri = intent.clipData?.getItemAt(0)?.uri
                        gotoVideoConverterFromDialogForAboveOrEqualQ(uri.toString(),"compress")
                    }else{
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        gotoVideoConverterFromDialogForBelowQ(uri.toString(),"compress")
                    }
                }

                val videoWatermarkLayoutFromDialog = view.findViewById<RelativeLayout>(R.id.video_watermark_layout_from_dialog)
                videoWatermarkLayoutFromDialog.setOnClickListener {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        val uri = intent.clipData?.getItemAt(0)?.uri
                        gotoVideoConverterFromDialogForAboveOrEqualQ(uri.toString(),"watermark_video")
                    }else{
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        gotoVideoConverterFromDialogForBelowQ(uri.toString(),"watermark_video")
                    }
                }

                // Not cancelable, so a back press or an outside tap leaves it open; only the
                // cancel button closes it.
                builder.setView(view)
                builder.setCancelable(false)
                builder.setPositiveButton(resources.getText(R.string.cancel_label)){ dialogInterface, _ ->
                        dialogInterface.dismiss()
                }
                        builder.show()
            }
        }

        // Buttons inside the exit overlay: Exit finishes the activity, and Cancel slides the
        // overlay away.
        val exitButton: Button = findViewById(R.id.btnExit)
        val cancelButton: Button = findViewById(R.id.btnCancel)

        exitButton.setOnClickListener {
            finish()
        }

        cancelButton.setOnClickListener {
            hideAd()
        }

        // For free users, back presses alternate: the first opens the exit overlay and the next
        // hides it, so leaving needs the overlay's Exit button. Premium users get a confirmation
        // dialog instead.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                if(isPremium) {
                    showExitDialog()
                }else{
                    if (isAdVisible) {
                        hideAd()
                    } else {
                        showAdExit()
                    }
                }
            }
        })

        // Notification permission is requested at launch only when it is missing, which can happen
        // only on Android 13 and later.
        if (!isNotificationPermissionGranted()) {
            requestNotificationPermission()
        }
    }

    /**
     * Callback pair for fetchGames: onResponse receives the parsed game list and onError a
     * message. Exactly one of them is called per request.
     */
    interface GameResponseListenerMainAct {
        fun onResponse(games: List<Game>)
        fun onError(error: String)
    }

    /**
     * Each call builds a new Volley queue, stopped once the request ends. Volley delivers both
     * callbacks on the main thread, so the listener can touch views directly.
     */
    fun fetchGames(context: Context, url: String, listener: GameResponseListenerMainAct) {
        val queue = Volley.newRequestQueue(context)
        val request = StringRequest(
            Request.Method.GET,
            url,
            { response ->
                queue.stop()
                val gson = Gson()
                // A TypeToken subclass keeps the List<Game> element type that generics erase at
                // runtime, so Gson builds Game objects instead of plain maps.
                val gameListType = object : TypeToken<List<Game>>() {}.type
                // An empty body parses to null and text that is no game list throws: both are
                // errors.
                val games = try { gson.fromJson<List<Game>?>(response, gameListType) } catch (e: JsonParseException) { null }
                if (games == null) listener.onError("No game list in the response") else listener.onResponse(games)
            },
            { error ->
                queue.stop()
                listener.onError(error.toString())
            }
        )
        queue.add(request)
    }

    /**
     * Opens the system prompt that exempts this package from battery optimizations. When the app
     * is already exempt it only shows a toast, and if starting the request throws, the exception
     * message is shown in a toast instead.
     */
    private fun requestIgnoreBatteryOptimizations() {

        val powerManager = ContextCompat.getSystemService(this, PowerManager::class.java)
        if (powerManager?.isIgnoringBatteryOptimizations(packageName) == true) {

            Toast.makeText(this, "Battery optimizations are already ignored.", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names this app as the subject of the request.
            data = Uri.parse("package:$packageName")
        }

        try {

            startActivity(intent)
        } catch (e: Exception) {

            Toast.makeText(this, "Unable to request permission: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The runtime notification permission exists only from Android 13 (API 33); earlier versions
     * count as granted.
     */
    private fun isNotificationPermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Does nothing below Android 13. The result arrives in onRequestPermissionsResult under
     * NOTIFICATION_PERMISSION_REQUEST_CODE.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted, so it is checked before index
        // 0 is read.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        }
    }

    companion object {
        /**
         * Request code shared by requestNotificationPermission and onRequestPermissionsResult to
         * recognise this request.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Shows the exit overlay and dims the screen behind it; a tap on the dim layer closes it
     * again.
     */
    private fun showAdExit() {
        overlayLayout.visibility = View.VISIBLE
        fadeBlackColorLayout.visibility = View.VISIBLE
        exitAdView.visibility = View.VISIBLE
        fadeBlackColorLayout.setOnClickListener { hideAd() }
        try {
            // The slide-in waits for a layout pass because the overlay's height is 0 until it is
            // measured. The listener removes itself first, so the animation runs once per call.
            overlayLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    overlayLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Starting one full height below its place makes the overlay slide in from the
                    // bottom edge. For example, a 600 px overlay starts at translationY 600 and
                    // reaches 0 over 500 ms.
                    overlayLayout.translationY = overlayLayout.height.toFloat()
                    overlayLayout.animate().translationY(0f).setDuration(500).start()
                }
            })
        }catch (_:Exception){
            // Fallback if registering the listener throws. It animates with whatever height the
            // overlay has at that moment.
            overlayLayout.translationY = overlayLayout.height.toFloat()
            overlayLayout.animate().translationY(0f).setDuration(500).start()
        }
        isAdVisible = true
    }

    /**
     * Reverses showAdExit. The dim layer goes at once, the overlay slides down by its own height
     * over 500 ms, and it is set GONE only in the end action so the slide stays visible.
     * isAdVisible is cleared right away.
     */
    private fun hideAd() {
        fadeBlackColorLayout.visibility = View.GONE
        overlayLayout.animate().translationY(overlayLayout.height.toFloat())
            .setDuration(500)
            .withEndAction {
                overlayLayout.visibility = View.GONE
            }
            .start()
        isAdVisible = false
    }

    /**
     * Loads the consent form and shows it only while consent is REQUIRED. After each dismissal it
     * calls itself, so the form is reloaded and shown again until the status changes. Load
     * failures are ignored.
     */
    fun loadForm() {
        UserMessagingPlatform.loadConsentForm(this, { consentForm ->
            this.consentForm = consentForm
            if (consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                consentForm.show(this){
                    this.loadForm()
                }
            }
        }){ }
    }

    /**
     * Counts Wi-Fi, cellular, Ethernet and Bluetooth transports as online. No active network or no
     * capabilities gives false, and any exception while asking gives true.
     */
    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean {
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(network)
            return if (actNw != null) {
                when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> return true
                    else -> false
                }
            } else {
                false
            }
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * Only one of these launchers is registered, chosen by the same Android 13 check that
     * dialogForFilePicker uses, so each API level touches only the launcher it initialized.
     */
    lateinit var pickVisualMediaLauncher : ActivityResultLauncher<PickVisualMediaRequest>
    lateinit var startActivityForResultLauncher: ActivityResultLauncher<Intent>
    private fun registerForActivity() {
        // On Android 13 and later, the system photo picker returns the chosen URI, or null when
        // the user backs out, in which case nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickVisualMediaLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { result ->
                if (result != null) {
                    showVideoDetailsDialog(result)
                }
            }
        }else {
            // On older versions, one plain result launcher serves both picker intents. On
            // RESULT_OK the returned intent and its data URI are required; other results are
            // ignored.
            startActivityForResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val resultIntent = result.data!!
                    val resultUri = resultIntent.data!!
                    showVideoDetailsDialog(resultUri)
                }
            }
        }
    }

    /**
     * Shows a preview dialog for the picked video, and Continue routes it using the request code
     * saved when the picker was launched.
     */
    private fun showVideoDetailsDialog(result: Uri) {
        // Declared before the builder so the click lambdas can dismiss the dialog. builder.show()
        // assigns it before any click can happen.
        var alertDialog: AlertDialog? = null

        val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
        val view = this.layoutInflater.inflate(R.layout.video_file_details_dia, null)
        val playButton = view.findViewById<ImageView>(R.id.play_button_your_video)
        val videoView = view.findViewById<UniversalVideoView>(R.id.video_view_your_video)
        val mediaController = view.findViewById<UniversalMediaController>(R.id.media_controller_your_video)
        val videoImg = view.findViewById<ImageView>(R.id.video_thumbnail_your_video)
        val closeDiaImg = view.findViewById<ImageView>(R.id.close_dialog_img)

        playButton.setOnClickListener {

            // The video is prepared only when Play is tapped; until then the dialog shows the
            // thumbnail and the play button.
            videoView.setVideoPath(result.toString())
            videoView.visibility = View.VISIBLE
            mediaController.setTitle("Video")
            mediaController.visibility = View.VISIBLE
            // Custom error and loading views for the controller. A failure while setting them up
            // is ignored, and playback still starts.
            try{
                val eView = this.layoutInflater.inflate(R.layout.error_view, null)
                val eMsg = eView.findViewById<TextView>(R.id.error_msg)
                eMsg.text = "Not support to play right now\nBut you can click on Continue."
                mediaController.setOnErrorView(eView)
                val progressBar = ProgressBar(this)
                progressBar.indeterminateDrawable = Circle()
                mediaController.setOnLoadingView(progressBar)
            }catch (_:Exception){}

            playButton.visibility = View.GONE
            videoView.setMediaController(mediaController)
            videoView.start()

            videoImg.visibility = View.GONE


        }

        // When playback ends, the dialog returns to its thumbnail state so the video can be played
        // again.
        videoView.setOnCompletionListener {
            mediaController.visibility = View.GONE
            videoView.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            videoImg.visibility = View.VISIBLE
        }

        // Close and Continue both pause a running video before dismissing. The dialog is not
        // cancelable, so these two are its only exits.
        closeDiaImg.setOnClickListener {
            if (videoView.isPlaying) videoView.pause()
            alertDialog?.dismiss()
        }

        val continueButton = view.findViewById<Button>(R.id.continue_btn)
        continueButton.setOnClickListener {
            if (videoView.isPlaying) videoView.pause()
            try {
                alertDialog?.dismiss()
            } catch (e: Exception) {
            }

            if (pickerRequestCode == 103) {
                this.goToNextActivityAfterAdver(result)
            }else{
                this.goToNextActivityAfterAdver(result)
            }

        }
        builder.setView(view)
        builder.setCancelable(false)
        alertDialog = builder.show()
    }

    /**
     * Maps pickerRequestCode to the target screen. Codes 100, 101 and 102 go to
     * VideoConverterActivity with format_type video, audio and compress; 103 goes to
     * AddWatermarkActivity with video. A null URI, a null code or any other code starts nothing.
     */
    private fun goToNextActivityAfterAdver(result : Uri?){
        val requestCode = pickerRequestCode
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (requestCode != null) {
                if(requestCode == 100){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        // From Android 10 on, no file path is resolved. video_path carries the
                        // literal text "null", not a missing extra, alongside the content URI.
                        intent.putExtra("video_path","null")
                        intent.putExtra("format_type","video")
                        startActivity(intent)
                    }
                }
                if(requestCode == 101){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        intent.putExtra("video_path","null")
                        intent.putExtra("format_type","audio")
                        startActivity(intent)
                    }
                }
                if(requestCode == 102){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        intent.putExtra("video_path","null")
                        intent.putExtra("format_type","compress")
                        startActivity(intent)
                    }
                }
                if(requestCode == 103){
                    if (result != null) {
                        val intent = Intent(this,AddWatermarkActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        intent.putExtra("video_path","null")
                        intent.putExtra("format_type","video")
                        startActivity(intent)
                    }
                }
            }
        }else{
            // Before Android 10, the file path is also resolved from the URI; if that throws, a
            // toast is shown and no screen starts. For example, code 101 on Android 9 starts
            // VideoConverterActivity with format_type audio and the resolved path.
            if (requestCode != null) {
                if(requestCode == 100){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        try {
                            val path = Utilities.getRealPathFromURI(this, result)
                            intent.putExtra("video_path", path)
                        }catch (e: java.lang.Exception){
                            Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                            return
                        }
                        intent.putExtra("format_type","video")
                        startActivity(intent)
                    }
                }

                if(requestCode == 101){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        try {
                            val path = Utilities.getRealPathFromURI(this, result)
                            intent.putExtra("video_path", path)
                        }catch (e: java.lang.Exception){
                            Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                            return
                        }
                        intent.putExtra("format_type","audio")
                        startActivity(intent)
                    }
                }

                if(requestCode == 102){
                    if (result != null) {
                        val intent = Intent(this,VideoConverterActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        try {
                            val path = Utilities.getRealPathFromURI(this, result)
                            intent.putExtra("video_path", path)
                        }catch (e: java.lang.Exception){
                            Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                            return
                        }
                        intent.putExtra("format_type","compress")
                        startActivity(intent)
                    }
                }

                if(requestCode == 103){
                    if (result != null) {
                        val intent = Intent(this,AddWatermarkActivity::class.java)
                        intent.putExtra("video_uri",result.toString())
                        try {
                            val path = Utilities.getRealPathFromURI(this, result)
                            intent.putExtra("video_path", path)
                        }catch (e: java.lang.Exception){
                            Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                            return
                        }

                        intent.putExtra("format_type","video")
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Storage permission gate. Android 13 and later pass with no check, Android 10 to 12 need
     * READ_EXTERNAL_STORAGE, and older versions also need WRITE_EXTERNAL_STORAGE. When it passes,
     * openPicker chooses between the picker dialog and the converted media list.
     */
    private fun goToNextActivity(requestCode: Int, openPicker: Boolean){
        if (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                true
            }else{
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                }else{
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                }
            }){
            if(openPicker) dialogForFilePicker(requestCode)
            else{
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    startActivity(Intent(this, ConvertedMediaActivity::class.java))
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        startActivity(Intent(this, ConvertedMediaActivity::class.java))
                    }else{
                        startActivity(Intent(this, ConvertedMediaActivity::class.java))
                    }
                }
            }
        }else{
            // When permission is missing, an explanation dialog offers Grant, which asks through
            // the Permissions helper and, on success, runs the same action as the granted branch.
            // Cancel just closes the dialog.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                val view = this.layoutInflater.inflate(R.layout.permission_dia, null)
                val description = view.findViewById<TextView>(R.id.permission_desc)
                // On Android 10 and later, the layout's description is replaced with the text for
                // that case; the older branch keeps the layout's own text.
                description.text = this.resources.getString(R.string.permission_required_desc_for_R)
                builder.setView(view)
                builder.setCancelable(false)
                builder.setPositiveButton("Grant") { _, _ ->
                    Permissions.check(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),null,null, object : PermissionHandler() {
                        override fun onGranted() {
                            if (openPicker) dialogForFilePicker(requestCode)
                            else startActivity(Intent(this@MainActivity, ConvertedMediaActivity::class.java))
                        }
                    })
                }
                builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                builder.show()
            }else{
                // Below Android 10, read and write storage are requested together.
                val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                val view = this.layoutInflater.inflate(R.layout.permission_dia, null)
                builder.setView(view)
                builder.setCancelable(false)
                builder.setPositiveButton("Grant") { _, _ ->
                    Permissions.check(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),null,null, object : PermissionHandler() {
                        override fun onGranted() {
                            if (openPicker) dialogForFilePicker(requestCode)
                            else startActivity(Intent(this@MainActivity, ConvertedMediaActivity::class.java))
                        }
                    })
                }
                builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                builder.show()
            }
        }
    }

    /**
     * Offers the ways to pick a video. Every option stores the request code and raises
     * Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT before launching; onResume clears the flag when
     * the user comes back.
     */
    private fun dialogForFilePicker(requestCode: Int){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
            val view = this.layoutInflater.inflate(R.layout.options_for_file_picker, null)

            // Android 13 and later have a single choice, the video-only photo picker, so the first
            // option is hidden.
            view.findViewById<Button>(R.id.option_one).visibility = View.GONE

            val option2Btn = view.findViewById<Button>(R.id.option_two)
            option2Btn.setOnClickListener {
                pickerRequestCode = requestCode
                Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
                pickVisualMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                alertDialog?.dismiss()
            }
            builder.setView(view)
            builder.setCancelable(false)
            builder.setPositiveButton(resources.getText(R.string.cancel_label)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            alertDialog = builder.show()
        }else{
                var alertDialog: AlertDialog? = null
                val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                val view = this.layoutInflater.inflate(R.layout.options_for_file_picker, null)
                val option1Btn = view.findViewById<Button>(R.id.option_one)
                option1Btn.setOnClickListener {

                    // Option one picks from the MediaStore video collection with ACTION_PICK.
                    val gallery = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                    gallery.type = "video/*"
                    pickerRequestCode = requestCode
                    Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
                    startActivityForResultLauncher.launch(gallery)

                    alertDialog?.dismiss()
                }

                val option2Btn = view.findViewById<Button>(R.id.option_two)
                option2Btn.setOnClickListener {

                    val gallery = Intent()
                    gallery.type = "video/*"
                    gallery.action = Intent.ACTION_OPEN_DOCUMENT
                    pickerRequestCode = requestCode
                    Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
                    startActivityForResultLauncher.launch(gallery)

                    alertDialog?.dismiss()
                }
                builder.setView(view)
                builder.setCancelable(false)
                builder.setPositiveButton(resources.getText(R.string.cancel_label)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                alertDialog = builder.show()
            }

        }

    /**
     * Starts the chosen tool for a shared URI on Android 10 and later. The type string selects the
     * screen and format_type as in goToNextActivityAfterAdver, unknown types start nothing, and
     * video_path is the literal "null".
     */
    private fun gotoVideoConverterFromDialogForAboveOrEqualQ(uriString : String, type: String){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if(type == "video"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                intent.putExtra("video_path","null")
                intent.putExtra("format_type","video")
                startActivity(intent)
            }

            if(type == "audio"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                intent.putExtra("video_path","null")
                intent.putExtra("format_type","audio")
                startActivity(intent)
            }

            if(type == "compress"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                intent.putExtra("video_path","null")
                intent.putExtra("format_type","compress")
                startActivity(intent)
            }

            if(type == "watermark_video"){
                val intent = Intent(this,AddWatermarkActivity::class.java)
                intent.putExtra("video_uri",uriString)
                intent.putExtra("video_path","null")
                intent.putExtra("format_type","video")
                startActivity(intent)
            }

        }else{
            // Android 10 to 12 need READ_EXTERNAL_STORAGE here; Android 13 and later skip the
            // check above.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

                if(type == "video"){
                    val intent = Intent(this,VideoConverterActivity::class.java)
                    intent.putExtra("video_uri",uriString)
                    intent.putExtra("video_path","null")
                    intent.putExtra("format_type","video")
                    startActivity(intent)
                }
                if(type == "audio"){
                    val intent = Intent(this,VideoConverterActivity::class.java)
                    intent.putExtra("video_uri",uriString)
                    intent.putExtra("video_path","null")
                    intent.putExtra("format_type","audio")
                    startActivity(intent)
                }

                if(type == "compress"){
                    val intent = Intent(this,VideoConverterActivity::class.java)
                    intent.putExtra("video_uri",uriString)
                    intent.putExtra("video_path","null")
                    intent.putExtra("format_type","compress")
                    startActivity(intent)
                }

                if(type == "watermark_video"){
                    val intent = Intent(this,AddWatermarkActivity::class.java)
                    intent.putExtra("video_uri",uriString)
                    intent.putExtra("video_path","null")
                    intent.putExtra("format_type","video")
                    startActivity(intent)
                }

            }else{
                val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                val view = this.layoutInflater.inflate(R.layout.permission_dia, null)
                val description = view.findViewById<TextView>(R.id.permission_desc)
                description.text = this.resources.getString(R.string.permission_required_desc_for_R)
                builder.setView(view)
                builder.setCancelable(false)
                builder.setPositiveButton("Grant") { _, _ ->
                    Permissions.check(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),null,null, object : PermissionHandler() {
                        override fun onGranted() {
                            // After the grant, the method calls itself with the same arguments,
                            // which now pass the permission check and start the screen.
                            gotoVideoConverterFromDialogForAboveOrEqualQ(uriString, type)
                        }
                    })
                }
                builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                builder.show()
            }
        }
    }

    /**
     * Share path before Android 10. It needs read and write storage, parses the URI string back
     * and resolves a real file path for video_path. If resolution throws, a toast is shown and
     * nothing starts.
     */
    private fun gotoVideoConverterFromDialogForBelowQ(uriString: String, type: String){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            if(type == "video"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                try {
                    val path = Utilities.getRealPathFromURI(this, Uri.parse(uriString))
                    intent.putExtra("video_path", path)
                }catch (e:java.lang.Exception){
                    Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                    return
                }

                intent.putExtra("format_type","video")
                startActivity(intent)
            }
            if(type == "audio"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                try {
                    val path = Utilities.getRealPathFromURI(this, Uri.parse(uriString))
                    intent.putExtra("video_path", path)
                }catch (e:java.lang.Exception){
                    Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                    return
                }
                intent.putExtra("format_type","audio")
                startActivity(intent)
            }
            if(type == "compress"){
                val intent = Intent(this,VideoConverterActivity::class.java)
                intent.putExtra("video_uri",uriString)
                try {
                    val path = Utilities.getRealPathFromURI(this, Uri.parse(uriString))
                    intent.putExtra("video_path", path)
                }catch (e:java.lang.Exception){
                    Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                    return
                }
                intent.putExtra("format_type","compress")
                startActivity(intent)
            }

            if(type == "watermark_video"){
                val intent = Intent(this,AddWatermarkActivity::class.java)
                intent.putExtra("video_uri",uriString)
                try {
                    val path = Utilities.getRealPathFromURI(this, Uri.parse(uriString))
                    intent.putExtra("video_path", path)
                }catch (e:java.lang.Exception){
                    Toast.makeText(this, getString(R.string.error_on_getting_file_path),Toast.LENGTH_LONG).show()
                    return
                }
                intent.putExtra("format_type","video")
                startActivity(intent)
            }

        }else{
            val builder = AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
            val view = this.layoutInflater.inflate(R.layout.permission_dia, null)
            builder.setView(view)
            builder.setCancelable(false)

            builder.setPositiveButton("Grant") { _, _ ->
                Permissions.check(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),null,null, object : PermissionHandler() {
                    override fun onGranted() {
                        // Retries with the same arguments once both permissions are granted.
                        gotoVideoConverterFromDialogForBelowQ(uriString, type)
                    }
                })
            }
            builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                dialogInterface.dismiss()}
            builder.show()
        }
    }

    /**
     * Creates the notification channel on Android 8 and later and subscribes to two messaging
     * topics. Creating a channel that already exists with the same values has no effect, so this
     * can repeat on each launch. Subscription results and any exception are ignored.
     */
    private fun onNotificationService(){
        try{
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channelId = "VideoConverterNotifications"
                val channelName = "VideoConverterNotifications"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(channelId, channelName, importance)
                val notificationManager = getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }

            FirebaseMessaging.getInstance().subscribeToTopic("vid_converter_home").addOnCompleteListener { task ->
                if (task.isSuccessful) {
                }
            }

            FirebaseMessaging.getInstance().subscribeToTopic("quotes_home").addOnCompleteListener { task ->
                if (task.isSuccessful) {
                }
            }
        }catch (e:Exception){}
    }

    /**
     * Exit confirmation for premium users. It is not cancelable, so only EXIT, which finishes the
     * activity, or No closes it.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Exit App!")
        builder.setCancelable(false)
        builder.setMessage("Are you sure you want to exit?")
        builder.setPositiveButton("EXIT") { dialog, _ ->
            dialog.dismiss()
            finish()
        }

        builder.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Cleared on each return to this screen, including from a picker, so the flag raised for a
        // picker launch does not outlast the return.
        Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = false

        // onResume also runs after onCreate and on every return, so a purchase made on another
        // screen takes effect here without a restart. The banner, exit banner and custom ad are
        // hidden, and back presses switch to the exit confirmation.
        if(Utilities.JUST_PURCHASED_PREMIUM){
            adViewMainActivity.visibility = View.GONE
            exitAdView.visibility = View.GONE
            customAdLayout.visibility = View.GONE
            isPremium = true
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
    }

/**
 * Upsell dialog built from the custom_dia layout with a premium title and text. Later closes it;
 * the premium button closes it and opens GoPremiumActivity. It is not cancelable, so one of the
 * two buttons must be used.
 */
fun premiumDialog() {
    val dialogBuilder = AlertDialog.Builder(this)
    dialogBuilder.setCancelable(false)

    val layoutView = layoutInflater.inflate(R.layout.custom_dia, null, false)
    val titleTxt = layoutView.findViewById<TextView>(R.id.exit_app_label_txt)
    val descTxt = layoutView.findViewById<TextView>(R.id.story_saver_custom_ad_desc)
    val linearLayout = layoutView.findViewById<LinearLayout>(R.id.custom_dia_lin_la)

    linearLayout.visibility = View.VISIBLE

    val laterBtn = layoutView.findViewById<TextView>(R.id.later_dia_txt)
    val goToPremiumBtn = layoutView.findViewById<Button>(R.id.go_premium_dia_btn)

    // Set text
    titleTxt.text = "\uD83D\uDC8E Upgrade to Premium \uD83D\uDC8E"
    descTxt.text = "Remove Ads and Unlock Premium Features by Upgrading to Premium"

    // A lateinit local lets the click lambdas refer to the dialog before show() returns; clicks
    // can only arrive after it is assigned.
    lateinit var alertDialog: AlertDialog

    laterBtn.setOnClickListener {
        try {
            alertDialog.dismiss()
        } catch (_: Exception) {}
    }

    goToPremiumBtn.setOnClickListener {
        try {
            alertDialog.dismiss()
        } catch (_: Exception) {}

        startActivity(Intent(this@MainActivity, GoPremiumActivity::class.java))
    }

    dialogBuilder.setView(layoutView)
    alertDialog = dialogBuilder.show() // Show dialog
}

    /**
     * The listener is removed after the first snapshot, so later changes to games_info are
     * ignored until the activity is recreated.
     */
    private fun checkAndShowGame(){
        // The spinner stays up until the remote switch or the fetch result decides what the row
        // shows.
        gamesLoadingProgressBar.visibility = View.VISIBLE

        gamesDatabase = FirebaseDatabase.getInstance()
        gamesMyRef = gamesDatabase!!.getReference("games_info")
        gamesMyRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Guards the one-time setup. The snapshot's children are scanned for the four
                // known keys, and other keys are skipped.
                if(loadOnceGames) {
                    loadOnceGames = false
                    for (snapshot in dataSnapshot.children) {
                        val key = snapshot.key
                        if (key == "show_games") {
                            // show_games and chrome_tab must be stored as booleans; any other type
                            // makes the as Boolean cast throw.
                            showGames = snapshot.value as Boolean
                        }

                        if (key == "chrome_tab") {
                            gamesInChromeTab = snapshot.value as Boolean
                        }
                        if (key == "title"){
                            // gamesTitle and gamesBaseUrl are fields declared after this method.
                            // base_url serves both as the fetch URL and as the base handed to the
                            // adapter.
                            gamesTitle = snapshot.value.toString()
                        }
                        if (key == "base_url"){
                            gamesBaseUrl = snapshot.value.toString()
                        }
                    }
                    // When enabled, the list fetched from base_url fills the row. On any fetch or
                    // parse error, or when disabled, the title, list and spinner are all hidden.
                    if (showGames) {
                        fetchGames(this@MainActivity, gamesBaseUrl, object : GameResponseListenerMainAct {
                            override fun onResponse(games: List<Game>) {
                                this@MainActivity.games = games
                                // A new adapter is built for each successful response, and the
                                // title text is set only once data is there.
                                top7gamesrecyclerView.adapter = HorizontalGameAdapter(this@MainActivity, this@MainActivity, games, gamesInChromeTab, gamesBaseUrl)
                                gamesLoadingProgressBar.visibility = View.GONE
                                gamesTitleTextView.text = gamesTitle
                            }

                            override fun onError(error: String) {
                                gamesLoadingProgressBar.visibility = View.GONE
                                gamesTitleTextView.visibility = View.GONE
                                top7gamesrecyclerView.visibility = View.GONE
                            }
                        })
                    }else{
                        gamesLoadingProgressBar.visibility = View.GONE
                        gamesTitleTextView.visibility = View.GONE
                        top7gamesrecyclerView.visibility = View.GONE
                    }
                }
            }

            // A cancelled read only hides the spinner; the title and the empty list stay visible.
            override fun onCancelled(databaseError: DatabaseError) {
                gamesLoadingProgressBar.visibility = View.GONE
            }
        })

    }

    /**
     * Set from games_info before fetchGames is called, and empty until that read completes.
     */
    var gamesTitle = ""
    var gamesBaseUrl = ""

    /**
     * Opens baseUrl in a Custom Tab with separate toolbar color parameters for the default and
     * dark schemes. It launches from this activity, not from the activity argument.
     */
    private fun openCustomTab(activity: Activity, baseUrl: String) {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(R.color.dark_theme_color)
                    .build()
            )
            .setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(android.R.attr.colorPrimaryDark)
                    .build()
            )
            .build()

        customTabsIntent.launchUrl(this, Uri.parse(baseUrl))
    }

/**
 * Reads custom_ad once, on the free-user path only. If show_custom_ad is true, the banner is
 * hidden and the card gets the logo, title, description and a button that opens the landing URL.
 * Otherwise the card is hidden and the banner loads. A cancelled read changes nothing.
 */
private fun showAd() {
    database = FirebaseDatabase.getInstance()
    myRef = database!!.getReference("custom_ad")
    myRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            if(loadOnce) {
                loadOnce = false
                for (snapshot in dataSnapshot.children) {
                    val key = snapshot.key
                    if (key == "show_custom_ad") {
                        // show_custom_ad must be stored as a boolean. The other keys are read with
                        // toString, so numbers or other values become their text form.
                        showCustomAd = snapshot.value as Boolean
                    }
                    if (key == "ad_logo") {
                        imgLink = snapshot.value.toString()
                    }
                    if (key == "ad_title") {
                        title = snapshot.value.toString()
                    }
                    if (key == "ad_desc") {
                        desc = snapshot.value.toString()
                    }
                    if (key == "ad_btn_txt") {
                        btnTxt = snapshot.value.toString()
                    }
                    if (key == "ad_landing_url") {
                        landingUrl = snapshot.value.toString()
                    }
                }
                if (showCustomAd) {
                    adViewMainActivity.visibility = View.GONE
                    customAdLayout.visibility = View.VISIBLE
                    Glide.with(this@MainActivity)
                        .load(imgLink)
                        .into(customAdImageView)

                    customAdTitle.text = title
                    customAdDesc.text = desc
                    customAdBtn.text = btnTxt
                    customAdBtn.setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)))
                    }
                } else {
                    customAdLayout.visibility = View.GONE
                    adViewMainActivity.visibility = View.VISIBLE
                    val adRequest = AdRequest.Builder().build()
                    adViewMainActivity.loadAd(adRequest)

                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    })
}

/**
 * Reads quotes once. If show_quotes is true, it shows one entry picked at random from quotes_list;
 * otherwise the card is hidden.
 */
private fun showQuoteFunc() {
    quotesDatabase = FirebaseDatabase.getInstance()
    quotesDatabaseRef = quotesDatabase!!.getReference("quotes")
    quotesDatabaseRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if(loadQuotesOnce) {
                loadQuotesOnce = false

                for (snapshot in dataSnapshot.children) {
                    val key = snapshot.key
                    if (key == "show_quotes") {
                        showQuotes = snapshot.value as Boolean
                    }
                    if (key == "quotes_list") {
                        // The database returns a stored array as a list whose object entries are
                        // maps. The cast takes that shape as given.
                        quotesList = snapshot.value as ArrayList<Map<String, String>>?
                    }
                }
                // With show_quotes true, quotes_list must be present and non-empty: !! throws on
                // null, and random() throws on an empty list.
                if (showQuotes) {
                    val randomMap = quotesList!!.random()
                    quotesCardView.visibility = View.VISIBLE
                    // The quote is wrapped in double quotes, and the copy button copies the text
                    // as shown. For example, a stored quote Keep going is copied as "Keep going",
                    // with the marks.
                    mainQuotesTextView.text = "\"" + randomMap["quote"] + "\""
                    quotesAuthorTextView.text = randomMap["author"]

                    copyImageView.setOnClickListener {
                        val clipboard = applicationContext.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", mainQuotesTextView.text)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this@MainActivity,"Quote Copied", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    quotesCardView.visibility = View.GONE
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    })
}


    /**
     * Reads small_ad once, on the free-user path only: show_ad, img_link, title and link. When
     * shown, the whole row opens the link. An exception while setting up the read hides the row.
     */
    private fun showSmallAdFunc() {
        try {
            smallAdDatabase = FirebaseDatabase.getInstance()
            smallAdMyRef = smallAdDatabase!!.getReference("small_ad")
            smallAdMyRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if(smallAdLoadOnce) {
                        smallAdLoadOnce = false
                        for (snapshot in dataSnapshot.children) {
                            val key = snapshot.key
                            if (key == "show_ad") {
                                showSmallAd = snapshot.value as Boolean
                            }
                            if (key == "img_link") {
                                smallAdImgLink = snapshot.value.toString()
                            }
                            if (key == "title") {
                                smallAdTitle = snapshot.value.toString()
                            }
                            if (key == "link") {
                                smallAdLandingUrl = snapshot.value.toString()
                            }
                        }
                        if (showSmallAd) {
                            smallAdLinearLayout.visibility = View.VISIBLE
                            Glide.with(this@MainActivity)
                                .load(smallAdImgLink)
                                .into(smallAdImageView)
                            smallAdTextView.text = smallAdTitle
                            smallAdLinearLayout.setOnClickListener {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(smallAdLandingUrl)))
                            }
                        } else {
                            smallAdLinearLayout.visibility = View.GONE
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }catch (e: Exception){
            // The hide is itself guarded, so a failure in this fallback does not leave the method.
            try {
                smallAdLinearLayout.visibility = View.GONE
            }catch (e: Exception){}
        }
    }

    /**
     * State for showPageAd, like the other remote reads: a load-once guard, the database handle
     * and the show_ad_page reference.
     */
    var showPageAdloadOnce = true
    var showPageAdDatabase: FirebaseDatabase? = null
    var showPageAdMyRef: DatabaseReference? = null
    /**
     * Reads show_ad_page once and copies each known key into both this activity and Utilities.
     * Flags are cast with as Boolean and texts with as String. An exception while setting up the
     * read is ignored, and a cancelled read changes nothing.
     */
    private fun showPageAd() {
        try {
            showPageAdDatabase = FirebaseDatabase.getInstance()
            showPageAdMyRef = showPageAdDatabase!!.getReference("show_ad_page")
            showPageAdMyRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (showPageAdloadOnce) {
                        showPageAdloadOnce = false
                        for (snapshot in dataSnapshot.children) {
                            val key = snapshot.key
                            if (key == "show_rewarded_ad") {
                                showRewardedAd = snapshot.value as Boolean
                                Utilities.showRewardedAd = showRewardedAd
                            }

                            if (key == "show_ad_dialog") {
                                showAdDialog = snapshot.value as Boolean
                                Utilities.showAdDialog = showAdDialog
                            }
                            if (key == "ad_dialog_btn_text") {
                                adDialogBtnTxt = snapshot.value as String
                                Utilities.adDialogBtnTxt = adDialogBtnTxt
                            }
                            if (key == "ad_dialog_desc") {
                                adDialogDesc = snapshot.value as String
                                Utilities.adDialogDesc = adDialogDesc
                            }
                            if (key == "ad_dialog_landing_url") {
                                adDialogLandingUrl = snapshot.value as String
                                Utilities.adDialogLandingUrl = adDialogLandingUrl
                            }
                            if (key == "ad_dialog_main_logo") {
                                adDialogMainLogo = snapshot.value as String
                                Utilities.adDialogMainLogo = adDialogMainLogo
                            }
                            if (key == "ad_dialog_title") {
                                adDialogTitle = snapshot.value as String
                                Utilities.adDialogTitle = adDialogTitle
                            }
                        }

                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }catch (_:Exception){}
    }

    /**
     * Like isNetworkAvailable, but Bluetooth does not count and exceptions are not caught. No
     * active network or no capabilities gives false.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * True while the stored expiry is in the future. With 1,000,000 stored and the clock at
     * 900,000 it returns true; at 1,000,001 it returns false. A missing key reads as 0, which is
     * never ahead of the clock.
     */
    private fun isAdRemovalActive(): Boolean {
        return sharedPreferences.getLong(adRemovalKey, 0) > System.currentTimeMillis()
    }
}

/*
 * Lets the user stamp a chosen image onto the video whose URI arrives in the launching intent.
 * Five toggles set the position, and two seekbars set the opacity and a height factor. Each press
 * of preview or add rebuilds the shared FFmpeg filter string watermarkPositionCmd from those
 * controls; preview runs a five-second FFmpegKit job into the app's external files folder and
 * opens the player. The full run needs a subscription or lifetime purchase, an unexpired stored
 * ad-removal time, or a watched rewarded ad, and then asks for a file name before generateQuery
 * runs. From Android Q it hands the work to VideoConvertService and follows it through local
 * broadcasts that drive a progress dialog; below Q it runs FFmpeg in ProgressConvertVideo and
 * writes under external storage. registerForActivity must run in onCreate before either picker
 * launcher is used.
 */
package sj.videoconverter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.Statistics
import com.bumptech.glide.Glide
import com.daimajia.numberprogressbar.NumberProgressBar
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

import me.valnolio.customtogglebutton.CustomToggleButton

import sj.videoconverter.services.VideoConvertService
import sj.videoconverter.universalvideoview.UniversalMediaController
import sj.videoconverter.universalvideoview.UniversalVideoView
import sj.videoconverter.utils.GetSeconds
import sj.videoconverter.utils.Utilities
import sj.videosplitter.customasynctask.CoroutinesAsyncTask

class AddWatermarkActivity : AppCompatActivity() {
    /**
     * The lateinit view fields are bound in onCreate, so reading them from code that runs before
     * those findViewById calls throws UninitializedPropertyAccessException.
     */
    lateinit var playButton: ImageView
    lateinit var videoView: UniversalVideoView
    lateinit var mediaController: UniversalMediaController
    lateinit var videoThumbnail: ImageView
    lateinit var fileName: TextView
    lateinit var fileNameLayoutCard: CardView
    lateinit var selectWatermarkImgBtn: Button
    lateinit var watermarkImage: ImageView
    lateinit var selectTransparencySeekbar: SeekBar
    lateinit var transparencyImgView: ImageView
    lateinit var radioTopLeft: CustomToggleButton
    lateinit var radioTopRight: CustomToggleButton
    lateinit var radioCenter: CustomToggleButton
    lateinit var radioBottomLeft: CustomToggleButton
    lateinit var radioBottomRight: CustomToggleButton
    lateinit var addWatermarkButton: Button
    /**
     * Only one of these two launchers is ever assigned, chosen by the TIRAMISU check in
     * registerForActivity; the other stays uninitialised for the life of the activity.
     */
    lateinit var startActivityForResultLauncher: ActivityResultLauncher<Intent>
    lateinit var pickVisualMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * These progress and dialog fields are filled by showNumberProgressDialog and read by
     * WatermarkBroadcastReceiver; ProgressConvertVideo declares its own fields with the same
     * names, so its updates never reach these.
     */
    var simpleProgressBar: LinearLayout? = null
    var numberProgressBar: NumberProgressBar? = null
    var timeNumberProgress: TextView? = null
    var builder: AlertDialog.Builder? = null
    var alertDialog: AlertDialog? = null
    var progressDialog: View? = null
    /**
     * Registered only on Q and later, where the service path is used; onDestroy unregisters it
     * only when it is non-null.
     */
    var receiver: WatermarkBroadcastReceiver? = null
    /**
     * Null until the picker returns an image; both the preview and the full run refuse to start
     * while it is null.
     */
    var watermarkImageUri: Uri? = null
    lateinit var selectFormatSpinner: Spinner
    /**
     * Replaced by the trimmed name from the save dialog; generateQuery uses it as the output
     * file's base name below Q and passes it to the service from Q on.
     */
    var outputFileName: String? = ""
    /**
     * Recreated in generateQuery on each run and released either there (below Q) or in
     * startConversionService.
     */
    lateinit var mediaData: MediaMetadataRetriever
    /**
     * Opacity factor in 0..1, written into colorchannelmixer's aa value; seekbar progress 45 gives
     * 0.45, and the starting 1f matches the seekbar's initial progress of 100.
     */
    var transparencyValue: Float = 1f
    /**
     * Height factor placed in the h=ih*... term of scale2ref; seekbar progress 25 gives 0.25, and
     * 0.1 matches the initial progress of 10.
     */
    var watermarkSize: Float = 0.1f
    lateinit var watermarkSizeSeekbar: SeekBar
    lateinit var previewVideoButton: Button
    lateinit var watermarkVideoPath: String
    /**
     * Set by the receiver when a broadcast carries enable_simple_progress.
     */
    var enableSimpleProgressBar = false
    /**
     * True from the first internal broadcast until one carrying result_value 0 or 1; while true,
     * preview and the full run show the "already running" dialog instead of starting.
     */
    var isConversionServiceRunning = false
    /**
     * handlePickerResult only acts when this is 105, so every launch sets it first.
     */
    var pickerRequestCode: Int? = null

    /**
     * Built once at construction from the initial 0.1 and 1 values, so it does not follow later
     * seekbar changes by itself; preview and startAddingWatermarkVideo rebuild it. Input 1 (the
     * image) is scaled with input 0 (the video) as reference, converted to ARGB so
     * colorchannelmixer can scale its alpha, then overlaid; this default puts it 5 pixels in from
     * the bottom-right corner.
     */
    var watermarkPositionCmd =
        "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=main_w-overlay_w-5:main_h-overlay_h-5"

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Preferences key holding an ad-removal expiry as epoch milliseconds, read by
     * isAdRemovalActive.
     */
    private val adRemovalKey = "ad_removal_key"
    /**
     * Decides whether the add button skips the ad-or-premium dialog; false until the asynchronous
     * customer info callback or onResume sets it.
     */
    var isPremium = false
    /**
     * Holds the loaded rewarded ad; cleared when loading or showing fails.
     */
    private var mRewardedAd: RewardedAd? = null
    /**
     * Reset on each ad load and set by the reward listener; the ad's dismiss callback only starts
     * the run when it is true, so closing the ad before the reward starts nothing.
     */
    private var earnedReward = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_watermark)

        // Must be assigned before the purchase callback or the add button calls isAdRemovalActive,
        // which reads it.
        sharedPreferences = getSharedPreferences("ad_pref", Context.MODE_PRIVATE)

        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        } catch (e: Exception) {
        }

        // Relative folder name appended both to getExternalFilesDir(null) for previews and to the
        // external storage root for below-Q output.
        watermarkVideoPath = Utilities.WATERMARK_VIDEO_PATH

        // Clears previews left from earlier visits; deleteDir removes the folder and its contents,
        // and any failure is ignored.
        try {
            if (File(getExternalFilesDir(null).toString() + watermarkVideoPath).exists()) {
                deleteDir(File(getExternalFilesDir(null).toString() + watermarkVideoPath))
            }
        } catch (ignored: Exception) {

        }

        // Only the Q and later path uses VideoConvertService, so the progress receiver is
        // registered only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            receiver = WatermarkBroadcastReceiver()
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver!!, IntentFilter("VIDEO_CON_INTERNAL_BROADCAST"))

        }

        // registerForActivityResult has to be called before the activity is started, so the
        // launchers are registered here and not in the click handler.
        registerForActivity()
        // The result arrives asynchronously; a tap on add before it does sees isPremium false
        // unless a stored ad-removal expiry is still ahead.
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
            }

            override fun onReceived(customerInfo: CustomerInfo) {

                var adRemovalActive = false
                val activeProductIdentifiers: Set<String> = customerInfo.allPurchasedProductIds

                // A product counts as the lifetime ad removal when its id contains this substring,
                // so ids with extra prefixes or suffixes also match.
                if (activeProductIdentifiers.isNotEmpty()) {
                    for (productId in activeProductIdentifiers) {
                        if (productId.contains("vid_con_life_time_pur_no_ad")) {
                            adRemovalActive = true
                        }
                    }
                }

                if (customerInfo.activeSubscriptions.isNotEmpty()) {
                    isPremium = true
                }

                // With neither a subscription nor the lifetime purchase, the app-open ad flag
                // follows the stored expiry: an unexpired one suppresses it.
                if (customerInfo.activeSubscriptions.isEmpty() && !adRemovalActive) {
                    if (isAdRemovalActive()) {
                        Utilities.SHOW_APP_OPEN_AD = false
                    } else {
                        Utilities.SHOW_APP_OPEN_AD = true
                    }
                    isPremium = false
                }

                // Any active subscription or the lifetime purchase grants premium, whichever
                // branch above ran.
                if (customerInfo.activeSubscriptions.isNotEmpty() || adRemovalActive) {
                    isPremium = true
                    return
                }
            }
        })

        addWatermarkButton = findViewById(R.id.add_watermark_button)
        fileName = findViewById(R.id.file_name_watermark)
        playButton = findViewById(R.id.play_button_watermark)
        videoView = findViewById(R.id.video_view_watermark)
        mediaController = findViewById(R.id.media_controller_watermark)
        videoThumbnail = findViewById(R.id.video_watermark_thumbnail)
        fileNameLayoutCard = findViewById(R.id.file_name_layout_card_watermark)
        selectWatermarkImgBtn = findViewById(R.id.select_watermark_img_btn)
        watermarkImage = findViewById(R.id.watermark_img)
        selectFormatSpinner = findViewById(R.id.select_format_spinner_watermark)
        selectTransparencySeekbar = findViewById(R.id.transparency_range)
        watermarkSizeSeekbar = findViewById(R.id.watermark_size_range)
        // Both seekbars get their listeners only later in onCreate, so these initial values do not
        // trigger them; they match the starting field values and stay disabled until
        // handlePickerResult enables them.
        watermarkSizeSeekbar.progress = 10
        watermarkSizeSeekbar.isEnabled = false
        selectTransparencySeekbar.progress = 100
        selectTransparencySeekbar.isEnabled = false
        transparencyImgView = findViewById(R.id.transparency_image_view)
        previewVideoButton = findViewById(R.id.preview_video_button)
        radioTopLeft = findViewById(R.id.radio_top_left)
        radioTopRight = findViewById(R.id.radio_top_right)
        radioCenter = findViewById(R.id.radio_center)
        radioBottomLeft = findViewById(R.id.radio_bottom_left)
        radioBottomRight = findViewById(R.id.radio_bottom_right)

        // Glide draws the thumbnail from the same URI string the player uses.
        Glide.with(this).load(intent.getStringExtra("video_uri")).into(videoThumbnail)

        selectWatermarkImgBtn.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 105 is the only code handlePickerResult handles, so it must be set before
                // either picker launches. The picker used depends on the same SDK check as
                // registerForActivity, so only the launcher initialised there is touched.
                pickerRequestCode = 105
                Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
                pickVisualMediaLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
            } else {
                // Below Android 13 the document picker is used, limited to image MIME types; its
                // result comes back through startActivityForResultLauncher.
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                pickerRequestCode = 105
                Utilities.IS_REGISTER_FOR_ACTIVITY_RESULT = true
                startActivityForResultLauncher.launch(intent)
            }
        }

        // Swaps the thumbnail for the player and starts playback of the original URI; the
        // completion listener below swaps them back.
        playButton.setOnClickListener {
            videoView.setVideoPath(intent.getStringExtra("video_uri"))
            videoView.visibility = View.VISIBLE
            mediaController.setTitle("Video")
            mediaController.visibility = View.VISIBLE
            // Error and loading views for the controller are optional extras; if inflating them
            // fails, playback still starts.
            try {
                val errorView =
                    layoutInflater.inflate(R.layout.error_view, null)
                if (intent?.getStringExtra("format_type") == "compress") {
                    errorView.findViewById<TextView>(R.id.error_msg).text =
                        "Not support to play right now\nBut you can try to add watermark on video"
                    mediaController.setOnErrorView(errorView)
                } else {
                    errorView.findViewById<TextView>(R.id.error_msg).text =
                        "Not support to play right now\nBut you can try to add watermark on video"
                    mediaController.setOnErrorView(errorView)
                }
                val progressBar = ProgressBar(this)
                progressBar.indeterminateDrawable = Circle()
                mediaController.setOnLoadingView(progressBar)
            } catch (ignored: Exception) {

            }
            playButton.visibility = View.GONE
            videoView.setMediaController(mediaController)
            videoView.start()
            videoThumbnail.visibility = View.GONE
        }

        try {
            // Shows a display name: for content URIs the provider's DISPLAY_NAME, otherwise, or
            // when that is missing, the text after the last slash of the path; a file URI with
            // path /storage/Movies/clip.mp4 gives clip.mp4. Any exception hides the name card.
            val uri = Uri.parse(intent.getStringExtra("video_uri"))
            var result: String? = null
            if (uri?.scheme == "content") {
                val cursor: Cursor? = contentResolver.query(
                    Uri.parse(intent.getStringExtra("video_uri")),
                    null,
                    null,
                    null,
                    null
                )
                try {
                    if (cursor != null) {
                        result = if (cursor.moveToFirst()) {
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        } else {
                            null
                        }
                    }
                } finally {
                    // If the query returns null this !! throws, and the outer catch hides the name
                    // card.
                    cursor!!.close()
                }
            }
            if (result == null) {
                result = uri?.path
                val cut = result?.lastIndexOf('/')
                // A path with no slash keeps the whole path; a null path leaves result null, since
                // the safe call skips both the substring and its argument.
                if (cut != -1) {
                    result = result?.substring(cut!! + 1)
                }
            }
            fileName.text = result
        } catch (e: Exception) {
            fileNameLayoutCard.visibility = View.GONE
        }

        // Returns the screen to the thumbnail and play button once playback ends.
        videoView.setOnCompletionListener {
            mediaController.visibility = View.GONE
            videoView.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            videoThumbnail.visibility = View.VISIBLE
        }

        // The five toggles act as one radio group: each click checks its own toggle and clears the
        // other four. If none is checked, the filter keeps whatever value watermarkPositionCmd
        // last held.
        radioTopLeft.setOnClickListener {
            radioTopLeft.isChecked = true
            radioTopRight.isChecked = false
            radioCenter.isChecked = false
            radioBottomLeft.isChecked = false
            radioBottomRight.isChecked = false
        }

        radioTopRight.setOnClickListener {
            radioTopLeft.isChecked = false
            radioTopRight.isChecked = true
            radioCenter.isChecked = false
            radioBottomLeft.isChecked = false
            radioBottomRight.isChecked = false
        }

        radioBottomLeft.setOnClickListener {
            radioTopLeft.isChecked = false
            radioTopRight.isChecked = false
            radioCenter.isChecked = false
            radioBottomLeft.isChecked = true
            radioBottomRight.isChecked = false
        }

        radioBottomRight.setOnClickListener {
            radioTopLeft.isChecked = false
            radioTopRight.isChecked = false
            radioCenter.isChecked = false
            radioBottomLeft.isChecked = false
            radioBottomRight.isChecked = true
        }

        radioCenter.setOnClickListener {
            radioTopLeft.isChecked = false
            radioTopRight.isChecked = false
            radioCenter.isChecked = true
            radioBottomLeft.isChecked = false
            radioBottomRight.isChecked = false
        }

        selectTransparencySeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0..100 becomes 0.0..1.0; 45 gives 0.45, applied both to the sample
                // image's alpha and to the value later put into the filter.
                val alpha = (progress.toDouble() / 100).toFloat()
                transparencyImgView.alpha = alpha
                transparencyValue = alpha
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        watermarkSizeSeekbar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 25 stores 0.25; nothing changes on screen until the filter is rebuilt
                // on the next preview or run.
                watermarkSize = (progress.toDouble() / 100).toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // Builds a five-second sample with the current settings and shows it in
        // VideoPlayerActivity.
        previewVideoButton.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
            }
            try {
                // Removes earlier samples so the preview folder only holds the one about to be
                // written.
                if (File(getExternalFilesDir(null).toString() + watermarkVideoPath).exists()) {
                    deleteDir(File(getExternalFilesDir(null).toString() + watermarkVideoPath))
                }
            } catch (ignored: Exception) {

            }

            // Each branch writes the full filter with the current size and opacity, and only the
            // overlay offsets differ. Top-left is 5:5. Top-right and bottom-right keep 5 pixels
            // from the right edge. Bottom-left keeps 5 pixels from the left and none from the
            // bottom. Center uses (W-w)/2:(H-h)/2.
            if (radioTopLeft.isChecked) {
                watermarkPositionCmd =
                    "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=5:5"
            }
            if (radioTopRight.isChecked) {
                watermarkPositionCmd =
                    "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=main_w-overlay_w-5:5"
            }
            if (radioCenter.isChecked) {
                watermarkPositionCmd =
                    "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=(W-w)/2:(H-h)/2"
            }
            if (radioBottomLeft.isChecked) {
                watermarkPositionCmd =
                    "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=5:main_h-overlay_h"
            }
            if (radioBottomRight.isChecked) {
                watermarkPositionCmd =
                    "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=main_w-overlay_w-5:main_h-overlay_h-5"
            }

            // Checked in this order: a picked image, then no service run in progress, and only
            // then FFmpeg.
            if (watermarkImageUri == null) {
                Toast.makeText(this, "Please select watermark image", Toast.LENGTH_SHORT)
                    .show()
            } else if (isConversionServiceRunning) {
                AlertDialog.Builder(this).setTitle("One Process Already Running")
                    .setMessage("Video process already running in background, please wait until finish the previous process.")
                    .setPositiveButton(
                        "OK"
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
            } else {
                // mkdirs recreates the folder deleteDir removed above.
                if (!File(getExternalFilesDir(null).toString() + watermarkVideoPath).exists()) {
                    File(getExternalFilesDir(null).toString() + watermarkVideoPath).mkdirs()
                }
                // The output is the preview folder plus "video", the current time in milliseconds,
                // a dot and the spinner's selected item as extension.
                val fileOutputPath =
                    "${getExternalFilesDir(null)}${watermarkVideoPath}video${System.currentTimeMillis()}.${selectFormatSpinner.selectedItem}"

                // Five-second sample of the watermarked video
                val command =
                    "-i ${
                        FFmpegKitConfig.getSafParameterForRead(
                            this,
                            Uri.parse(intent.getStringExtra("video_uri"))
                        )
                    } -i ${FFmpegKitConfig.getSafParameterForRead(this, watermarkImageUri)} -ss 00:00:00 -t 00:00:05 -filter_complex \"$watermarkPositionCmd\" -codec:a copy \"$fileOutputPath\""

                // The task shows a blocking dialog, runs FFmpeg off the main thread and opens the
                // player on success.
                PreviewVideoTask(this, intent, command, fileOutputPath, null, null).execute()
            }
        }

        // The stored ad-removal expiry is checked first, then isPremium; otherwise the user
        // chooses between a rewarded ad and the premium screen.
        addWatermarkButton.setOnClickListener {

            if (isAdRemovalActive()) {
                startAddingWatermarkVideo()
                return@setOnClickListener
            }

            if (isPremium) {
                startAddingWatermarkVideo()
                return@setOnClickListener

            } else {
                // Declared before the listeners so they can dismiss it; it is assigned from
                // builder.show() at the end of this branch.
                var premiumDialog: AlertDialog? = null
                val builder =
                    AlertDialog.Builder(
                        this,
                        androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert
                    )
                val premiumDialogView =
                    layoutInflater.inflate(R.layout.watch_ad_go_premium_dialog, null)
                val goPremiumButton =
                    premiumDialogView.findViewById<LinearLayout>(R.id.premium_dia_go_prem_layout)
                val watchAdButton =
                    premiumDialogView.findViewById<LinearLayout>(R.id.premium_dia_watch_ad_layout)
                val cancelButtonImg =
                    premiumDialogView.findViewById<ImageView>(R.id.premium_dia_cancel_img)
                builder.setView(premiumDialogView)
                builder.setCancelable(false)
                watchAdButton.setOnClickListener {
                    // Without a network that isNetworkAvailable accepts, no ad is requested and
                    // only a toast is shown.
                    if (isNetworkAvailable()) {
                        try {
                            premiumDialog!!.dismiss()
                        } catch (ignored: Exception) {

                        }

                        // A non-cancellable loading dialog covers the wait for the ad; both load
                        // callbacks dismiss it.
                        val loadingdialogBuilder = AlertDialog.Builder(this)
                        val dialogLayout = layoutInflater.inflate(R.layout.adloading_dialog, null, false)
                        loadingdialogBuilder.setView(dialogLayout)
                        loadingdialogBuilder.setCancelable(false)
                        val loadingDialog = loadingdialogBuilder.create()
                        loadingDialog.show()

                        val adRequest = AdRequest.Builder().build()

                        RewardedAd.load(
                            this,
                            resources.getString(R.string.rewarded_video_adUnit),
                            adRequest,
                            object : RewardedAdLoadCallback() {
                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    mRewardedAd = null
                                    loadingDialog.dismiss()
                                    Toast.makeText(
                                        this@AddWatermarkActivity,
                                        "Failed to load ad please connect to the internet",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                override fun onAdLoaded(rewardedAd: RewardedAd) {
                                    mRewardedAd = rewardedAd

                                    // Cleared here so a reward from an earlier ad cannot start a
                                    // run.
                                    earnedReward = false
                                    mRewardedAd!!.fullScreenContentCallback =
                                        object : FullScreenContentCallback() {
                                            // Dismissal after the reward callback starts the
                                            // save-name flow; dismissal without it does nothing.
                                            override fun onAdDismissedFullScreenContent() {
                                                if (earnedReward) {
                                                    startAddingWatermarkVideo()
                                                }
                                            }

                                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                                mRewardedAd = null
                                                // If showing fails, the app-open ad flag is restored
                                                // from AD_VALUE_APP_OPEN_AD when
                                                // SHOW_APP_OPEN_AD_INTERSTITIAL is set.
                                                if (Utilities.SHOW_APP_OPEN_AD_INTERSTITIAL) {
                                                    Utilities.SHOW_APP_OPEN_AD =
                                                        Utilities.AD_VALUE_APP_OPEN_AD
                                                }
                                                loadingDialog.dismiss()
                                                Toast.makeText(
                                                    this@AddWatermarkActivity,
                                                    "Failed to load reward ad",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    // Both flags are set before show, and the show-failure
                                    // callback above reverts SHOW_APP_OPEN_AD.
                                    Utilities.SHOW_APP_OPEN_AD_INTERSTITIAL = true
                                    Utilities.SHOW_APP_OPEN_AD = false
                                    loadingDialog.dismiss()
                                    mRewardedAd!!.show(this@AddWatermarkActivity) { rewardItem ->
                                        earnedReward = true
                                    }
                                }
                            })
                    } else {
                        Toast.makeText(
                            this@AddWatermarkActivity,
                            "Please connect to the internet",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }

                // Opens the purchase screen; onResume picks up a purchase through
                // JUST_PURCHASED_PREMIUM.
                goPremiumButton.setOnClickListener {
                    try {
                        premiumDialog!!.dismiss()
                    } catch (ignored: Exception) {

                    }
                    startActivity(Intent(this, GoPremiumActivity::class.java))
                }

                cancelButtonImg.setOnClickListener {
                    try {
                        premiumDialog!!.dismiss()
                    } catch (ignore: Exception) {

                    }
                }
                premiumDialog = builder.show()
            }
        }

    }

    companion object {
        /**
         * Rejects names containing path separators, tabs, newlines or characters reserved on common
         * file systems, such as "clip:1" or "a/b". An empty name returns true, so callers check
         * emptiness first. VideoConverterActivity's save dialog uses it too.
         */
        fun isValidSaveName(fileName: String): Boolean {
            // Scans each character and returns false at the first reserved one; "clip:1" stops at
            // index 4.
            for (i in fileName.indices) {
                if (fileName[i] == '/' || fileName[i] == '\t' || fileName[i] == '\n' || fileName[i] == '<' || fileName[i] == '>' || fileName[i] == ':' || fileName[i] == '"' || fileName[i] == '\\' || fileName[i] == '|' || fileName[i] == '?' || fileName[i] == '*') {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Registers exactly one launcher, using the same TIRAMISU check as the picker button; both
     * callbacks forward the picked Uri to handlePickerResult.
     */
    private fun registerForActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickVisualMediaLauncher =
                registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                    if (uri != null) {
                        handlePickerResult(uri)
                    }
                }
        } else {
            startActivityForResultLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        val data: Intent? = result.data
                        handlePickerResult(data!!.data!!)
                    }
                }
        }
    }

    /**
     * Receives the picked image Uri. A null Uri keeps the previous selection. Picking an image
     * enables both seekbars.
     */
    private fun handlePickerResult(result: Uri?) {
        // Any other request code is ignored; because the button sets 105 before every launch, each
        // successful pick lands here.
        when (pickerRequestCode) {

            105 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    if (result != null) {
                        watermarkImageUri = result
                        // Loaded into both views so the transparency preview can show the image at
                        // the seekbar's alpha.
                        Glide.with(this).load(watermarkImageUri).into(watermarkImage)
                        Glide.with(this).load(watermarkImageUri).into(transparencyImgView)
                        selectTransparencySeekbar.isEnabled = true
                        watermarkSizeSeekbar.isEnabled = true
                    }
                } else {
                    if (result != null) {
                        watermarkImageUri = result
                        Glide.with(this).load(watermarkImageUri).into(watermarkImage)
                        Glide.with(this).load(watermarkImageUri).into(transparencyImgView)
                        selectTransparencySeekbar.isEnabled = true
                        watermarkSizeSeekbar.isEnabled = true
                    }
                }

            }
        }

    }

    /**
     * Receives the service's local broadcasts: a result_value of 0 or 1 ends the run, and any
     * other value is a progress update for the activity-level dialog.
     */
    inner class WatermarkBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == "VIDEO_CON_INTERNAL_BROADCAST") {
                    // Set true on every matching broadcast and cleared below only for results 0 or
                    // 1, so progress updates keep it true.
                    isConversionServiceRunning = true
                    // A result value of 0 or 1 means the service has finished
                    if (intent.getIntExtra(
                            "result_value",
                            0
                        ) == 1 || intent.getIntExtra(
                            "result_value",
                            0
                        ) == 0
                    ) {
                        // A broadcast without result_value reads as 0 and so also counts as
                        // finished.
                        isConversionServiceRunning = false
                        alertDialog?.dismiss()
                        if (!isConversionServiceRunning) {
                            // The raw result is forwarded; showConversionCompleteDialog treats
                            // only 1 as success.
                            showConversionCompleteDialog(
                                intent.getIntExtra(
                                    "result_value",
                                    0
                                ),
                                intent.getStringExtra("uri_string"),
                                intent.getStringExtra("conversion_type")
                            )
                        }
                    } else {
                        // When enable_simple_progress is true the indeterminate bar replaces the
                        // numbered one; otherwise conversion_progress, default 0, sets the number
                        // bar. If showNumberProgressDialog has not run, the !! calls throw and the
                        // catch below drops the update.
                        if (intent.getBooleanExtra("enable_simple_progress", false)) {
                            enableSimpleProgressBar = true
                            simpleProgressBar!!.visibility = View.VISIBLE
                            numberProgressBar!!.visibility = View.GONE
                        } else {
                            simpleProgressBar!!.visibility = View.GONE
                            numberProgressBar!!.visibility = View.VISIBLE
                            numberProgressBar!!.progress =
                                intent.getIntExtra("conversion_progress", 0)
                        }
                    }
                }
            } catch (ignore: Exception) {

            }
        }
    }

    /**
     * Handles the service's final result: 1 shows the success dialog, and any other value
     * dismisses the progress dialog and shows a toast. For conversion type "video" on Q and later,
     * a Play button opens uriString in VideoPlayerActivity. Other types get a dialog with only the
     * title and OK.
     */
    fun showConversionCompleteDialog(
        result: Int?,
        uriString: String?,
        conversionType: String?
    ) {
        if (result == 1) {
            val builder = AlertDialog.Builder(this)
            if (conversionType == "video") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMessage("Watermark Added Successfully!!!!\n\nSaved Video Path:\nDCIM/Watermark Videos")
                    builder.setNegativeButton(
                        "Play Video"
                    ) { dialog, _ ->
                        val intent =
                            Intent(this, VideoPlayerActivity::class.java)
                        intent.putExtra("videopath", uriString)
                        this.startActivity(intent)
                        dialog.dismiss()
                        this.finish()
                    }
                } else {
                    builder.setMessage("Watermark Added Successfully!!!!")
                }
            }
            builder.setTitle("Done")
            builder.setCancelable(false)
            builder.setPositiveButton(
                "OK"
            ) { dialog, _ ->
                dialog.dismiss()
                this.finish()
            }
            try {
                // If show throws, the exception is dropped and the progress dialog is still
                // dismissed below.
                builder.show()
            } catch (ignored: Exception) {
            }

            alertDialog!!.dismiss()
        } else {
            alertDialog!!.dismiss()
            Toast.makeText(this, "Something went wrong or try another file name", Toast.LENGTH_SHORT)
                .show()
        }
        // Re-enables the button that generateQuery disabled.
        addWatermarkButton.isEnabled = true
    }

    /**
     * Disables the add button, then opens a MediaMetadataRetriever on the video URI as a
     * readability check; an unreadable source shows a toast and finishes the activity. From Q on,
     * a "video" format_type starts the service; below Q, it builds the FFmpeg command and runs
     * ProgressConvertVideo.
     */
    fun generateQuery() {
        addWatermarkButton.isEnabled = false
        try {
            // A new retriever each run, as a finished run has released the last one.
            mediaData = MediaMetadataRetriever()
            mediaData.setDataSource(this, Uri.parse(intent.getStringExtra("video_uri")))
        } catch (e: Exception) {
            Toast.makeText(this, "File is corrupted or doesn't exist", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val command: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Only "video" starts the service; any other format_type leaves through the return
            // below with nothing started.
            when (intent.getStringExtra("format_type")) {
                "video" -> {
                    // The positional arguments map to extras. "-1" fills the bitrate and
                    // compression-resolution slots. The three false flags turn off conversion,
                    // audio extraction and compression, and the two true flags set watermark_video
                    // and is_slow_process.
                    startConversionService(
                        outputFileName,
                        selectFormatSpinner.selectedItem.toString(),
                        "-1",
                        intent.getStringExtra("video_uri")!!,
                        watermarkImageUri.toString(),
                        false,
                        false,
                        false,
                        "-1",
                        true,
                        true
                    )
                    return
                }
            }
            return
        }

        // Prefers a plain file path from video_path; a missing extra makes the !! throw, and the
        // code falls back to FFmpegKit's SAF read parameter for video_uri.
        val path = try {
            File(intent.getStringExtra("video_path")!!).absolutePath
        } catch (ignored: Exception) {
            FFmpegKitConfig.getSafParameterForRead(
                this,
                Uri.parse(intent.getStringExtra("video_uri"))
            )
        }

        // Below Q the result goes to the external storage root plus watermarkVideoPath, and the
        // folder is created here when absent.
        if (!File(Environment.getExternalStorageDirectory().toString() + watermarkVideoPath).exists()) {
            File(Environment.getExternalStorageDirectory().toString() + watermarkVideoPath).mkdirs()
        }
        // With outputFileName "holiday" and spinner item "mp4", the path is the storage root, then
        // watermarkVideoPath, then holiday.mp4.
        val fileOutputPath =
            Environment.getExternalStorageDirectory()
                .toString() + watermarkVideoPath + outputFileName + "." + selectFormatSpinner.selectedItem

        // Any format_type other than "video" yields an empty command.
        command = when (intent.getStringExtra("format_type")) {

            "video" -> {
                "-i $path -i ${
                    FFmpegKitConfig.getSafParameterForRead(
                        this,
                        watermarkImageUri
                    )
                } -filter_complex \"${watermarkPositionCmd}\" -codec:a copy \"${fileOutputPath}\""
            }

            else -> ""
        }
        // The retriever is not used after the readability check, so it is released before the task
        // starts.
        mediaData.release()
        ProgressConvertVideo(this, intent, command, fileOutputPath, null, null).execute()
    }

    /**
     * Results are 0 for FFmpeg success and 1 otherwise, the reverse of the service's result_value,
     * where 1 means success.
     */
    inner class PreviewVideoTask(
        var context: Context,
        var intent: Intent,
        var command: String,
        var newFileName: String,
        var contentValues: ContentValues?,
        var uri: Uri?,
    ) : CoroutinesAsyncTask<Void, Int?, Int?>("preview_video_task") {

        /**
         * These dialog fields shadow the activity's own, so this task's dialog is separate from
         * the one the receiver controls.
         */
        var progressDialog: View? = null
        var builder: AlertDialog.Builder? = null
        var alertDialog: AlertDialog? = null
        var returnValue: Boolean = false

        override fun onPreExecute() {
            val inflater = LayoutInflater.from(this@AddWatermarkActivity)
            val viewGroup: ViewGroup = findViewById(android.R.id.content)
            progressDialog = inflater.inflate(R.layout.loding_progress_layout, viewGroup, false)
            builder =
                AlertDialog.Builder(this@AddWatermarkActivity)
            builder!!.setView(progressDialog)
            alertDialog = builder!!.create()
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        }

        override fun doInBackground(vararg params: Void): Int? {
            // IS_PREVIEW_VIDEO is set for the duration of the run and cleared in onPostExecute on
            // both outcomes.
            Utilities.IS_PREVIEW_VIDEO = true
            // FFmpegKit.execute blocks this background thread until FFmpeg exits.
            val session: FFmpegSession = FFmpegKit.execute(command)
            // Installing an empty global statistics callback replaces any callback left by
            // ProgressConvertVideo.
            FFmpegKitConfig.enableStatisticsCallback { }
            return if (!session.returnCode.isValueSuccess) {
                1
            } else {
                0
            }
        }

        override fun onPostExecute(result: Int?) {
            Utilities.IS_PREVIEW_VIDEO = false
            // On success the player opens the sample at newFileName, the path FFmpeg wrote.
            if (result == 0) {
                Utilities.IS_PREVIEW_VIDEO = false
                val intent = Intent(context, VideoPlayerActivity::class.java)
                intent.putExtra("videopath", newFileName)
                this.context.startActivity(intent)
                alertDialog!!.dismiss()
            } else {
                Utilities.IS_PREVIEW_VIDEO = false
                alertDialog!!.dismiss()
                Toast.makeText(
                    this@AddWatermarkActivity,
                    "Something went wrong or please try to add watermark",
                    Toast.LENGTH_SHORT
                ).show()
            }
            addWatermarkButton.isEnabled = true
        }
    }

    /**
     * Runs the full job below Q. It shows its own progress dialog, chooses a percentage or
     * elapsed-time display from the video length, runs FFmpeg synchronously, then shows the
     * result. generateQuery passes null contentValues and uri.
     */
    inner class ProgressConvertVideo(
        var context: Context,
        var intent: Intent,
        var command: String,
        var newFileName: String,
        var contentValues: ContentValues?,
        var uri: Uri?,
    ) : CoroutinesAsyncTask<Void, Int?, Int?>("progress_convert") {
        /**
         * Same-named fields as the activity's; this task's progress views live only here.
         */
        var simpleProgressBar: LinearLayout? = null
        var numberProgressBar: NumberProgressBar? = null
        var progressDialog: View? = null
        var timeNumberProgress: TextView? = null
        var builder: AlertDialog.Builder? = null
        var alertDialog: AlertDialog? = null
        var returnValue: Boolean = false
        var videoLength = 0L
        var enableSimpleProgressBar = false

        override fun onPreExecute() {
            val inflater = LayoutInflater.from(this@AddWatermarkActivity)
            val viewGroup: ViewGroup = findViewById(android.R.id.content)
            progressDialog = inflater.inflate(R.layout.number_progress_layout, viewGroup, false)

            numberProgressBar = progressDialog!!.findViewById(R.id.number_progress)
            simpleProgressBar = progressDialog!!.findViewById(R.id.simple_progress_bar)
            timeNumberProgress = progressDialog!!.findViewById(R.id.number_progress_time)
            val progressLabel = progressDialog!!.findViewById<TextView>(R.id.progress_label)
            builder =
                AlertDialog.Builder(this@AddWatermarkActivity)
            progressLabel.text = "Processing Video...."
            builder!!.setView(progressDialog)
            alertDialog = builder!!.create()
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()
        }

        override fun doInBackground(vararg params: Void): Int? {
            // Without a known video length only the elapsed time can be shown
            if (GetSeconds.getVideoLength(
                    this@AddWatermarkActivity,
                    intent.getStringExtra("video_uri")!!
                ) <= 0L
            ) {
                enableSimpleProgressBar = true
                runOnUiThread {
                    simpleProgressBar!!.visibility = View.VISIBLE
                    numberProgressBar!!.visibility = View.GONE
                    FFmpegKitConfig.enableStatisticsCallback { statistics ->
                        runOnUiThread {
                            try {
                                // Elapsed-time mode formats the statistics time as minutes and
                                // seconds; 83000 becomes 83 seconds and "01:23".
                                val time = statistics.time
                                timeNumberProgress!!.text =
                                    DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(time.toLong()))
                            } catch (e: Exception) {
                                timeNumberProgress!!.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            } else {
                runOnUiThread {
                    simpleProgressBar!!.visibility = View.GONE
                    numberProgressBar!!.visibility = View.VISIBLE
                }
                // The length is read a second time and kept for updateProgress.
                videoLength = GetSeconds.getVideoLength(
                    this@AddWatermarkActivity,
                    intent.getStringExtra("video_uri")!!
                )
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    runOnUiThread {
                        try {
                            // updateProgress is computed twice per update. 100 is never written.
                            // An empty result, when time is 0, throws in toInt and is ignored, so
                            // the bar keeps its last value.
                            if (updateProgress(statistics).toInt() != 100) {
                                numberProgressBar!!.progress =
                                    updateProgress(statistics).toInt()
                            }
                        } catch (ignored: Exception) {

                        }
                    }

                }
            }

            val session: FFmpegSession = FFmpegKit.execute(command)
            try {
                // The media scanner is asked to index the output path whatever the FFmpeg result;
                // failures are ignored.
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + File(newFileName).absolutePath)
                    )
                )
            } catch (e: Exception) {
            }
            // 0 means success here, as in PreviewVideoTask.
            return if (!session.returnCode.isValueSuccess) {
                1
            } else {
                0
            }
        }

        /**
         * Percentage is time × 100 / videoLength, rounded half-up, then integer-divided by 1000.
         * With time 30000 and videoLength 60: 3000000 / 60 = 50000, and 50000 / 1000 = 50. A time
         * of 0 or less, or any exception such as a videoLength of 0, returns the empty string.
         */
        private fun updateProgress(statistics: Statistics): String {
            var progress = ""
            try {
                val time = statistics.time.toInt()
                if (time > 0) {
                    progress = BigDecimal(time).multiply(BigDecimal(100))
                        .divide(BigDecimal(videoLength), 0, RoundingMode.HALF_UP)
                        .toString()
                    progress = (progress.toInt() / 1000).toString()
                    return progress
                }
            } catch (ignored: Exception) {

            }
            return progress
        }

        /**
         * On success a result dialog with OK, plus a Play button on Q and later, finishes the
         * activity; on failure only a toast is shown and the activity stays open.
         */
        override fun onPostExecute(result: Int?) {
            if (result == 0) {
                val builder = AlertDialog.Builder(this@AddWatermarkActivity)
                when (this.intent.getStringExtra("format_type")) {
                    "video" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            builder.setMessage("Watermark added Successfully!!!!\n\nSaved Video Path:\nDCIM/Watermark Videos")
                            builder.setNegativeButton(
                                "Play Video"
                            ) { dialog, _ ->
                                val intent =
                                    Intent(
                                        this.context,
                                        VideoPlayerActivity::class.java
                                    )
                                intent.putExtra("videopath", uri!!.toString())
                                this.context.startActivity(intent)
                                dialog.dismiss()
                                this@AddWatermarkActivity.finish()
                            }
                        } else {
                            builder.setMessage("Watermark added Successfully!!!!")
                        }
                    }
                }
                // generateQuery starts this task only below Q, so this block and the Play button,
                // which use uri!!, are not reached from that call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (contentValues != null) {
                        contentValues!!.put(MediaStore.Video.Media.IS_PENDING, false)
                    }
                    contentResolver.update(uri!!, contentValues!!, null, null)
                }
                builder.setTitle("Done")
                builder.setCancelable(false)
                builder.setPositiveButton(
                    "OK"
                ) { dialog, _ ->
                    dialog.dismiss()
                    this@AddWatermarkActivity.finish()
                }
                builder.show()
                // The progress dialog is dismissed after the result dialog is shown.
                alertDialog!!.dismiss()
            } else {
                alertDialog!!.dismiss()
                Toast.makeText(
                    this@AddWatermarkActivity,
                    "Something went wrong or try another file name",
                    Toast.LENGTH_SHORT
                ).show()
            }
            addWatermarkButton.isEnabled = true
        }
    }

    /**
     * Fills the activity-level progress fields the receiver updates; startConversionService calls
     * it before starting the service, so the views exist when broadcasts arrive.
     */
    private fun showNumberProgressDialog() {
        val inflater = LayoutInflater.from(this)
        val viewGroup: ViewGroup = findViewById(android.R.id.content)
        progressDialog =
            inflater.inflate(R.layout.number_progress_layout, viewGroup, false)
        numberProgressBar = progressDialog!!.findViewById(R.id.number_progress)
        simpleProgressBar = progressDialog!!.findViewById(R.id.simple_progress_bar)
        timeNumberProgress = progressDialog!!.findViewById(R.id.number_progress_time)
        val continueBgBtn =
            progressDialog!!.findViewById<Button>(R.id.continue_background_process_btn)
        val backgroundProcessSetting =
            progressDialog!!.findViewById<Button>(R.id.background_process_setting_btn)
        val progressLabel =
            progressDialog!!.findViewById<TextView>(R.id.progress_label)
        // Both buttons are hidden right away, so their listeners below cannot be reached while
        // they stay hidden.
        continueBgBtn.visibility = View.GONE
        backgroundProcessSetting.visibility = View.GONE
        builder = AlertDialog.Builder(this)
        continueBgBtn.setOnClickListener {
            alertDialog?.dismiss()
            finish()
        }

        backgroundProcessSetting.setOnClickListener {
            alertDialog?.dismiss()
            startActivity(Intent(this, SettingsActivity::class.java))
            finish()
        }
        // The label is set only for "video"; other types keep the layout's text.
        if (intent.getStringExtra("format_type") == "video") {
            progressLabel.text = "Processing Video...."
        }

        builder!!.setView(progressDialog)
        alertDialog = builder!!.create()
        alertDialog!!.setCancelable(false)
        alertDialog!!.show()
    }

    /**
     * Packs every option into extras for VideoConvertService, including the current
     * watermarkPositionCmd. It shows the progress dialog and starts the service in the foreground.
     * It then releases the retriever opened in generateQuery; a release failure only shows a
     * toast.
     */
    fun startConversionService(
        outputFileName: String?,
        selectFormat: String,
        metadataKeyBitRate: String?,
        videoUri: String,
        watermarkImgUri: String,
        convertVideo: Boolean,
        videoToAudio: Boolean,
        compressVideo: Boolean,
        compressSelectedRes: String,
        watermarkVideo: Boolean,
        isSlowProcess: Boolean
    ) {
        val intent = Intent(this, VideoConvertService::class.java)
        intent.putExtra("file_name_str_one", outputFileName)
        intent.putExtra("selected_format", selectFormat)
        intent.putExtra("meta_data_key_bitrate", metadataKeyBitRate)
        intent.putExtra("video_uri", videoUri)
        intent.putExtra("watermark_uri", watermarkImgUri)
        intent.putExtra("convert_video", convertVideo)
        intent.putExtra("watermark_video", watermarkVideo)
        intent.putExtra("video_to_audio", videoToAudio)
        intent.putExtra("compress_video", compressVideo)
        intent.putExtra("compress_res", compressSelectedRes)
        intent.putExtra("is_slow_process", isSlowProcess)
        intent.putExtra("watermark_position", watermarkPositionCmd)

        showNumberProgressDialog()

        // ContextCompat calls startForegroundService on Android O and later and startService
        // before that.
        ContextCompat.startForegroundService(
            this,
            intent
        )
        try {
            mediaData.release()
        } catch (ignored: Exception) {
            Toast.makeText(this, "Media Data Not Released", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs after the premium gate. It clears old previews, pauses playback and rebuilds the filter
     * from the current controls, then either reports why it cannot start or asks for an output
     * name.
     */
    fun startAddingWatermarkVideo() {
        try {
            if (File(getExternalFilesDir(null).toString() + watermarkVideoPath).exists()) {
                deleteDir(File(getExternalFilesDir(null).toString() + watermarkVideoPath))
            }
        } catch (ignored: Exception) {

        }

        try {
            if (!File(getExternalFilesDir(null).toString() + watermarkVideoPath).exists()) {
                val dir = File(getExternalFilesDir(null).toString() + watermarkVideoPath)
                if (dir.isDirectory) {
                    val children = dir.listFiles()
                    for (child in children!!) {
                        File(child.absolutePath).delete()
                    }
                }
            }
        } catch (ignored: Exception) {

        }

        if (videoView.isPlaying) {
            videoView.pause()
        }

        // Same mapping from toggles to overlay offsets as the preview handler; the two copies must
        // change together.
        if (radioTopLeft.isChecked) {
            watermarkPositionCmd =
                "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=5:5"
        }
        if (radioTopRight.isChecked) {
            watermarkPositionCmd =
                "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=main_w-overlay_w-5:5"
        }
        if (radioCenter.isChecked) {
            watermarkPositionCmd =
                "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=(W-w)/2:(H-h)/2"
        }
        if (radioBottomLeft.isChecked) {
            watermarkPositionCmd =
                "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=5:main_h-overlay_h"
        }
        if (radioBottomRight.isChecked) {
            watermarkPositionCmd =
                "[1][0]scale2ref=w=oh*mdar:h=ih*$watermarkSize[logo][video];[logo]format=argb,colorchannelmixer=aa=${transparencyValue}[#B logo transparent];[video][#B logo transparent]overlay=main_w-overlay_w-5:main_h-overlay_h-5"
        }

        if (watermarkImageUri == null) {
            Toast.makeText(this, "Please select watermark image", Toast.LENGTH_SHORT)
                .show()
        } else if (isConversionServiceRunning) {
            AlertDialog.Builder(this).setTitle("One Process Already Running")
                .setMessage("Video process already running in background, please wait until finish the previous process.")
                .setPositiveButton(
                    "OK"
                ) { dialog, _ ->
                    dialog.dismiss()
                }.show()
        } else {
            val builder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.save_file_dialog, null)
            builder.setView(dialogLayout)
            val fileNameEdit = dialogLayout.findViewById<EditText>(R.id.file_name_edit)
            val radioLayout = dialogLayout.findViewById<LinearLayout>(R.id.select_quality_radio_group_LL)
            // The quality choice in the shared save dialog is hidden; only a name is asked here.
            radioLayout.visibility = View.GONE
            // The proposed name is "video" plus the current time in milliseconds.
            fileNameEdit.setText("video${System.currentTimeMillis()}")
            builder.setCancelable(false)
            val alertDialog = builder.show()

            dialogLayout.findViewById<View>(R.id.save_btn).setOnClickListener {
                try {
                    val inputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                } catch (ignored: Exception) {
                }
                // A name of only spaces passes both checks and becomes empty after the trim below.
                if (fileNameEdit.text.toString().isNotEmpty()) {
                    if (isValidSaveName(fileNameEdit.text.toString())) {
                        alertDialog.dismiss()
                        // The name is trimmed only after validation. outputFileName becomes the
                        // output file name in generateQuery.
                        outputFileName = fileNameEdit.text.toString().trim()
                        // Also stored in Utilities.FILE_NAME_FOR_PLAYER before generateQuery runs.
                        Utilities.FILE_NAME_FOR_PLAYER = outputFileName!!
                        generateQuery()
                    } else {
                        Toast.makeText(this, "Invalid file name please try another file name.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Please enter file name", Toast.LENGTH_LONG)
                        .show()
                }
            }

            // Cancel only closes the dialog; no run starts.
            dialogLayout.findViewById<View>(R.id.cancel_btn).setOnClickListener {
                alertDialog.dismiss()
                try {
                    val inputMethodManager =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                } catch (ignored: Exception) {

                }
            }
        }

    }

    /**
     * True when the active network offers Wi-Fi, cellular, Ethernet or Bluetooth transport. No
     * active network, or no capabilities, gives false. Any exception gives true, so the ad load is
     * still tried.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            }
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Deletes depth-first: children first, then the folder itself. The first child that fails
     * stops the walk and returns false, leaving the folder and remaining entries. Null, or a path
     * that is neither file nor folder, returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * Picks up a purchase made in GoPremiumActivity through Utilities.JUST_PURCHASED_PREMIUM
     * without waiting for new customer info.
     */
    override fun onResume() {
        super.onResume()
        if (Utilities.JUST_PURCHASED_PREMIUM) {
            isPremium = true
        }
    }

    /**
     * receiver is non-null only when onCreate registered it, on Q and later.
     */
    override fun onDestroy() {
        receiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * Active while the stored expiry in milliseconds is later than now. A missing key reads 0, so
     * the result is false. An expiry of now plus 3600000 stays active for one hour.
     */
    private fun isAdRemovalActive(): Boolean {
        val expiryTime = sharedPreferences.getLong(adRemovalKey, 0L)
        val currentTime = System.currentTimeMillis()
        return expiryTime > currentTime
    }
}

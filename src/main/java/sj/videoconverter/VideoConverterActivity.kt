package sj.videoconverter

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback

import sj.videoconverter.services.VideoConvertService
import sj.videoconverter.universalvideoview.UniversalMediaController
import sj.videoconverter.universalvideoview.UniversalVideoView
import sj.videoconverter.utils.Utilities

/**
 * The screen of three tools: format conversion ("video"), video to audio ("audio") and compression
 * ("compress"), chosen by the format_type extra. It shows the picked video (video_uri, plus
 * video_path below Q, where it is a real path; from Q on MainActivity sends the text "null"), asks
 * for an output name, then hands the job to VideoConvertService and the progress to
 * VideoProcessingActivity.
 */
class VideoConverterActivity : AppCompatActivity() {
    lateinit var playButton: ImageView
    lateinit var videoView: UniversalVideoView
    lateinit var mediaController: UniversalMediaController
    lateinit var videoThumbnail: ImageView
    lateinit var fileName: TextView
    lateinit var fileNameLayout: View
    lateinit var filePath: TextView
    lateinit var selectFormatSpinner: Spinner
    lateinit var selectCompressSizeSpinner: Spinner
    lateinit var selectCompressSizeLayout: View
    lateinit var convertButton: Button
    lateinit var adViewContainer: FrameLayout

    /**
     * "video", "audio" or "compress". A missing extra counts as "video".
     */
    var formatType: String = "video"
    var outputFileName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_converter)

        formatType = intent.getStringExtra("format_type") ?: "video"

        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = when (formatType) {
                "audio" -> getString(R.string.video_to_audio)
                "compress" -> getString(R.string.video_compressor)
                else -> getString(R.string.video_converter)
            }
        } catch (e: Exception) {
        }

        playButton = findViewById(R.id.play_button)
        videoView = findViewById(R.id.video_view)
        mediaController = findViewById(R.id.media_controller)
        videoThumbnail = findViewById(R.id.video_thumbnail)
        fileName = findViewById(R.id.file_name)
        fileNameLayout = findViewById(R.id.file_name_layout)
        filePath = findViewById(R.id.file_path)
        selectFormatSpinner = findViewById(R.id.select_format)
        selectCompressSizeSpinner = findViewById(R.id.select_format_for_compress)
        selectCompressSizeLayout = findViewById(R.id.select_format_for_compress_layout)
        convertButton = findViewById(R.id.convert_button)
        adViewContainer = findViewById(R.id.ad_view_container_converter_activity)

        // video_uri is the source of the thumbnail, playback, name and the service's input. Without
        // it there is nothing to convert.
        val videoUri = intent.getStringExtra("video_uri")
        if (videoUri.isNullOrEmpty() || videoUri == "null") {
            Toast.makeText(this, "File is corrupted or doesn't exist", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        showBanner()

        Glide.with(this).load(videoUri).into(videoThumbnail)

        try {
            val name = displayName(Uri.parse(videoUri))
            if (name == null) {
                fileNameLayout.visibility = View.GONE
            } else {
                fileName.text = name
            }
        } catch (e: Exception) {
            fileNameLayout.visibility = View.GONE
        }
        filePath.text = videoFilePath(Uri.parse(videoUri))

        // The spinner's item becomes the output's extension, and with it the container FFmpeg
        // writes. Compression keeps a video container, so it lists the video formats too.
        val formatAdapter = ArrayAdapter.createFromResource(
            this,
            if (formatType == "audio") R.array.audio_formats else R.array.video_formats,
            android.R.layout.simple_spinner_item
        )
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        selectFormatSpinner.adapter = formatAdapter

        if (formatType == "compress") {
            selectCompressSizeLayout.visibility = View.VISIBLE
            val sizeAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                COMPRESS_SIZES.map { it.first }
            )
            sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            selectCompressSizeSpinner.adapter = sizeAdapter
            selectCompressSizeSpinner.setSelection(DEFAULT_COMPRESS_SIZE)
        } else {
            selectCompressSizeLayout.visibility = View.GONE
        }

        playButton.setOnClickListener {
            videoView.setVideoPath(videoUri)
            videoView.visibility = View.VISIBLE
            mediaController.setTitle(fileName.text.toString().ifEmpty { "Video" })
            mediaController.visibility = View.VISIBLE
            try {
                val errorView = layoutInflater.inflate(R.layout.error_view, null)
                errorView.findViewById<TextView>(R.id.error_msg).text =
                    if (formatType == "compress") {
                        "Not support to play right now\nBut you can try to compress the video"
                    } else {
                        "Not support to play right now\nBut you can try to convert the video"
                    }
                mediaController.setOnErrorView(errorView)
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

        videoView.setOnCompletionListener {
            mediaController.visibility = View.GONE
            videoView.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            videoThumbnail.visibility = View.VISIBLE
        }

        convertButton.setOnClickListener {
            try {
                if (videoView.isPlaying) {
                    videoView.pause()
                }
            } catch (ignored: Exception) {
            }
            showSaveFileDialog(videoUri)
        }
    }

    /**
     * Asks for the output name and, for the video jobs, the fast or slow encode. Only a non-empty
     * name that AddWatermarkActivity.isValidSaveName accepts goes on to the service.
     */
    private fun showSaveFileDialog(videoUri: String) {
        val builder = AlertDialog.Builder(this)
        val dialogLayout = layoutInflater.inflate(R.layout.save_file_dialog, null)
        builder.setView(dialogLayout)
        val fileNameEdit = dialogLayout.findViewById<EditText>(R.id.file_name_edit)
        val radioLayout =
            dialogLayout.findViewById<LinearLayout>(R.id.select_quality_radio_group_LL)
        val radioFastType = dialogLayout.findViewById<RadioButton>(R.id.radio_fast_type)
        val radioSlowType = dialogLayout.findViewById<RadioButton>(R.id.radio_slow_type)
        // The service reads is_slow_process only for conversion and compression.
        radioLayout.visibility = if (formatType == "audio") View.GONE else View.VISIBLE
        // A millisecond timestamp keeps the default name apart from earlier outputs.
        fileNameEdit.setText(
            (if (formatType == "audio") "audio" else "video") + System.currentTimeMillis()
        )
        builder.setCancelable(false)
        val alertDialog = builder.show()

        dialogLayout.findViewById<View>(R.id.save_btn).setOnClickListener {
            hideKeyboard(it)
            val name = fileNameEdit.text.toString()
            if (name.isNotEmpty()) {
                if (AddWatermarkActivity.isValidSaveName(name)) {
                    alertDialog.dismiss()
                    outputFileName = name.trim()
                    Utilities.FILE_NAME_FOR_PLAYER = name.trim()
                    // Slow unless fast is chosen, which is also the service's default.
                    val isSlowProcess = radioSlowType.isChecked || !radioFastType.isChecked
                    startConversionService(videoUri, isSlowProcess)
                } else {
                    Toast.makeText(
                        this,
                        "Invalid file name please try another file name.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(this, "Please enter file name", Toast.LENGTH_LONG).show()
            }
        }

        dialogLayout.findViewById<View>(R.id.cancel_btn).setOnClickListener {
            alertDialog.dismiss()
            hideKeyboard(it)
        }
    }

    /**
     * Sends the job with the extras VideoConvertService.onStartCommand reads, exactly one of its
     * three job flags set, and opens VideoProcessingActivity, which shows the progress and the
     * result the service broadcasts. The progress screen is started first so its receiver is in
     * place as early as possible.
     */
    fun startConversionService(videoUri: String, isSlowProcess: Boolean) {
        val compressRes = if (formatType == "compress") {
            COMPRESS_SIZES.getOrNull(selectCompressSizeSpinner.selectedItemPosition)?.second
                ?: COMPRESS_SIZES[DEFAULT_COMPRESS_SIZE].second
        } else {
            "-1"
        }

        val serviceIntent = Intent(this, VideoConvertService::class.java)
        serviceIntent.putExtra("file_name_str_one", outputFileName)
        serviceIntent.putExtra("selected_format", selectFormatSpinner.selectedItem.toString())
        serviceIntent.putExtra("meta_data_key_bitrate", readBitrate(videoUri))
        serviceIntent.putExtra("video_uri", videoUri)
        serviceIntent.putExtra("convert_video", formatType == "video")
        serviceIntent.putExtra("video_to_audio", formatType == "audio")
        serviceIntent.putExtra("compress_video", formatType == "compress")
        serviceIntent.putExtra("watermark_video", false)
        serviceIntent.putExtra("compress_res", compressRes)
        serviceIntent.putExtra("is_slow_process", isSlowProcess)

        val processingIntent = Intent(this, VideoProcessingActivity::class.java)
        processingIntent.putExtra("format_type", formatType)
        startActivity(processingIntent)

        ContextCompat.startForegroundService(this, serviceIntent)
        finish()
    }

    /**
     * The bitrate from the video's metadata, in bits per second, or "-1" when it cannot be read.
     * The service passes it to FFmpeg's -b and halves it with toInt(), so only a whole number that
     * fits an Int is sent.
     */
    private fun readBitrate(videoUri: String): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(this, Uri.parse(videoUri))
            val bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                ?.trim()?.toIntOrNull()
            if (bitrate != null && bitrate > 0) bitrate.toString() else "-1"
        } catch (e: Exception) {
            "-1"
        } finally {
            try {
                retriever.release()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * For content URIs the provider's display name; otherwise, or when the provider has none, the
     * last path segment.
     */
    private fun displayName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            try {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) {
                        result = cursor.getString(index)
                    }
                }
            } catch (ignored: Exception) {
            }
        }
        if (result == null) {
            result = uri.path?.substringAfterLast('/')
        }
        return result
    }

    /**
     * The video_path extra when it holds a path (below Q), else the MediaStore path behind the
     * URI, else the URI itself.
     */
    private fun videoFilePath(uri: Uri): String {
        val extraPath = intent.getStringExtra("video_path")
        if (!extraPath.isNullOrEmpty() && extraPath != "null") {
            return extraPath
        }
        try {
            val path = Utilities.getRealPathFromURI(this, uri)
            if (!path.isNullOrEmpty()) {
                return path
            }
        } catch (ignored: Exception) {
        }
        return uri.toString()
    }

    /**
     * The banner in ad_view_container_converter_activity loads as on the progress screen, for users
     * without an active subscription or the lifetime no-ad purchase; premium users never see it.
     */
    private fun showBanner() {
        val adView = adViewContainer.getChildAt(0) as? AdView ?: return
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                var lifetimePurchase = false
                for (productId in customerInfo.allPurchasedProductIds) {
                    if (productId.contains("vid_con_life_time_pur_no_ad")) {
                        lifetimePurchase = true
                    }
                }
                if (customerInfo.activeSubscriptions.isNotEmpty() || lifetimePurchase || Utilities.JUST_PURCHASED_PREMIUM) {
                    adViewContainer.visibility = View.GONE
                } else {
                    adViewContainer.visibility = View.VISIBLE
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }
            }

            override fun onError(error: PurchasesError) {
            }
        })
    }

    private fun hideKeyboard(view: View) {
        try {
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ignored: Exception) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onPause() {
        super.onPause()
        try {
            if (videoView.isPlaying) {
                videoView.pause()
            }
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * The compress targets: a label and the value sent as compress_res, which the service puts
         * into "-vf scale=...". The height is fixed and -2 keeps the aspect ratio with an even
         * width, as libx264 needs; "-2:480" turns a 1920x1080 video into 854x480.
         */
        val COMPRESS_SIZES = listOf(
            "1080p" to "-2:1080",
            "720p" to "-2:720",
            "480p" to "-2:480",
            "360p" to "-2:360",
            "240p" to "-2:240"
        )

        /**
         * 480p is selected when the screen opens.
         */
        const val DEFAULT_COMPRESS_SIZE = 2
    }
}

package sj.videoconverter.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Process-wide flags and settings shared by the screens, the service and AppOpenManager, plus the
 * output folders and a few file helpers. Nothing here is persisted: a new process starts from the
 * defaults below.
 */
object Utilities {

    /**
     * Whether AppOpenManager may show its ad when the app comes to the foreground. It stays false
     * until the purchase check on the home screen finds a user without any purchase.
     */
    var SHOW_APP_OPEN_AD = false

    /**
     * Set while a rewarded ad is shown in place of the app-open ad. A failed show then puts
     * SHOW_APP_OPEN_AD back to AD_VALUE_APP_OPEN_AD.
     */
    var SHOW_APP_OPEN_AD_INTERSTITIAL = false
    var AD_VALUE_APP_OPEN_AD = true

    /**
     * Set before launching a picker or another app for a result, so returning from it does not
     * count as coming back to the app (no app-open ad). The home screen clears it on resume.
     */
    var IS_REGISTER_FOR_ACTIVITY_RESULT = false

    /**
     * Set by GoPremiumActivity after a purchase or restore. The home screen then hides its ads.
     */
    var JUST_PURCHASED_PREMIUM = false

    /**
     * True while the watermark preview runs FFmpeg in-process, so the service's statistics
     * callback does not report the preview as the conversion's progress.
     */
    var IS_PREVIEW_VIDEO = false

    /**
     * Remote ad settings (show_ad_page), copied here by the home screen.
     */
    var showRewardedAd = true
    var showAdDialog = false
    var adDialogTitle = ""
    var adDialogDesc = ""
    var adDialogBtnTxt = ""
    var adDialogLandingUrl = ""
    var adDialogMainLogo = ""

    /**
     * The name the user gave the last output, shown by the player.
     */
    var FILE_NAME_FOR_PLAYER = ""

    /**
     * Notification channels of VideoConvertService, created by VideoConverterApplication. Progress
     * and result use separate ids, so the result stays after the progress notification goes with
     * the foreground service.
     */
    var CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL = "conversion_in_progress"
    var CONVERSION_IN_PROGRESS_NOTIFICATION_ID = 101
    var CONVERSION_DONE_NOTIFICATION_CHANNEL = "conversion_done"
    var CONVERSION_DONE_NOTIFICATION_ID = 102

    /**
     * Output folders relative to the external storage root, the same folders VideoConvertService
     * saves to through MediaStore. They start and end with '/', so callers join them as
     * root + path + name.
     */
    var CONVERTED_VIDEO_PATH = "/DCIM/Converted Videos/"
    var CONVERTED_VIDEO_TO_AUDIO_PATH = "/Music/Video to Audio Files/"
    var COMPRESS_VIDEO_PATH = "/DCIM/Compressed Videos/"
    var WATERMARK_VIDEO_PATH = "/DCIM/Watermark Videos/"

    private val videoExtensions = setOf("mp4", "mkv", "avi", "mov", "flv", "wmv", "webm", "3gp", "m4v", "mpg", "mpeg", "ts")
    private val audioExtensions = setOf("mp3", "aac", "m4a", "wav", "ogg", "flac", "wma", "opus", "amr", "ac3")

    /**
     * The video files directly inside dir, in the order the file system lists them. A missing or
     * unreadable folder gives an empty list.
     */
    fun getListFiles(dir: File): ArrayList<File> {
        return listFilesWithExtensions(dir, videoExtensions)
    }

    /**
     * The audio files directly inside dir. A missing or unreadable folder gives an empty list.
     */
    fun getAudioListFiles(dir: File): ArrayList<File> {
        return listFilesWithExtensions(dir, audioExtensions)
    }

    private fun listFilesWithExtensions(dir: File, extensions: Set<String>): ArrayList<File> {
        val files = ArrayList<File>()
        val children = dir.listFiles() ?: return files
        for (file in children) {
            if (file.isFile && file.extension.lowercase() in extensions) {
                files.add(file)
            }
        }
        return files
    }

    /**
     * The file path behind a MediaStore URI (its DATA column), used below Q where paths are still
     * readable. A file URI gives its own path; a URI the provider does not know gives null.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            if (cursor.moveToFirst()) {
                return cursor.getString(columnIndex)
            }
        }
        return null
    }
}

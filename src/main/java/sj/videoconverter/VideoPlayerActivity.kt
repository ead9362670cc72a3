package sj.videoconverter

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.ybq.android.spinkit.style.Circle

import java.io.File

import sj.videoconverter.universalvideoview.UniversalMediaController
import sj.videoconverter.universalvideoview.UniversalVideoView
import sj.videoconverter.utils.Utilities

/**
 * Plays the "videopath" extra: a content URI string (a finished job's MediaStore row) or a file
 * path (a saved-media row, or the watermark preview). Playback starts as soon as the screen opens.
 */
class VideoPlayerActivity : AppCompatActivity() {
    lateinit var videoView: UniversalVideoView
    lateinit var mediaController: UniversalMediaController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        videoView = findViewById(R.id.video_view_one)
        mediaController = findViewById(R.id.media_controller)

        val videoPath = intent.getStringExtra("videopath")
        if (videoPath.isNullOrEmpty() || videoPath == "null") {
            Toast.makeText(this, "File is corrupted or doesn't exist", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // A saved-media row is titled by its own file name. Otherwise the name the user gave the
        // last output is used, when there is one.
        val fromSavedMedia = intent.getBooleanExtra("from_saved_media", false)
        val savedName: String? = Utilities.FILE_NAME_FOR_PLAYER
        val playerTitle = if (fromSavedMedia) {
            File(videoPath).name
        } else if (!savedName.isNullOrEmpty()) {
            savedName
        } else {
            "Video"
        }

        videoView.setVideoPath(videoPath)
        videoView.visibility = View.VISIBLE
        mediaController.setTitle(playerTitle)
        mediaController.visibility = View.VISIBLE
        try {
            val errorView = layoutInflater.inflate(R.layout.error_view, null)
            errorView.findViewById<TextView>(R.id.error_msg).text =
                "Not support to play right now"
            mediaController.setOnErrorView(errorView)
            val progressBar = ProgressBar(this)
            progressBar.indeterminateDrawable = Circle()
            mediaController.setOnLoadingView(progressBar)
        } catch (ignored: Exception) {
        }
        videoView.setMediaController(mediaController)
        videoView.start()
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
}

package sj.videoconverter.universalvideoview

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import sj.videoconverter.R

/**
 * A SurfaceView that plays one video through a MediaPlayer, driven by a UniversalMediaController.
 * The player is prepared as soon as a path is set, without waiting for the surface; the surface is
 * attached to it whenever it exists. uvv_fitXY stretches the video over the whole view instead of
 * keeping its aspect ratio, and uvv_autoRotation lets the screen follow the device's rotation
 * while a video plays.
 */
class UniversalVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    companion object {
        private const val STATE_ERROR = -1
        private const val STATE_IDLE = 0
        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        private const val STATE_PLAYING = 3
        private const val STATE_PAUSED = 4
        private const val STATE_PLAYBACK_COMPLETED = 5
    }

    private var uri: Uri? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var currentState = STATE_IDLE

    /**
     * start() and seekTo() before the player is prepared are remembered and applied once it is.
     */
    private var startWhenPrepared = false
    private var seekWhenPrepared = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var mediaController: UniversalMediaController? = null
    private var onCompletionListener: MediaPlayer.OnCompletionListener? = null

    /**
     * The controller's scale button flips this at run time.
     */
    var fitXY = false
        set(value) {
            field = value
            requestLayout()
        }
    private val autoRotation: Boolean

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.UniversalVideoView)
        fitXY = a.getBoolean(R.styleable.UniversalVideoView_uvv_fitXY, false)
        autoRotation = a.getBoolean(R.styleable.UniversalVideoView_uvv_autoRotation, false)
        a.recycle()
        holder.addCallback(this)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * path is a file path or a URI string (content:// URIs work too). A null path shows the
     * controller's error view.
     */
    fun setVideoPath(path: String?) {
        setVideoURI(if (path == null) null else Uri.parse(path))
    }

    fun setVideoURI(uri: Uri?) {
        this.uri = uri
        startWhenPrepared = false
        seekWhenPrepared = 0
        openVideo()
        requestLayout()
        invalidate()
    }

    /**
     * The controller takes the current state at once: loading while the player prepares, the
     * error view if opening already failed.
     */
    fun setMediaController(controller: UniversalMediaController) {
        mediaController?.hide()
        mediaController = controller
        controller.setMediaPlayer(this)
        when (currentState) {
            STATE_PREPARING -> controller.showLoading()
            STATE_ERROR -> controller.showError()
            else -> controller.updatePausePlay()
        }
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        onCompletionListener = listener
    }

    fun start() {
        val player = mediaPlayer
        if (player != null && isInPlaybackState()) {
            player.start()
            currentState = STATE_PLAYING
            keepScreenOn = true
            if (autoRotation) {
                (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            mediaController?.show()
        }
        startWhenPrepared = true
    }

    fun pause() {
        val player = mediaPlayer
        if (player != null && isInPlaybackState() && player.isPlaying) {
            player.pause()
            currentState = STATE_PAUSED
            keepScreenOn = false
            mediaController?.show(0)
        }
        startWhenPrepared = false
    }

    val isPlaying: Boolean
        get() = isInPlaybackState() && mediaPlayer?.isPlaying == true

    fun seekTo(msec: Int) {
        val player = mediaPlayer
        if (player != null && isInPlaybackState()) {
            player.seekTo(msec)
            seekWhenPrepared = 0
        } else {
            seekWhenPrepared = msec
        }
    }

    /**
     * Both are in milliseconds, and 0 until the player is prepared.
     */
    val duration: Int
        get() = if (isInPlaybackState()) mediaPlayer!!.duration else 0

    val currentPosition: Int
        get() = if (isInPlaybackState()) mediaPlayer!!.currentPosition else 0

    private fun isInPlaybackState(): Boolean {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE &&
            currentState != STATE_PREPARING
    }

    private fun openVideo() {
        releasePlayer()
        val uri = uri
        if (uri == null) {
            currentState = STATE_ERROR
            mediaController?.showError()
            return
        }
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setOnPreparedListener { mp -> onPrepared(mp) }
            player.setOnVideoSizeChangedListener { mp, _, _ ->
                videoWidth = mp.videoWidth
                videoHeight = mp.videoHeight
                requestLayout()
            }
            player.setOnCompletionListener { mp ->
                currentState = STATE_PLAYBACK_COMPLETED
                startWhenPrepared = false
                keepScreenOn = false
                mediaController?.showComplete()
                onCompletionListener?.onCompletion(mp)
            }
            // A failed playback shows the error view and is not reported as completed.
            player.setOnErrorListener { _, _, _ ->
                currentState = STATE_ERROR
                startWhenPrepared = false
                keepScreenOn = false
                mediaController?.showError()
                true
            }
            player.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> mediaController?.showLoading()
                    MediaPlayer.MEDIA_INFO_BUFFERING_END,
                    MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> mediaController?.hideLoading()
                }
                true
            }
            player.setDataSource(context, uri)
            surfaceHolder?.let { player.setDisplay(it) }
            currentState = STATE_PREPARING
            player.prepareAsync()
            mediaController?.showLoading()
        } catch (e: Exception) {
            currentState = STATE_ERROR
            startWhenPrepared = false
            mediaController?.showError()
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        currentState = STATE_PREPARED
        videoWidth = mp.videoWidth
        videoHeight = mp.videoHeight
        requestLayout()
        mediaController?.hideLoading()
        if (seekWhenPrepared != 0) {
            seekTo(seekWhenPrepared)
        }
        if (startWhenPrepared) {
            start()
        } else {
            mediaController?.show(0)
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
        currentState = STATE_IDLE
        keepScreenOn = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(videoWidth, widthMeasureSpec)
        var height = getDefaultSize(videoHeight, heightMeasureSpec)
        if (!fitXY && videoWidth > 0 && videoHeight > 0) {
            // Shrinks one side so the video keeps its aspect ratio inside the space given.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val controller = mediaController
        if (event.action == MotionEvent.ACTION_UP && controller != null && isInPlaybackState()) {
            controller.toggleShowing()
        }
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        mediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * Without a surface the video cannot be drawn, so playback is paused until it comes back.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        pause()
        surfaceHolder = null
        try {
            mediaPlayer?.setDisplay(null)
        } catch (_: Exception) {
        }
    }

    /**
     * A closed dialog or a finished screen releases the player.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releasePlayer()
    }
}

/*
 * Drives the overlay from a player handed in through setMediaPlayer; the player then calls the
 * internal show, hide, loading, error and complete methods. All timing runs through one
 * main-looper Handler: a self-reposting progress loop refreshes the times and seek bar while the
 * bars show, and a hide runnable closes them after a timeout. The seek bar works on a fixed 0 to
 * 1000 scale that is mapped to the player's duration in milliseconds. Visibility of the loading
 * and error layouts also decides whether the centre play button appears.
 */
package sj.videoconverter.universalvideoview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import sj.videoconverter.R

/**
 * The controls over a UniversalVideoView: a title bar, a bottom bar with play/pause, the played
 * and total time, a seek bar and (with uvv_scalable) a scale button, a centre play button while
 * paused, and the loading and error views. The bars hide 3 seconds after playback starts; a tap
 * shows them again. setOnLoadingView / setOnErrorView replace the default loading and error views.
 */
class UniversalMediaController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Milliseconds the bars stay up after show() is called without an argument.
         */
        private const val DEFAULT_TIMEOUT = 3000
        /**
         * The bar always runs from 0 to 1000, so each step is a thousandth of the duration,
         * whatever the video's length.
         */
        private const val SEEK_MAX = 1000
    }

    private var player: UniversalVideoView? = null
    private var isShowing = false
    private var isDragging = false
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }

    /**
     * Refreshes the time and seek bar once a second while the bars show and the video plays.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            val position = setProgress()
            // The delay lands the next tick on the next whole second of playback: at 12,350 ms it
            // waits 650 ms. The loop ends itself once dragging starts, the bars hide or playback
            // stops, and show() starts it again.
            if (!isDragging && isShowing && player?.isPlaying == true) {
                uiHandler.postDelayed(this, (1000 - position % 1000).toLong())
            }
        }
    }

    private val titleLayout: View
    private val titleText: TextView
    private val controlLayout: View
    private val turnButton: TextView
    private val scaleButton: View
    private val seekBar: SeekBar
    private val hasPlayedText: TextView
    private val durationText: TextView
    private val centerPlayButton: View
    private val loadingLayout: FrameLayout
    private val errorLayout: FrameLayout

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.UniversalMediaController)
        // This attribute only decides whether the scale button shows, and the typed array is
        // recycled as soon as it has been read.
        val scalable = a.getBoolean(R.styleable.UniversalMediaController_uvv_scalable, false)
        a.recycle()

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.uvv_player_controller, this, true)
        titleLayout = findViewById(R.id.title_part)
        titleText = findViewById(R.id.title)
        controlLayout = findViewById(R.id.control_layout)
        turnButton = findViewById(R.id.turn_button)
        scaleButton = findViewById(R.id.scale_button)
        seekBar = findViewById(R.id.seekbar)
        hasPlayedText = findViewById(R.id.has_played)
        durationText = findViewById(R.id.duration)
        centerPlayButton = findViewById(R.id.center_play_btn)
        loadingLayout = findViewById(R.id.loading_layout)
        errorLayout = findViewById(R.id.error_layout)

        // These are the default views; setOnLoadingView and setOnErrorView replace them.
        inflater.inflate(R.layout.uvv_on_loading_layout, loadingLayout, true)
        inflater.inflate(R.layout.uvv_on_error_layout, errorLayout, true)

        turnButton.setOnClickListener { togglePausePlay() }
        centerPlayButton.setOnClickListener { player?.start() }
        scaleButton.visibility = if (scalable) View.VISIBLE else View.GONE
        scaleButton.setOnClickListener {
            // After flipping fitXY, show() restarts the 3-second hide timer.
            player?.let { p -> p.fitXY = !p.fitXY }
            show()
        }

        seekBar.max = SEEK_MAX
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(bar: SeekBar) {
                isDragging = true
                // While a drag is in progress the bars stay up with no timeout and the progress
                // loop stops, so the loop does not move the thumb under the finger.
                show(0)
                uiHandler.removeCallbacks(progressRunnable)
            }

            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                val p = player ?: return
                if (!fromUser) return
                // Only the time text follows the drag, and the seek happens on release. The Long
                // product avoids Int overflow: for 3,600,000 ms at step 750 it gives 2.7e9, which
                // is past the Int range, and /1000 then gives 2,700,000 ms, shown as 45:00.
                hasPlayedText.text = formatTime((p.duration.toLong() * progress / SEEK_MAX).toInt())
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                isDragging = false
                // Target = duration × progress / 1000. show() then restarts the progress loop and
                // the hide timer.
                player?.let { p -> p.seekTo((p.duration.toLong() * bar.progress / SEEK_MAX).toInt()) }
                show()
            }
        })

        // Everything starts hidden until the player shows the bars or a state view.
        titleLayout.visibility = View.GONE
        controlLayout.visibility = View.GONE
        centerPlayButton.visibility = View.GONE
        loadingLayout.visibility = View.GONE
        errorLayout.visibility = View.GONE
    }

    fun setTitle(title: String?) {
        titleText.text = title
    }

    /**
     * Shown instead of the default error view when the video cannot be played.
     */
    fun setOnErrorView(view: View) {
        replaceContent(errorLayout, view)
    }

    /**
     * Shown instead of the default loading view while the video prepares or buffers.
     */
    fun setOnLoadingView(view: View) {
        replaceContent(loadingLayout, view)
    }

    private fun replaceContent(container: FrameLayout, view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // Clears the default or earlier view, so only one ever shows.
        container.removeAllViews()
        container.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    internal fun setMediaPlayer(player: UniversalVideoView) {
        this.player = player
        updatePausePlay()
    }

    /**
     * Shows the bars; with a timeout above 0 they hide again after it.
     */
    internal fun show(timeout: Int = DEFAULT_TIMEOUT) {
        titleLayout.visibility = View.VISIBLE
        controlLayout.visibility = View.VISIBLE
        isShowing = true
        updatePausePlay()
        // Removing before posting keeps a single progress loop even when show() is called
        // repeatedly.
        uiHandler.removeCallbacks(progressRunnable)
        uiHandler.post(progressRunnable)
        // Each call starts a fresh countdown, and show(0) keeps the bars until hide() is called.
        uiHandler.removeCallbacks(hideRunnable)
        if (timeout > 0) {
            uiHandler.postDelayed(hideRunnable, timeout.toLong())
        }
    }

    internal fun hide() {
        titleLayout.visibility = View.GONE
        controlLayout.visibility = View.GONE
        isShowing = false
        uiHandler.removeCallbacks(progressRunnable)
        uiHandler.removeCallbacks(hideRunnable)
    }

    internal fun toggleShowing() {
        if (isShowing) hide() else show()
    }

    internal fun showLoading() {
        errorLayout.visibility = View.GONE
        centerPlayButton.visibility = View.GONE
        loadingLayout.visibility = View.VISIBLE
    }

    internal fun hideLoading() {
        loadingLayout.visibility = View.GONE
        updatePausePlay()
    }

    internal fun showError() {
        loadingLayout.visibility = View.GONE
        centerPlayButton.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        // hide() also stops the progress loop, and onTouchEvent ignores taps while the error view
        // shows, so the bars stay down.
        hide()
    }

    internal fun showComplete() {
        // Pins the bar to its end and keeps the bars up with no timeout.
        seekBar.progress = SEEK_MAX
        show(0)
    }

    /**
     * The play/pause word follows the player, and the centre play button shows whenever the
     * video is stopped and neither loading nor failed.
     */
    internal fun updatePausePlay() {
        val playing = player?.isPlaying == true
        turnButton.text = if (playing) "Pause" else "Play"
        // busy reads the visibility set by showLoading and showError, so hideLoading hides the
        // loading layout before it calls this method.
        val busy = loadingLayout.visibility == View.VISIBLE || errorLayout.visibility == View.VISIBLE
        centerPlayButton.visibility = if (player == null || playing || busy) View.GONE else View.VISIBLE
    }

    private fun togglePausePlay() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.start()
    }

    private fun setProgress(): Int {
        val p = player ?: return 0
        if (isDragging) return 0
        val position = p.currentPosition
        val duration = p.duration
        if (duration > 0) {
            // At 30,000 ms of 120,000 ms the bar sits at 250. A duration of 0 or less leaves the
            // bar where it is.
            seekBar.progress = (SEEK_MAX.toLong() * position / duration).toInt()
        }
        hasPlayedText.text = formatTime(position)
        durationText.text = formatTime(duration)
        // progressRunnable uses this position to time its next tick.
        return position
    }

    private fun formatTime(ms: Int): String {
        // Whole seconds only: 65,999 ms shows as 01:05.
        return DateUtils.formatElapsedTime((ms / 1000).toLong())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && player != null && errorLayout.visibility != View.VISIBLE) {
            toggleShowing()
        }
        // Every touch is consumed, including ACTION_DOWN, which is why the matching ACTION_UP
        // reaches this view.
        return true
    }

    override fun onDetachedFromWindow() {
        // Pending runnables are dropped so that no hide or refresh runs after the view has left
        // the window.
        super.onDetachedFromWindow()
        uiHandler.removeCallbacks(progressRunnable)
        uiHandler.removeCallbacks(hideRunnable)
    }
}

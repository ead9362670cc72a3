// Stand-in for SpinKit's Circle (com.github.ybq.android.spinkit.style), which is not served here:
// a small spinner drawable, a ring of dots that grow and fade in turn, for
// ProgressBar.indeterminateDrawable.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws twelve dots on a ring, each largest and opaque on its turn, shrinking and fading over the
 * 1200 ms cycle. start() redraws every 50 ms through scheduleSelf until stop(); stopped, it draws
 * the frame at time zero. The dot color is a fixed gray.
 */
class Circle : Drawable(), Animatable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DOT_COLOR }
    private var baseAlpha = 255
    private var running = false
    private var startTime = 0L

    private val nextFrame = object : Runnable {
        override fun run() {
            invalidateSelf()
            if (running) scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS)
        }
    }

    override fun draw(canvas: Canvas) {
        val size = min(bounds.width(), bounds.height())
        if (size <= 0) return
        val radius = size / 2f
        val dotRadius = radius / 7f
        val elapsed = if (running) SystemClock.uptimeMillis() - startTime else 0L
        val turn = (elapsed % PERIOD_MS) / PERIOD_MS.toFloat()
        for (i in 0 until DOTS) {
            // How long ago, as a fraction of the period, this dot had its turn: it is largest
            // then and shrinks until its next turn.
            val age = (turn - i / DOTS.toFloat() + 1f) % 1f
            val scale = 1f - age
            val angle = 2.0 * PI * i / DOTS - PI / 2
            val x = bounds.exactCenterX() + (radius - dotRadius) * cos(angle).toFloat()
            val y = bounds.exactCenterY() + (radius - dotRadius) * sin(angle).toFloat()
            paint.alpha = (baseAlpha * scale).toInt()
            canvas.drawCircle(x, y, dotRadius * scale, paint)
        }
    }

    override fun start() {
        if (running) return
        running = true
        startTime = SystemClock.uptimeMillis()
        nextFrame.run()
    }

    override fun stop() {
        running = false
        unscheduleSelf(nextFrame)
    }

    override fun isRunning(): Boolean = running

    override fun setAlpha(alpha: Int) {
        baseAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val DOTS = 12
        const val PERIOD_MS = 1200L
        const val FRAME_MS = 50L
        const val DOT_COLOR = 0xFF808080.toInt()
    }
}

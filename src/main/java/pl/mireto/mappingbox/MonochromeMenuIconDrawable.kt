/*
 * Draws one of a fixed set of menu icons from lines and shapes on a 24-unit square grid, scaled to
 * whatever bounds it is given. When the view is focused or pressed, onStateChange switches one
 * tint from white to black. draw then applies that tint and the stored alpha to both paints on
 * every frame. It centres the grid and calls one private routine per kind, and each routine paints
 * its icon in grid coordinates, so its numbers do not depend on pixel size.
 */
package pl.mireto.mappingbox

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Monochrome vector menu icon that switches to a dark tint while focused or pressed. */
class MonochromeMenuIconDrawable(
    private val kind: MenuIconKind,
    private val sizePx: Int
) : Drawable() {
    /**
     * Used for the outline shapes. Round caps and joins soften line ends and corners, and draw
     * sets strokeWidth in grid units each time.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Used for the solid parts: the gear hub, the dot in the image frame, the note head and the
     * play triangle.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Starts white, the unfocused tint. It reaches the paints only when draw runs.
     */
    private var tintColor = Color.WHITE
    /**
     * Alpha from setAlpha, 0 to 255, applied to both paints in draw.
     */
    private var alphaValue = 255

    /**
     * Picks black when any entry in the new state set is focused or pressed, and white otherwise.
     * It returns true and invalidates only when the tint actually changes, so an identical state
     * set causes no redraw.
     */
    override fun onStateChange(state: IntArray): Boolean {
        val next = if (state.any {
                it == android.R.attr.state_focused || it == android.R.attr.state_pressed
            }) Color.BLACK else Color.WHITE
        if (next == tintColor) return false
        tintColor = next
        invalidateSelf()
        return true
    }

    /**
     * Must stay true, or the framework does not pass state sets to onStateChange and the tint
     * never changes.
     */
    override fun isStateful(): Boolean = true

    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    override fun setAlpha(alpha: Int) {
        if (alphaValue != alpha) {
            alphaValue = alpha
            invalidateSelf()
        }
    }

    /**
     * The filter goes on both paints so that stroked and filled parts stay consistent.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because anti-aliased shapes on empty space leave transparent pixels.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Empty bounds leave nothing to draw into and would give a zero scale.
        if (bounds.isEmpty) return
        // A uniform scale fits the 24-unit grid inside the shorter side. For 48x36 bounds, scale =
        // min(2, 1.5) = 1.5, which gives a 36-pixel icon.
        val scale = min(bounds.width() / 24f, bounds.height() / 24f)
        // Splits the leftover space evenly. In the 48x36 case, offsetX = left + (48 - 36) / 2 =
        // left + 6, and offsetY = top.
        val offsetX = bounds.left + (bounds.width() - 24f * scale) / 2f
        val offsetY = bounds.top + (bounds.height() - 24f * scale) / 2f

        strokePaint.color = tintColor
        // Alpha is set after the colour because setting a colour also replaces the paint's alpha.
        strokePaint.alpha = alphaValue
        // The width is in grid units, and the canvas scale turns 1.9 into 2.85 pixels at scale
        // 1.5.
        strokePaint.strokeWidth = 1.9f
        fillPaint.color = tintColor
        fillPaint.alpha = alphaValue

        // Saving and restoring keeps the translate and scale out of the caller's canvas.
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        when (kind) {
            MenuIconKind.FOLDER -> drawFolder(canvas)
            MenuIconKind.VIDEO -> drawVideoFilmFrame(canvas)
            MenuIconKind.APK -> drawApkPackage(canvas)
            MenuIconKind.CONFIG -> drawGear(canvas)
            MenuIconKind.IMAGE -> drawImageFrame(canvas)
            MenuIconKind.AUDIO -> drawAudioNote(canvas)
            MenuIconKind.OTHER -> drawDocument(canvas)
            MenuIconKind.USB_ACCESS -> drawKey(canvas)
            MenuIconKind.REFRESH -> drawRefresh(canvas)
            MenuIconKind.BACK -> drawBackArrow(canvas)
            MenuIconKind.PLAY -> drawPlayTriangle(canvas)
        }
        canvas.restore()
    }

    /**
     * A closed outline whose top edge steps down from y 6.5 to 8.5 between x 9.5 and 11.5, which
     * forms the tab.
     */
    private fun drawFolder(canvas: Canvas) {
        val path = Path().apply {
            moveTo(3f, 6.5f)
            lineTo(9.5f, 6.5f)
            lineTo(11.5f, 8.5f)
            lineTo(21f, 8.5f)
            lineTo(21f, 18.5f)
            lineTo(3f, 18.5f)
            close()
        }
        canvas.drawPath(path, strokePaint)
    }

    private fun drawVideoFilmFrame(canvas: Canvas) {
        canvas.drawRoundRect(RectF(3f, 5f, 21f, 19f), 2f, 2f, strokePaint)
        canvas.drawLine(7f, 5f, 7f, 19f, strokePaint)
        canvas.drawLine(17f, 5f, 17f, 19f, strokePaint)
        canvas.drawLine(3f, 9.5f, 7f, 9.5f, strokePaint)
        canvas.drawLine(3f, 14.5f, 7f, 14.5f, strokePaint)
        canvas.drawLine(17f, 9.5f, 21f, 9.5f, strokePaint)
        canvas.drawLine(17f, 14.5f, 21f, 14.5f, strokePaint)
    }

    private fun drawApkPackage(canvas: Canvas) {
        canvas.drawRoundRect(RectF(4.5f, 5f, 19.5f, 19f), 2f, 2f, strokePaint)
        canvas.drawLine(4.5f, 9f, 19.5f, 9f, strokePaint)
        // Installation arrow.
        canvas.drawLine(12f, 11f, 12f, 16.5f, strokePaint)
        canvas.drawLine(9.5f, 14f, 12f, 16.5f, strokePaint)
        canvas.drawLine(14.5f, 14f, 12f, 16.5f, strokePaint)
    }

    private fun drawGear(canvas: Canvas) {
        canvas.drawCircle(12f, 12f, 4.6f, strokePaint)
        canvas.drawCircle(12f, 12f, 1.8f, fillPaint)
        // Draws eight spokes 45 degrees apart, from radius 5.6 to 8. Index 2 gives angle pi/2, a
        // line from (12, 17.6) to (12, 20), pointing down because y grows downward.
        repeat(8) { index ->
            val angle = index * Math.PI / 4.0
            val inner = 5.6
            val outer = 8.0
            canvas.drawLine(
                (12.0 + cos(angle) * inner).toFloat(),
                (12.0 + sin(angle) * inner).toFloat(),
                (12.0 + cos(angle) * outer).toFloat(),
                (12.0 + sin(angle) * outer).toFloat(),
                strokePaint
            )
        }
    }

    private fun drawImageFrame(canvas: Canvas) {
        canvas.drawRoundRect(RectF(3.5f, 4.5f, 20.5f, 19.5f), 2f, 2f, strokePaint)
        canvas.drawCircle(8.5f, 9.5f, 1.4f, fillPaint)
        // The polyline is left open so that stroking draws only the ridge, with no base line.
        val mountain = Path().apply {
            moveTo(5.5f, 17f)
            lineTo(10f, 12.5f)
            lineTo(13.5f, 15.5f)
            lineTo(16.5f, 12.5f)
            lineTo(19f, 17f)
        }
        canvas.drawPath(mountain, strokePaint)
    }

    private fun drawAudioNote(canvas: Canvas) {
        canvas.drawCircle(9.5f, 16.5f, 2.5f, fillPaint)
        canvas.drawLine(11.5f, 16.5f, 11.5f, 6f, strokePaint)
        canvas.drawLine(11.5f, 6f, 16.5f, 8.2f, strokePaint)
    }

    private fun drawDocument(canvas: Canvas) {
        val path = Path().apply {
            moveTo(6f, 3.5f)
            lineTo(14.5f, 3.5f)
            lineTo(18.5f, 7.5f)
            lineTo(18.5f, 20.5f)
            lineTo(6f, 20.5f)
            close()
        }
        canvas.drawPath(path, strokePaint)
        // The first two lines outline the folded corner, and the last two stand for text lines.
        canvas.drawLine(14.5f, 3.5f, 14.5f, 7.5f, strokePaint)
        canvas.drawLine(14.5f, 7.5f, 18.5f, 7.5f, strokePaint)
        canvas.drawLine(9f, 12f, 15.5f, 12f, strokePaint)
        canvas.drawLine(9f, 15.5f, 14f, 15.5f, strokePaint)
    }

    /**
     * A ring forms the bow, the shaft starts at the ring's edge (8 + 3.3 = 11.3), and two teeth
     * hang below the shaft.
     */
    private fun drawKey(canvas: Canvas) {
        canvas.drawCircle(8f, 12f, 3.3f, strokePaint)
        canvas.drawLine(11.3f, 12f, 20f, 12f, strokePaint)
        canvas.drawLine(16.5f, 12f, 16.5f, 15.2f, strokePaint)
        canvas.drawLine(19.5f, 12f, 19.5f, 14.5f, strokePaint)
    }

    private fun drawRefresh(canvas: Canvas) {
        // Arc angles run clockwise from the 3 o'clock direction. Starting at -50 and sweeping 280
        // degrees leaves an 80-degree gap at the top. The two lines that follow form an arrowhead
        // corner at the upper right.
        canvas.drawArc(RectF(5f, 5f, 19f, 19f), -50f, 280f, false, strokePaint)
        canvas.drawLine(17.5f, 5.5f, 17.5f, 9.5f, strokePaint)
        canvas.drawLine(13.5f, 9.5f, 17.5f, 9.5f, strokePaint)
    }

    private fun drawBackArrow(canvas: Canvas) {
        canvas.drawLine(19f, 12f, 5.5f, 12f, strokePaint)
        canvas.drawLine(10.5f, 7f, 5.5f, 12f, strokePaint)
        canvas.drawLine(10.5f, 17f, 5.5f, 12f, strokePaint)
    }

    private fun drawPlayTriangle(canvas: Canvas) {
        val path = Path().apply {
            moveTo(7.5f, 5.5f)
            lineTo(18.5f, 12f)
            lineTo(7.5f, 18.5f)
            close()
        }
        // This is the only icon drawn entirely with the fill paint.
        canvas.drawPath(path, fillPaint)
    }
}

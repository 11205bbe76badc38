/*
 * Draws randomly timed lightning strikes, each a jagged main path with one or two downward forks,
 * plus a diagonal gradient flash that fades per frame. start() arms a self-driven frame loop: each
 * onDraw may spawn a bolt once nextStrikeAt passes, draws every live bolt as a blurred halo under
 * a thinner core, then posts another frame. stop() only halts new strikes; frames continue until
 * the bolts and the flash have faded.
 */
package com.taldemex.cabinet

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot
import kotlin.random.Random

class EliteLightningView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var boltColor: Int = Color.parseColor("#FF2F4B")
    var coreColor: Int = Color.WHITE
    /**
     * Strike gaps are drawn from [minIntervalMs, maxIntervalMs) by nextDelay; with the defaults a
     * gap is 1800 to 3399 ms.
     */
    var minIntervalMs: Long = 1800L
    var maxIntervalMs: Long = 3400L
    /**
     * Starting alpha of the full-view flash on each strike, multiplied by 0.8 after every drawn
     * frame.
     */
    var flashStrength: Float = 0.12f

    private val dp = resources.displayMetrics.density
    private val rnd = Random(System.nanoTime())
    /**
     * Live bolts, oldest first; spawnBolt appends and drops index 0 past four, and onDraw removes
     * expired ones.
     */
    private val active = ArrayList<Bolt>()
    private val haloPaint: Paint
    private val corePaint: Paint
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var running = false
    private var nextStrikeAt = 0L
    private var flashAlpha = 0f

    private class Bolt(
        val main: Path,
        val branches: List<Path>,
        val bornAt: Long,
        val lifeMs: Long,
        val widthPx: Float
    )

    init {
        haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            maskFilter = BlurMaskFilter(9f * dp, BlurMaskFilter.Blur.NORMAL)
        }
        corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = coreColor
            maskFilter = BlurMaskFilter(1.4f * dp, BlurMaskFilter.Blur.NORMAL)
        }
        // BlurMaskFilter is only rendered on a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    fun start() {
        if (running) return
        running = true
        nextStrikeAt = SystemClock.uptimeMillis() + 360L
        postInvalidateOnAnimation()
    }

    fun stop() {
        running = false
    }

    fun strikeNow() {
        if (width == 0 || height == 0) return
        spawnBolt()
        flashAlpha = flashStrength
        // A running view already has a frame loop, so only an idle view needs a frame posted.
        if (!running) postInvalidateOnAnimation()
    }

    private fun spawnBolt() {
        val w = width.toFloat()
        val h = height.toFloat()
        // The bolt starts in the 24% to 82% band of the width and ends within ±9% of the width
        // from there; the endpoints sit 8 px beyond the top and bottom edges.
        val startX = w * (0.24f + rnd.nextFloat() * 0.58f)
        val endX = startX + (rnd.nextFloat() - 0.5f) * w * 0.18f
        val main = jagged(startX, -8f, endX, h + 8f, 18f * dp, 5)
        val branches = ArrayList<Path>()
        // nextInt's upper bound is exclusive, so each bolt gets one or two branches.
        repeat(rnd.nextInt(1, 3)) {
            // With detail 5 the main line has 33 points, so origins come from indices 11 to 25;
            // the coercions keep the range non-empty for short lists.
            val start = (main.size * 0.35f).toInt().coerceAtLeast(1)
            val end = (main.size * 0.80f).toInt().coerceAtLeast(start + 1).coerceAtMost(main.size)
            val origin = main[rnd.nextInt(start, end)]
            val targetX = origin.x + (rnd.nextFloat() - 0.5f) * 88f * dp
            val targetY = origin.y + 16f * dp + rnd.nextFloat() * 44f * dp
            branches += toPath(jagged(origin.x, origin.y, targetX, targetY, 9f * dp, 3))
        }
        active += Bolt(toPath(main), branches, SystemClock.uptimeMillis(), 360L, 1.55f * dp)
        if (active.size > 4) active.removeAt(0)
    }

    // Midpoint displacement: each pass inserts a midpoint shifted along the segment normal,
    // with the spread shrinking every pass.
    private fun jagged(x1: Float, y1: Float, x2: Float, y2: Float, disp: Float, detail: Int): List<PointF> {
        var points: List<PointF> = mutableListOf(PointF(x1, y1), PointF(x2, y2))
        var spread = disp
        repeat(detail) {
            val next = ArrayList<PointF>(points.size * 2)
            for (i in 0 until points.lastIndex) {
                val a = points[i]
                val b = points[i + 1]
                val mx = (a.x + b.x) / 2f
                val my = (a.y + b.y) / 2f
                val dx = b.x - a.x
                val dy = b.y - a.y
                // The floor of 1 avoids division by zero when two points coincide.
                val len = hypot(dx, dy).coerceAtLeast(1f)
                val off = (rnd.nextFloat() - 0.5f) * 2f * spread
                next += a
                // (-dy, dx)/len is the unit normal, so the midpoint moves sideways by up to
                // ±spread; endpoints never move.
                next += PointF(mx + -dy / len * off, my + dx / len * off)
            }
            next += points.last()
            points = next
            // The point count goes 2, 3, 5, 9 and so on up to 2^detail + 1, while the spread
            // shrinks, e.g. 18 dp, 9.9 dp, 5.4 dp.
            spread *= 0.55f
        }
        return points
    }

    private fun toPath(points: List<PointF>): Path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // While the view has no size, nextStrikeAt is not advanced, so the strike fires on the
        // first sized frame.
        if (running && now >= nextStrikeAt && width > 0 && height > 0) {
            spawnBolt()
            flashAlpha = flashStrength
            nextStrikeAt = now + nextDelay()
        }
        if (flashAlpha > 0.01f) {
            // The gradient peaks at 56% along the top-left to bottom-right diagonal and is
            // transparent at both corners.
            flashPaint.shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                intArrayOf(Color.TRANSPARENT, boltColor.withAlpha(flashAlpha), Color.TRANSPARENT),
                floatArrayOf(0f, 0.56f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), flashPaint)
            // From the default 0.12, the flash is drawn for 12 frames before falling to 0.01 or
            // below.
            flashAlpha *= 0.80f
        }

        val iterator = active.iterator()
        while (iterator.hasNext()) {
            val bolt = iterator.next()
            val t = (now - bolt.bornAt).toFloat() / bolt.lifeMs
            if (t >= 1f) {
                iterator.remove()
                continue
            }
            val flicker = if (rnd.nextFloat() > 0.18f) 1f else 0.42f
            val alpha = ((1f - t) * flicker).coerceIn(0f, 1f)
            // The halo is drawn first and wider (3.2x on the main path, 1.6x on branches) so the
            // core sits on top of the glow.
            haloPaint.color = boltColor.withAlpha(alpha * 0.38f)
            haloPaint.strokeWidth = bolt.widthPx * 3.2f
            canvas.drawPath(bolt.main, haloPaint)
            bolt.branches.forEach {
                haloPaint.strokeWidth = bolt.widthPx * 1.6f
                canvas.drawPath(it, haloPaint)
            }
            corePaint.color = coreColor
            corePaint.alpha = (alpha * 205f).toInt()
            corePaint.strokeWidth = bolt.widthPx
            canvas.drawPath(bolt.main, corePaint)
            bolt.branches.forEach {
                corePaint.strokeWidth = bolt.widthPx * 0.62f
                canvas.drawPath(it, corePaint)
            }
        }

        if (running || active.isNotEmpty() || flashAlpha > 0.01f) postInvalidateOnAnimation()
    }

    private fun nextDelay(): Long {
        val range = (maxIntervalMs - minIntervalMs).coerceAtLeast(1L)
        // If max is not above min, range becomes 1 and the delay is always minIntervalMs.
        return minIntervalMs + rnd.nextLong(range)
    }

    private fun Int.withAlpha(alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        // Replaces only the top byte: alpha 0.12 gives 30, and the colour keeps its RGB.
        return this and 0x00FFFFFF or (a shl 24)
    }
}

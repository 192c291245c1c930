/*
 * Composes a square ARGB bitmap of a round clock face in which every size derives from sizePx,
 * with the face radius at 0.395 of it and the bezel at 0.460, so the cached and uncached paths
 * line up pixel for pixel. render owns all cache state in this singleton and guards it with one
 * lock. It builds the static layers through buildLayers, turns the number-ring bitmaps each call
 * by the angles from spinAngles, and reuses the capsule bitmap until its key changes. renderFull
 * repeats the same drawing order directly when no layered output can be made. Apart from
 * drawRingsCached, which keeps the ring bitmaps, the helpers only paint onto the canvas they are
 * given.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import java.util.Calendar

/**
 * Renders the slats clock face — an accent-toned bezel rim framing a face of vertical
 * accent-colored slats, with outer (hours) and inner (minutes) rotating number rings
 * and an HH:MM capsule.
 *
 * The static layers, the unrotated number-ring bitmaps and the capsule are cached
 * between calls; each call copies the cached bottom layer, draws the rotated rings,
 * the top layer and the capsule onto it. Without cached layers the face is composed
 * in full.
 */
object SlatsDial {

    /**
     * The bottom layer holds shadow, rim, face fill and ticks, and the top layer holds the slats
     * and the depth overlay, so the rotating rings drawn between them show only through the gaps
     * between slats.
     */
    private data class Layers(val bottom: Bitmap, val top: Bitmap)

    // ── Static layer cache (rebuilt when size, shadow, accent, ticks or face color change) ──
    private var cachedKey: String? = null
    /**
     * Set together with cachedKey under the render lock; render only reads the layers inside that
     * lock and returns a copy, never the cached bitmaps themselves.
     */
    private var cachedLayers: Layers? = null

    // ── Capsule cache (rebuilt when the shown time or its options change) and ring bitmaps ──
    private var capsuleBmp: Bitmap? = null
    /**
     * Encodes size, hour, minute, seconds (or -1 when the second hand is off), 12/24-hour mode and
     * accent, so without seconds the capsule is redrawn at most once per shown minute.
     */
    private var capsuleKey: String? = null
    /**
     * Full-size bitmaps holding the number rings drawn at angle zero; render turns them each call
     * instead of laying out 24 labels again.
     */
    private var hourRingBmp: Bitmap? = null
    private var minuteRingBmp: Bitmap? = null
    /**
     * Size the ring bitmaps were built for; they depend on no option or accent, so only a size
     * change rebuilds them.
     */
    private var ringBmpSize = 0

    private const val RED = 0xFFD32F2F.toInt() // default accent
    private const val INK = 0xFF141418.toInt() // charcoal digits/numbers
    private const val WHITE = 0xFFFFFFFF.toInt()

    /** (hourNumberRing°, minuteNumberRing°) from timeMillis: the hour ring turns 0.5° per
     *  second, the minute ring 6° per second (360° per minute). */
    fun spinAngles(timeMillis: Long): Pair<Float, Float> {
        // Seconds as a double keep the fraction, so the rings move between whole seconds. Example:
        // timeMillis 90000 gives s = 90, an hour ring at 45° and a minute ring at 540 % 360 =
        // 180°. The hour ring makes a full turn every 720 s. For negative input % keeps the
        // dividend's sign, so angles fall in (-360, 0].
        val s = timeMillis / 1000.0
        return Pair(((s * 0.5) % 360.0).toFloat(), ((s * 6.0) % 360.0).toFloat())
    }

    /** Multiply RGB by [f] (<1 darkens) keeping alpha. */
    private fun shade(c: Int, f: Float): Int = Color.argb(
        Color.alpha(c),
        (Color.red(c) * f).toInt().coerceIn(0, 255),
        (Color.green(c) * f).toInt().coerceIn(0, 255),
        (Color.blue(c) * f).toInt().coerceIn(0, 255)
    )

    /** Push RGB toward white by [f] (0..1) keeping alpha. */
    private fun lighten(c: Int, f: Float): Int = Color.argb(
        Color.alpha(c),
        (Color.red(c) + (255 - Color.red(c)) * f).toInt().coerceIn(0, 255),
        (Color.green(c) + (255 - Color.green(c)) * f).toInt().coerceIn(0, 255),
        (Color.blue(c) + (255 - Color.blue(c)) * f).toInt().coerceIn(0, 255)
    )

    /**
     * The result is a new bitmap on every call, so the caller owns it while the cached layers stay
     * here; a missing layer cache or a copy that returns null falls back to renderFull.
     */
    fun render(sizePx: Int, time: Calendar, opts: DialSettings, accent: Int = RED): Bitmap {
        // Everything baked in by buildLayers must appear in this key. A null color prints as
        // "null", so clearing a color also counts as a change.
        val key = "$sizePx|${opts.shadow}|$accent|${opts.ticksColor}|${opts.faceColor}"
        // One lock guards every cache field, because a second thread could otherwise recycle a
        // layer while another thread is copying it.
        synchronized(this) {
            if (key != cachedKey) {
                cachedLayers?.let {
                    // Recycle errors are ignored so the rebuild still goes ahead.
                    try { it.bottom.recycle() } catch (e: Exception) {}
                    try { it.top.recycle() } catch (e: Exception) {}
                }
                cachedLayers = buildLayers(sizePx, opts, accent)
                cachedKey = key
            }
            val layers = cachedLayers ?: return renderFull(sizePx, time, opts, accent)
            val cx = sizePx / 2f
            val cy = sizePx / 2f
            val faceR = sizePx * 0.395f
            // Copying leaves the cached bottom layer untouched for the next call, and the mutable
            // copy can be drawn on.
            val out = layers.bottom.copy(Bitmap.Config.ARGB_8888, true)
                ?: return renderFull(sizePx, time, opts, accent)
            val canvas = Canvas(out)
            // The circular clip keeps the rotated ring bitmaps inside the face so labels never
            // paint over the rim; restore drops the clip before the top layer and capsule are
            // drawn.
            canvas.save()
            val clip = Path().apply { addCircle(cx, cy, faceR, Path.Direction.CW) }
            canvas.clipPath(clip)
            drawRingsCached(canvas, sizePx, cx, cy, faceR, time)
            canvas.restore()
            // Drawn after the rings so the slats cover them.
            canvas.drawBitmap(layers.top, 0f, 0f, null)
            run {
                val capKey = "$sizePx|${time[Calendar.HOUR_OF_DAY]}|${time[Calendar.MINUTE]}|" +
                    "${if (opts.secondHand) time[Calendar.SECOND] else -1}|${opts.hour24}|$accent"
                val cached = capsuleBmp
                // A recycled cached bitmap also forces a rebuild; the old bitmap is recycled
                // before it is replaced.
                if (capKey != capsuleKey || cached == null || cached.isRecycled) {
                    if (cached != null && !cached.isRecycled) cached.recycle()
                    // The capsule gets its own full-size transparent bitmap so it can be drawn at
                    // 0,0 over the output.
                    val b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                    drawCapsule(Canvas(b), cx, cy, faceR, time, opts, accent)
                    capsuleBmp = b
                    capsuleKey = capKey
                }
                capsuleBmp?.let { canvas.drawBitmap(it, 0f, 0f, null) }
            }
            return out
        }
    }

    /** Bake the static bezel rim + face + slats into two layers. */
    private fun buildLayers(sizePx: Int, opts: DialSettings, accent: Int): Layers {
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // These ratios must match render and renderFull, or the face clip and the baked face would
        // not line up.
        val rim = sizePx * 0.460f
        val faceR = sizePx * 0.395f

        val bottom = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bottom)

        if (opts.shadow) drawShadow(c, cx, cy, rim, sizePx)

        // bezel rim in tones of the accent
        drawRim(c, cx, cy, rim, faceR, accent, sizePx)

        // The face behind the slats — uses the face color if set.
        val brush = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // The gradient centre sits up and to the left of the face centre, with a radius past the
        // face edge, which lights the face from the top left. With a face color the stops run from
        // that color lightened by 35% to it shaded to 82%; otherwise a fixed off-white ramp is
        // used.
        brush.shader = RadialGradient(
            cx - faceR * 0.25f, cy - faceR * 0.30f, faceR * 1.38f,
            opts.faceColor?.let { intArrayOf(lighten(it, 0.35f), it, shade(it, 0.82f)) }
                ?: intArrayOf(WHITE, 0xFFF7F4F2.toInt(), 0xFFE2DDD9.toInt()),
            floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, faceR, brush)
        // Thin dark tick marks just inside the bezel (drawn on the face, below the slats).
        c.save(); c.clipPath(Path().apply { addCircle(cx, cy, faceR, Path.Direction.CW) })
        drawBezelTicks(c, cx, cy, faceR, opts); c.restore()

        // slats + curvature + top sheen
        val top = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val tc = Canvas(top)
        tc.save()
        // The slats are full-height rectangles, and this clip is what makes them come out circular
        // in the top layer.
        tc.clipPath(Path().apply { addCircle(cx, cy, faceR, Path.Direction.CW) })
        drawSlats(tc, cx, cy, faceR, accent)
        drawFaceDepth(tc, cx, cy, faceR)
        tc.restore()
        return Layers(bottom, top)
    }

    /** Full composition without caches (fallback). */
    private fun renderFull(sizePx: Int, time: Calendar, opts: DialSettings, accent: Int = RED): Bitmap {
        // Same order as the layered path (shadow, rim, face, ticks, rings, slats, depth, capsule),
        // but the rings are drawn straight at their current angles.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        val rim = sizePx * 0.460f
        val faceR = sizePx * 0.395f

        if (opts.shadow) drawShadow(c, cx, cy, rim, sizePx)
        drawRim(c, cx, cy, rim, faceR, accent, sizePx)

        val brush = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        brush.shader = RadialGradient(
            cx - faceR * 0.25f, cy - faceR * 0.30f, faceR * 1.38f,
            opts.faceColor?.let { intArrayOf(lighten(it, 0.35f), it, shade(it, 0.82f)) }
                ?: intArrayOf(WHITE, 0xFFF7F4F2.toInt(), 0xFFE2DDD9.toInt()),
            floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, faceR, brush)
        c.save(); c.clipPath(Path().apply { addCircle(cx, cy, faceR, Path.Direction.CW) })
        drawBezelTicks(c, cx, cy, faceR, opts)
        drawRings(c, cx, cy, faceR, time)
        drawSlats(c, cx, cy, faceR, accent)
        drawFaceDepth(c, cx, cy, faceR)
        c.restore()
        drawCapsule(c, cx, cy, faceR, time, opts, accent)
        return bmp
    }

    // ── layer helpers ───────────────────────────────────────────────────────

    private fun drawShadow(c: Canvas, cx: Float, cy: Float, rim: Float, sizePx: Int) {
        // wide soft drop shadow under the dial
        val sp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        sp.color = Color.argb(88, 0, 0, 0)
        // The blur scales with size but never drops below 2 px. At sizePx 320 it is 10 px, and the
        // circle is shifted 3.84 px right and 8.32 px down.
        sp.maskFilter = BlurMaskFilter(maxOf(sizePx / 32f, 2f), BlurMaskFilter.Blur.NORMAL)
        c.save(); c.translate(sizePx * 0.012f, sizePx * 0.026f)
        c.drawCircle(cx, cy, rim, sp); c.restore()
        // tighter contact shadow
        val cp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        cp.color = Color.argb(95, 0, 0, 0)
        // At sizePx 320 this blur is about 2.9 px, with an offset of 1.92 px straight down.
        cp.maskFilter = BlurMaskFilter(maxOf(sizePx / 110f, 1f), BlurMaskFilter.Blur.NORMAL)
        c.save(); c.translate(0f, sizePx * 0.006f)
        c.drawCircle(cx, cy, rim, cp); c.restore()
    }

    private fun drawRim(
        c: Canvas, cx: Float, cy: Float, rim: Float, faceR: Float, accent: Int, sizePx: Int
    ) {
        // rim tones derived from the accent
        val hiRim = lighten(accent, 0.42f)
        val midRim = lighten(accent, 0.22f)
        val loRim = shade(accent, 0.56f)
        val darkRim = shade(accent, 0.38f)
        val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // The sweep starts at 3 o'clock and runs clockwise on screen; starting and ending on
        // midRim hides the seam where 0 meets 1.
        rimPaint.shader = SweepGradient(
            cx, cy,
            intArrayOf(midRim, accent, loRim, darkRim, accent, hiRim, midRim),
            floatArrayOf(0f, 0.18f, 0.42f, 0.58f, 0.78f, 0.90f, 1f)
        )
        // The disc fills the whole rim radius; the face drawn later covers everything inside
        // faceR, leaving only the bezel band.
        c.drawCircle(cx, cy, rim, rimPaint)
        // fine inner groove line just inside the bezel
        val groove = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        groove.color = shade(accent, 0.48f)
        groove.style = Paint.Style.STROKE
        groove.strokeWidth = maxOf(sizePx / 220f, 1f)
        // The inset of sizePx/420 keeps the groove just inside the rim's outer edge.
        c.drawCircle(cx, cy, rim - sizePx / 420f, groove)
        // top specular highlight arc on the rim
        val hl = RectF(cx - rim * 0.95f, cy - rim * 0.95f, cx + rim * 0.95f, cy + rim * 0.95f)
        val hlp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        hlp.color = Color.argb(95, 255, 255, 255)
        hlp.style = Paint.Style.STROKE
        hlp.strokeWidth = maxOf(sizePx / 150f, 1.2f)
        hlp.strokeCap = Paint.Cap.ROUND
        // Angles count clockwise from 3 o'clock, so the arc runs from 192° (just above 9 o'clock)
        // through 12 o'clock to 300° (1 o'clock).
        c.drawArc(hl, 192f, 108f, false, hlp)
        // dark edge around the face
        val edge = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        edge.color = Color.argb(170, 0, 0, 0)
        edge.style = Paint.Style.STROKE
        edge.strokeWidth = maxOf(sizePx / 180f, 1.2f)
        // At sizePx 320 the stroke is centred 1.52 px outside the face and is 1.78 px wide, so it
        // lies wholly beyond the face edge and stays visible after the face fill.
        c.drawCircle(cx, cy, faceR + sizePx / 210f, edge)
    }

    /** Bezel tick marks: minute graduations all around the rim + a taller tick at each hour. */
    private fun drawBezelTicks(c: Canvas, cx: Float, cy: Float, faceR: Float, opts: DialSettings) {
        val tc = opts.ticksColor
        val minute = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            // A set tick color keeps its RGB but its alpha is replaced: 72 for minute ticks and
            // 135 for hour ticks. Without one, black is used at the same alphas.
            color = if (tc != null) Color.argb(72, Color.red(tc), Color.green(tc), Color.blue(tc)) else Color.argb(72, 0, 0, 0); strokeWidth = maxOf(faceR * 0.006f, 0.8f); strokeCap = Paint.Cap.ROUND
        }
        val hour = Paint(minute).apply {
            color = if (tc != null) Color.argb(135, Color.red(tc), Color.green(tc), Color.blue(tc)) else Color.argb(135, 0, 0, 0); strokeWidth = maxOf(faceR * 0.013f, 1.2f)
        }
        for (i in 0 until 60) {
            val isHour = (i % 5 == 0)
            // Subtracting 90° puts i = 0 at 12 o'clock; each step is 6°, and every fifth index is
            // an hour tick.
            val a = Math.toRadians(i * 6.0 - 90.0)
            val rOut = faceR * 0.975f
            // Hour ticks start further in. At faceR 100 they are 5.5 px long, against 3 px for
            // minute ticks.
            val rIn = faceR * if (isHour) 0.920f else 0.945f
            c.drawLine((cx + rOut * Math.cos(a)).toFloat(), (cy + rOut * Math.sin(a)).toFloat(),
                       (cx + rIn * Math.cos(a)).toFloat(), (cy + rIn * Math.sin(a)).toFloat(),
                       if (isHour) hour else minute)
        }
    }

    /** Cached ring draw: rotates pre-rendered number-ring bitmaps instead of drawing each label. */
    private fun drawRingsCached(c: Canvas, sizePx: Int, cx: Float, cy: Float, faceR: Float, time: Calendar) {
        // rebuild the unrotated number-ring bitmaps when the size changes
        if (ringBmpSize != sizePx || hourRingBmp == null || minuteRingBmp == null) {
            // The labels depend only on faceR, which follows from sizePx, so size is the whole
            // rebuild key.
            hourRingBmp?.let { if (!it.isRecycled) it.recycle() }
            minuteRingBmp?.let { if (!it.isRecycled) it.recycle() }

            val hTP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = INK; textSize = faceR * 0.138f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER
            }
            val mTP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = INK; textSize = faceR * 0.106f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER
            }
            hourRingBmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also {
                // Drawn with baseDeg 0, so turning the whole bitmap about the centre later matches
                // drawNumberRing at that angle.
                drawNumberRing(Canvas(it), cx, cy, faceR * 0.770f, 0f, hTP) { i -> if (i == 0) "12" else "$i" }
            }
            minuteRingBmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also {
                // Labels run from 05 at index 0 to 60 at index 11, so 05 sits at the top of the
                // unrotated ring.
                drawNumberRing(Canvas(it), cx, cy, faceR * 0.535f, 0f, mTP) { i -> "%02d".format(5 * (i + 1)) }
            }
            ringBmpSize = sizePx
        }
        val ig = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.argb(72, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = maxOf(faceR * 0.007f, 0.9f)
        }
        // The guide circles bracket the rings: 0.885 lies outside the hour labels at 0.770, 0.655
        // between the two rings, and 0.415 inside the minute labels at 0.535.
        c.drawCircle(cx, cy, faceR * 0.885f, ig); c.drawCircle(cx, cy, faceR * 0.655f, ig); c.drawCircle(cx, cy, faceR * 0.415f, ig)
        val (hourA, minA) = spinAngles(time.timeInMillis)
        // Bitmap filtering smooths the resampled pixels of the rotated bitmaps.
        val bp = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        hourRingBmp?.let { c.save(); c.rotate(hourA, cx, cy); c.drawBitmap(it, 0f, 0f, bp); c.restore() }
        minuteRingBmp?.let { c.save(); c.rotate(minA, cx, cy); c.drawBitmap(it, 0f, 0f, bp); c.restore() }
    }

    /** Uncached ring draw: draws every number label directly at the current rotation. */
    private fun drawRings(c: Canvas, cx: Float, cy: Float, faceR: Float, time: Calendar) {
        // faint inner guide rings
        val ig = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.argb(72, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = maxOf(faceR * 0.007f, 0.9f)
        }
        c.drawCircle(cx, cy, faceR * 0.885f, ig)
        c.drawCircle(cx, cy, faceR * 0.655f, ig)
        c.drawCircle(cx, cy, faceR * 0.415f, ig)

        // labels every 30°, outer and inner rings rotating at their own speeds
        val (hourA, minA) = spinAngles(time.timeInMillis)

        // outer hour numbers 12, 1 … 11
        val hourTP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = INK; textSize = faceR * 0.138f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        drawNumberRing(c, cx, cy, faceR * 0.770f, hourA, hourTP) { i -> if (i == 0) "12" else "$i" }
        // inner minute numbers (05, 10, … 60)
        val minTP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = INK; textSize = faceR * 0.106f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        drawNumberRing(c, cx, cy, faceR * 0.535f, minA, minTP) { i -> "%02d".format(5 * (i + 1)) }
    }

    private fun drawNumberRing(
        c: Canvas, cx: Float, cy: Float, r: Float, baseDeg: Float,
        tp: Paint, label: (Int) -> String
    ) {
        // Twelve labels sit 30° apart, and deg − 90 puts index 0 at 12 o'clock. Example: with
        // baseDeg 0, i = 3 gives deg 90 and an angle of 0 rad, placing the label at (cx + r, cy).
        for (i in 0 until 12) {
            val deg = baseDeg + i * 30f
            val a = Math.toRadians((deg - 90).toDouble())
            val x = (cx + r * Math.cos(a)).toFloat(); val y = (cy + r * Math.sin(a)).toFloat()
            // Rotating by deg after translating turns each label so its top faces away from the
            // centre, following the ring.
            c.save(); c.translate(x, y); c.rotate(deg)
            // Moving the baseline down by 0.35 of the text size roughly centres the digits on the
            // ring point instead of standing them on it.
            c.drawText(label(i), 0f, tp.textSize * 0.35f, tp)
            c.restore()
        }
    }

    /** Vertical rounded slats across the whole face, each with a soft shadow to its right. */
    private fun drawSlats(c: Canvas, cx: Float, cy: Float, faceR: Float, accent: Int) {
        val n = 30               // slat count — sized to the face
        // At faceR 100 the pitch is 6.67 px and each slat is 3 px wide, leaving a 3.67 px gap
        // split evenly on both sides.
        val pitch = faceR * 2f / n
        val w = pitch * 0.45f    // lateral width
        // palette derived from the accent: spec highlight, light edge, dark edge
        val gSpec = lighten(accent, 0.42f)
        val gMid = lighten(accent, 0.18f)
        val gDark = shade(accent, 0.58f)
        val sp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        val shPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        shPaint.color = Color.argb(56, 0, 0, 0)
        for (i in 0 until n) {
            val left = (cx - faceR) + i * pitch + (pitch - w) / 2f   // centred within its pitch
            val right = left + w
            // The shadow is drawn first and runs from half a slat width to 1.72 widths, so the
            // slat covers its left part and a dark band shows in the gap to its right.
            c.drawRoundRect(RectF(left + w * 0.50f, cy - faceR, left + w * 1.72f, cy + faceR), w / 2f, w / 2f, shPaint)
            // A new gradient is needed per slat because its stops are tied to that slat's edges: a
            // light edge, a highlight near a quarter, the plain accent past the middle, and dark
            // on the right.
            sp.shader = LinearGradient(
                left, 0f, right, 0f,
                intArrayOf(gMid, gSpec, accent, gDark),
                floatArrayOf(0f, 0.24f, 0.52f, 1f), Shader.TileMode.CLAMP
            )
            // A corner radius of half the width rounds the ends fully; the ends reach cy ± faceR
            // and the clip trims them to the circle.
            c.drawRoundRect(RectF(left, cy - faceR, right, cy + faceR), w / 2f, w / 2f, sp)
        }
    }

    /** Top-left light sheen + rim vignette so the panel reads as a domed surface. */
    private fun drawFaceDepth(c: Canvas, cx: Float, cy: Float, faceR: Float) {
        val light = Paint()
        light.shader = LinearGradient(
            cx - faceR * 0.65f, cy - faceR, cx + faceR * 0.25f, cy + faceR * 0.25f,
            intArrayOf(Color.argb(75, 255, 255, 255), Color.argb(0, 255, 255, 255)),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        // The sheen fades from white at alpha 75 at the upper left to transparent past the centre;
        // the rectangle covers the face square and relies on the caller's clip.
        c.drawRect(cx - faceR, cy - faceR, cx + faceR, cy + faceR, light)
        val vig = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        vig.style = Paint.Style.STROKE
        // A stroke centred on faceR is half clipped away, leaving a band from 0.945 to 1.0 faceR.
        // The gradient stays clear out to 0.88 × 1.04 ≈ 0.915 faceR, so the whole band darkens
        // toward the edge.
        vig.strokeWidth = faceR * 0.11f
        vig.shader = RadialGradient(
            cx, cy, faceR * 1.04f,
            intArrayOf(Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(85, 0, 0, 0)),
            floatArrayOf(0f, 0.88f, 1f), Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, faceR, vig)
    }

    /** Capsule: white pill with an accent outline, ink HH:MM digits and accent colon dots. */
    private fun drawCapsule(
        c: Canvas, cx: Float, cy: Float, faceR: Float,
        time: Calendar, opts: DialSettings, accent: Int
    ) {
        // The pill is 0.4 faceR tall and spans from 0.1 faceR left of centre to 0.95 faceR right
        // of it, so it sits mostly in the face's right half. Radius h/2 gives fully round ends.
        val h = faceR * 0.400f
        val left = cx - faceR * 0.100f
        val rect = RectF(left, cy - h / 2f, cx + faceR * 0.950f, cy + h / 2f)
        // soft drop
        c.save(); c.translate(0f, h * 0.12f)
        val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG); dp.color = Color.argb(70, 0, 0, 0)
        c.drawRoundRect(rect, h / 2f, h / 2f, dp); c.restore()
        // white gradient fill
        val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        fill.shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom,
            intArrayOf(WHITE, 0xFFF5F2F0.toInt(), 0xFFEAE5E2.toInt()),
            floatArrayOf(0f, 0.65f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRoundRect(rect, h / 2f, h / 2f, fill)
        // accent outline
        val outline = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        outline.color = accent
        outline.style = Paint.Style.STROKE; outline.strokeWidth = maxOf(faceR * 0.026f, 1.5f)
        c.drawRoundRect(rect, h / 2f, h / 2f, outline)
        // faint inner edge highlight
        val inner = RectF(rect.left + faceR * 0.018f, rect.top + faceR * 0.018f, rect.right - faceR * 0.018f, rect.bottom - faceR * 0.018f)
        val ip = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG); ip.color = Color.argb(90, 255, 255, 255)
        ip.style = Paint.Style.STROKE; ip.strokeWidth = maxOf(faceR * 0.008f, 0.8f)
        c.drawRoundRect(inner, (h / 2f) * 0.9f, (h / 2f) * 0.9f, ip)

        // ── text ──
        val hr = if (opts.hour24) time[Calendar.HOUR_OF_DAY] else { val r = time[Calendar.HOUR]; if (r == 0) 12 else r }
        val hh = "%02d".format(hr)
        val mm = "%02d".format(time[Calendar.MINUTE])
        val ssStr = "%02d".format(time[Calendar.SECOND])
        var ts = h * 0.60f

        val dark = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = INK; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.LEFT
        }
        val sec = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            // A factor above 1 brightens: each channel of INK grows by 40% (0x14 becomes 28),
            // giving a slightly lighter grey for the seconds.
            color = shade(INK, 1.4f)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.LEFT
        }
        // Keeps the seconds at 54% of the main size, so both shrink together.
        fun layout() { dark.textSize = ts; sec.textSize = ts * 0.54f }
        layout()
        // Sums the same gaps used for drawing below: 0.42 ts after the hours, plus 0.30 ts and the
        // seconds text when shown. The loop then cuts the size by 8% per step until the group fits
        // 80% of the pill width or the size reaches 20% of the height.
        fun groupW(): Float = dark.measureText(hh) + dark.measureText(mm) + ts * 0.42f +
            (if (opts.secondHand) ts * 0.30f + sec.measureText(ssStr) else 0f)
        // shrink the text until the digit group fits the capsule
        while (groupW() > rect.width() * 0.80f && ts > h * 0.20f) { ts *= 0.92f; layout() }

        // Centred on the pill's centre, not the face centre, using the width remeasured after
        // shrinking.
        val tx = rect.centerX() - groupW() / 2f
        // Ascent is negative, so this puts the middle of the ascent-to-descent box on cy.
        val baseline = cy - (dark.fontMetrics.ascent + dark.fontMetrics.descent) / 2f
        c.drawText(hh, tx, baseline, dark)
        val hhW = dark.measureText(hh)
        // colon dots
        val dotR = ts * 0.065f
        val dp2 = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = accent }
        // The colon sits halfway across the 0.42 ts gap after the hours, with its dots 0.15 ts
        // above and below cy.
        c.drawCircle(tx + hhW + ts * 0.21f, cy - ts * 0.15f, dotR, dp2)
        c.drawCircle(tx + hhW + ts * 0.21f, cy + ts * 0.15f, dotR, dp2)

        val mmX = tx + hhW + ts * 0.42f
        c.drawText(mm, mmX, baseline, dark)
        val mmW = dark.measureText(mm)

        if (opts.secondHand) {
            // secondary colon dots before seconds
            val sdotR = ts * 0.036f
            // Smaller dots at the middle of the 0.30 ts gap before the seconds.
            c.drawCircle(mmX + mmW + ts * 0.15f, cy - ts * 0.082f, sdotR, dp2)
            c.drawCircle(mmX + mmW + ts * 0.15f, cy + ts * 0.082f, sdotR, dp2)
            val ssX = mmX + mmW + ts * 0.30f
            c.drawText(ssStr, ssX, baseline, sec)
        }

        // AM/PM tag
        if (!opts.hour24) {
            // Hour 0 counts as AM and hour 12 as PM, so midnight reads 12 AM and noon 12 PM.
            val ap = if (time[Calendar.HOUR_OF_DAY] < 12) "AM" else "PM"
            val atp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = accent; textSize = h * 0.170f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.RIGHT
            }
            // Right-aligned 0.42 h in from the pill's right end and near its top, clear of the
            // rounded end.
            c.drawText(ap, rect.right - h * 0.42f, rect.top + h * 0.26f, atp)
        }
    }
}

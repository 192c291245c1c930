/*
 * Renders watch parts onto a caller-supplied Canvas: sword-shaped hour and minute hands, a seconds
 * needle with a counterweight, a domed center cap, a tiled grain texture and a leather strap.
 * drawHands turns a Calendar into angles. It then draws the hour, minute and seconds hands and
 * finishes with the cap, so each later layer covers the earlier ones. drawHandUp reuses the same
 * hand routines at 0 degrees. Every size, blur and offset scales with the size argument, and the
 * grain bitmap is the only stored state, built once and shared by all calls.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.Calendar
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared "real watch" drawing primitives: tapered sword hands with per-hand shadows,
 * a fine matte dial grain, and a leather strap.
 */
object DialRealism {

    const val BODY_SCALE = 0.78f

    /**
     * Darkens by multiplying each RGB channel by f and clamping to 0..255, keeping alpha; e.g.
     * (200, 100, 50) with f = 0.5 gives (100, 50, 25).
     */
    private fun shade(color: Int, f: Float): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * f).toInt().coerceIn(0, 255),
        (Color.green(color) * f).toInt().coerceIn(0, 255),
        (Color.blue(color) * f).toInt().coerceIn(0, 255))

    /**
     * Moves each RGB channel the fraction f of the way toward 255, keeping alpha; e.g. red 100
     * with f = 0.25 becomes 100 + 155 × 0.25 = 138.75, truncated to 138.
     */
    private fun lighten(color: Int, f: Float): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) + (255 - Color.red(color)) * f).toInt().coerceIn(0, 255),
        (Color.green(color) + (255 - Color.green(color)) * f).toInt().coerceIn(0, 255),
        (Color.blue(color) + (255 - Color.blue(color)) * f).toInt().coerceIn(0, 255))

    /** True tapered sword hand: paper-thin tip -> broad shoulder -> small tail flaring around the hub. */
    private fun drawTapered(c: Canvas, cx: Float, cy: Float, angleDeg: Double, length: Float, baseW: Float,
                            tail: Float, color: Int, size: Int, lume: Boolean, glow: Boolean) {
        // The hand is built pointing straight up from (cx, cy) and then rotated about that point;
        // positive degrees turn clockwise on screen, so 0 is 12 o'clock and 90 is 3 o'clock.
        val m = Matrix().apply { setRotate(angleDeg.toFloat(), cx, cy) }
        // The tip is 22% of the base width, e.g. 4.4 px for a 20 px base.
        val tipW = baseW * 0.22f
        val shoulder = cy - length * 0.08f        /* where it is widest */

        // Outline runs from the tail below the hub (±0.36 baseW) out to the shoulder (±0.54
        // baseW), narrows to the tip width at full length and ends in a point 2% past it.
        val path = Path().apply {                 /* tip toward -Y (12 o'clock) before rotation */
            moveTo(cx - baseW * 0.36f, cy + tail)
            lineTo(cx - baseW * 0.54f, shoulder)
            lineTo(cx - tipW / 2f, cy - length)
            lineTo(cx, cy - length * 1.02f)        /* razor point */
            lineTo(cx + tipW / 2f, cy - length)
            lineTo(cx + baseW * 0.54f, shoulder)
            lineTo(cx + baseW * 0.36f, cy + tail)
            close()
        }
        path.transform(m)

        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // Glow mode replaces the drop shadow with a blurred, mostly opaque copy in the hand color;
        // otherwise a faint black copy is blurred and shifted down-right.
        if (glow) {
            p.color = Color.argb(185, Color.red(color), Color.green(color), Color.blue(color))
            p.maskFilter = BlurMaskFilter((size / 38f).coerceAtLeast(2f), BlurMaskFilter.Blur.NORMAL)
            c.save(); c.drawPath(path, p); c.restore()   // soft luminous bloom
        } else {
            p.color = Color.argb(95, 0, 0, 0)
            p.maskFilter = BlurMaskFilter((size / 220f).coerceAtLeast(1.2f), BlurMaskFilter.Blur.NORMAL)
            // Restore undoes the translate, so only the shadow is offset and the fill below lands
            // exactly on the hub.
            c.save(); c.translate(size / 220f, size / 180f); c.drawPath(path, p); c.restore()   // soft drop shadow
        }

        // The solid fill is drawn after the shadow or bloom so it covers their centre.
        val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        fill.color = color
        c.drawPath(path, fill)

        // Lume mode draws a stripe in place of the facets, so a lume hand gets no highlight, shade
        // or ridge line.
        if (lume) {
            /* Classic lume stripe: pale yellow-green panel with a soft halo. */
            fun widthAt(t: Float): Float = (baseW + (tipW - baseW) * t) * 0.42f
            val w0 = widthAt(0.28f)
            val w1 = widthAt(0.90f)
            // The stripe spans 28% to 90% of the length with a point at 93%, staying inside the
            // hand outline.
            val lum = Path().apply {
                moveTo(cx - w0 / 2f, cy - length * 0.28f)
                lineTo(cx - w1 / 2f, cy - length * 0.90f)
                lineTo(cx, cy - length * 0.93f)
                lineTo(cx + w1 / 2f, cy - length * 0.90f)
                lineTo(cx + w0 / 2f, cy - length * 0.28f)
                close()
            }
            lum.transform(m)
            val lp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                this.color = 0xFFEAF6C4.toInt()
                setShadowLayer((size / 180f).coerceAtLeast(1f), 0f, 0f, Color.argb(90, 220, 255, 160))
            }
            c.drawPath(lum, lp)
        } else {
            /* Crossed facet: left-facet highlight, right-facet shade. */
            val hi = Path().apply {
                // hi covers the left half from just below the hub to the point, lo the mirrored
                // right half; together they split the hand along its centre line.
                moveTo(cx, cy + tail * 0.9f); lineTo(cx - baseW * 0.50f, shoulder)
                lineTo(cx - tipW / 2f, cy - length); lineTo(cx, cy - length * 1.02f); close()
            }
            hi.transform(m)
            val lo = Path().apply {
                moveTo(cx, cy + tail * 0.9f); lineTo(cx, cy - length * 1.02f)
                lineTo(cx + tipW / 2f, cy - length); lineTo(cx + baseW * 0.50f, shoulder); close()
            }
            lo.transform(m)
            val hp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            // Light hands (luminance above 0.5) get tinted versions of their own color; darker
            // hands get fixed translucent white (alpha 46) and black (alpha 45) overlays that let
            // the base color show through.
            hp.color = if (Color.luminance(color) > 0.5f) lighten(color, 0.25f) else Color.argb(46, 255, 255, 255)
            c.drawPath(hi, hp)
            val sp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            sp.color = if (Color.luminance(color) > 0.5f) shade(color, 0.86f) else Color.argb(45, 0, 0, 0)
            c.drawPath(lo, sp)
            // A thin translucent white ridge runs along the centre from 40% of the tail to 99% of
            // the length, where the two facets meet.
            val rp = Path().apply { moveTo(cx, cy + tail * 0.4f); lineTo(cx, cy - length * 0.99f) }
            rp.transform(m)
            val rpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            rpPaint.style = Paint.Style.STROKE
            rpPaint.strokeWidth = (size / 500f).coerceAtLeast(0.8f)
            rpPaint.color = Color.argb(75, 255, 255, 255)
            c.drawPath(rp, rpPaint)
        }
    }

    /** Thin seconds needle with a slim tail that balances around the hub. */
    private fun drawSecond(c: Canvas, cx: Float, cy: Float, angleDeg: Double, length: Float,
                           size: Int, color: Int) {
        // (sx, sy) is the needle's unit direction, with sy negated so 0 degrees points up and 90
        // points right, matching the clockwise rotation used for the tapered hands.
        val rad = Math.toRadians(angleDeg)
        val sx = sin(rad).toFloat(); val sy = -cos(rad).toFloat()
        // The tail reaches 24% of the length behind the hub, and the counterweight disc is centred
        // at 78% of that tail.
        val tail = length * 0.24f
        val path = Path().apply {
            moveTo(cx - sx * tail, cy - sy * tail)
            lineTo(cx + sx * length, cy + sy * length)
        }
        val sw = (size / 250f).coerceAtLeast(1.2f)
        val sh = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = sw; this.color = Color.argb(85, 0, 0, 0)
            maskFilter = BlurMaskFilter((size / 240f).coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow stroke and counterweight shadow share one translated save block, shifted
        // down-right by size/180 and size/150, before the unshifted needle is drawn on top.
        c.save(); c.translate(size / 180f, size / 150f); c.drawPath(path, sh)
        c.drawCircle(cx - sx * tail * 0.78f, cy - sy * tail * 0.78f, size / 145f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                // counterweight shadow
                this.color = Color.argb(85, 0, 0, 0)
                maskFilter = BlurMaskFilter((size / 240f).coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
            })
        c.restore()

        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = sw; strokeCap = Paint.Cap.ROUND; this.color = color
        })
        // The counterweight is a disc of radius size/145 in the needle color, with a darker inner
        // dot of radius size/320.
        c.drawCircle(cx - sx * tail * 0.78f, cy - sy * tail * 0.78f, size / 145f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { this.color = color })
        c.drawCircle(cx - sx * tail * 0.78f, cy - sy * tail * 0.78f, size / 320f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { this.color = shade(color, 0.72f) })
    }

    /** Domed polished center cap that sits above the hands. */
    fun drawCenterCap(c: Canvas, cx: Float, cy: Float, size: Int, color: Int) {
        // The cap radius scales with size but never drops below 3 px; e.g. size 680 gives 10 px.
        val r = (size / 68f).coerceAtLeast(3f)
        // A blurred shadow, offset down-right and 5% larger than the cap.
        c.drawCircle(cx + size / 260f, cy + size / 220f, r * 1.05f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.color = Color.argb(110, 0, 0, 0)
            maskFilter = BlurMaskFilter((size / 220f).coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
        })
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            // The gradient centre sits up and to the left of the cap, so the lightened stop reads
            // as a highlight and the 55% shade as the lower-right rim.
            shader = RadialGradient(cx - r * 0.35f, cy - r * 0.35f, r * 1.4f,
                intArrayOf(lighten(color, 0.45f), color, shade(color, 0.55f)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        })
        // A dark inner disc and a small translucent white specular dot complete the dome.
        c.drawCircle(cx, cy, r * 0.42f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { this.color = shade(color, 0.48f) })
        c.drawCircle(cx - r * 0.24f, cy - r * 0.24f, r * 0.22f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { this.color = Color.argb(150, 255, 255, 255) })
    }

    /* Hand lengths as fractions of the dial radius. */
    private const val LEN_HOUR = 0.53f
    /**
     * drawHands and drawHandUp both use these, so a single hand drawn upright matches its length
     * in the full set.
     */
    private const val LEN_MINUTE = 0.78f
    private const val LEN_SECOND = 0.84f

    /** Draw all three hands at an instant. `r` is the dial (markings) radius in px. */
    fun drawHands(c: Canvas, cx: Float, cy: Float, r: Float, size: Int, time: Calendar,
                  handColor: Int, secondColor: Int, showSecond: Boolean,
                  hours24: Boolean = false, thin: Boolean = false, lume: Boolean = false,
                  glow: Boolean = false, sweep: Boolean = false) {
        // Hour and minute are whole units; s carries fractional seconds only in sweep mode, so
        // without sweep the seconds hand jumps once per second.
        val h = time.get(Calendar.HOUR_OF_DAY); val m = time.get(Calendar.MINUTE)
        val s = time.get(Calendar.SECOND).toFloat() + if (sweep) time.get(Calendar.MILLISECOND) / 1000f else 0f
        // The hour hand advances with minutes but not seconds. In 12-hour mode 15:30 gives (3 +
        // 0.5) / 12 × 360 = 105°; in 24-hour mode one turn takes a day, so 15:30 gives 15.5 / 24 ×
        // 360 = 232.5°.
        val hourAngle = if (hours24) (h + m / 60.0) / 24 * 360 else ((h % 12) + m / 60.0) / 12 * 360
        // The minute hand includes seconds: 30 min 15 s gives 30.25 / 60 × 360 = 181.5°.
        val minuteAngle = (m + s / 60.0) / 60 * 360
        val wid = if (thin) 0.78f else 1.0f           // narrower skeleton hands
        // The hour hand is wider (size/48 versus size/66), shorter, and has a shorter tail than
        // the minute hand; thin scales both widths by 0.78.
        drawTapered(c, cx, cy, hourAngle, r * LEN_HOUR, (size / 48f) * wid, r * 0.14f, handColor, size, lume, glow)
        drawTapered(c, cx, cy, minuteAngle, r * LEN_MINUTE, (size / 66f) * wid, r * 0.16f, handColor, size, lume, glow)
        // The seconds angle is s / 60 × 360, e.g. 15.5 s gives 93°.
        if (showSecond) drawSecond(c, cx, cy, s / 60.0 * 360, r * LEN_SECOND, size, secondColor)
        // The cap is drawn last so it hides the hand roots, and it uses secondColor even when the
        // seconds hand is hidden.
        drawCenterCap(c, cx, cy, size, secondColor)
    }

    /** Draw ONE hand pointing straight up (12 o'clock). */
    fun drawHandUp(c: Canvas, cx: Float, cy: Float, r: Float, size: Int, hand: Hand,
                   handColor: Int, secondColor: Int, thin: Boolean = false,
                   lume: Boolean = false, glow: Boolean = false) {
        val wid = if (thin) 0.78f else 1.0f
        // Widths, tails and lengths repeat those in drawHands; the seconds needle ignores thin,
        // lume and glow.
        when (hand) {
            Hand.HOUR -> drawTapered(c, cx, cy, 0.0, r * LEN_HOUR, (size / 48f) * wid, r * 0.14f, handColor, size, lume, glow)
            Hand.MINUTE -> drawTapered(c, cx, cy, 0.0, r * LEN_MINUTE, (size / 66f) * wid, r * 0.16f, handColor, size, lume, glow)
            Hand.SECOND -> drawSecond(c, cx, cy, 0.0, r * LEN_SECOND, size, secondColor)
        }
    }

    /**
     * Selects the single hand drawn by drawHandUp.
     */
    enum class Hand { HOUR, MINUTE, SECOND }

    /* ----------------------------------------------------------- fine dial grain
       A subtle matte texture for the flat dial face. */
    private val grainTile: Bitmap by lazy {
        // The 128 × 128 tile is built once on first access; the fixed seed makes the pattern
        // identical on every run.
        val n = 128
        val b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val rnd = Random(7)
        for (y in 0 until n) for (x in 0 until n) {
            // v is uniform in 0..99, so about 8% of pixels are faint light flecks, 8% faint dark
            // flecks, and the other 84% fully transparent.
            val v = rnd.nextInt(100)
            // very faint light + dark flecks
            val col = when {
                v < 8 -> Color.argb(16, 255, 255, 255)
                v < 16 -> Color.argb(12, 0, 0, 0)
                else -> 0
            }
            b.setPixel(x, y, col)
        }
        b
    }

    fun drawGrain(c: Canvas, facePath: Path, size: Int) {
        // Save, clip and restore confine the texture to the dial face and return the canvas to its
        // previous clip.
        c.save()
        c.clipPath(facePath)
        // The tile is enlarged with size but never shrunk below 1:1; size 1200 gives s = 2, so
        // each grain pixel covers 2 × 2 px, smoothed by FILTER_BITMAP_FLAG.
        val s = (size / 600f).coerceAtLeast(1f)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val shader = BitmapShader(grainTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        val m = Matrix().apply { setScale(s, s) }
        shader.setLocalMatrix(m)
        paint.shader = shader
        // The rect covers the whole size × size square; REPEAT tiling fills it and the clip trims
        // it to the face.
        c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
        c.restore()
    }

    // ------------------------------------------------------------------ strap
    /** Strap color derived from the dial. */
    fun strapColor(dial: Dial): Int = when {
        // Kind checks come first, so these kinds keep their fixed color whatever the face; only
        // the remaining kinds reach the luminance test.
        dial.kind == DialKind.KLOKERS -> 0xFF62656B.toInt()              // slate grey
        dial.kind == DialKind.BIG_HOUR -> 0xFFEAECEF.toInt()             // off-white
        dial.kind == DialKind.DIGITAL -> 0xFF53341A.toInt()              // dark brown
        dial.kind == DialKind.CHRONO -> 0xFF5A371C.toInt()               // brown
        dial.kind == DialKind.PLANET -> 0xFF1A2238.toInt()               // navy
        // Color.luminance returns 0..1, so faces darker than 0.2 get the near-black strap and
        // lighter ones the tan default.
        Color.luminance(dial.bg) < 0.2f -> 0xFF1E2026.toInt()          // near-black strap for a dark dial
        else -> 0xFF8F572B.toInt()                                       // tan default
    }

    /** Draw the strap band over the full canvas height. [base] = band color. The band is
     *  shaded where it meets the case and its ends fade out at the top and bottom. */
    fun drawStrap(c: Canvas, size: Int, base: Int, aspect: Float = 1f) {
        val cx = size / 2f
        // Band width follows the case aspect.
        val bw = size * 0.34f * BODY_SCALE * aspect * 0.97f
        val left = cx - bw / 2f; val right = cx + bw / 2f
        val h = size.toFloat()

        // band body with a leather sheen
        c.drawRect(left, 0f, right, h, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            // The horizontal gradient darkens both edges to 58% and lightens the centre by 12%,
            // giving a rounded look across the band.
            shader = LinearGradient(left, 0f, right, 0f,
                intArrayOf(shade(base, 0.58f), shade(base, 0.85f), lighten(base, 0.12f), shade(base, 0.85f), shade(base, 0.58f)),
                floatArrayOf(0f, 0.16f, 0.5f, 0.84f, 1f), Shader.TileMode.CLAMP)
        })
        // woven texture
        val weave = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(16, 0, 0, 0); strokeWidth = (size / 360f).coerceAtLeast(1f) }
        // Faint lines every size/95 px (at least 3 px), inset 4% from each edge, run the full
        // height.
        val step = (size / 95f).coerceAtLeast(3f)
        var yy = 0f
        while (yy < h) { c.drawLine(left + bw * 0.04f, yy, right - bw * 0.04f, yy, weave); yy += step }
        // grooves along each band edge
        c.drawLine(left + bw * 0.11f, 0f, left + bw * 0.11f, h, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = (size / 420f).coerceAtLeast(0.8f); color = shade(base, 0.45f) })
        c.drawLine(right - bw * 0.11f, 0f, right - bw * 0.11f, h, Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = (size / 420f).coerceAtLeast(0.8f); color = shade(base, 0.45f) })
        // contrast stitching along the inner seam of each band edge (visible against any band color)
        val st = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = (size / 300f).coerceAtLeast(1.1f); strokeCap = Paint.Cap.ROUND
            color = lighten(base, 0.45f)
            // Dashes are size/54 long with size/75 gaps.
            pathEffect = DashPathEffect(floatArrayOf(size / 54f, size / 75f), 0f)
        }
        c.drawLine(left + bw * 0.11f, 0f, left + bw * 0.11f, h, st)
        c.drawLine(right - bw * 0.11f, 0f, right - bw * 0.11f, h, st)

        // ---- the strap emerges from UNDER the bezel ----
        // A soft shadow at the top/bottom edges of the case opening, as if the band tucks beneath
        // the bezel ring, plus a gentle fade to hide the strap's ends.
        val bT = h * (0.5f - 0.44f * BODY_SCALE); val bB = h * (0.5f + 0.44f * BODY_SCALE)
        val shadowPx = h * 0.055f                       // gentle tuck-under shadow
        val fadeLen = h * 0.17f                        // fade of the strap ends

        // top tuck-under shadow + fade into the dial
        run {
            val sh = Paint()
            // The gradient runs from transparent at shadowPx above bT to alpha 120 at 0.4 ×
            // shadowPx below it, and the rect covers exactly that span.
            sh.shader = LinearGradient(0f, bT - shadowPx, 0f, bT + shadowPx * 0.4f,
                Color.TRANSPARENT, Color.argb(120, 0, 0, 0), Shader.TileMode.CLAMP)
            c.drawRect(left, bT - shadowPx, right, bT + shadowPx * 0.4f, sh)
            // soft fade of the strap away toward the top (dissolves to transparent)
            val fade = Paint()
            // DST_OUT removes destination alpha in proportion to source alpha, so the black end
            // erases fully and the transparent end not at all; anything already in this rect fades
            // too, including the shadow's upper part, since it starts at about 0.1018 h while the
            // fade runs to 0.17 h.
            fade.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            fade.shader = LinearGradient(0f, 0f, 0f, fadeLen, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(left, 0f, right, fadeLen, fade)
        }
        // bottom tuck-under shadow + fade out to the bottom of the crop
        run {
            val sh = Paint()
            // The bottom shadow mirrors the top: alpha 120 from 0.4 × shadowPx above bB, fading to
            // transparent shadowPx below it.
            sh.shader = LinearGradient(0f, bB - shadowPx * 0.4f, 0f, bB + shadowPx,
                Color.argb(120, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawRect(left, bB - shadowPx * 0.4f, right, bB + shadowPx, sh)
            val fade = Paint()
            fade.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            // The gradient is reversed here, so erasing is full at the bottom edge and zero at h −
            // fadeLen.
            fade.shader = LinearGradient(0f, h - fadeLen, 0f, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
            c.drawRect(left, h - fadeLen, right, h, fade)
        }

    }
}

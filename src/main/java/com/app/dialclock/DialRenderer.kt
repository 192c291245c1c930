/*
 * Draws every dial of the catalogue into a Bitmap. render and renderRect pick the painter by the
 * dial's kind: DIGITAL_STYLE goes to DigitalDials, HYBRID to HybridDials, SLATS to SlatsDial, and
 * every other kind is a watch drawn here from the Dial's fields and the DialSettings options with
 * DialRealism's strap, grain, hands and cap: a round, squircle or oval case, the face, hour marks
 * in the dial's numerals, minute track, date window, brand and info line, then the one thing the
 * kind adds (the time in words or digits, a second zone, the moon phase, the weekday, the big
 * hour, a 24-hour dial, the six Nothing looks, the halo sweep). The colour and font helpers at the
 * end are shared with DigitalDials and HybridDials.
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
import android.graphics.Typeface
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Renders dials to bitmaps: squares for plain widgets, any w x h for responsive ones. */
object DialRenderer {

    /** The Android 12+ AnalogClock widget's four images, all the same size: the face without
     *  hands, and each hand alone pointing at 12 with its hub at the centre. */
    class AnalogClockParts(val dial: Bitmap, val hour: Bitmap, val minute: Bitmap, val second: Bitmap)

    private const val AA = Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    /** Face opacity with the glass option on; without it the face is opaque. */
    private const val GLASS_FACE_ALPHA = 0.88f
    /** Contrast ratio (WCAG) that readableTextOn brings a colour up to; a little under 3:1, so
     *  the catalogue's own pairs (white hands on the sage moon face) stay as designed. */
    private const val MIN_CONTRAST = 2.5f
    private const val NIGHT_FACE = 0xFF1C1C1E.toInt()
    private const val INK = 0xFF141414.toInt()

    /** Kinds whose time is text, not hands; with a non-square canvas their case fills it. */
    private val TEXT_KINDS = setOf(DialKind.WORD_EN, DialKind.WORD_ES, DialKind.DIGITAL, DialKind.BIG_DIGITAL, DialKind.WIDE)
    /** 12-hour watch faces the AnalogClock widget can show (its hands turn the same way). */
    private val ANALOG_CLOCK_KINDS = setOf(
        DialKind.ANALOG, DialKind.MOON, DialKind.DAY, DialKind.DUAL, DialKind.FRENCH_OVAL, DialKind.SEMPER,
        DialKind.KLOKERS, DialKind.CHRONO, DialKind.PLANET, DialKind.BRAUN, DialKind.HALO,
    )

    // ------------------------------------------------------------------ entry points

    /** A sizePx square with the dial drawn in it; [flip] is the flip clock's minute roll. */
    fun render(dial: Dial, sizePx: Int, time: Calendar, settings: DialSettings, flip: DigitalDials.FlipAnim? = null): Bitmap {
        if (dial.kind == DialKind.SLATS) return SlatsDial.render(sizePx, time, settings, settings.accentColor ?: dial.accent)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        when (dial.kind) {
            // 4% margin each side, as drawRect keeps.
            DialKind.DIGITAL_STYLE -> DigitalDials.draw(c, dial, sizePx, sizePx * 0.46f, time, settings, flip)
            DialKind.HYBRID -> HybridDials.draw(c, dial, sizePx, sizePx * 0.46f, time, settings)
            else -> drawWatch(c, dial, sizePx, sizePx, time, settings, true)
        }
        return bmp
    }

    /** A w x h bitmap filled by the dial (digital, hybrid and text kinds stretch to it; round
     *  watches stay round, centred, with the strap running the full height). */
    fun renderRect(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings, flip: DigitalDials.FlipAnim? = null): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        when (dial.kind) {
            DialKind.DIGITAL_STYLE -> DigitalDials.byId(dial.styleId)?.let { DigitalDials.drawRect(c, w, h, time, settings, it, flip) }
            DialKind.HYBRID -> HybridDials.byId(dial.styleId)?.let { HybridDials.drawRect(c, w, h, time, settings, it) }
            DialKind.SLATS -> {
                val s = min(w, h)
                val b = SlatsDial.render(s, time, settings, settings.accentColor ?: dial.accent)
                c.drawBitmap(b, (w - s) / 2f, (h - s) / 2f, null)
                b.recycle()
            }
            else -> drawWatch(c, dial, w, h, time, settings, true)
        }
        return bmp
    }

    /** The card under the TextClock layout: with [faceOnly] the time digits are left out (the
     *  TextClocks draw them); other dials fall back to renderRect. */
    fun renderRectFace(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings, faceOnly: Boolean): Bitmap {
        val style = DigitalDials.byId(dial.styleId)
        if (dial.kind != DialKind.DIGITAL_STYLE || style == null) return renderRect(dial, w, h, time, settings)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        DigitalDials.drawRect(Canvas(bmp), w, h, time, settings, style, skipTimeText = faceOnly)
        return bmp
    }

    /** Face without hands plus each hand upright, for the AnalogClock widget. The cap rides on
     *  the top-most hand shown (second, else minute). */
    fun renderAnalogClockParts(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings): AnalogClockParts {
        val face = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawWatch(Canvas(face), dial, w, h, time, settings, false)
        val d = dial.withShape(settings.shape)
        val g = geometry(d, w, h, settings)
        val col = colours(d, time, settings)
        fun hand(which: DialRealism.Hand, show: Boolean, cap: Boolean): Bitmap {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            if (show) DialRealism.drawHandUp(c, g.cx, g.cy, g.r, g.handSize, which, col.hands, col.accent, glow = d.glow)
            if (cap) DialRealism.drawCenterCap(c, g.cx, g.cy, g.handSize, col.accent)
            return b
        }
        return AnalogClockParts(
            face,
            hand(DialRealism.Hand.HOUR, true, false),
            hand(DialRealism.Hand.MINUTE, true, !settings.secondHand),
            hand(DialRealism.Hand.SECOND, settings.secondHand, settings.secondHand),
        )
    }

    /** True for the 12-hour watch faces whose hands the AnalogClock widget can turn. */
    fun useAnalogClock(dial: Dial): Boolean = dial.kind in ANALOG_CLOCK_KINDS && !dial.cycle24

    // ------------------------------------------------------------------ watch layout

    /** Where the watch sits: [size] is the side of the square it is drawn in (strap, hand
     *  scale), case and face the outlines, r the hands' radius. */
    private class Geo(val size: Int, val ox: Float, val oy: Float, val case: RectF, val face: RectF,
                      val oval: Boolean, val caseCorner: Float, val faceCorner: Float,
                      val strap: Boolean, val aspect: Float) {
        val cx get() = face.centerX()
        val cy get() = face.centerY()
        val rx get() = face.width() / 2f
        val ry get() = face.height() / 2f
        val r get() = min(rx, ry) * 1.04f
        /** DialRealism sizes hands from the canvas side; this keeps them in proportion to r. */
        val handSize get() = (r / 0.335f).roundToInt().coerceAtLeast(1)
        fun x(deg: Double, k: Float) = cx + rx * k * sin(Math.toRadians(deg)).toFloat()
        fun y(deg: Double, k: Float) = cy - ry * k * cos(Math.toRadians(deg)).toFloat()
    }

    private fun geometry(dial: Dial, w: Int, h: Int, opts: DialSettings): Geo {
        if (dial.kind in TEXT_KINDS && w != h) {
            // A card filling the canvas with a 4% margin.
            val pad = min(w, h) * 0.04f
            val case = RectF(pad, pad, w - pad, h - pad)
            val bezel = min(w, h) * 0.035f
            val corner = min(w, h) * 0.16f
            return Geo(max(w, h), 0f, 0f, case, RectF(case).apply { inset(bezel, bezel) }, false, corner, corner - bezel, false, 1f)
        }
        val s = min(w, h)
        val ox = (w - s) / 2f; val oy = (h - s) / 2f
        val cx = w / 2f; val cy = h / 2f
        val nothing = dial.kind == DialKind.NOTHING
        val strap = opts.strap && !nothing
        // With the strap, the case spans what DialRealism.drawStrap tucks under (0.44 x BODY_SCALE).
        val big = if (strap) s * 0.44f * DialRealism.BODY_SCALE else s * 0.46f
        val aspect = dial.fillRatio.takeIf { it > 0f } ?: 1f
        val cw = 2f * big * min(aspect, 1f); val ch = 2f * big / max(aspect, 1f)
        val case = RectF(cx - cw / 2f, cy - ch / 2f, cx + cw / 2f, cy + ch / 2f)
        val oval = !dial.frame || aspect != 1f
        val bezel = if (nothing) 0f else min(cw, ch) * 0.06f
        val corner = min(cw, ch) * 0.17f
        return Geo(s, ox, oy, case, RectF(case).apply { inset(bezel, bezel) }, oval, corner, corner - bezel * 0.6f, strap, min(aspect, 1f))
    }

    /** Resolved colours of a watch: overrides first, day/night on the face, then readability. */
    private class Cols(val face: Int, val hands: Int, val accent: Int, val ticks: Int)

    private fun colours(dial: Dial, time: Calendar, opts: DialSettings): Cols {
        var face = opts.faceColor ?: dial.bg
        if (opts.faceColor == null) face = when (dayNightNight(time, opts)) {
            true -> if (luminance(face) > 0.5f) NIGHT_FACE else face
            false -> if (luminance(face) < 0.5f) Color.WHITE else face
            null -> face
        }
        val lum = luminance(face); val a = faceAlpha(opts)
        val hands = readableTextOn(opts.handsColor ?: dial.ring, lum, a, lum)
        return Cols(face, hands, readableTextOn(opts.accentColor ?: dial.accent, lum, a, lum),
            readableTextOn(opts.ticksColor ?: hands, lum, a, lum))
    }

    private fun shapePath(rect: RectF, corner: Float, oval: Boolean) = Path().apply {
        if (oval) addOval(rect, Path.Direction.CW) else addRoundRect(rect, corner, corner, Path.Direction.CW)
    }

    // ------------------------------------------------------------------ the watch

    private fun drawWatch(c: Canvas, dial0: Dial, w: Int, h: Int, time: Calendar, opts: DialSettings, withHands: Boolean) {
        val dial = dial0.withShape(opts.shape)
        val g = geometry(dial, w, h, opts)
        val col = colours(dial, time, opts)
        val facePath = shapePath(g.face, g.faceCorner, g.oval)
        if (dial.kind == DialKind.NOTHING) {
            drawNothing(c, g, facePath, col, time, opts, withHands)
            return
        }
        if (opts.aurora) drawAurora(c, w, h, opts)
        if (g.strap) {
            // Clipped out of the case, so a see-through glass face does not show the band.
            c.save(); c.clipOutPath(shapePath(g.case, g.caseCorner, g.oval)); c.translate(g.ox, g.oy)
            DialRealism.drawStrap(c, g.size, DialRealism.strapColor(dial), g.aspect)
            c.restore()
        }
        drawCase(c, g, facePath, col, opts, max(w, h))
        val font = opts.fontFamily
        when (dial.kind) {
            DialKind.WORD_EN, DialKind.WORD_ES -> drawWords(c, g, dial, col, time, opts)
            DialKind.DIGITAL, DialKind.BIG_DIGITAL, DialKind.WIDE -> drawDigits(c, g, dial, col, time, opts)
            else -> {
                drawMarks(c, g, dial, col, opts)
                if (dial.markerStep > 0 && opts.dateWindow) drawDateWindow(c, g, col, time, dial.markerStep, font)
                // Brand and info line above the centre; below it where BIG_HOUR's number sits.
                val up = if (dial.kind == DialKind.BIG_HOUR) -1f else 1f
                if (opts.brand) text(c, "DIAL", g.cx, g.cy - up * g.ry * (if (up > 0) 0.42f else 0.5f), g.r * 0.08f, alpha(col.hands, 210), boldTypeface(font ?: "sans-serif"), 0.3f)
                infoLine(opts)?.let { fitText(c, it, g.cx, g.cy - up * g.ry * (if (up > 0) 0.28f else 0.63f), g.r * 0.065f, g.rx * 1.1f, alpha(col.hands, 180), boldTypeface(font ?: "sans-serif")) }
                drawFeature(c, g, dial, col, time, opts)
                if (withHands) drawWatchHands(c, g, dial, col, time, opts)
            }
        }
        if (opts.glass) {
            c.save(); c.clipPath(facePath)
            drawGlassFinish(c, g.face, if (g.oval) min(g.rx, g.ry) else g.faceCorner, dial.id.hashCode())
            c.restore()
        }
    }

    /** Aurora: three soft colour glows behind the watch (the dial's colours or Lagoon's). */
    private fun drawAurora(c: Canvas, w: Int, h: Int, opts: DialSettings) {
        val cols = listOf(opts.auroraTop ?: AURORA_LAGOON.first, opts.auroraMid ?: AURORA_LAGOON.second, opts.auroraBase ?: AURORA_LAGOON.third)
        val spots = listOf(0.28f to 0.18f, 0.78f to 0.5f, 0.32f to 0.84f)
        val rad = max(w, h) * 0.5f
        for (i in 0..2) {
            val x = w * spots[i].first; val y = h * spots[i].second
            c.drawCircle(x, y, rad, Paint(AA).apply {
                shader = RadialGradient(x, y, rad, alpha(cols[i], 105), alpha(cols[i], 0), Shader.TileMode.CLAMP)
            })
        }
    }

    /** Drop shadow, metal bezel ring, the face (glass-tinted when glass is on) and its grain. */
    private fun drawCase(c: Canvas, g: Geo, facePath: Path, col: Cols, opts: DialSettings, grainSize: Int) {
        val casePath = shapePath(g.case, g.caseCorner, g.oval)
        val s = min(g.case.width(), g.case.height())
        if (opts.shadow) {
            c.save(); c.translate(s * 0.012f, s * 0.022f)
            c.drawPath(casePath, Paint(AA).apply { color = Color.argb(110, 0, 0, 0); maskFilter = BlurMaskFilter(s * 0.03f, BlurMaskFilter.Blur.NORMAL) })
            c.restore()
        }
        val dark = luminance(col.face) < 0.2f
        val metal = if (dark) intArrayOf(0xFF5A5E66.toInt(), 0xFF23262B.toInt(), 0xFF6B7079.toInt(), 0xFF1A1C20.toInt())
                    else intArrayOf(0xFFF4F5F7.toInt(), 0xFF9EA3AA.toInt(), 0xFFE9EBEE.toInt(), 0xFF7D838B.toInt())
        val ring = Path().apply { addPath(casePath); addPath(facePath); fillType = Path.FillType.EVEN_ODD }
        c.drawPath(ring, Paint(AA).apply {
            shader = LinearGradient(g.case.left, g.case.top, g.case.right, g.case.bottom, metal, floatArrayOf(0f, 0.4f, 0.65f, 1f), Shader.TileMode.CLAMP)
        })
        c.drawPath(facePath, Paint(AA).apply { color = glassColor(col.face, faceAlpha(opts)) })
        DialRealism.drawGrain(c, facePath, grainSize)
        c.drawPath(facePath, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = max(1f, s * 0.006f); color = Color.argb(90, 0, 0, 0) })
    }

    private val ROMAN = arrayOf("XII", "I", "II", "III", "IIII", "V", "VI", "VII", "VIII", "IX", "X", "XI")
    private val KANJI = arrayOf("十二", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一")

    /** Minute track, hour marks and numerals; 24 of them on 24-hour dials. The date slot's
     *  numeral is left out. */
    private fun drawMarks(c: Canvas, g: Geo, dial: Dial, col: Cols, opts: DialSettings) {
        val h24 = dial.cycle24 || dial.kind == DialKind.NOIR24
        val hours = if (h24) 24 else 12
        val glow = if (dial.glow) g.r * 0.05f else 0f
        fun p(color: Int, width: Float) = Paint(AA).apply {
            this.color = color; strokeWidth = width; strokeCap = Paint.Cap.ROUND
            if (glow > 0f) setShadowLayer(glow, 0f, 0f, col.accent)
        }
        if (opts.minuteTrack) {
            val mp = p(alpha(col.ticks, 170), max(1f, g.r * 0.012f))
            for (i in 0 until 60) if (i % 5 != 0) {
                val a = i * 6.0
                c.drawLine(g.x(a, 0.92f), g.y(a, 0.92f), g.x(a, 0.97f), g.y(a, 0.97f), mp)
            }
        }
        val numerals = if (dial.kind == DialKind.NOIR24 && dial.numerals == Numerals.NONE) Numerals.ARABIC else dial.numerals
        val slot = if (dial.markerStep > 0 && opts.dateWindow) (dial.markerStep % 12) * 30.0 else -1.0
        val tick = p(col.ticks, max(1.5f, g.r * 0.025f))
        val family = opts.fontFamily ?: if (numerals == Numerals.ROMAN || numerals == Numerals.FRENCH) "serif" else "sans-serif"
        val tf = weightedTypeface(family, opts.fontWeight ?: 0.55f, numerals == Numerals.FRENCH)
        val np = p(col.hands, 0f).apply { typeface = tf; textAlign = Paint.Align.CENTER }
        for (i in 0 until hours) {
            val a = i * 360.0 / hours
            val quarter = (i * 4) % hours == 0
            if (numerals != Numerals.DOTS && numerals != Numerals.NONE) {
                c.drawLine(g.x(a, 0.90f), g.y(a, 0.90f), g.x(a, 0.97f), g.y(a, 0.97f), tick)
            }
            if (Math.abs(a - slot) < 0.5) continue
            when (numerals) {
                Numerals.DOTS -> c.drawCircle(g.x(a, 0.88f), g.y(a, 0.88f), g.r * if (quarter) 0.045f else 0.028f, p(col.ticks, 0f))
                Numerals.NONE -> {
                    val wide = p(col.ticks, g.r * if (quarter) 0.045f else 0.028f)
                    c.drawLine(g.x(a, 0.78f), g.y(a, 0.78f), g.x(a, 0.95f), g.y(a, 0.95f), wide)
                }
                else -> {
                    if (h24 && i % 2 == 1) { c.drawCircle(g.x(a, 0.78f), g.y(a, 0.78f), g.r * 0.018f, p(col.ticks, 0f)); continue }
                    val label = when (numerals) {
                        Numerals.ROMAN -> ROMAN[i % 12]
                        Numerals.KANJI -> KANJI[i % 12]
                        else -> if (i == 0) "$hours" else "$i"
                    }
                    np.textSize = g.r * when {
                        h24 -> 0.12f
                        numerals == Numerals.ROMAN -> if (label.length > 2) 0.12f else 0.15f
                        numerals == Numerals.KANJI -> if (label.length > 1) 0.12f else 0.15f
                        else -> 0.17f
                    }
                    val k = if (h24) 0.76f else 0.74f
                    c.drawText(label, g.x(a, k), baseline(np, g.y(a, k)), np)
                }
            }
        }
    }

    /** Day of the month in a small window at the dial's marker slot (3 = three o'clock...). */
    private fun drawDateWindow(c: Canvas, g: Geo, col: Cols, time: Calendar, slot: Int, font: String?) {
        val a = (slot % 12) * 30.0
        val x = g.x(a, 0.66f); val y = g.y(a, 0.66f)
        val bw = g.r * 0.2f; val bh = g.r * 0.15f
        val light = luminance(col.face) > 0.3f
        val box = RectF(x - bw / 2f, y - bh / 2f, x + bw / 2f, y + bh / 2f)
        c.drawRoundRect(box, bh * 0.15f, bh * 0.15f, Paint(AA).apply { color = if (light) Color.WHITE else 0xFF202226.toInt() })
        c.drawRoundRect(box, bh * 0.15f, bh * 0.15f, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = max(1f, g.r * 0.01f); color = alpha(col.ticks, 150) })
        text(c, "${time.get(Calendar.DAY_OF_MONTH)}", x, y, bh * 0.72f, if (light) INK else Color.WHITE, boldTypeface(font ?: "sans-serif"))
    }

    /** The kind's own addition, in the lower half of the face. */
    private fun drawFeature(c: Canvas, g: Geo, dial: Dial, col: Cols, time: Calendar, opts: DialSettings) {
        val fx = g.cx; val fy = g.cy + g.ry * 0.42f; val fr = g.r * 0.2f
        val bold = boldTypeface(opts.fontFamily ?: "sans-serif")
        when (dial.kind) {
            DialKind.MOON -> {
                c.drawCircle(fx, fy, fr, Paint(AA).apply { color = 0xFF16233F.toInt() })
                c.drawPath(moonLit(fx, fy, fr * 0.8f, moonPhase(time.timeInMillis)), Paint(AA).apply { color = 0xFFF3E7B3.toInt() })
                c.drawCircle(fx, fy, fr, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = g.r * 0.015f; color = col.ticks })
            }
            DialKind.DUAL -> {
                val zone = if (opts.dualZoneId.isEmpty()) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone(opts.dualZoneId)
                val z = Calendar.getInstance(zone).apply { timeInMillis = time.timeInMillis }
                c.drawCircle(fx, fy, fr, Paint(AA).apply { color = mix(col.face, col.hands, 0.1f) })
                c.drawCircle(fx, fy, fr, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = g.r * 0.012f; color = col.ticks })
                val tp = Paint(AA).apply { color = col.ticks; strokeWidth = g.r * 0.01f }
                for (i in 0 until 12) {
                    val a = Math.toRadians(i * 30.0)
                    c.drawLine(fx + fr * 0.8f * sin(a).toFloat(), fy - fr * 0.8f * cos(a).toFloat(), fx + fr * 0.92f * sin(a).toFloat(), fy - fr * 0.92f * cos(a).toFloat(), tp)
                }
                val m = z.get(Calendar.MINUTE)
                stick(c, fx, fy, ((z.get(Calendar.HOUR) + m / 60.0) * 30.0), fr * 0.5f, g.r * 0.028f, col.accent)
                stick(c, fx, fy, m * 6.0, fr * 0.78f, g.r * 0.018f, col.accent)
                c.drawCircle(fx, fy, g.r * 0.025f, Paint(AA).apply { color = col.accent })
                val label = if (opts.dualZoneId.isEmpty()) "UTC" else opts.dualZoneId.substringAfterLast('/').replace('_', ' ').uppercase(Locale.ROOT)
                fitText(c, label, fx, fy + fr + g.r * 0.08f, g.r * 0.07f, g.rx * 0.9f, alpha(col.hands, 200), bold)
            }
            DialKind.DAY -> {
                val day = SimpleDateFormat("EEEE", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
                fitText(c, day, fx, fy, g.r * 0.15f, g.rx * 1.1f, col.accent, bold)
            }
            DialKind.BIG_HOUR -> {
                val hh = hourOf(time, opts.hour24).toString()
                fitText(c, hh, g.cx, g.cy, g.r * 0.95f, g.rx * 1.3f, col.accent, weightedTypeface(opts.fontFamily ?: "sans-serif", opts.fontWeight ?: 0.75f, false))
            }
            DialKind.HALO -> {
                val ring = RectF(g.cx - g.rx * 0.985f, g.cy - g.ry * 0.985f, g.cx + g.rx * 0.985f, g.cy + g.ry * 0.985f)
                c.drawOval(ring, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = g.r * 0.012f; color = alpha(col.accent, 60) })
                val phase = opts.haloRollPhase
                if (phase >= 0f) {
                    val sweep = 360f * phase.coerceAtMost(1f)
                    val p = Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = g.r * 0.045f; strokeCap = Paint.Cap.ROUND; color = col.accent }
                    c.drawArc(ring, -90f, sweep, false, Paint(p).apply { color = alpha(col.accent, 120); maskFilter = BlurMaskFilter(g.r * 0.05f, BlurMaskFilter.Blur.NORMAL) })
                    c.drawArc(ring, -90f, sweep, false, p)
                }
            }
            else -> Unit
        }
    }

    /** Hour, minute and second hands with the cap; BIG_HOUR shows the hour as a number, so it
     *  gets the minute and second hands only; 24-hour dials turn the hour hand once a day. */
    private fun drawWatchHands(c: Canvas, g: Geo, dial: Dial, col: Cols, time: Calendar, opts: DialSettings) {
        if (dial.kind == DialKind.BIG_HOUR) {
            val s = time.get(Calendar.SECOND) + if (opts.sweepSecond) time.get(Calendar.MILLISECOND) / 1000f else 0f
            c.save(); c.rotate((time.get(Calendar.MINUTE) + s / 60f) * 6f, g.cx, g.cy)
            DialRealism.drawHandUp(c, g.cx, g.cy, g.r, g.handSize, DialRealism.Hand.MINUTE, col.hands, col.accent, glow = dial.glow)
            c.restore()
            if (opts.secondHand) {
                c.save(); c.rotate(s * 6f, g.cx, g.cy)
                DialRealism.drawHandUp(c, g.cx, g.cy, g.r, g.handSize, DialRealism.Hand.SECOND, col.hands, col.accent)
                c.restore()
            }
            DialRealism.drawCenterCap(c, g.cx, g.cy, g.handSize, col.accent)
            return
        }
        DialRealism.drawHands(c, g.cx, g.cy, g.r, g.handSize, time, col.hands, col.accent, opts.secondHand,
            hours24 = dial.cycle24 || dial.kind == DialKind.NOIR24, glow = dial.glow, sweep = opts.sweepSecond)
    }

    // ------------------------------------------------------------------ text kinds

    private val EN = arrayOf("", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
        "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty")
    private val ES = arrayOf("", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez", "once",
        "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve", "veinte", "veintiuno",
        "veintidós", "veintitrés", "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve")

    /** The time in English words, one line per part: 4:23 -> TWENTY-THREE / PAST / FOUR. */
    private fun wordsEn(h: Int, m: Int): List<String> {
        fun hour(x: Int) = if (x % 12 == 0) "twelve" else EN[x % 12]
        fun num(n: Int) = if (n <= 20) EN[n] else "twenty-" + EN[n - 20]
        return when {
            m == 0 -> listOf(hour(h), "o'clock")
            m == 15 -> listOf("quarter", "past", hour(h))
            m == 30 -> listOf("half", "past", hour(h))
            m == 45 -> listOf("quarter", "to", hour(h + 1))
            m < 30 -> listOf(num(m), "past", hour(h))
            else -> listOf(num(60 - m), "to", hour(h + 1))
        }.map { it.uppercase(Locale.ENGLISH) }
    }

    /** The time in Spanish words: 4:20 -> SON LAS / CUATRO / Y VEINTE; 12:45 -> ES LA / UNA /
     *  MENOS CUARTO. */
    private fun wordsEs(h: Int, m: Int): List<String> {
        fun hour(x: Int) = when (x % 12) { 0 -> "doce"; 1 -> "una"; else -> ES[x % 12] }
        fun lead(x: Int) = if (x % 12 == 1) "es la" else "son las"
        val es = Locale.forLanguageTag("es")
        return when {
            m == 0 -> listOf(lead(h), hour(h), "en punto")
            m == 15 -> listOf(lead(h), hour(h), "y cuarto")
            m == 30 -> listOf(lead(h), hour(h), "y media")
            m == 45 -> listOf(lead(h + 1), hour(h + 1), "menos cuarto")
            m < 30 -> listOf(lead(h), hour(h), "y " + ES[m])
            else -> listOf(lead(h + 1), hour(h + 1), "menos " + ES[60 - m])
        }.map { it.uppercase(es) }
    }

    /** Words in the hands colour, the hour line in the accent; brand above, info line below. */
    private fun drawWords(c: Canvas, g: Geo, dial: Dial, col: Cols, time: Calendar, opts: DialSettings) {
        val h = time.get(Calendar.HOUR_OF_DAY); val m = time.get(Calendar.MINUTE)
        val lines = if (dial.kind == DialKind.WORD_ES) wordsEs(h, m) else wordsEn(h, m)
        val hourLine = if (dial.kind == DialKind.WORD_ES) 1 else if (m == 0) 0 else 2
        val tf = weightedTypeface(opts.fontFamily ?: "sans-serif", opts.fontWeight ?: 0.7f, false)
        val lineH = g.face.height() * 0.58f / lines.size
        val top = g.cy - lineH * lines.size / 2f
        lines.forEachIndexed { i, line ->
            fitText(c, line, g.cx, top + lineH * (i + 0.5f), lineH * 0.72f, g.face.width() * 0.84f,
                if (i == hourLine) col.accent else col.hands, tf)
        }
        drawTextExtras(c, g, col, opts)
    }

    /** DIGITAL: HH:mm with seconds and AM/PM beside, date below; BIG_DIGITAL: hours over
     *  minutes, large; WIDE: one light line with the weekday and date under it. */
    private fun drawDigits(c: Canvas, g: Geo, dial: Dial, col: Cols, time: Calendar, opts: DialSettings) {
        val hh = hourOf(time, opts.hour24); val mm = "%02d".format(time.get(Calendar.MINUTE))
        val hs = if (opts.hour24) "%02d".format(hh) else "$hh"
        val ss = "%02d".format(time.get(Calendar.SECOND))
        val ampm = if (time.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
        val fw = g.face.width(); val fh = g.face.height()
        val family = opts.fontFamily ?: "sans-serif"
        val bold = boldTypeface(family)
        when (dial.kind) {
            DialKind.BIG_DIGITAL -> {
                val tf = weightedTypeface(family, opts.fontWeight ?: 0.85f, false)
                fitText(c, hs, g.cx, g.cy - fh * 0.2f, fh * 0.4f, fw * 0.8f, col.hands, tf)
                fitText(c, mm, g.cx, g.cy + fh * 0.2f, fh * 0.4f, fw * 0.8f, col.accent, tf)
                if (opts.secondHand) text(c, ss, g.face.right - fw * 0.12f, g.cy, fh * 0.07f, alpha(col.hands, 200), bold)
                if (!opts.hour24) text(c, ampm, g.face.left + fw * 0.12f, g.cy, fh * 0.07f, alpha(col.accent, 220), bold)
            }
            DialKind.WIDE -> {
                val tf = weightedTypeface(family, opts.fontWeight ?: 0.3f, false)
                val t = "$hs:$mm" + if (opts.secondHand) ":$ss" else ""
                fitText(c, t, g.cx, g.cy - fh * 0.04f, fh * 0.3f, fw * 0.86f, col.hands, tf, 0.04f)
                val date = SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
                if (opts.dateWindow) fitText(c, date, g.cx, g.cy + fh * 0.17f, fh * 0.06f, fw * 0.8f, col.accent, bold, 0.12f)
                if (!opts.hour24) text(c, ampm, g.cx, g.cy - fh * 0.26f, fh * 0.06f, col.accent, bold)
            }
            else -> {
                val tf = weightedTypeface(family, opts.fontWeight ?: 0.7f, false)
                val p = Paint(AA).apply { typeface = tf; textSize = fh * 0.3f }
                val main = "$hs:$mm"
                val maxW = fw * if (opts.secondHand) 0.66f else 0.84f
                while (p.measureText(main) > maxW && p.textSize > 4f) p.textSize *= 0.94f
                val x0 = g.cx - (p.measureText(main) + if (opts.secondHand) p.textSize * 0.62f else 0f) / 2f
                p.color = col.hands
                val base = baseline(p, g.cy - fh * 0.04f)
                c.drawText(main, x0, base, p)
                val small = Paint(AA).apply { typeface = bold; textSize = p.textSize * 0.36f; color = col.accent }
                val sx = x0 + p.measureText(main) + p.textSize * 0.06f
                if (opts.secondHand) c.drawText(ss, sx, base, small)
                if (!opts.hour24) c.drawText(ampm, sx, base - p.textSize * 0.42f, small)
                val date = SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
                if (opts.dateWindow) fitText(c, date, g.cx, g.cy + fh * 0.19f, fh * 0.07f, fw * 0.8f, alpha(col.hands, 200), bold, 0.12f)
            }
        }
        drawTextExtras(c, g, col, opts)
    }

    /** Brand near the top and the weather/battery/alarm line near the bottom of a text face. */
    private fun drawTextExtras(c: Canvas, g: Geo, col: Cols, opts: DialSettings) {
        val fh = g.face.height(); val fw = g.face.width()
        val bold = boldTypeface(opts.fontFamily ?: "sans-serif")
        if (opts.brand) text(c, "DIAL", g.cx, g.face.top + fh * 0.1f, fh * 0.045f, alpha(col.hands, 160), bold, 0.3f)
        infoLine(opts)?.let { fitText(c, it, g.cx, g.face.bottom - fh * 0.11f, fh * 0.05f, fw * 0.84f, alpha(col.hands, 180), bold) }
    }

    // ------------------------------------------------------------------ Nothing

    /** 3x5 dot digits for the Nothing looks. */
    private val DOT_DIGITS = arrayOf("111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111")

    /** Six flat looks (nothingFace 0..5): 0 dark with dots and hands, 1 the same light, 2 dot
     *  digits stacked, 3 accent face with hands, 4 a ring of 60 minute dots round the dot hour,
     *  5 dot digits on one line, light. */
    private fun drawNothing(c: Canvas, g: Geo, facePath: Path, col: Cols, time: Calendar, opts: DialSettings, withHands: Boolean) {
        val f = opts.nothingFace.mod(6)
        val (bg, fg) = when (f) {
            1, 5 -> Color.WHITE to INK
            3 -> col.accent to Color.WHITE
            4 -> 0xFF1A1A1A.toInt() to Color.WHITE
            else -> col.face to col.hands
        }
        c.drawPath(facePath, Paint(AA).apply { color = glassColor(bg, faceAlpha(opts)) })
        val dot = Paint(AA).apply { color = fg }
        val red = Paint(AA).apply { color = if (f == 3) Color.WHITE else col.accent }
        val sec = time.get(Calendar.SECOND)
        val hh = "%02d".format(hourOf(time, opts.hour24)); val mm = "%02d".format(time.get(Calendar.MINUTE))
        when (f) {
            0, 1, 3 -> {
                for (i in 0 until 12) {
                    val a = i * 30.0
                    c.drawCircle(g.x(a, 0.86f), g.y(a, 0.86f), g.r * if (i == 0) 0.05f else 0.03f, if (i == 0) red else dot)
                }
                if (withHands) DialRealism.drawHands(c, g.cx, g.cy, g.r, g.handSize, time, fg, if (f == 3) INK else col.accent,
                    opts.secondHand, thin = true, sweep = opts.sweepSecond)
            }
            2, 5 -> {
                val off = alpha(fg, 28)
                if (f == 2) {
                    drawDots(c, hh, g.cx, g.cy - g.r * 0.36f, g.r * 0.12f, fg, off)
                    drawDots(c, mm, g.cx, g.cy + g.r * 0.36f, g.r * 0.12f, fg, off)
                } else drawDots(c, "$hh:$mm", g.cx, g.cy, g.r * 0.09f, fg, off)
                if (opts.secondHand) c.drawCircle(g.x(sec * 6.0, 0.9f), g.y(sec * 6.0, 0.9f), g.r * 0.035f, red)
            }
            else -> {
                val m = time.get(Calendar.MINUTE)
                for (i in 0 until 60) {
                    val a = i * 6.0
                    c.drawCircle(g.x(a, 0.88f), g.y(a, 0.88f), g.r * 0.022f, when {
                        i == m -> red
                        i < m -> dot
                        else -> Paint(AA).apply { color = alpha(fg, 45) }
                    })
                }
                drawDots(c, hh, g.cx, g.cy, g.r * 0.11f, fg, alpha(fg, 28))
                if (opts.secondHand) c.drawCircle(g.x(sec * 6.0, 0.76f), g.y(sec * 6.0, 0.76f), g.r * 0.025f, red)
            }
        }
    }

    /** Dot-matrix text of digits and ':' centred on (cx, cy); [cell] is one dot's pitch. */
    private fun drawDots(c: Canvas, text: String, cx: Float, cy: Float, cell: Float, on: Int, off: Int) {
        val cols = text.sumOf { if (it == ':') 1 else 3 } + text.length - 1
        var x = cx - cols * cell / 2f
        val y0 = cy - 2.5f * cell
        val pOn = Paint(AA).apply { color = on }; val pOff = Paint(AA).apply { color = off }
        for (ch in text) {
            if (ch == ':') {
                for (row in 0 until 5) c.drawCircle(x + cell / 2f, y0 + (row + 0.5f) * cell, cell * 0.38f, if (row == 1 || row == 3) pOn else pOff)
                x += 2 * cell; continue
            }
            val glyph = DOT_DIGITS.getOrNull(ch - '0') ?: "0".repeat(15)
            for (row in 0 until 5) for (col in 0 until 3) {
                c.drawCircle(x + (col + 0.5f) * cell, y0 + (row + 0.5f) * cell, cell * 0.38f, if (glyph[row * 3 + col] == '1') pOn else pOff)
            }
            x += 4 * cell
        }
    }

    // ------------------------------------------------------------------ small drawing helpers

    private fun hourOf(time: Calendar, hour24: Boolean) =
        if (hour24) time.get(Calendar.HOUR_OF_DAY) else time.get(Calendar.HOUR).let { if (it == 0) 12 else it }

    /** Weather, battery and next alarm, as the options allow; null when there is none. */
    private fun infoLine(opts: DialSettings): String? = listOfNotNull(
        opts.weatherLine?.takeIf { opts.showWeather },
        opts.batteryPct?.takeIf { opts.showBattery }?.let { "$it%" },
        opts.nextAlarmLabel,
    ).takeIf { it.isNotEmpty() }?.joinToString("  ·  ")

    private fun alpha(color: Int, a: Int) = Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))

    private fun mix(a: Int, b: Int, t: Float) = Color.argb(
        (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t).roundToInt(),
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).roundToInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).roundToInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).roundToInt())

    private fun baseline(p: Paint, cy: Float) = cy - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f

    /** Text centred on (x, y). */
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, tf: Typeface, spacing: Float = 0f) {
        val p = Paint(AA).apply { this.color = color; textSize = size; typeface = tf; textAlign = Paint.Align.CENTER; letterSpacing = spacing }
        c.drawText(s, x, baseline(p, y), p)
    }

    /** Text centred on (x, y), shrunk from [size] until it fits [maxW]. */
    private fun fitText(c: Canvas, s: String, x: Float, y: Float, size: Float, maxW: Float, color: Int, tf: Typeface, spacing: Float = 0f) {
        val p = Paint(AA).apply { this.color = color; textSize = size; typeface = tf; textAlign = Paint.Align.CENTER; letterSpacing = spacing }
        while (p.measureText(s) > maxW && p.textSize > 4f) p.textSize *= 0.94f
        c.drawText(s, x, baseline(p, y), p)
    }

    /** A plain round-capped hand from (cx, cy) at [deg] clockwise from 12. */
    private fun stick(c: Canvas, cx: Float, cy: Float, deg: Double, len: Float, width: Float, color: Int) {
        val a = Math.toRadians(deg)
        c.drawLine(cx, cy, cx + len * sin(a).toFloat(), cy - len * cos(a).toFloat(),
            Paint(AA).apply { this.color = color; strokeWidth = width; strokeCap = Paint.Cap.ROUND })
    }

    /** Moon age as a fraction of the synodic month: 0 new, 0.5 full (epoch: new moon of
     *  2000-01-06 18:14 UTC). */
    private fun moonPhase(ms: Long): Double {
        val days = (ms - 947182440000L) / 86_400_000.0
        return ((days / 29.530588853) % 1.0 + 1.0) % 1.0
    }

    /** The lit part of the moon: the limb on the lit side (right while waxing), closed by the
     *  terminator, a half-ellipse whose width follows cos(2 pi phase). */
    private fun moonLit(cx: Float, cy: Float, rad: Float, phase: Double): Path {
        val side = if (phase < 0.5) 1f else -1f
        val k = cos(2 * Math.PI * phase).toFloat()
        val n = 40
        return Path().apply {
            for (i in 0..n) {
                val t = -1f + 2f * i / n; val s = sqrt(1f - t * t)
                if (i == 0) moveTo(cx + side * rad * s, cy + t * rad) else lineTo(cx + side * rad * s, cy + t * rad)
            }
            for (i in n downTo 0) {
                val t = -1f + 2f * i / n; val s = sqrt(1f - t * t)
                lineTo(cx + side * k * rad * s, cy + t * rad)
            }
            close()
        }
    }

    // ------------------------------------------------------------------ shared helpers

    /** Night (true) or day (false) when dayNightPreview ("night"/"day") or dayNightAuto asks for
     *  it, else null; auto counts 19:00-06:59 as night. */
    fun dayNightNight(time: Calendar, opts: DialSettings): Boolean? {
        opts.dayNightPreview?.let { return it.equals("night", ignoreCase = true) }
        if (!opts.dayNightAuto) return null
        val h = time.get(Calendar.HOUR_OF_DAY)
        return h < 7 || h >= 19
    }

    /** Relative luminance 0..1 (sRGB, as WCAG defines it); alpha is ignored. */
    fun luminance(color: Int): Float {
        fun ch(v: Int): Double = (v / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
        return (0.2126 * ch(Color.red(color)) + 0.7152 * ch(Color.green(color)) + 0.0722 * ch(Color.blue(color))).toFloat()
    }

    /** Face opacity: see-through glass when the glass option is on, opaque otherwise. */
    fun faceAlpha(opts: DialSettings): Float = if (opts.glass) GLASS_FACE_ALPHA else 1f

    /** [color] with its alpha scaled by [alpha]. */
    fun glassColor(color: Int, alpha: Float): Int =
        Color.argb((Color.alpha(color) * alpha.coerceIn(0f, 1f)).roundToInt(), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * [color] moved toward white or black only as far as needed to reach a 2.5:1 contrast with the
     * face. The face has luminance [faceLum] at opacity [alpha]; [lum] is what shows through the
     * rest (callers with no better guess pass the face's own). A colour that already reads is
     * returned unchanged.
     */
    fun readableTextOn(color: Int, faceLum: Float, alpha: Float, lum: Float): Int {
        val a = alpha.coerceIn(0f, 1f)
        val bg = faceLum * a + lum * (1f - a)
        fun contrast(l: Float) = (max(l, bg) + 0.05f) / (min(l, bg) + 0.05f)
        if (contrast(luminance(color)) >= MIN_CONTRAST) return color
        val target = if (contrast(1f) >= contrast(0f)) Color.WHITE else Color.BLACK
        var out = color
        var t = 0f
        while (t < 1f) {
            t = min(1f, t + 0.05f)
            out = mix(color, target, t).let { Color.argb(Color.alpha(color), Color.red(it), Color.green(it), Color.blue(it)) }
            if (contrast(luminance(out)) >= MIN_CONTRAST) break
        }
        return out
    }

    /** [family] (a BundledFonts key or a system family) at [weight] 0..1 (100..900). */
    fun weightedTypeface(family: String, weight: Float, italic: Boolean): Typeface {
        val base = BundledFonts.typeface(family) ?: Typeface.create(family, Typeface.NORMAL)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val bold = weight >= 0.6f
            return Typeface.create(base, if (bold && italic) Typeface.BOLD_ITALIC else if (bold) Typeface.BOLD else if (italic) Typeface.ITALIC else Typeface.NORMAL)
        }
        return Typeface.create(base, 100 + (weight.coerceIn(0f, 1f) * 8f).roundToInt() * 100, italic)
    }

    /** [family] in bold. */
    fun boldTypeface(family: String): Typeface =
        Typeface.create(BundledFonts.typeface(family) ?: Typeface.create(family, Typeface.NORMAL), Typeface.BOLD)

    /** Glass finish over a card or face: a soft diagonal sheen from the top-left (its reach set by
     *  [seed], so each style keeps its own) and a faint light rim, clipped to [rect] with [corner]. */
    fun drawGlassFinish(c: Canvas, rect: RectF, corner: Float, seed: Int) {
        val reach = 0.45f + Random(seed.toLong()).nextFloat() * 0.2f
        c.save()
        c.clipPath(Path().apply { addRoundRect(rect, corner, corner, Path.Direction.CW) })
        c.drawRect(rect, Paint().apply {
            shader = LinearGradient(rect.left, rect.top, rect.left + rect.width() * reach, rect.top + rect.height() * reach,
                intArrayOf(Color.argb(46, 255, 255, 255), Color.argb(14, 255, 255, 255), Color.argb(0, 255, 255, 255)),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        })
        val sw = max(1f, min(rect.width(), rect.height()) * 0.006f)
        val rim = RectF(rect).apply { inset(sw / 2f, sw / 2f) }
        c.drawRoundRect(rim, corner, corner, Paint(AA).apply { style = Paint.Style.STROKE; strokeWidth = sw; color = Color.argb(48, 255, 255, 255) })
        c.restore()
    }
}

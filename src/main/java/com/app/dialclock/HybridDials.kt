/*
 * Draws a rectangular clock panel that pairs an HH:mm readout with a small analog dial and an
 * optional day-of-month pill. Each drawing pass goes draw or drawRect, then resolved, then
 * drawInto, which lays out one of three arrangements and calls drawMiniAnalog and drawDateChip.
 * resolved merges the user's DialSettings into a preset HybridStyle copy: background, readable
 * hand and accent colours, layout and clamped scales. Every entry point clips to a rounded
 * rectangle between Canvas.save and restore, so nothing spills past the panel corners. The live
 * effect uses one pulse alpha per second, computed in drawInto and passed down to whichever
 * element the style's Pulse selects.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Hybrid dials — a rectangular panel combining a digital readout, a mini analog
 * clock and an optional day-of-month chip.
 *
 * Composition:
 *   • Digital readout — HH:mm in 24h or 12h form, auto-fitted to its column.
 *   • Day-of-month chip — shown when the date window is enabled.
 *   • Mini analog clock — radial-gradient disc with 12 ticks (12/3/6/9 major)
 *     and hands.
 *   • Living effect — a pulsing element (date chip, hub dot, or ring stroke)
 *     whose alpha alternates on odd/even seconds.
 *   • Surface — solid or diagonal gradient with a glass finish.
 */
object HybridDials {

    /**
     * Preset look of a panel. bg2 null means a solid surface and non-null means a diagonal
     * gradient from bg to bg2. analogScale and digitalScale are multiplied by the user's scales in
     * resolved and clamped there to 0.5..1.6.
     */
    data class HybridStyle(
        val id: String, val name: String,
        val layout: Layout,
        val shape: Shape,
        val bg: Int, val bg2: Int? = null, val fg: Int, val accent: Int,
        val pulse: Pulse,
        /** Relative sizes of the analog and digital parts. */
        val analogScale: Float = 1f, val digitalScale: Float = 1f
    )

    /**
     * Live-element treatment.
     *  CHIP = pulsing date chip, RING = pulsing ring around the analog,
     *  DOT = blinking accent dot at the analog hub.
     */
    enum class Pulse { CHIP, DOT, RING }

    // Corner rounding of the panel.
    enum class Shape { SQUIRCLE, ROUND, WIDE_RECT }

    // Hybrid panel layouts.
    enum class Layout { SQUARE, WIDE, TALL }
    // SQUARE — analog left,  digital right.
    // WIDE   — digital left, analog right.
    // TALL   — digital top,  analog below, optional day-of-month at the bottom.

    val STYLES = listOf(
        HybridStyle("hyb01", "Hybrid Square", Layout.SQUARE, Shape.SQUIRCLE,
            0xFF000000.toInt(), null, 0xFFFFFFFF.toInt(), 0xFFE53935.toInt(),
            Pulse.CHIP, 1f, 1f),

    )

    /**
     * Unknown ids give null, which makes draw return without painting anything.
     */
    fun byId(id: String): HybridStyle? = STYLES.firstOrNull { it.id == id }

    /** Apply DialSettings onto the fixed hand/accent colors and scaling. */
    fun resolved(s: HybridStyle, opts: DialSettings, time: Calendar? = null): HybridStyle {
        // An explicit face colour always wins. Only when none is set and a time is supplied is the
        // preset background flipped for day or night.
        var bg = opts.faceColor ?: s.bg
        if (opts.faceColor == null && time != null) {
            // A null result from dayNightNight takes the else branch and leaves bg as it is. On
            // true, a light background (luminance above .5) becomes a fixed dark colour. On false,
            // a dark background becomes white.
            bg = when (DialRenderer.dayNightNight(time, opts)) {
                true  -> if (DialRenderer.luminance(bg) > .5f) 0xFF1C1C1E.toInt() else bg
                false -> if (DialRenderer.luminance(bg) < .5f) Color.WHITE else bg
                else  -> bg
            }
        }

        // bg2 is not day/night-adjusted, so a gradient face averages the possibly flipped bg with
        // the preset's second colour. Example: luminances 0.1 and 0.3 give faceLum 0.2, which
        // drives the readability check for both fg and accent.
        val l1 = DialRenderer.luminance(bg)
        val l2 = s.bg2?.let { DialRenderer.luminance(it) } ?: l1
        val faceLum = (l1 + l2) / 2f
        val alpha = DialRenderer.faceAlpha(opts)

        // Override layout if user picked one in DialSettings.
        val layout = opts.hybridLayout?.let {
            // Layout.valueOf throws on any string that is not exactly SQUARE, WIDE or TALL, and
            // such values fall back to the style's own layout.
            try { Layout.valueOf(it) } catch (_: Exception) { s.layout }
        } ?: s.layout

        // copy keeps id, name, shape, bg2 and pulse from the preset. id matters because drawInto
        // hashes it for the glass finish.
        return s.copy(
            layout = layout,
            bg = bg,
            fg = DialRenderer.readableTextOn(opts.handsColor ?: s.fg, faceLum, alpha, faceLum),
            accent = DialRenderer.readableTextOn(opts.accentColor ?: s.accent, faceLum, alpha, faceLum),
            analogScale = (s.analogScale * opts.hybridAnalogScale).coerceIn(0.5f, 1.6f),
            digitalScale = (s.digitalScale * opts.hybridDigitalScale).coerceIn(0.5f, 1.6f)
        )
    }

    /**
     * Falls back to sans-serif at weight .8 when the user picked no font family or weight.
     */
    private fun digitalTypeface(opts: DialSettings): Typeface =
        DialRenderer.weightedTypeface(opts.fontFamily ?: "sans-serif", opts.fontWeight ?: .8f, false)

    /** Draws the panel centred in a square of the given size, clipped to a rounded rect. */
    fun draw(c: Canvas, dial: Dial, size: Int, faceR: Float, time: Calendar, opts: DialSettings) {
        // The style is looked up from dial.styleId, so a dial naming a missing preset draws nothing.
        val s0 = byId(dial.styleId) ?: return
        val s = resolved(s0, opts, time)

        // The panel is centred in a size×size square. faceR is treated as half the side of a
        // square panel, not as a circle radius.
        val cx = size / 2f
        val cy = size / 2f

        // Treat the "cover" radius as a contained rectangle around the center.
        val rectBounds = RectF(cx - faceR, cy - faceR, cx + faceR, cy + faceR)

        c.save()
        // Corner radius is 30% of faceR regardless of Shape. cornerFor is only used by drawRect.
        val p = Path().apply { addRoundRect(rectBounds, faceR * 0.3f, faceR * 0.3f, Path.Direction.CW) }
        c.clipPath(p)
        val cornerR = faceR * 0.3f
        // size, not the rect, is forwarded so the hands code receives the overall canvas
        // dimension.
        drawInto(c, rectBounds, s, time, opts, size, cornerR)
        c.restore()
    }

    /** Fills the given rect bounds (dial screen). */
    fun drawRect(c: Canvas, w: Int, h: Int, time: Calendar, opts: DialSettings, style: HybridStyle) {
        // A 4% inset of the shorter side on every edge. Example: 400×200 gives pad 8 and a 384×184
        // panel.
        val pad = minOf(w, h) * 0.04f
        val rectBounds = RectF(pad, pad, w.toFloat() - pad, h.toFloat() - pad)
        // Continuing the example, SQUIRCLE yields 184×0.14 ≈ 25.8, and the same radius is used for
        // the clip and the glass finish.
        val cornerR = cornerFor(style, rectBounds)

        c.save()
        val p = Path().apply {
            addRoundRect(rectBounds, cornerR, cornerR, Path.Direction.CW)
        }
        c.clipPath(p)
        drawInto(c, rectBounds, resolved(style, opts, time), time, opts, minOf(w, h), cornerR)
        c.restore()
    }

    /**
     * Corner radius scales with the panel's shorter side so a wide panel keeps proportional
     * rounding. Multipliers are 0.14, 0.30 and 0.06 for SQUIRCLE, ROUND and WIDE_RECT.
     */
    private fun cornerFor(s: HybridStyle, rect: RectF): Float {
        return when (s.shape) {
            Shape.SQUIRCLE -> minOf(rect.width(), rect.height()) * 0.14f
            Shape.ROUND  -> minOf(rect.width(), rect.height()) * 0.30f
            Shape.WIDE_RECT -> minOf(rect.width(), rect.height()) * 0.06f
        }
    }

    /**
     * Paints everything inside rect, assuming the caller has already clipped to the rounded shape
     * with cornerR.
     */
    private fun drawInto(c: Canvas, rect: RectF, s: HybridStyle, time: Calendar,
                         opts: DialSettings, size: Int,
                         cornerR: Float) {
        // ---- surface (solid or diagonal gradient) + glassmorphic finish ------
        val alpha = DialRenderer.faceAlpha(opts)
        // Gradient runs from the top-left to the bottom-right corner. CLAMP means pixels beyond
        // the ends keep the end colours.
        if (s.bg2 != null) {
            val gp = Paint()
            gp.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                DialRenderer.glassColor(s.bg, alpha), DialRenderer.glassColor(s.bg2, alpha),
                Shader.TileMode.CLAMP)
            c.drawRect(rect, gp)
        } else {
            // Both fill paths pass the colour through glassColor with the same face alpha, so
            // solid and gradient faces get equal translucency.
            val bp = Paint(); bp.color = DialRenderer.glassColor(s.bg, alpha); c.drawRect(rect, bp)
        }
        // The id's hash gives each style a fixed seed, so the same style renders the same finish
        // every frame.
        DialRenderer.drawGlassFinish(c, rect, cornerR, s.id.hashCode())

        // ---- live-effect pulse alpha ----
        val sec = time.get(Calendar.SECOND)
        // Even seconds give full alpha 255 and odd seconds 150. The pulsing element therefore
        // alternates once per second when redrawn each second.
        val pulseAlpha = if (sec % 2 == 0) 255 else 150  // "blink" live feel

        // Time parts.
        val hh: String
        val mm: String
        if (opts.hour24) {
            hh = "%02d".format(time.get(Calendar.HOUR_OF_DAY))
        } else {
            val h = time.get(Calendar.HOUR)
            // Calendar.HOUR runs 0..11, so midnight and noon read as "12" rather than "00". For
            // example, 00:30 shows 12:30.
            hh = "%02d".format(if (h == 0) 12 else h)
        }
        mm = "%02d".format(time.get(Calendar.MINUTE))
        val dayNum = time.get(Calendar.DAY_OF_MONTH).toString()
        // Locale.ENGLISH keeps the weekday abbreviation independent of the device locale, e.g.
        // MON.
        val dayName = SimpleDateFormat("EEE", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
        val digital = "$hh:$mm"

        when (s.layout) {
            // ===== SQUARE — analog left, digital right ===========================
            Layout.SQUARE -> {
                // Column split along the width: analog spans 4%..44% and digital 48%..96%, leaving
                // a 4% gutter between them.
                val lpad = rect.width() * 0.04f
                val leftX0  = rect.left + lpad
                val leftX1  = rect.left + rect.width() * 0.44f
                val rightX0 = rect.left + rect.width() * 0.48f
                val rightX1 = rect.right - lpad

                val leftCx  = (leftX0 + leftX1) / 2f
                val rightCx = (rightX0 + rightX1) / 2f
                val midY    = rect.centerY()

                // Mini analog (left).
                // Keep analog within its left panel (no overlap into digital area).
                val maxAnalogRadius = 0.95f * minOf((leftX1 - leftX0) / 2f, rect.height() * 0.42f)
                // Scale can shrink the dial but never enlarge it past the column cap. analogScale
                // 1.4 still yields maxAnalogRadius.
                val miniR = minOf(s.analogScale * maxAnalogRadius, maxAnalogRadius)
                drawMiniAnalog(c, leftCx, midY, miniR, size, time, opts, s, pulseAlpha)

                // Digital display (right). Autofit shrinks the text if it
                // would overflow the column.
                val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
                dp.color = s.fg
                // Initial size is 22% of panel height times digitalScale. Example: height 184
                // gives ts ≈ 40.5 with a floor of about 16.6.
                var ts = rect.height() * 0.22f * s.digitalScale
                dp.textSize = ts
                dp.typeface = digitalTypeface(opts)
                dp.textAlign = Paint.Align.CENTER
                // Each pass shrinks by 8% until the text fits 96% of the column or hits the floor
                // of 9% of height. At the floor the text is drawn even if it still overflows.
                while (dp.measureText(digital) > (rightX1 - rightX0) * 0.96f && ts > rect.height() * 0.09f) {
                    ts *= 0.92f
                    dp.textSize = ts
                }
                // Time slightly above centre, date below (no overlap).
                c.drawText(digital, rightCx, midY - (rect.height() * 0.02f) - (dp.fontMetrics.ascent + dp.fontMetrics.descent) / 2f, dp)

                // Day date pill (optional) — directly below time.
                if (opts.dateWindow) {
                    // Net chip centre is midY + 0.18h, below the time text, with a chip height of
                    // 12% of h.
                    val chipY = midY - (rect.height() * 0.02f) + rect.height() * 0.20f
                    val chipH = rect.height() * 0.12f
                    val ff = opts.fontFamily ?: "sans-serif"
                    drawDateChip(c, rightCx, chipY, chipH, dayNum, dayName, s, pulseAlpha, maxW = (rightX1 - rightX0) * 0.96f, family = ff)
                }
            }

            // ===== WIDE — digital left, analog right ============================
            Layout.WIDE -> {
                // Digital occupies the left 3%..56% and the analog column 60%..97%.
                val lpad = rect.width() * 0.03f
                val digRight = rect.left + rect.width() * 0.56f
                val anaLeft  = rect.left + rect.width() * 0.60f
                val anaRight = rect.right - lpad
                val cy = rect.centerY()

                val digCx = (rect.left + lpad + digRight) / 2f
                val anaCx = (anaLeft + anaRight) / 2f

                // Chunky digital.
                val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
                dp.color = s.fg
                // Larger start size of 40% of height, with a 14% floor, since this layout gives
                // the digits more width.
                var ts = rect.height() * 0.40f * s.digitalScale
                dp.textSize = ts
                dp.typeface = digitalTypeface(opts)
                dp.textAlign = Paint.Align.CENTER
                while (dp.measureText(digital) > (digRight - (rect.left + lpad)) * 0.96f && ts > rect.height() * 0.14f) {
                    ts *= 0.92f
                    dp.textSize = ts
                }
                c.drawText(digital, digCx, cy - (rect.height() * 0.02f) - (dp.fontMetrics.ascent + dp.fontMetrics.descent) / 2f, dp)

                // Mini analog — centered above the date chip.
                val chipHt   = rect.height() * 0.13f
                // chipBotY is the chip's centre line, 3% above the bottom edge plus half the chip
                // height. It is reserved even when dateWindow is off, so the analog position does
                // not jump.
                val chipBotY = rect.bottom - chipHt / 2f - rect.height() * 0.03f
                val anaR0    = rect.top + rect.height() * 0.04f
                // anaR0..anaR1 is the vertical band left above the chip. Example: top 0 and height
                // 200 give chipBotY 181, band 8..160, and a radius cap of 0.95 × min(half column
                // width, 76).
                val anaR1    = chipBotY - chipHt / 2f - rect.height() * 0.04f
                val maxAnalogRadius = 0.95f * minOf((anaRight - anaLeft) / 2f, (anaR1 - anaR0) / 2f)
                val miniR = minOf(s.analogScale * maxAnalogRadius, maxAnalogRadius)
                val anaCy = (anaR0 + anaR1) / 2f
                drawMiniAnalog(c, anaCx, anaCy, miniR, size, time, opts, s, pulseAlpha)

                // Day date box (optional) — centered in the analog column.
                if (opts.dateWindow) {
                    val ff = opts.fontFamily ?: "sans-serif"
                    drawDateChip(c, anaCx, chipBotY, chipHt, dayNum, dayName, s, pulseAlpha, maxW = (anaRight - anaLeft) * 0.98f, family = ff)
                }
            }

            // ===== TALL — digital top, analog below, day-of-month under it =====
            Layout.TALL -> {
                // Digital time at top (no hand occlusion).
                val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
                dp.color = s.fg
                // Start size here scales with width (34%), not height. The fit target is 86% of
                // width and the floor 12% of width.
                var ts = rect.width() * 0.34f * s.digitalScale
                dp.textSize = ts
                dp.typeface = digitalTypeface(opts)
                dp.textAlign = Paint.Align.CENTER
                while (dp.measureText(digital) > rect.width() * 0.86f && ts > rect.width() * 0.12f) {
                    ts *= 0.92f
                    dp.textSize = ts
                }
                // Time is centred at 20% of panel height from the top.
                c.drawText(digital, rect.centerX(), rect.top + rect.height() * 0.20f - (dp.fontMetrics.ascent + dp.fontMetrics.descent) / 2f, dp)

                // Mini analog below — inside panel bounds.
                val maxAnalogRadius = minOf(rect.width() * 0.36f, rect.height() * 0.22f)
                // Nominal radius is 17% of the shorter side times analogScale, capped by 36% of
                // width and 22% of height. The dial centre sits 8% of height below mid.
                val miniR = minOf(minOf(rect.width(), rect.height()) * 0.17f * s.analogScale, maxAnalogRadius)
                drawMiniAnalog(c, rect.centerX(), rect.centerY() + rect.height() * 0.08f,
                    miniR, size, time, opts, s, pulseAlpha)

                // Day-of-month chip near the bottom edge.
                if (opts.dateWindow) {
                    // Chip is centred 10% above the bottom with height 7.5% of h, below the analog
                    // dial.
                    val chipCy = rect.bottom - rect.height() * 0.10f
                    val chipHt = rect.height() * 0.075f
                    val ff = opts.fontFamily ?: "sans-serif"
                    drawDateChip(c, rect.centerX(), chipCy, chipHt, dayNum, dayName, s, pulseAlpha, maxW = rect.width() * 0.9f, family = ff)
                }
            }
        }
    }

    /** Day-of-month "date pill": solid accent tile + day number + weekday.
     *  Optionally width-capped and font-fit so it stays inside a layout column. */
    private fun drawDateChip(c: Canvas, cx: Float, cy: Float, h: Float,
                             dayNum: String, dayName: String, s: HybridStyle,
                             pulseAlpha: Int, maxW: Float = Float.MAX_VALUE,
                             family: String = "sans-serif") {
        // Only CHIP-pulse styles blink the pill, and other styles keep it fully opaque.
        val chipAlpha = if (s.pulse == Pulse.CHIP) pulseAlpha else 255
        // Date pill: solid accent background + contrasting text (no border).
        val text = "$dayNum  $dayName"

        // Dark text on light accent, white text on dark accent.
        val textColor = if (Color.luminance(s.accent) > .5f) Color.BLACK else Color.WHITE

        // Font-fit: shrink so the pill never exceeds the column.
        val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // The starting text size is 58% of the pill height.
        tp.color = textColor; tp.textSize = h * 0.58f; tp.typeface = DialRenderer.boldTypeface(family); tp.textAlign = Paint.Align.CENTER
        var ts = h * 0.58f
        // The pill's width is the text width plus 0.9h of padding (0.45h per side). The font
        // shrinks 8% per step until that fits maxW or reaches 30% of h.
        while (tp.measureText(text) + h * 0.9f > maxW && ts > h * 0.30f) { ts *= 0.92f; tp.textSize = ts }

        // Width is measured again after fitting, so the pill hugs the final text. With the default
        // maxW the pill never shrinks.
        val tw = tp.measureText(text) + h * 0.9f
        val rect = RectF(cx - tw / 2f, cy - h / 2f, cx + tw / 2f, cy + h / 2f)

        // Solid accent pill fill.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        bg.color = Color.argb(chipAlpha, Color.red(s.accent), Color.green(s.accent), Color.blue(s.accent))
        // A corner radius of h/2 gives fully rounded ends.
        c.drawRoundRect(rect, h / 2f, h / 2f, bg)

        c.drawText(text, cx, cy - (tp.fontMetrics.ascent + tp.fontMetrics.descent) / 2f, tp)
    }

    /** The miniature analog clock for hybrid layouts. */
    private fun drawMiniAnalog(c: Canvas, cx: Float, cy: Float, r: Float, size: Int,
                               time: Calendar, opts: DialSettings, s: HybridStyle,
                               pulseAlpha: Int) {
        // Dark face for light hands (and vice versa).
        val lightHands = DialRenderer.luminance(s.fg) > 0.35f
        // Hands with luminance above 0.35 get a near-black disc, and darker hands get a near-white
        // one. In both cases the disc contrasts with them.
        val discCenter: Int
        val discEdge: Int
        if (lightHands) {
            discCenter = Color.argb(255, 22, 24, 30)
            discEdge = Color.argb(255, 11, 12, 16)
        } else {
            discCenter = Color.argb(255, 240, 240, 242)
            discEdge = Color.argb(255, 212, 214, 218)
        }

        // Metallic face disc (radial, top-left highlight).
        val disc = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // Gradient centre is offset up-left by 0.25r with radius 1.25r, so discCenter sits near the
        // top-left and blends toward discEdge across the disc.
        disc.shader = RadialGradient(
            cx - r * 0.25f, cy - r * 0.25f, r * 1.25f,
            intArrayOf(discCenter, discEdge), floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, r, disc)

        // Thin rim stroke, light on dark discs and dark on light discs.
        val bevel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        bevel.color = if (lightHands) Color.argb(70, 255, 255, 255)
                      else Color.argb(65, 0, 0, 0)
        bevel.style = Paint.Style.STROKE
        // Stroke width scales with r but never drops below 1.2 px on tiny dials.
        bevel.strokeWidth = maxOf(r * 0.032f, 1.2f)
        c.drawCircle(cx, cy, r, bevel)

        // RING-pulse effect: a live stroke ring that breathes.
        if (s.pulse == Pulse.RING) {
            val ring = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            ring.color = Color.argb(pulseAlpha, Color.red(s.accent),
                Color.green(s.accent), Color.blue(s.accent))
            ring.style = Paint.Style.STROKE
            ring.strokeWidth = r * 0.07f
            // Drawn at 1.05r, just outside the disc edge, before the ticks and hands so they paint
            // over it.
            c.drawCircle(cx, cy, r * 1.05f, ring)
        }

        // Ticks — 12 hour markers, majors at 12/3/6/9.
        val tickCol = opts.ticksColor ?: s.fg
        // Minor ticks use the tick colour at alpha 175 with thinner strokes. Major ticks use it
        // opaque and thicker, each with a minimum pixel width.
        val tickMinor = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.argb(175, Color.red(tickCol), Color.green(tickCol),
                Color.blue(tickCol)); strokeWidth = maxOf(r * 0.032f, 1.2f)
            strokeCap = Paint.Cap.ROUND
        }
        val tickMajor = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = tickCol; strokeWidth = maxOf(r * 0.052f, 1.8f)
            strokeCap = Paint.Cap.ROUND
        }
        for (i in 0 until 12) {
            // Subtracting 90° puts i=0 at twelve o'clock, because screen y grows downward. i=3
            // lands at 0°, the three o'clock position.
            val a = Math.toRadians(i * 30.0 - 90.0)
            val major = i % 3 == 0
            // Major ticks (i = 0, 3, 6, 9) start further in at 0.74r versus 0.83r. All ticks end
            // at 0.92r.
            val r0 = r * (if (major) 0.74f else 0.83f)
            val r1 = r * 0.92f
            c.drawLine((cx + r0 * cos(a)).toFloat(), (cy + r0 * sin(a)).toFloat(),
                (cx + r1 * cos(a)).toFloat(), (cy + r1 * sin(a)).toFloat(),
                if (major) tickMajor else tickMinor)
        }

        // Hands; the second hand uses the accent colour, made readable
        // against the disc.
        val secCol = DialRenderer.readableTextOn(s.accent,
            DialRenderer.luminance(discCenter), DialRenderer.faceAlpha(opts),
            DialRenderer.luminance(discCenter))
        // Hands use the resolved fg. The second hand's colour is checked against discCenter's
        // luminance rather than the panel face, since it sits on the disc.
        DialRealism.drawHands(c, cx, cy, r, size, time, s.fg, secCol, opts.secondHand,
            false, true, false, false, opts.sweepSecond)

        // DOT-pulse effect: a blinking accent dot at the hub.
        if (s.pulse == Pulse.DOT) {
            // Drawn after the hands so the dot sits on top of the hub, at 10% of the dial radius.
            val dot = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            dot.color = Color.argb(pulseAlpha, Color.red(s.accent), Color.green(s.accent), Color.blue(s.accent))
            c.drawCircle(cx, cy, r * 0.100f, dot)
        }
    }

    /**
     * Allocates a new w×h ARGB_8888 bitmap each call. Pixels outside the rounded clip stay
     * transparent, so the panel's corners are see-through.
     */
    fun renderBitmap(w: Int, h: Int, time: Calendar, opts: DialSettings, style: HybridStyle): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        drawRect(c, w, h, time, opts, style)
        return bmp
    }
}

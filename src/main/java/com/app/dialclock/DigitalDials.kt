/*
 * Renders a digital clock card where the time digits are the whole face. The entry points draw,
 * drawRect and renderBitmap first pass a base style through resolved, which layers day/night
 * handling and the user's color, font and opacity settings over it. They then clip to the chosen
 * DigitalShape and hand off to drawInto, which paints the textured background, the time, an
 * optional date line or date ring, and a weather/battery line. FLIP styles bypass that path
 * through drawFlip, which builds two animated split-flap tiles. Time digits are drawn either as
 * Paint text shaped by applyEffect or by the LED engines driven by the PIXEL_FONT and SEG tables.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.max
import kotlin.math.min

/**
 * DIGITAL DIAL FACES = a dial that is a pure text/segment DISPLAY, not a watch.
 *  No hands, no markings — the time itself is the whole face. Each style is a
 *  self-contained typeface + effect + fill combination (text fill, outline, glow,
 *  gradient, chunky pixel/dot/segment/block matrices, stripes, geometric, waveform…).
 *
 *  Styles flagged `featured` are collected in FEATURED_IDS. The `family` string is
 *  resolved through DialRenderer.weightedTypeface.
 */
object DigitalDials {

    /**
     * Selects the branch of drawBackground that paints the card behind the digits. Every branch
     * starts from the same glass-tinted bg color, and DialRenderer.drawGlassFinish runs after all
     * of them.
     */
    enum class Texture { SOLID, GRADIENT_BG, GRAIN, FROSTED, NEON }

    /**
     * FLIP sends the whole card through drawFlip. PIXEL, DOTS, SEGMENT and BLOCK are drawn cell by
     * cell in drawCustomDigits. OUTLINE, GLOW, GRADIENT and STRIPES only change the Paint in
     * applyEffect. WAVY, SHADOW, DUAL_TONE, RAINBOW and GEOMETRIC each get their own drawing
     * branch in drawTextTime, and FILL falls through to a plain drawText.
     */
    enum class Effect { FILL, OUTLINE, GLOW, GRADIENT, PIXEL, DOTS, SEGMENT, STRIPES, WAVY, GEOMETRIC, BLOCK, DUAL_TONE, RAINBOW, SHADOW, FLIP }

    /**
     * Immutable description of one face. STYLES keeps the base values, and resolved returns a copy
     * with the live settings applied, so an entry in STYLES is never changed in place. featured
     * decides membership in FEATURED_IDS, while showDate is only one of the conditions checked by
     * layoutShowsDate.
     */
    data class DigitalStyle(
        val id: String,
        val name: String,
        val family: String,          // font family name
        val bold: Boolean = false,
        val italic: Boolean = false,
        val effect: Effect,
        val fg: Int,                 // primary digit/glyph color
        val bg: Int,                 // card background
        val accent: Int,             // partner color (stripes, glow, outline stroke…)
        val texture: Texture = Texture.SOLID,
        val showDate: Boolean = false,
        val featured: Boolean = true,
    )

    /** The built-in styles. */
    val STYLES: List<DigitalStyle> = listOf(
        DigitalStyle("dig12", "Black",       "sans-serif-black",    effect = Effect.FILL,     fg = WHITE,                  bg = BLACK,                  accent = WHITE,                    showDate = true),
        DigitalStyle("flip01", "Flip Clock",  "sans-serif-black",    effect = Effect.FLIP,     fg = BLACK,                  bg = WHITE,                  accent = BLACK,                    showDate = true),
    )

    /**
     * Computed once, when the object is initialized, from STYLES as declared above. Both entries
     * leave featured at its default of true, so the set holds dig12 and flip01.
     */
    val FEATURED_IDS: Set<String> = STYLES.filter { it.featured }.map { it.id }.toSet()

    /**
     * const val makes BLACK and WHITE compile-time constants, which is why STYLES can use them
     * although they are declared below it. toInt turns the ARGB Long literal into the signed Int
     * that Android color APIs take.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    // ---- LED dot-matrix glyphs (5 wide x 7 tall, row bits) -----------------------
    // 1 = lit pixel. Used by the PIXEL style (square cells) and DOTS style (circles).
    private val PIXEL_FONT: Map<Char, Array<String>> = mapOf(
        '0' to arrayOf("01110","10001","10011","10101","11001","10001","01110"),
        '1' to arrayOf("00100","01100","00100","00100","00100","00100","01110"),
        '2' to arrayOf("01110","10001","00001","00110","01000","10000","11111"),
        '3' to arrayOf("11111","00010","00100","00010","00001","10001","01110"),
        '4' to arrayOf("00010","00110","01010","10010","11111","00010","00010"),
        '5' to arrayOf("11111","10000","11110","00001","00001","10001","01110"),
        '6' to arrayOf("00110","01000","10000","11110","10001","10001","01110"),
        '7' to arrayOf("11111","00001","00010","00100","01000","01000","01000"),
        '8' to arrayOf("01110","10001","10001","01110","10001","10001","01110"),
        '9' to arrayOf("01110","10001","10001","01111","00001","00010","01100"),
    )

    // ---- 7-segment masks per digit: [a,b,c,d,e,f,g] lit?  (index order) ---------
    private val SEG: Map<Char, BooleanArray> = mapOf(
        '0' to booleanArrayOf(true,true,true,true,true,true,false),
        '1' to booleanArrayOf(false,true,true,false,false,false,false),
        '2' to booleanArrayOf(true,true,false,true,true,false,true),
        '3' to booleanArrayOf(true,true,true,true,false,false,true),
        '4' to booleanArrayOf(false,true,true,false,false,true,true),
        '5' to booleanArrayOf(true,false,true,true,false,true,true),
        '6' to booleanArrayOf(true,false,true,true,true,true,true),
        '7' to booleanArrayOf(true,true,true,false,false,false,false),
        '8' to booleanArrayOf(true,true,true,true,true,true,true),
        '9' to booleanArrayOf(true,true,true,true,false,true,true),
    )

    // ---- helpers -----------------------------------------------------------------

    /** Scales the RGB channels of [color] by [f], keeping its alpha. */
    private fun shade(color: Int, f: Float): Int = Color.argb(Color.alpha(color), (Color.red(color) * f).toInt().coerceIn(0, 255), (Color.green(color) * f).toInt().coerceIn(0, 255), (Color.blue(color) * f).toInt().coerceIn(0, 255))

    /**
     * Linear search by id. An unknown id gives null, and draw then returns without drawing
     * anything.
     */
    fun byId(id: String): DigitalStyle? = STYLES.firstOrNull { it.id == id }

    /** The digital style with live, globally-linked preferences layered over its
     *  baked palette. Cached base styles must stay immutable, so every composition
     *  point resolves through here first and draws only the effective style. */
    fun resolved(s: DigitalStyle, opts: DialSettings, time: Calendar): DigitalStyle {
        // Only the face background can be swapped here, and only when the user has not chosen a
        // face color. DialRenderer.dayNightNight gives true for night, false for day, and null to
        // leave the style alone. At night a light bg (luminance above 0.5) becomes a fixed dark
        // color; by day a dark bg (below 0.5) becomes opaque white. Example: flip01 has a white
        // bg, so at night its tiles turn dark, and its black fg then goes through readableTextOn
        // against that dark face.
        var out = s
        if (opts.faceColor == null) {
            when (DialRenderer.dayNightNight(time, opts)) {
                true -> {
                    if (DialRenderer.luminance(out.bg) > 0.5f)
                        out = out.copy(bg = 0xFF1C1C1E.toInt())
                }
                false -> {
                    if (DialRenderer.luminance(out.bg) < 0.5f)
                        out = out.copy(bg = WHITE)
                }
                null -> Unit
            }
        }
        // From here the user's face color wins over the possibly swapped bg. The face luminance
        // and alpha computed from it are what readableTextOn uses for both the digit color and the
        // accent, each starting from the user's hands or accent color when set.
        val bg = opts.faceColor ?: out.bg
        val faceA = DialRenderer.faceAlpha(opts)
        val faceLum = DialRenderer.luminance(bg)
        val fg = DialRenderer.readableTextOn(opts.handsColor ?: out.fg, faceLum, faceA, faceLum)
        val accent = DialRenderer.readableTextOn(opts.accentColor ?: out.accent, faceLum, faceA, faceLum)
        // copy leaves the base style untouched. family falls back to the style's own when no font
        // is chosen, while id, effect, texture and showDate always come from the base style.
        return out.copy(
            family = opts.fontFamily ?: out.family,
            fg = fg,
            bg = bg,
            accent = accent,
        )
    }

    /**
     * In 12-hour mode Calendar.HOUR runs 0..11, so 0 is shown as 12, and the result always has at
     * least two digits. Examples: 00:40 gives "12" in 12-hour mode and "00" in 24-hour mode; 21:05
     * gives "09" and "21".
     */
    private fun hourStr(time: Calendar, hour24: Boolean): String {
        val h =
            if (hour24) time.get(Calendar.HOUR_OF_DAY) else time.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        return "%02d".format(h)
    }

    /**
     * The hour string is spliced in before format runs, so only the minute fills %02d. Example:
     * 21:05 in 24-hour mode gives "21:05", or "21 05" when showColon is false. The space keeps the
     * text at five characters: drawStackedTime splits on it, and drawCustomDigits leaves it as an
     * empty digit slot.
     */
    private fun timeText(time: Calendar, hour24: Boolean, showColon: Boolean = true): String =
        "${hourStr(time, hour24)}${if (showColon) ":" else " "}%02d".format(time.get(Calendar.MINUTE))

    /**
     * The user's fontWeight, when set, overrides the style's weight. Otherwise a bold style asks
     * DialRenderer.weightedTypeface for 0.80 and any other style for 0.45.
     */
    private fun typefaceOf(s: DigitalStyle, opts: DialSettings): Typeface =
        DialRenderer.weightedTypeface(s.family, opts.fontWeight ?: if (s.bold) 0.80f else 0.45f, s.italic)

    /** Ease-out-cubic. */
    fun easeOutCubic(t: Float): Float {
        // Clamps t to 0..1, then eases out: fast at the start and flat at the end. Example: t =
        // 0.5 gives u = 0.5, so the result is 1 - 0.125 = 0.875.
        val u = 1f - t.coerceIn(0f, 1f)
        return 1f - u * u * u
    }

    /** Per-tick flip animation state: the time being flipped OUT (pre-minute),
     *  the time being flipped IN, and a 0..1 phase. null = static (preview). */
    data class FlipAnim(val oldTime: Calendar, val newTime: Calendar, val phase: Float)

    /**
     * Draws the style looked up by dial.styleId into a square of side 2 × faceR centered in a size ×
     * size canvas, clipped to the chosen shape unless it is FLIP. Example: size 400 and faceR 180
     * give a square spanning 20..380 on both axes and a corner of 54 for the rounded shapes.
     */
    fun draw(c: Canvas, dial: Dial, size: Int, faceR: Float, time: Calendar, opts: DialSettings, flip: FlipAnim? = null) {
        val s = byId(dial.styleId) ?: return
        val style = resolved(s, opts, time)
        val cx = size / 2f; val cy = size / 2f
        val rect = RectF(cx - faceR, cy - faceR, cx + faceR, cy + faceR)
        // FLIP draws unclipped (its tiles clip themselves);
        // everything else clips to its shape.
        if (skipClipForFlip(style, opts)) {
            drawInto(c, rect, style, time, opts, corner = faceR * 0.3f, flip = flip)
        } else {
            // The save/clip/restore pair keeps the shape clip from leaking into whatever the
            // caller draws after this dial.
            c.save()
            c.clipPath(shapePath(rect, opts.digitalShape, faceR * 0.3f))
            drawInto(c, rect, style, time, opts, corner = faceR * 0.3f, flip = flip)
            c.restore()
        }
    }

    /**
     * True only for FLIP, because drawFlip paints separate tiles with their own rounded clips
     * instead of one card.
     */
    private fun skipClipForFlip(s: DigitalStyle, opts: DialSettings) =
        s.effect == Effect.FLIP

    /** Render the card onto an arbitrary rect. */
    fun drawRect(
        c: Canvas, w: Int, h: Int, time: Calendar, opts: DialSettings, style: DigitalStyle,
        flip: FlipAnim? = null, skipTimeText: Boolean = false,
    ) {
        // Same pipeline as draw, but for any w × h canvas. The card is inset by 4% of the smaller
        // side, and the shape corner is 12% of that side. Example: 400 × 200 gives pad 8, a card
        // spanning 8..392 by 8..192, and a corner of 24. skipTimeText lets a caller draw the
        // background, date and info line without the time digits.
        val pad = min(w, h) * 0.04f
        val rect = RectF(pad, pad, w - pad, h - pad)
        val s = resolved(style, opts, time)
        // FLIP draws unclipped (its tiles clip themselves). Every other
        // effect clips to the chosen shape — without this the square/rounded rect
        // fill bleeds past the shape mask and reads as a plain square card.
        if (skipClipForFlip(s, opts)) {
            drawInto(c, rect, s, time, opts, corner = min(w, h) * 0.12f, flip = flip, skipTimeText = skipTimeText)
        } else {
            // Saving before the clip and restoring after keeps the shape mask limited to this
            // card.
            c.save()
            c.clipPath(shapePath(rect, opts.digitalShape, min(w, h) * 0.12f))
            drawInto(c, rect, s, time, opts, corner = min(w, h) * 0.12f, flip = flip, skipTimeText = skipTimeText)
            c.restore()
        }
    }

    /**
     * Builds a closed path filling rect in the chosen shape. corner is used only by SQUIRCLE, at
     * full radius, and by ROUNDED, at 45% of it; a corner of 24 gives ROUNDED a radius of 10.8.
     * The wavy shapes differ only in lobe count and lobe depth.
     */
    fun shapePath(rect: RectF, shape: DigitalShape, corner: Float): Path = Path().apply {
        when (shape) {
            DigitalShape.SQUIRCLE -> addRoundRect(rect, corner, corner, Path.Direction.CW)
            DigitalShape.ROUNDED -> addRoundRect(rect, corner * 0.45f, corner * 0.45f, Path.Direction.CW)
            DigitalShape.CIRCLE -> addOval(rect, Path.Direction.CW)
            // The diamond touches the midpoint of each side of rect.
            DigitalShape.DIAMOND -> {
                moveTo(rect.centerX(), rect.top); lineTo(rect.right, rect.centerY())
                lineTo(rect.centerX(), rect.bottom); lineTo(rect.left, rect.centerY()); close()
            }
            DigitalShape.COOKIE -> wavyPath(this, rect, bumps = 6, amp = 0.045f)
            DigitalShape.FLOWER -> wavyPath(this, rect, bumps = 8, amp = 0.075f)
            DigitalShape.CLOVER -> wavyPath(this, rect, bumps = 4, amp = 0.09f)
            DigitalShape.SUNNY -> wavyPath(this, rect, bumps = 12, amp = 0.05f)
            DigitalShape.PEBBLE -> wavyPath(this, rect, bumps = 3, amp = 0.07f)
            DigitalShape.HEART -> heartPath(this, rect)
        }
    }

    /**
     * Traces an ellipse inscribed in rect whose radius is multiplied by 1 + amp × cos(bumps × θ),
     * which gives bumps evenly spaced lobes. Example: COOKIE's amp of 0.045 makes the radius swing
     * between 95.5% and 104.5% of the half width or height, so lobe tips reach slightly outside
     * rect. i runs 0..72 inclusive, so 73 points are emitted and the last one lands on the first.
     */
    private fun wavyPath(p: Path, rect: RectF, bumps: Int, amp: Float) {
        val cx = rect.centerX(); val cy = rect.centerY()
        val rx = rect.width() / 2f; val ry = rect.height() / 2f
        val steps = 72
        for (i in 0..steps) {
            val th = (i.toFloat() / steps) * (2f * Math.PI).toFloat()
            val w = 1f + amp * kotlin.math.cos(bumps * th)
            val x = cx + rx * w * kotlin.math.cos(th)
            val y = cy + ry * w * kotlin.math.sin(th)
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
    }

    /**
     * Four cubic curves run from the bottom point up the left lobe, into the notch at 22% of the
     * height on the top center, over the right lobe and back down. Two control points sit 4% of
     * the height above rect's top to round the lobes.
     */
    private fun heartPath(p: Path, rect: RectF) {
        val x = rect.left; val y = rect.top; val w = rect.width(); val h = rect.height()
        p.moveTo(x + w * 0.5f, y + h * 0.92f)
        p.cubicTo(x + w * 0.08f, y + h * 0.55f, x + w * 0.02f, y + h * 0.28f, x + w * 0.18f, y + h * 0.10f)
        p.cubicTo(x + w * 0.32f, y - h * 0.04f, x + w * 0.46f, y + h * 0.10f, x + w * 0.50f, y + h * 0.22f)
        p.cubicTo(x + w * 0.54f, y + h * 0.10f, x + w * 0.68f, y - h * 0.04f, x + w * 0.82f, y + h * 0.10f)
        p.cubicTo(x + w * 0.98f, y + h * 0.28f, x + w * 0.92f, y + h * 0.55f, x + w * 0.50f, y + h * 0.92f)
        p.close()
    }

    /** Status info as text parts (weather line, battery percent), chosen by the layout
     *  and shown only when the user has turned them on. */
    private fun infoParts(opts: DialSettings): List<String> {
        // Builds the info parts in display order. A part appears only when its show flag is on and
        // its value is non-null. TIME_BATTERY and STACKED_ALL give only the battery, TIME_WEATHER
        // gives only the weather, and every other layout gives weather first, then battery.
        // Example: batteryPct 80 with showBattery on under TIME_BATTERY gives ["80%"]. An empty
        // list makes drawInfoLine draw nothing.
        val out = ArrayList<String>()
        when (opts.digitalLayout) {
            DigitalLayout.TIME_BATTERY -> {
                if (opts.showBattery) opts.batteryPct?.let { out += "$it%" }
            }
            DigitalLayout.TIME_WEATHER -> {
                if (opts.showWeather) opts.weatherLine?.let { out += it }
            }
            DigitalLayout.STACKED_ALL -> {
                if (opts.showBattery) opts.batteryPct?.let { out += "$it%" }
            }
            else -> {
                if (opts.showWeather) opts.weatherLine?.let { out += it }
                if (opts.showBattery) opts.batteryPct?.let { out += "$it%" }
            }
        }
        return out
    }

    /**
     * The date line needs both the style's showDate and the user's dateWindow. It never shows in
     * TIME_BATTERY or TIME_WEATHER, nor in DATE_RING, which already writes the date inside its
     * ring.
     */
    private fun layoutShowsDate(s: DigitalStyle, opts: DialSettings) = s.showDate && opts.dateWindow &&
            opts.digitalLayout != DigitalLayout.TIME_BATTERY &&
            opts.digitalLayout != DigitalLayout.TIME_WEATHER &&
            opts.digitalLayout != DigitalLayout.DATE_RING

    /** Metadata line — weather, charge or both, depending on the flags. */
    private fun drawInfoLine(c: Canvas, rect: RectF, s: DigitalStyle, opts: DialSettings, y: Float, parts: List<String> = infoParts(opts)) {
        // Parts are joined with a spaced bullet and centered with their baseline at y. They use
        // the style's fg at alpha 170 and a text size of 5.2% of the card height.
        if (parts.isEmpty()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.argb(170, Color.red(s.fg), Color.green(s.fg), Color.blue(s.fg))
            textSize = rect.height() * 0.052f
            typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif")
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.1f
        }
        c.drawText(parts.joinToString("  •  "), rect.centerX(), y, p)
    }

    /** DATE RING — today's day-of-month drawn as a progress arc, so the orbit closes
     *  when the month does. The arc recedes behind the time. */
    private fun drawDateRing(c: Canvas, rect: RectF, s: DigitalStyle, time: Calendar, opts: DialSettings) {
        // Draws a faint full circle as the track, then an accent arc from 12 o'clock clockwise
        // covering the fraction of the month gone, then the day and month label inside the top of
        // the ring. r is 46% of the smaller side, so the ring stays inside the card at any aspect
        // ratio.
        val cx = rect.centerX(); val cy = rect.centerY()
        val r = min(rect.width(), rect.height()) * 0.46f
        // Faint full track + bright progress arc from the top, going clockwise.
        val track = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.argb(70, Color.red(s.fg), Color.green(s.fg), Color.blue(s.fg))
            style = Paint.Style.STROKE; strokeWidth = rect.height() * 0.018f
        }
        c.drawCircle(cx, cy, r, track)
        // Sweep example: the 15th of a 30-day month gives 360 × 15 / 30 = 180 degrees, and the
        // last day of any month always gives a full 360. Android arcs start at 3 o'clock, so a
        // start angle of -90 begins at the top.
        val dim = time.getActualMaximum(Calendar.DAY_OF_MONTH)
        val day = time.get(Calendar.DAY_OF_MONTH)
        val sweep = 360f * day / dim
        val arc = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = s.accent; style = Paint.Style.STROKE
            strokeWidth = rect.height() * 0.022f; strokeCap = Paint.Cap.ROUND
        }
        c.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), -90f, sweep, false, arc)
        // Day + month in the ring's top gap, out of the time's way.
        val date = SimpleDateFormat("d MMM", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
        val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = s.fg; textSize = rect.height() * 0.062f
            typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif")
            textAlign = Paint.Align.CENTER; letterSpacing = 0.14f
        }
        c.drawText(date, cx, cy - r * 0.78f, dp)
    }

    /**
     * FLIP leaves at once for drawFlip. For every other effect the order is background, date ring
     * if any, time, date line, then info line, so later lines paint over the time where they
     * overlap. The time center moves up by 16% of the height for STACKED_ALL, or by 5.5% when the
     * date line shows. Example: a 400-high card with the date on centers the time 22 px above the
     * middle.
     */
    private fun drawInto(c: Canvas, rect: RectF, s: DigitalStyle, time: Calendar, opts: DialSettings, corner: Float, flip: FlipAnim? = null, skipTimeText: Boolean = false) {
        if (s.effect == Effect.FLIP) { drawFlip(c, rect, s, time, opts, flip); return }
        drawBackground(c, rect, s, corner, opts)
        // When showColon is false, a space replaces the colon between hours and minutes.
        val text = timeText(time, opts.hour24, opts.showColon)
        val cx = rect.centerX()
        val layout = opts.digitalLayout
        val stackedAll = layout == DigitalLayout.STACKED_ALL
        val ringLayout = layout == DigitalLayout.DATE_RING
        val showDate = layoutShowsDate(s, opts)
        // When the date line turns on, lift the time a little so the band has room —
        // otherwise the date collides with the time, or the time shrinks to clear it.
        val timeCy = rect.centerY() -
            if (stackedAll) rect.height() * 0.16f
            else if (showDate) rect.height() * 0.055f else 0f
        if (ringLayout) drawDateRing(c, rect, s, time, opts)
        // DATE_RING keeps the time out of the ring; otherwise the styles' usual 0.88
        // time budget so the digits reach the card edge.
        val timeMaxFrac = if (ringLayout) (min(rect.width(), rect.height()) * 0.92f / rect.width()) else 0.88f
        if (!skipTimeText) drawTime(c, rect, cx, timeCy, text, s, time, opts, maxWFrac = timeMaxFrac)
        if (showDate) {
            // The date band is the uppercased English weekday, day and month, drawn in fg at alpha
            // 190. It sits 30% of the height below center, or 14% for STACKED_ALL, where the time
            // was lifted further.
            val date = SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(time.time).uppercase(Locale.ENGLISH)
            val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = Color.argb(190, Color.red(s.fg), Color.green(s.fg), Color.blue(s.fg))
                textSize = rect.height() * 0.062f; typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif")
                textAlign = Paint.Align.CENTER; letterSpacing = 0.14f
            }
            c.drawText(date, cx, rect.centerY() + rect.height() * (if (stackedAll) 0.14f else 0.30f), dp)
        }
        // Weather/battery: last line, so it never fights the date.
        val infoY = rect.centerY() + rect.height() * (if (stackedAll || !showDate) 0.30f else 0.40f)
        drawInfoLine(c, rect, s, opts, infoY)
    }

    /**
     * Split-flap face in which hours and minutes each get a two-digit tile, side by side. Without
     * a FlipAnim, both the old and new times are the given time and the phase is 1, so the tiles
     * render static. The date band and info line use the same offsets as drawInto, but
     * drawBackground's texture is never painted here.
     */
    private fun drawFlip(c: Canvas, rect: RectF, s: DigitalStyle, time: Calendar, opts: DialSettings, flip: FlipAnim?) {
        // Per-tick: oldTime = the previous minute, newTime = current, phase 0..1.
        // The hinge tumbles the OLD top half away before the NEW bottom half settles.
        val lastTime = flip?.oldTime ?: time
        val newTime  = flip?.newTime ?: time
        val phase    = flip?.phase?.coerceIn(0f, 1f) ?: 1f
        val hhOld = hourStr(lastTime, opts.hour24); val mmOld = "%02d".format(lastTime.get(Calendar.MINUTE))
        val hhNew = hourStr(newTime, opts.hour24);  val mmNew = "%02d".format(newTime.get(Calendar.MINUTE))

        val showDate = layoutShowsDate(s, opts)
        // Sizing example for a 400 × 400 rect with no date and scale 1: pad and gap are 14, so
        // tileW = (400 - 28 - 14) / 2 = 179. maxH is 248, and tileH = min(179 × 0.78, 248) =
        // 139.6, which lies inside the 80..248 clamp. digitalScale can grow or shrink the tile
        // only within that clamp.
        val tilePad = rect.width() * 0.035f
        val gap = rect.width() * 0.035f
        val tileW = (rect.width() - 2 * tilePad - gap) / 2f
        val maxH = rect.height() * (if (showDate) 0.52f else 0.62f)
        val tileH = (min(tileW * 0.78f, maxH) * opts.digitalScale).coerceIn(rect.height() * 0.20f, maxH)
        // Time block in the upper area; a date band reserves the space below when on.
        val tileTop = rect.centerY() - tileH / 2f - (if (showDate) rect.height() * 0.06f else 0f)
        val corner = tileH * 0.09f

        // Paint for the digits — family/weight come from settings/style.
        val dp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = s.fg
            textAlign = Paint.Align.CENTER
            typeface = typefaceOf(s, opts)
        }
        // Starts at 68% of the tile height and shrinks by 8% per step until "88" fits in 86% of
        // the tile width or the size reaches 30% of the tile height. Measuring a fixed pair
        // instead of the actual digits keeps the size the same for every time, so it does not jump
        // between minutes.
        var fs = tileH * 0.68f
        dp.textSize = fs
        while (dp.measureText("88") > tileW * 0.86f && fs > tileH * 0.30f) { fs *= 0.92f; dp.textSize = fs }

        // The right tile starts one tile width plus the gap after the left one, so the two tiles
        // together span the width minus the two pads.
        val leftX = rect.left + tilePad
        val rightX = leftX + tileW + gap
        drawFlipTile(c, RectF(leftX, tileTop, leftX + tileW, tileTop + tileH), hhOld, hhNew, phase, dp, s.bg, corner)
        drawFlipTile(c, RectF(rightX, tileTop, rightX + tileW, tileTop + tileH), mmOld, mmNew, phase, dp, s.bg, corner)

        // AM/PM upper-right (12h) — smaller, tinted.
        if (!opts.hour24) {
            // AM/PM follows newTime, so during a flip it already shows the incoming half of the
            // day. It is right-aligned at the tile pad, 9% of the height below the top.
            val ampm = if (newTime.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            val ap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(200, Color.red(s.accent), Color.green(s.accent), Color.blue(s.accent)); textSize = rect.height() * 0.075f; typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif"); textAlign = Paint.Align.RIGHT }
            c.drawText(ampm, rect.right - tilePad, rect.top + rect.height() * 0.09f, ap)
        }
        if (showDate) {
            // The date also follows newTime, so it changes as soon as a flip starts.
            val date = SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(newTime.time).uppercase(Locale.ENGLISH)
            val dpd = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(190, Color.red(s.fg), Color.green(s.fg), Color.blue(s.fg)); textSize = rect.height() * 0.062f; typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif"); textAlign = Paint.Align.CENTER; letterSpacing = 0.14f }
            c.drawText(date, rect.centerX(), rect.centerY() + rect.height() * 0.30f, dpd)
        }
        drawInfoLine(c, rect, s, opts, rect.centerY() + rect.height() * (if (showDate) 0.40f else 0.30f))
    }

    /** One flip card: drop shadow, card thickness, gradient body, the animated digit
     *  halves, gloss, hinge line and hinge pins. */
    private fun drawFlipTile(c: Canvas, tile: RectF, oldDigits: String, newDigits: String, phase: Float, digitPaint: Paint, tileColor: Int, corner: Float) {
        // Layers, back to front: a drop shadow offset 4.5% of the height down; a darker slab at
        // 0.7 of the tile color, showing as thickness under the bottom edge; the gradient body; a
        // thin rim; the two digits; gloss over the top and bottom halves; the hinge line with a
        // highlight just below it; and two pins sticking out of the sides. Tiles under 0.35
        // luminance count as dark. Their gradient top is lifted by adding to each channel, because
        // scaling a near-black color barely changes it, and their rim and pin colors switch.
        val dark = DialRenderer.luminance(tileColor) < 0.35f
        val shadowP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(115, 0, 0, 0) }
        c.drawRoundRect(RectF(tile.left, tile.top + tile.height() * 0.045f, tile.right, tile.bottom + tile.height() * 0.045f), corner, corner, shadowP)
        val thicknessP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = shade(tileColor, 0.7f) }
        c.drawRoundRect(RectF(tile.left + tile.width() * 0.02f, tile.top + tile.height() * 0.02f, tile.right - tile.width() * 0.02f, tile.bottom + tile.height() * 0.022f), corner, corner, thicknessP)
        val bodyP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { shader = LinearGradient(tile.left, tile.top, tile.left, tile.bottom, intArrayOf(if (dark) Color.rgb((Color.red(tileColor) + 18).coerceAtMost(255), (Color.green(tileColor) + 18).coerceAtMost(255), (Color.blue(tileColor) + 22).coerceAtMost(255)) else shade(tileColor, 1.04f), tileColor, shade(tileColor, 0.78f)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP) }
        c.drawRoundRect(tile, corner, corner, bodyP)
        val edgeP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = if (dark) Color.argb(60, 255, 255, 255) else Color.argb(45, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = max(tile.height() * 0.01f, 1.2f) }
        c.drawRoundRect(tile, corner, corner, edgeP)

        // Each tile is split into two equal halves, one digit per half. getOrElse gives a blank
        // for a missing character, although hourStr and the %02d minutes always give two
        // characters.
        val hingeY = tile.centerY()
        for (i in 0 until 2) {
            val l = tile.left + i * tile.width() / 2f; val r = l + tile.width() / 2f; val cx = (l + r) / 2f
            val oldCh = oldDigits.getOrElse(i) { ' ' }; val newCh = newDigits.getOrElse(i) { ' ' }
            drawFlipDigit(c, l, r, tile.top, tile.bottom, hingeY, oldCh, newCh, phase, digitPaint, cx)
        }

        // Gloss is clipped to the rounded tile so the rectangular gradients do not paint its
        // corners. The top half gets a white fade and the bottom half a dark fade.
        c.save()
        val clip = Path().apply { addRoundRect(tile, corner, corner, Path.Direction.CW) }; c.clipPath(clip)
        val topGloss = Paint().apply { shader = LinearGradient(tile.left, tile.top, tile.left, hingeY, intArrayOf(Color.argb(32, 255, 255, 255), Color.argb(0, 255, 255, 255)), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP) }
        c.drawRect(tile.left, tile.top, tile.right, hingeY, topGloss)
        val botGloss = Paint().apply { shader = LinearGradient(tile.left, hingeY, tile.left, tile.bottom, intArrayOf(Color.argb(0, 0, 0, 0), Color.argb(36, 0, 0, 0)), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP) }
        c.drawRect(tile.left, hingeY, tile.right, tile.bottom, botGloss); c.restore()

        // The hinge line is inset by 20% of the corner at each end, and the highlight sits one
        // stroke width below it. Stroke widths have floors of 1.6 px and 1.0 px so they stay
        // visible on small tiles.
        val hingeLinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(145, 0, 0, 0); strokeWidth = max(tile.height() * 0.011f, 1.6f) }
        c.drawLine(tile.left + corner * 0.2f, hingeY, tile.right - corner * 0.2f, hingeY, hingeLinePaint)
        val hingeHi = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(80, 255, 255, 255); strokeWidth = max(tile.height() * 0.006f, 1.0f) }
        c.drawLine(tile.left + corner * 0.2f, hingeY + hingeLinePaint.strokeWidth, tile.right - corner * 0.2f, hingeY + hingeLinePaint.strokeWidth, hingeHi)
        // The pins are 11% of the tile height tall, centered on the hinge, and extend 20% of their
        // width beyond the tile sides.
        val pinW = tile.width() * 0.045f; val pinH = tile.height() * 0.11f
        val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = if (dark) Color.argb(200, 120, 125, 135) else Color.argb(210, 60, 64, 72) }
        c.drawRoundRect(RectF(tile.left - pinW * 0.2f, hingeY - pinH / 2f, tile.left + pinW, hingeY + pinH / 2f), pinW * 0.3f, pinW * 0.3f, pinPaint)
        c.drawRoundRect(RectF(tile.right - pinW, hingeY - pinH / 2f, tile.right + pinW * 0.2f, hingeY + pinH / 2f), pinW * 0.3f, pinW * 0.3f, pinPaint)
    }

    /**
     * Animates one digit about the hinge line, drawing its top and bottom halves under separate
     * clips. Because ascent is negative, baseline = hinge - (ascent + descent) / 2 centers the
     * glyph on the hinge. An unchanged digit, or a phase at or past 1, is drawn once as the new
     * digit; a phase at or below 0 draws the old one.
     */
    private fun drawFlipDigit(c: Canvas, left: Float, right: Float, top: Float, bottom: Float, hingeY: Float, oldCh: Char, newCh: Char, phase: Float, p: Paint, cx: Float) {
        val baseY = hingeY - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f
        if (oldCh == newCh || phase >= 1f) { c.drawText(newCh.toString(), cx, baseY, p); return }
        if (phase <= 0f) { c.drawText(oldCh.toString(), cx, baseY, p); return }
        c.save(); c.clipRect(left, top, right, hingeY)
        // Top half, phase 0..0.5: the old top is squashed toward the hinge as scaleY falls from 1
        // to 0, while a black overlay darkens to alpha 110. From 0.5 on, the new top is shown
        // flat. Translating to the hinge, scaling, then translating back makes the hinge the fixed
        // line of the squash.
        if (phase < 0.5f) {
            val scaleY = 1f - (phase * 2f)
            c.save(); c.translate(0f, hingeY); c.scale(1f, scaleY); c.translate(0f, -hingeY)
            c.drawText(oldCh.toString(), cx, baseY, p); c.restore()
            val shade = Paint().apply { color = Color.argb(((phase * 2f * 110f).toInt()), 0, 0, 0) }
            c.drawRect(left, top, right, hingeY, shade)
        } else { c.drawText(newCh.toString(), cx, baseY, p) }
        c.restore()
        c.save(); c.clipRect(left, hingeY, right, bottom)
        // Bottom half: the old bottom stays until phase 0.45, then the new bottom unfolds from the
        // hinge over the remaining 0.55. Example: phase 0.725 gives scaleY = 0.275 / 0.55 = 0.5
        // and a shade alpha of 45. At phase 1 the shade is 0, and its rect is skipped.
        if (phase < 0.45f) { c.drawText(oldCh.toString(), cx, baseY, p) }
        else {
            val scaleY = ((phase - 0.45f) / 0.55f).coerceIn(0f, 1f)
            c.save(); c.translate(0f, hingeY); c.scale(1f, scaleY); c.translate(0f, -hingeY)
            c.drawText(newCh.toString(), cx, baseY, p); c.restore()
            val shadeIn = ((1f - scaleY) * 90f).toInt(); if (shadeIn > 0) c.drawRect(left, hingeY, right, bottom, Paint().apply { color = Color.argb(shadeIn, 0, 0, 0) })
        }
        c.restore()
    }

    private fun drawBackground(c: Canvas, rect: RectF, s: DigitalStyle, corner: Float, opts: DialSettings) {
        // The face fill is the style's bg turned into glass by the face-opacity setting.
        val a = DialRenderer.faceAlpha(opts)
        val glassBg = DialRenderer.glassColor(s.bg, a)
        when (s.texture) {
            Texture.SOLID -> c.drawRect(rect, Paint().apply { color = glassBg })
            // GRADIENT_BG fades vertically from the glass color at the top to 55% of its
            // brightness at the bottom, keeping alpha.
            Texture.GRADIENT_BG -> c.drawRect(rect, Paint().apply {
                shader = LinearGradient(rect.left, rect.top, rect.left, rect.bottom, glassBg, shade(glassBg, 0.55f), Shader.TileMode.CLAMP)
            })
            Texture.GRAIN -> {
                c.drawRect(rect, Paint().apply { color = glassBg })
                // Seeding Random from the style id draws the same grain on every frame, so it does
                // not flicker as the clock updates. The dot count is one per 260 square px,
                // clamped to 120..700; a 384 × 184 card gives 70656 / 260 = 271 dots. Each dot is
                // randomly a faint light or a faint dark speck.
                val rnd = Random(s.id.hashCode().toLong())
                val dot = Paint().apply { color = Color.argb(26, 255, 255, 255) }
                val dot2 = Paint().apply { color = Color.argb(20, 0, 0, 0) }
                val n = ((rect.width() * rect.height()) / 260f).toInt().coerceIn(120, 700)
                for (i in 0 until n) {
                    val x = rect.left + rnd.nextFloat() * rect.width(); val y = rect.top + rnd.nextFloat() * rect.height(); val rr = rect.width() * 0.0035f
                    c.drawCircle(x, y, rr, if (rnd.nextBoolean()) dot else dot2)
                }
            }
            Texture.FROSTED -> {
                // Frosted: a white veil over the bg plus a diagonal sheen.
                c.drawRect(rect, Paint().apply { color = glassBg })
                c.drawRect(rect, Paint().apply { color = Color.argb(70, 255, 255, 255) })
                // The sheen band is drawn on a canvas rotated -28 degrees about the center and
                // reaches 20% past each side of the card. Its gradient peaks at alpha 60 in the
                // middle of the band.
                c.save(); c.rotate(-28f, rect.centerX(), rect.centerY())
                val left = rect.left - rect.width() * 0.2f; val top = rect.top + rect.height() * 0.15f
                val right = rect.right + rect.width() * 0.2f; val bottom = rect.top + rect.height() * 0.45f
                val sheen = Paint().apply {
                    shader = LinearGradient(0f, rect.top + rect.height() * 0.15f, 0f, rect.top + rect.height() * 0.45f, intArrayOf(Color.argb(0, 255,255,255), Color.argb(60, 255,255,255), Color.argb(0, 255,255,255)), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                }
                c.drawRect(left, top, right, bottom, sheen); c.restore()
            }
            Texture.NEON -> {
                c.drawRect(rect, Paint().apply { color = glassBg })
                // The NEON ring is an accent stroke inset by 4% of the height. A shadow layer in
                // the same color, with a radius of 10% of the height, spreads the glow around it.
                val glow = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = s.accent; style = Paint.Style.STROKE; strokeWidth = rect.height() * 0.02f; setShadowLayer(rect.height() * 0.10f, 0f, 0f, s.accent) }
                c.drawRoundRect(RectF(rect.left + rect.height() * 0.04f, rect.top + rect.height() * 0.04f, rect.right - rect.height() * 0.04f, rect.bottom - rect.height() * 0.04f), rect.height()*0.1f, rect.height()*0.1f, glow)
            }
        }
        DialRenderer.drawGlassFinish(c, rect, corner, s.id.hashCode())
    }

    /**
     * Base text paint for the time: fg, centered, with typefaceOf's weight. applyEffect then adds
     * the effect-specific stroke, shadow or shader.
     */
    private fun basePaint(s: DigitalStyle, size: Float, opts: DialSettings): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = s.fg; textSize = size; typeface = typefaceOf(s, opts); textAlign = Paint.Align.CENTER
    }
    /**
     * Converts a visual center to a baseline. ascent is negative, so subtracting the average of
     * ascent and descent moves the baseline below cy. Example: ascent -80 and descent 20 give cy +
     * 30.
     */
    private fun baseline(p: Paint, cy: Float) = cy - (p.fontMetrics.ascent + p.fontMetrics.descent) / 2f

    private fun drawTime(c: Canvas, rect: RectF, cx: Float, cy: Float, text: String, s: DigitalStyle, time: Calendar, opts: DialSettings, maxWFrac: Float = 0.88f) {
        // stackedInfo is non-null only when drawTextTime used the STACKED layout. The LED engines
        // and inline text leave it null, and the seconds and AM/PM then anchor beside an estimated
        // inline width.
        var stackedInfo: StackedInfo? = null
        when (s.effect) {
            Effect.PIXEL, Effect.DOTS, Effect.SEGMENT, Effect.BLOCK -> drawCustomDigits(c, rect, cx, cy, text, s)
            else -> {
                stackedInfo = drawTextTime(c, rect, cx, cy, text, s, opts, maxWFrac)
            }
        }
        // Optional live seconds — small, to the right of whatever we drew.
        var secW = 0f
        // Seconds are drawn only if they end 2% of the width before the right edge; otherwise they
        // are dropped rather than shrunk, and secW stays 0. A non-zero secW pushes AM/PM further
        // right, past the seconds.
        if (opts.secondHand) {
            val sec = ":%02d".format(time.get(Calendar.SECOND))
            val sp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = s.fg; textSize = rect.height() * 0.16f; typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif"); textAlign = Paint.Align.LEFT }
            val sx: Float
            val sbase: Float
            if (stackedInfo != null) {
                // Stacked: seconds sit beside the (second) mm line.
                sx = cx + stackedInfo.mmWidth / 2f + rect.width() * 0.02f
                sbase = stackedInfo.mmBaseline
                if (sx + sp.measureText(sec) < rect.right - rect.width() * 0.02f) {
                    c.drawText(sec, sx, sbase, sp); secW = sp.measureText(sec) + rect.width() * 0.02f
                }
            } else {
                // Inline: estimate the time width we just drew to anchor seconds next to it.
                val tw = timeWidthEstimate(rect, text, s, opts, maxWFrac)
                sx = cx + tw / 2f + rect.width() * 0.02f
                sbase = baseline(sp, cy)
                if (sx + sp.measureText(sec) < rect.right - rect.width() * 0.02f) {
                    c.drawText(sec, sx, sbase, sp); secW = sp.measureText(sec) + rect.width() * 0.02f
                }
            }
        }
        // 12/24h mode: show a tinted AM/PM superscript when in 12-hour mode (and room).
        if (!opts.hour24) {
            // AM/PM is likewise dropped when it would come within 3% of the right edge. Inline, it
            // sits 10% of the height above the time center as a superscript; stacked, it shares
            // the minutes' baseline.
            val ampm = if (time.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            val ap = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = Color.argb(200, Color.red(s.accent), Color.green(s.accent), Color.blue(s.accent))
                textSize = rect.height() * 0.075f; typeface = DialRenderer.boldTypeface(opts.fontFamily ?: "sans-serif"); textAlign = Paint.Align.LEFT
            }
            val ax: Float; val ay: Float
            if (stackedInfo != null) {
                ax = cx + stackedInfo.mmWidth / 2f + rect.width() * 0.02f + secW
                ay = stackedInfo.mmBaseline
                if (ax + ap.measureText(ampm) < rect.right - rect.width() * 0.03f) c.drawText(ampm, ax, ay, ap)
            } else {
                val tw = timeWidthEstimate(rect, text, s, opts, maxWFrac)
                ax = cx + tw / 2f + rect.width() * 0.02f + secW
                ay = cy - rect.height() * 0.10f
                if (ax + ap.measureText(ampm) < rect.right - rect.width() * 0.03f) c.drawText(ampm, ax, ay, ap)
            }
        }
    }

    /** Approx rendered width of the inline time text (for placing seconds and AM/PM beside it). */
    private fun timeWidthEstimate(rect: RectF, text: String, s: DigitalStyle, opts: DialSettings, maxWFrac: Float = 0.88f): Float {
        // Repeats the sizing of the draw methods to learn the width without drawing. For the LED
        // effects it uses drawCustomDigits' unscaled total of four digits, a half-width colon and
        // four gaps. For text effects it reruns drawTextTime's shrink loop with the same start
        // size, cap and floor, so it returns that loop's final text width.
        return when (s.effect) {
            Effect.PIXEL, Effect.DOTS, Effect.SEGMENT, Effect.BLOCK -> {
                val ch = rect.height() * 0.52f; val cw = ch * 0.72f; val gap = cw * 0.18f
                cw * 4 + cw * 0.5f + gap * 4
            }
            else -> {
                var fs = rect.height() * 0.42f * opts.digitalScale
                val maxW = rect.width() * maxWFrac
                var p = basePaint(s, fs, opts); applyEffect(p, s, fs, rect)
                while (p.measureText(text) > maxW && fs > rect.height() * 0.10f) { fs *= 0.92f; p = basePaint(s, fs, opts); applyEffect(p, s, fs, rect) }
                p.measureText(text)
            }
        }
    }

    /** Result of a stacked draw, so seconds/AM-PM can be placed beside the mm line. */
    private data class StackedInfo(val mmWidth: Float, val mmBaseline: Float)

    /** Stacked layout — hours over minutes. */
    private fun drawStackedTime(c: Canvas, rect: RectF, cx: Float, cy: Float, text: String, s: DigitalStyle, opts: DialSettings): StackedInfo {
        /**
         * Splits on ':' and ' ', so both separators work, and a missing part shows as "--". The
         * size starts at 30% of the height times digitalScale, capped at 40% (32% with the date).
         * It then shrinks by 8% until both lines fit in 80% of the width or the size falls to 10%
         * of the height. The two lines are centered 1.08 × fs apart around cy. Example: a 400-high
         * card with no date and scale 1 gives fs = min(120, 160) = 120, so the line centers sit
         * 64.8 above and below cy.
         */
        val parts = text.split(':', ' ').filter { it.isNotEmpty() }
        val hh = parts.getOrNull(0) ?: "--"; val mm = parts.getOrNull(1) ?: "--"
        // CLAMP the stack so it never overflows the card: 2 lines of digits must both
        // fit vertically AND each must fit horizontally, or hh/mm clip the bezel /
        // collide with the date. With a date band on, leave much less vertical room.
        val showDate = s.showDate && opts.dateWindow
        val vCap = rect.height() * (if (showDate) 0.32f else 0.40f)
        var fs = min(rect.height() * 0.30f * opts.digitalScale, vCap)
        val maxW = rect.width() * 0.80f
        var p = basePaint(s, fs, opts); applyEffect(p, s, fs, rect)
        while (max(p.measureText(hh), p.measureText(mm)) > maxW && fs > rect.height() * 0.10f) {
            fs *= 0.92f; p = basePaint(s, fs, opts); applyEffect(p, s, fs, rect)
        }
        val step = fs * 1.08f
        val hhCy = cy - step / 2f; val mmCy = cy + step / 2f
        c.drawText(hh, cx, baseline(p, hhCy), p)
        c.drawText(mm, cx, baseline(p, mmCy), p)
        return StackedInfo(p.measureText(mm), baseline(p, mmCy))
    }

    private fun drawTextTime(c: Canvas, rect: RectF, cx: Float, cy: Float, text: String, s: DigitalStyle, opts: DialSettings, maxWFrac: Float = 0.88f): StackedInfo? {
        // Only the STACKED layout returns a StackedInfo; it draws with the effect paint but skips
        // the WAVY, SHADOW, DUAL_TONE, RAINBOW and GEOMETRIC branches below. Inline sizing starts
        // at 42% of the height times digitalScale and shrinks by 8% until the text fits maxWFrac
        // of the width or the size reaches 10% of the height. The Paint is rebuilt at each step
        // because applyEffect's stroke, shadow and shader sizes depend on fs. Example: a 400-high
        // card tries 168, then 154.6, then 142.2.
        if (opts.digitalLayout == DigitalLayout.STACKED) return drawStackedTime(c, rect, cx, cy, text, s, opts)
        var fs = rect.height() * 0.42f * opts.digitalScale
        val maxW = rect.width() * maxWFrac
        var p = basePaint(s, fs, opts)
        applyEffect(p, s, fs, rect)
        while (p.measureText(text) > maxW && fs > rect.height() * 0.10f) {
            fs *= 0.92f; p = basePaint(s, fs, opts); applyEffect(p, s, fs, rect)
        }
        when (s.effect) {
            Effect.WAVY -> {
                // WAVY builds a wave of quadratic segments, each a sixth of the text width,
                // alternately bulging up and down by 9% of fs around cy, and lays the text along
                // it. The path acts as the text's baseline, so the glyphs sit above cy instead of
                // being centered on it.
                val w = p.measureText(text); val path = Path(); val x0 = cx - w / 2f
                val amp = fs * 0.09f; val seg = w / 6f
                path.moveTo(x0, cy)
                var x = x0; var up = true
                while (x < cx + w / 2f) {
                    path.quadTo(x + seg / 2f, cy + (if (up) -amp else amp), x + seg, cy)
                    x += seg; up = !up
                }
                c.drawTextOnPath(text, path, 0f, 0f, p)
            }
            Effect.SHADOW -> {
                // The shadow copy keeps the font and size but drops any shader and shadow layer.
                // It is drawn first, offset 6% of fs right and 8% down, so the real text covers
                // it.
                val sh = Paint(p).apply { color = Color.argb(120, 0, 0, 0); shader = null; setShadowLayer(0f, 0f, 0f, 0) }
                c.drawText(text, cx + fs * 0.06f, baseline(p, cy) + fs * 0.08f, sh)
                c.drawText(text, cx, baseline(p, cy), p)
            }
            Effect.DUAL_TONE -> {
                // Hours (first two chars) in the text paint, the rest in the accent color
                val h = text.substring(0, 2); val m = text.substring(2)
                val w1 = p.measureText(h); val w2 = p.measureText(m); val total = w1 + w2
                var x = cx - total / 2f; val yy = baseline(p, cy)
                val p1 = Paint(p).apply { textAlign = Paint.Align.LEFT }; c.drawText(h, x, yy, p1)
                x += w1
                val p2 = Paint(p).apply { textAlign = Paint.Align.LEFT; color = s.accent; shader = null }; c.drawText(m, x, yy, p2)
            }
            Effect.RAINBOW -> {
                // Six fixed colors are cycled by character index, and the index also counts the
                // separator. In "12:34" the digits take palette entries 0, 1, 3 and 4, while the
                // colon keeps fg. Widths are summed per character, so the run is centered on those
                // per-character measurements.
                val palette = intArrayOf(0xFFE53935.toInt(), 0xFFFF7A00.toInt(), 0xFFFFD600.toInt(),
                    0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF8E24AA.toInt())
                var total = 0f; for (ch in text) total += p.measureText(ch.toString())
                var x = cx - total / 2f; val yy = baseline(p, cy)
                for ((i, ch) in text.withIndex()) {
                    val cp = Paint(p).apply { textAlign = Paint.Align.LEFT; color = if (ch == ':') s.fg else palette[i % palette.size]; shader = null }
                    c.drawText(ch.toString(), x, yy, cp); x += p.measureText(ch.toString())
                }
            }
            Effect.GEOMETRIC -> {
                // Three accent dots, each with a radius of 8.5% of fs, sit at fixed fractions of
                // the text width: two above the line and one below.
                c.drawText(text, cx, baseline(p, cy), p)
                val dot = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = s.accent }
                val tw = p.measureText(text)
                c.drawCircle(cx - tw * 0.30f, cy - fs * 0.42f, fs * 0.085f, dot)
                c.drawCircle(cx + tw * 0.08f, cy + fs * 0.42f, fs * 0.085f, dot)
                c.drawCircle(cx + tw * 0.38f, cy - fs * 0.30f, fs * 0.085f, dot)
            }
            else -> c.drawText(text, cx, baseline(p, cy), p)
        }
        return null   // inline layout — caller measures the text width for secondary placement
    }

    private fun applyEffect(p: Paint, s: DigitalStyle, fs: Float, rect: RectF) {
        when (s.effect) {
            // Only the Paint changes here; the drawing itself stays in drawTextTime. OUTLINE
            // strokes at 5.5% of fs with round joins. GLOW adds an fg shadow with a radius of 35%
            // of fs. GRADIENT fades from fg to accent over a band of height fs centered on the
            // rect's center.
            Effect.OUTLINE -> { p.style = Paint.Style.STROKE; p.strokeWidth = fs * 0.055f; p.strokeJoin = Paint.Join.ROUND }
            Effect.GLOW -> p.setShadowLayer(fs * 0.35f, 0f, 0f, s.fg)
            Effect.GRADIENT -> p.shader = LinearGradient(0f, rect.centerY() - fs * 0.5f, 0f, rect.centerY() + fs * 0.5f, s.fg, s.accent, Shader.TileMode.CLAMP)
            Effect.STRIPES -> {
                // Repeating vertical bands of height fs / 5: fg for the first 45%, a short blend,
                // then transparent. Example: fs 100 gives 20 px bands with about 9 px of each lit.
                // The gradient starts at y = 0, so the stripes line up with the canvas, not with
                // the text.
                val stripeH = fs / 5f
                p.shader = LinearGradient(0f, 0f, 0f, stripeH, intArrayOf(s.fg, s.fg, 0, 0), floatArrayOf(0f, 0.45f, 0.55f, 1f), Shader.TileMode.REPEAT)
            }
            else -> {}    // FILL / SHADOW / DUAL_TONE / RAINBOW / GEOMETRIC are drawn by the text path
        }
    }

    // ---- Custom LED digit engines -------------------------------------------------

    private fun drawCustomDigits(c: Canvas, rect: RectF, cx: Float, cy: Float, text: String, s: DigitalStyle) {
        // Lays out the characters left to right: digits 52% of the height tall and 0.72 of that
        // wide, gaps of 18% of a digit width, and a colon half a digit wide. If the total exceeds
        // 88% of the width, everything scales down together. Example: a 400 × 400 rect gives
        // glyphH 208, digitW 149.76 and totalW 781.76, so scale = 352 / 781.76 ≈ 0.45. pOff is fg
        // at alpha 22.
        val glyphH = rect.height() * 0.52f
        val digitW = glyphH * 0.72f
        val gap = digitW * 0.18f
        val colonW = digitW * 0.50f
        val totalW = digitW * 4 + colonW + gap * 4
        val scale = if (totalW > rect.width() * 0.88f) (rect.width() * 0.88f) / totalW else 1f
        val dw = digitW * scale; val dh = glyphH * scale; val g2 = gap * scale; val cw = colonW * scale
        val top = cy - dh / 2f
        var x = cx - (4 * dw + cw + 4 * g2) / 2f

        val pOn = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = s.fg }
        val pOff = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply { color = Color.argb(22, Color.red(s.fg), Color.green(s.fg), Color.blue(s.fg)) }

        for (ch in text) {
            // Only ':' is drawn as a colon. A space, produced when showColon is false, goes
            // through the digit branch, finds no glyph, and leaves an empty slot one digit wide.
            if (ch == ':') { drawColon(c, x, top, cw, dh, s, pOn); x += cw + g2; continue }
            when (s.effect) {
                Effect.PIXEL -> drawPixelDigit(c, ch, x, top, dw, dh, pOn, pOff)
                Effect.DOTS -> drawDotDigit(c, ch, x, top, dw, dh, pOn, pOff)
                Effect.SEGMENT -> drawSegDigit(c, ch, x, top, dw, dh, pOn, pOff)
                Effect.BLOCK -> drawBlockDigit(c, ch, x, top, dw, dh, pOn, pOff)
                else -> {}
            }
            x += dw + g2
        }
    }

    /**
     * The colon dots have a radius of 22% of the slot width and sit at 32% and 68% of the glyph
     * height.
     */
    private fun drawColon(c: Canvas, x: Float, top: Float, w: Float, h: Float, s: DigitalStyle, pOn: Paint) {
        val r = w * 0.22f
        val cx = x + w / 2f
        c.drawCircle(cx, top + h * 0.32f, r, pOn)
        c.drawCircle(cx, top + h * 0.68f, r, pOn)
    }

    /**
     * Splits the digit box into a 5 × 7 grid matching PIXEL_FONT's rows. Each lit cell becomes a
     * square inset 6% on every side, so neighboring cells show a gap. A character with no glyph
     * draws nothing.
     */
    private fun drawPixelDigit(c: Canvas, ch: Char, x: Float, top: Float, w: Float, h: Float, pOn: Paint, pOff: Paint) {
        val glyph = PIXEL_FONT[ch] ?: return
        val cw = w / 5f; val chh = h / 7f
        for (row in 0 until 7) for (col in 0 until 5) {
            val lit = glyph[row][col] == '1'
            val r = RectF(x + col * cw + cw * 0.06f, top + row * chh + chh * 0.06f,
                x + (col + 1) * cw - cw * 0.06f, top + (row + 1) * chh - chh * 0.06f)
            if (lit) c.drawRect(r, pOn)
        }
    }

    /**
     * Uses the same grid as drawPixelDigit, but each lit cell becomes a circle at its center. The
     * radius is 42% of the smaller cell side, so the dots never touch.
     */
    private fun drawDotDigit(c: Canvas, ch: Char, x: Float, top: Float, w: Float, h: Float, pOn: Paint, pOff: Paint) {
        val glyph = PIXEL_FONT[ch] ?: return
        val cw = w / 5f; val chh = h / 7f
        for (row in 0 until 7) for (col in 0 until 5) {
            val lit = glyph[row][col] == '1'
            val cx = x + col * cw + cw / 2f; val cy = top + row * chh + chh / 2f
            val rad = min(cw, chh) * 0.42f
            if (lit) c.drawCircle(cx, cy, rad, pOn)
        }
    }

    // 7-segment display drawing
    private fun drawSegDigit(c: Canvas, ch: Char, x: Float, top: Float, w: Float, h: Float, pOn: Paint, pOff: Paint) {
        // Segment thickness is 20% of the digit width. Horizontal bars span the full width and
        // each vertical bar spans half the height, so they overlap at the corners. Unlit segments
        // are still drawn with pOff, leaving a faint ghost of an 8. SEG's index order is a to g.
        val t = w * 0.20f
        val s = SEG[ch] ?: return
        // a top h, b top-right v, c bot-right v, d bot h, e bot-left v, f top-left v, g mid h
        drawSegHorizontal(c, w, t, pOn, pOff, x, top, s[0])
        drawSegVertical(c, t, h, pOn, pOff, x + w - t, top, s[1])
        drawSegVertical(c, t, h, pOn, pOff, x + w - t, top + h / 2f, s[2])
        drawSegHorizontal(c, w, t, pOn, pOff, x, top + h - t, s[3])
        drawSegVertical(c, t, h, pOn, pOff, x, top + h / 2f, s[4])
        drawSegVertical(c, t, h, pOn, pOff, x, top, s[5])
        drawSegHorizontal(c, w, t, pOn, pOff, x, top + h / 2f - t / 2f, s[6])
    }

    private fun drawSegHorizontal(c: Canvas, w: Float, t: Float, pOn: Paint, pOff: Paint, x: Float, y: Float, lit: Boolean) {
        val r = RectF(x, y, x + w, y + t); c.drawRect(r, if (lit) pOn else pOff)
    }

    /**
     * Each vertical bar is half the digit height, so the upper and lower bars on a side meet at
     * the middle.
     */
    private fun drawSegVertical(c: Canvas, t: Float, h: Float, pOn: Paint, pOff: Paint, x: Float, y: Float, lit: Boolean) {
        val r = RectF(x, y, x + t, y + h / 2f); c.drawRect(r, if (lit) pOn else pOff)
    }

    /**
     * Uses the same SEG masks as drawSegDigit, but with thicker bars at 24% of the width, each
     * shrunk by a margin g of 16% of the thickness so the blocks stand apart. Unlit bars are
     * skipped, so no ghost digit shows.
     */
    private fun drawBlockDigit(c: Canvas, ch: Char, x: Float, top: Float, w: Float, h: Float, pOn: Paint, pOff: Paint) {
        val t = w * 0.24f; val g = t * 0.16f
        val s = SEG[ch] ?: return
        drawBlockHorizontal(c, g, w, t, pOn, x, top, s[0])
        drawBlockVertical(c, g, t, h, pOn, x + w - t, top, s[1])
        drawBlockVertical(c, g, t, h, pOn, x + w - t, top + h / 2f, s[2])
        drawBlockHorizontal(c, g, w, t, pOn, x, top + h - t, s[3])
        drawBlockVertical(c, g, t, h, pOn, x, top + h / 2f, s[4])
        drawBlockVertical(c, g, t, h, pOn, x, top, s[5])
        drawBlockHorizontal(c, g, w, t, pOn, x, top + h / 2f - t / 2f, s[6])
    }

    /**
     * The bar is inset by g on every side. Since g is 0.16 × t, the remaining height t - 2g is
     * always 0.68 × t, which is positive.
     */
    private fun drawBlockHorizontal(c: Canvas, g: Float, w: Float, t: Float, pOn: Paint, x: Float, y: Float, lit: Boolean) {
        if (!lit) return
        c.drawRect(RectF(x + g, y + g, x + w - g, y + t - g), pOn)
    }

    private fun drawBlockVertical(c: Canvas, g: Float, t: Float, h: Float, pOn: Paint, x: Float, y: Float, lit: Boolean) {
        if (!lit) return
        c.drawRect(RectF(x + g, y + g, x + t - g, y + h / 2f - g), pOn)
    }

    // compose + export

    /** Render the card onto a bitmap.
     *  `opts` carries the render settings (show seconds / hour-mode /
     *  layout / font scale). */
    fun renderBitmap(w: Int, h: Int, time: Calendar, opts: DialSettings, style: DigitalStyle): Bitmap {
        // Draws into a new ARGB_8888 bitmap of w × h through drawRect, with no flip animation and
        // with the time text included; the caller owns the returned bitmap.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        drawRect(c, w, h, time, opts, style)
        return bmp
    }
}

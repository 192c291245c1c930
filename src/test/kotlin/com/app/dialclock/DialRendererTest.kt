/*
 * Job 4 (dial drawing) through DialRenderer.render/renderRect, and job 12 (bundled fonts reaching
 * drawn text), then the rules the drawing rests on: readableTextOn's contrast, dayNightNight, the
 * dispatch by kind (DigitalDials, HybridDials, SlatsDial, the flip roll, the Nothing looks, the
 * halo sweep, the AnalogClock choice) and the AnalogClock parts' upright hands.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class DialRendererTest {
    private fun dial(id: String) = Dials.byId(id, emptyList())!!
    private fun at(h: Int, m: Int, s: Int = 0) = Calendar.getInstance().apply { set(2026, 11, 18, h, m, s); set(Calendar.MILLISECOND, 0) }
    /** A bare face: no strap (so the case fills 92% of the side), wash, glass, shadow or text. */
    private val bare = DialSettings(strap = false, aurora = false, glass = false, shadow = false, brand = false,
        dateWindow = false, secondHand = false)

    private fun near(expected: Int, actual: Int, tol: Int) =
        abs(Color.red(expected) - Color.red(actual)) <= tol && abs(Color.green(expected) - Color.green(actual)) <= tol &&
            abs(Color.blue(expected) - Color.blue(actual)) <= tol

    private fun contrast(a: Int, b: Int): Float {
        val la = DialRenderer.luminance(a); val lb = DialRenderer.luminance(b)
        return (max(la, lb) + 0.05f) / (min(la, lb) + 0.05f)
    }

    @Test
    fun renderedDialFollowsTheTimeAndTheColourAsked() {
        val green = 0xFF2E7D32.toInt()
        val opts = bare.copy(faceColor = green)
        val three = DialRenderer.render(dial("roman"), 400, at(3, 0), opts)
        val nine = DialRenderer.render(dial("roman"), 400, at(9, 0), opts)
        assertFalse(three.sameAs(nine))
        // The hour hand lies right of the hub at 3:00 and left of it at 9:00; black on green
        // (sampled on the hand's shaded facet, beside its light ridge).
        assertTrue(near(Color.BLACK, three.getPixel(248, 202), 45))
        assertTrue(near(green, nine.getPixel(248, 202), 14))
        assertTrue(near(Color.BLACK, nine.getPixel(152, 198), 45))
        // An empty patch of the face shows the override (grain moves it a few levels at most).
        assertTrue(near(green, three.getPixel(140, 260), 14))
        assertEquals(400, DialRenderer.renderRect(dial("roman"), 400, 200, at(3, 0), opts).width)
    }

    @Test
    fun bundledFontsReachDrawnText() {
        BundledFonts.init(RuntimeEnvironment.getApplication().assets)
        val word = dial("word_en"); val time = at(10, 9)
        val plain = DialRenderer.render(word, 240, time, bare)
        for (family in BundledFonts.FONTS.keys) {
            assertFalse(family, DialRenderer.render(word, 240, time, bare.copy(fontFamily = family)).sameAs(plain))
        }
    }

    @Test
    fun readableTextOnMovesOnlyUnreadableColoursAndOnlyAsFarAsNeeded() {
        val black = 0f; val white = 1f
        // Already readable: unchanged.
        assertEquals(Color.WHITE, DialRenderer.readableTextOn(Color.WHITE, black, 1f, black))
        assertEquals(0xFFE53935.toInt(), DialRenderer.readableTextOn(0xFFE53935.toInt(), white, 1f, white))
        // Dark navy on black is lifted toward white, but stops short of it; alpha is kept.
        val navy = 0x80101040.toInt()
        val lifted = DialRenderer.readableTextOn(navy, black, 1f, black)
        assertTrue(contrast(lifted, Color.BLACK) >= 2.5f)
        assertTrue(contrast(lifted, Color.BLACK) < 3.5f)
        assertEquals(0x80, Color.alpha(lifted))
        // Pale yellow on white goes darker.
        val yellow = 0xFFFFF59D.toInt()
        val darker = DialRenderer.readableTextOn(yellow, white, 1f, white)
        assertTrue(DialRenderer.luminance(darker) < DialRenderer.luminance(yellow))
        assertTrue(contrast(darker, Color.WHITE) >= 2.5f)
        // Through see-through glass the backdrop counts: white on a dark face over a white
        // backdrop (alpha 0) is changed, over a dark one it is not.
        assertNotEquals(Color.WHITE, DialRenderer.readableTextOn(Color.WHITE, black, 0f, white))
        assertEquals(Color.WHITE, DialRenderer.readableTextOn(Color.WHITE, black, 0f, black))
        assertEquals(0.88f, DialRenderer.faceAlpha(DialSettings(glass = true)), 0f)
        assertEquals(1f, DialRenderer.faceAlpha(DialSettings(glass = false)), 0f)
    }

    @Test
    fun dayNightOnlyWhenAskedAndNightTurnsLightFacesDark() {
        val auto = DialSettings(dayNightAuto = true)
        assertNull(DialRenderer.dayNightNight(at(23, 0), DialSettings()))
        assertEquals(true, DialRenderer.dayNightNight(at(22, 0), auto))
        assertEquals(true, DialRenderer.dayNightNight(at(6, 59), auto))
        assertEquals(false, DialRenderer.dayNightNight(at(7, 0), auto))
        assertEquals(false, DialRenderer.dayNightNight(at(18, 59), auto))
        assertEquals(true, DialRenderer.dayNightNight(at(12, 0), DialSettings(dayNightPreview = "night")))
        assertEquals(false, DialRenderer.dayNightNight(at(23, 0), DialSettings(dayNightPreview = "day", dayNightAuto = true)))
        // The cream Française face turns dark at night, unless a face colour is set.
        val night = DialRenderer.render(dial("french"), 400, at(22, 0), bare.copy(dayNightAuto = true))
        assertTrue(DialRenderer.luminance(night.getPixel(140, 260)) < 0.1f)
        val kept = DialRenderer.render(dial("french"), 400, at(22, 0), bare.copy(dayNightAuto = true, faceColor = Color.WHITE))
        assertTrue(near(Color.WHITE, kept.getPixel(140, 260), 14))
    }

    @Test
    fun eachKindGoesToItsPainter() {
        val t = at(10, 9, 30); val opts = DialSettings()
        val slats = dial("slats")
        assertTrue(DialRenderer.render(slats, 300, t, opts).sameAs(SlatsDial.render(300, t, opts, slats.accent)))
        val blue = opts.copy(accentColor = Color.BLUE)
        assertTrue(DialRenderer.render(slats, 300, t, blue).sameAs(SlatsDial.render(300, t, blue, Color.BLUE)))
        val dig = DigitalDials.byId("dig12")!!
        assertTrue(DialRenderer.renderRect(dial("dig12"), 300, 150, t, opts).sameAs(DigitalDials.renderBitmap(300, 150, t, opts, dig)))
        assertFalse(DialRenderer.renderRectFace(dial("dig12"), 300, 150, t, opts, true)
            .sameAs(DialRenderer.renderRect(dial("dig12"), 300, 150, t, opts)))
        val hyb = HybridDials.byId("hyb01")!!
        assertTrue(DialRenderer.renderRect(dial("hyb01"), 300, 150, t, opts).sameAs(HybridDials.renderBitmap(300, 150, t, opts, hyb)))
        // The flip roll is passed on: mid-roll differs from the settled face.
        val flip = DigitalDials.FlipAnim(at(10, 8), t, 0.5f)
        assertFalse(DialRenderer.render(dial("flip01"), 300, t, opts, flip).sameAs(DialRenderer.render(dial("flip01"), 300, t, opts)))
        // Six Nothing looks, all different; the halo sweep shows only with a phase.
        val looks = (0..5).map { DialRenderer.render(dial("nothing"), 200, t, opts.copy(nothingFace = it)) }
        for (i in 0..5) for (j in i + 1..5) assertFalse("$i/$j", looks[i].sameAs(looks[j]))
        val halo = dial("halo")
        val still = DialRenderer.render(halo, 300, at(11, 0), opts)
        assertTrue(still.sameAs(DialRenderer.render(halo, 300, at(11, 0), opts.copy(haloRollPhase = -1f))))
        assertFalse(still.sameAs(DialRenderer.render(halo, 300, at(11, 0), opts.copy(haloRollPhase = 0.5f))))
        // The AnalogClock widget takes 12-hour watch faces only.
        assertTrue(DialRenderer.useAnalogClock(dial("roman")))
        assertTrue(DialRenderer.useAnalogClock(dial("moon")))
        for (id in listOf("h24", "noir24", "word_en", "bigdigital", "bighour", "dig12", "hyb01", "slats", "nothing")) {
            assertFalse(id, DialRenderer.useAnalogClock(dial(id)))
        }
    }

    @Test
    fun analogClockPartsHaveHandsUprightOnTheHub() {
        val parts = DialRenderer.renderAnalogClockParts(dial("roman"), 300, 200, at(4, 37, 12), bare.copy(secondHand = true))
        for (b in listOf(parts.dial, parts.hour, parts.minute, parts.second)) {
            assertEquals(300, b.width); assertEquals(200, b.height)
        }
        // Hub at (150, 100), face radius 80: each hand above the hub, nothing below or beside it.
        fun opaque(b: Bitmap, x: Int, y: Int) = max(Color.alpha(b.getPixel(x - 1, y)), Color.alpha(b.getPixel(x, y))) > 100
        assertTrue(opaque(parts.hour, 150, 70))
        assertFalse(opaque(parts.hour, 150, 40))
        assertTrue(opaque(parts.minute, 150, 45))
        assertTrue(opaque(parts.second, 150, 40))
        for (b in listOf(parts.hour, parts.minute, parts.second)) {
            assertFalse(opaque(b, 150, 140)); assertFalse(opaque(b, 190, 100)); assertFalse(opaque(b, 110, 100))
        }
        // The face has no hands; without the second hand its image is empty.
        assertFalse(near(Color.BLACK, parts.dial.getPixel(150, 70), 60))
        val noSecond = DialRenderer.renderAnalogClockParts(dial("roman"), 300, 200, at(4, 37), bare).second
        assertTrue((0 until 300 step 5).all { x -> (0 until 200 step 5).all { y -> Color.alpha(noSecond.getPixel(x, y)) == 0 } })
    }
}

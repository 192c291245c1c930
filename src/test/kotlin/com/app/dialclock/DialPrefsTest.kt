package com.app.dialclock

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 5 (dial choice and settings through DialPrefs) and job 6 (StudioDraft.toSettings). */
@RunWith(RobolectricTestRunner::class)
class DialPrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val sp get() = DialPrefs.prefs(ctx)

    @Test
    fun selectStoresChoiceAndOrdersByUse() {
        DialPrefs.select(ctx, "kanji")
        DialPrefs.select(ctx, "h24")
        DialPrefs.select(ctx, "kanji")
        assertEquals("kanji", DialPrefs.selectedId(ctx))
        assertEquals(listOf("kanji", "h24"), DialPrefs.ordered(ctx).take(2).map { it.id })
        assertEquals(Dials.BUILT_IN.size, DialPrefs.ordered(ctx).size)
    }

    @Test
    fun favouritesToggleOnAndOff() {
        DialPrefs.toggleFav(ctx, "french")
        DialPrefs.toggleFav(ctx, "kanji")
        DialPrefs.toggleFav(ctx, "french")
        assertEquals(setOf("kanji"), DialPrefs.favorites(ctx))
    }

    @Test
    fun selectedIdFallsBackForStaleIds() {
        for ((stored, expected) in listOf(
            "dig07" to "dig12", "digital" to "dig12", "hyb3" to "hyb01",
            "million" to "french", "photo_1" to "french", "gone" to "french",
        )) {
            sp.edit().putString("selected_dial", stored).commit()
            assertEquals(stored, expected, DialPrefs.selectedId(ctx))
        }
    }

    @Test
    fun customDialsRoundTripTheLineFormat() {
        val d = Dial("c1", "A|B", DialKind.ANALOG, 0xFF102030.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF0000.toInt(),
            Numerals.ROMAN, markerStep = 6, frame = true, cycle24 = true, glow = true, fillRatio = 0.84f, styleId = "s")
        DialPrefs.addCustom(ctx, d)
        assertEquals(listOf(d.copy(name = "A/B", custom = true)), DialPrefs.customs(ctx))
        assertEquals("c1", Dials.byId("c1", DialPrefs.customs(ctx))?.id)

        DialPrefs.select(ctx, "c1")
        DialPrefs.deleteCustom(ctx, "c1")
        assertTrue(DialPrefs.customs(ctx).isEmpty())
        assertEquals("french", DialPrefs.selectedId(ctx))
    }

    @Test
    fun retiredAndBrokenCustomLinesAreDropped() {
        val photo = File(File(ctx.filesDir, "photo_dials").apply { mkdirs() }, "p.png").apply { writeText("x") }
        sp.edit().putString("customs", listOf(
            "m|Million|MILLION|1|2|3|NONE|0",
            "p|Photo|PHOTO|1|2|3|NONE|0|false|false|false|1.0||p.png",
            "short|Short|ANALOG|1|2",
            "bad|Bad|NOPE|1|2|3|NONE|0",
            "ok|Ok|DIGITAL|1|2|3|ARABIC|3",
        ).joinToString("\n")).commit()
        val customs = DialPrefs.customs(ctx)
        assertEquals(listOf("ok"), customs.map { it.id })
        assertFalse(customs[0].frame)
        assertEquals(1f, customs[0].fillRatio)
        assertFalse(photo.exists())
    }

    @Test
    fun coloursArePerDialAndLegacyGlobalsMigrateToTheSelectedDial() {
        DialPrefs.select(ctx, "kanji")
        sp.edit()
            .putLong("studio_face_v2", DialPrefs.colorToStore(0xFF112233.toInt()))
            .putLong("aurora_top", DialPrefs.colorToStore(0xFF445566.toInt()))
            .putLong("studio_hands_v2", DialPrefs.colorToStore(0xFF000001.toInt()))
            .putLong(DialPrefs.handsKey("kanji"), DialPrefs.colorToStore(0xFF778899.toInt()))
            .putLong(DialPrefs.accentKey("french"), DialPrefs.colorToStore(0xFFABCDEF.toInt()))
            .putString(DialPrefs.ticksKey("kanji"), "not a long")
            .commit()
        val s = DialPrefs.settings(ctx)
        assertEquals(0xFF112233.toInt(), s.faceColor)
        assertEquals(0xFF445566.toInt(), s.auroraTop)
        assertEquals(0xFF778899.toInt(), s.handsColor) // an existing per-dial value is kept
        assertNull(s.accentColor)
        assertNull(s.ticksColor)
        assertFalse(sp.contains("studio_face_v2") || sp.contains("studio_hands_v2") || sp.contains("aurora_top"))
        assertEquals(0xFFABCDEF.toInt(), DialPrefs.settings(ctx, "french").accentColor)
    }

    @Test
    fun settingsDefaultsAndClamps() {
        assertEquals(DialSettings(), DialPrefs.settings(ctx))
        sp.edit()
            .putFloat(DialPrefs.KEY_DIGITAL_SCALE, 2f)
            .putFloat(DialPrefs.KEY_HYB_ANALOG_SCALE, 0.1f)
            .putFloat(DialPrefs.KEY_HYB_DIGITAL_SCALE, 1.1f)
            .putFloat(DialPrefs.KEY_STUDIO_WEIGHT, 1.5f)
            .putString("case_shape", "HEXAGON")
            .putString(DialPrefs.KEY_DIGITAL_LAYOUT, "SPIRAL")
            .putString(DialPrefs.KEY_DIGITAL_SHAPE, "CLOVER")
            .putString(DialPrefs.KEY_STUDIO_FONT, "bundled:vt323")
            .putString(DialPrefs.KEY_HYB_LAYOUT, "split")
            .putBoolean(DialPrefs.KEY_AURORA, false)
            .commit()
        DialPrefs.setSetting(ctx, DialPrefs.KEY_SECOND, false)
        DialPrefs.setNothingFace(ctx, 9)
        val s = DialPrefs.settings(ctx)
        assertEquals(1.3f, s.digitalScale)
        assertEquals(0.7f, s.hybridAnalogScale)
        assertEquals(1.1f, s.hybridDigitalScale)
        assertEquals(1f, s.fontWeight)
        assertEquals(CaseShape.AUTO, s.shape)
        assertEquals(DigitalLayout.ONE_ROW, s.digitalLayout)
        assertEquals(DigitalShape.CLOVER, s.digitalShape)
        assertEquals("bundled:vt323", s.fontFamily)
        assertEquals("split", s.hybridLayout)
        assertFalse(s.aurora)
        assertFalse(s.secondHand)
        assertEquals(5, DialPrefs.nothingFace(ctx))
    }

    @Test
    fun committedResourceIdsInflateAndFontsArePacked() {
        val v = LayoutInflater.from(ctx).inflate(R.layout.widget_digital_clock, null)
        for (id in listOf(R.id.widget_root, R.id.time_row, R.id.face, R.id.text_main, R.id.text_seconds, R.id.text_ampm)) {
            assertTrue(v.findViewById<View>(id) != null)
        }
        assertEquals("Dial", ctx.getString(R.string.app_name))
        assertEquals(BundledFonts.FONTS.values.map { it.removePrefix("fonts/") }.sorted(), ctx.assets.list("fonts")!!.sorted())
    }

    @Test
    fun studioDraftLandsEachFieldOnItsSetting() {
        val base = DialSettings(brand = false, strap = false, nothingFace = 4, weatherLine = "w", sweepSecond = true)
        val draft = StudioDraft(
            dialId = "dig12", faceColor = 1, handsColor = 2, accentColor = 3, ticksColor = 4,
            dualZoneId = "Asia/Tokyo", glass = false, digitalShape = DigitalShape.HEART, font = "bundled:bebas",
            weight = 0.3f, digitalLayout = DigitalLayout.STACKED, showColon = false, digitalScale = 1.2f,
            hybridLayout = "split", hybridAnalogScale = 0.8f, hybridDigitalScale = 1.1f, showDate = false,
            showSeconds = false, hour24 = false, showWeather = false, showBattery = false, sweepSecond = false,
            dayNightAuto = true, aurora = false, auroraTop = 5, auroraMid = 6, auroraBase = 7,
            shape = CaseShape.OVAL, responsive = false,
        )
        val expected = base.copy(
            glass = false, shape = CaseShape.OVAL, responsive = false, faceColor = 1, handsColor = 2,
            accentColor = 3, ticksColor = 4, fontFamily = "bundled:bebas", fontWeight = 0.3f,
            digitalLayout = DigitalLayout.STACKED, digitalShape = DigitalShape.HEART, showColon = false,
            digitalScale = 1.2f, dualZoneId = "Asia/Tokyo", hybridLayout = "split", hybridAnalogScale = 0.8f,
            hybridDigitalScale = 1.1f, dateWindow = false, secondHand = false, hour24 = false,
            showWeather = false, showBattery = false, sweepSecond = false, dayNightAuto = true, aurora = false,
            auroraTop = 5, auroraMid = 6, auroraBase = 7,
        )
        assertEquals(expected, draft.toSettings(base))
    }
}

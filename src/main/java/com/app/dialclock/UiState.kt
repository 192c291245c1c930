/*
 * Holds the app-chrome theme as Compose state and hands out the colours of its palette. load reads
 * the stored theme once at start, select stores a new one and swaps it in, so every composable
 * that read a colour getter recomposes with the new palette. The getters go through paletteFor on
 * each read; they never cache, so a theme change is seen at once.
 */
package com.app.dialclock

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The current theme and its colours under the names the Compose kit reads. */
object Ui {
    /**
     * Starts on LIQUID_GLASS, the same default DialPrefs.appTheme falls back to, until load runs.
     */
    var theme by mutableStateOf(AppTheme.LIQUID_GLASS)
        private set

    /** Takes the stored theme; MainActivity calls this before setting its content. */
    fun load(ctx: Context) {
        theme = DialPrefs.appTheme(ctx)
    }

    /** Stores [t] and makes it the current theme. */
    fun select(ctx: Context, t: AppTheme) {
        DialPrefs.setAppTheme(ctx, t)
        theme = t
    }

    fun paletteFor(theme: AppTheme): Palette = when (theme) {
        AppTheme.CLASSIC -> ClassicPalette
        AppTheme.LIQUID_GLASS -> LiquidGlassPalette
        AppTheme.MATERIAL3 -> Material3Palette
    }

    // Reading theme here makes each getter a state read, so callers recompose on a switch.
    private val p: Palette get() = paletteFor(theme)

    /** The accent; Glass.kt reads it under this name too. */
    val Gold: Color get() = p.accent
    val GoldSoft: Color get() = p.accentSoft
    val Hairline: Color get() = p.hairline
    val TextHi: Color get() = p.textHi
    val TextMid: Color get() = p.textMid
    val TextLow: Color get() = p.textLow
    val AccentOn: Color get() = p.accentOn
    val CornerCard: Dp get() = p.cornerCard
    val bg: Color get() = p.bg
    val surface: Color get() = p.surface
    val glowWarm: Color get() = p.glowWarm
    val glowCool: Color get() = p.glowCool
    /** Null for palettes without a third backdrop glow. */
    val glowExtra: Color? get() = p.glowExtra
}


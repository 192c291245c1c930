/*
 * Draws frosted-glass panels in Compose over a shared page backdrop. GlassAppBackdrop paints a
 * themed canvas with radial colour glows, records its pixel size and, on the liquid-glass theme,
 * asks GlassState to rebuild a capture from that size and palette. glassPanel reads
 * GlassState.bitmap and, on API 33+ with a compiled shader, draws the capture through the AGSL
 * lens using the panel's own screen position and a half-scale bitmap address. Until a capture
 * exists, on other themes, or below API 33, panels draw a flat fill with a gloss gradient and
 * border instead. boxBlur and blurPass are a CPU sliding-window box blur for ARGB bitmaps.
 */
package com.app.dialclock

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min

/*
 * Refraction + chromatic dispersion (API 33+): an AGSL RuntimeShader samples the
 * captured backdrop bitmap. For each fragment it builds a rounded-rect SDF, takes the
 * direction away from the panel centre, and shifts the sample along it near the rim
 * (no shift at the centre). Each colour channel is offset slightly along the same
 * direction for a colour fringe. Below API 33, or without a capture, the panel falls
 * back to a flat fill with a gloss gradient and border.
 */

// fragCoord is in the panel's own coordinate space (0..W, 0..H). The shifted coordinate
// plus the panel's screen offset is multiplied by uBitmapScale to address the backdrop
// bitmap. Two extra diagonal taps soften the sample; tint, rim light, top/left sheen
// and bottom shade are layered on top.
private const val LIQUID_AGSL = """
    uniform shader uBackdrop;
    uniform vec2 uResolution;
    uniform vec2 uOffset;
    uniform float uBitmapScale;
    uniform float uRadius;
    uniform float uRefract;
    uniform float uTint;
    uniform vec4 uTintColor;

    float sdRoundBox(vec2 p, vec2 b, float r) {
        vec2 q = abs(p) - b + r;
        return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
    }

    half4 main(vec2 fragCoord) {
        vec2 halfRes = uResolution * 0.5;
        float sd = sdRoundBox(fragCoord - halfRes, halfRes, uRadius);
        float edgeDist = -sd;

        float rim = 1.0 - smoothstep(0.0, 90.0, edgeDist);
        vec2 toCentre = fragCoord - halfRes;
        float distC = length(toCentre);
        vec2 dir = toCentre / max(distC, 0.001);
        float centreFade = smoothstep(0.0, 50.0, distC);
        vec2 disp = dir * rim * centreFade * uRefract;

        vec2 base = (fragCoord + uOffset + disp) * uBitmapScale;
        vec2 fringe = dir * 1.6 * uBitmapScale;
        half4 sR = uBackdrop.eval(base + fringe);
        half4 sG = uBackdrop.eval(base);
        half4 sB = uBackdrop.eval(base - fringe);
        half4 bg = half4(sR.r, sG.g, sB.b, 1.0);

        half4 t1 = uBackdrop.eval(base + vec2(2.5, 1.5));
        half4 t2 = uBackdrop.eval(base - vec2(2.5, 1.5));
        bg = (bg + (t1 + t2) * 0.5) * 0.5;

        half4 col = mix(bg, half4(uTintColor.rgb, 1.0), uTint);

        float rimLight = 1.0 - smoothstep(0.0, 2.5, edgeDist);
        float topSheen = (1.0 - smoothstep(0.0, 30.0, fragCoord.y)) * 0.10;
        float leftSheen = (1.0 - smoothstep(0.0, 30.0, fragCoord.x)) * 0.05;
        float botShade = (1.0 - smoothstep(0.0, 34.0, uResolution.y - fragCoord.y)) * 0.07;
        col.rgb += half3(rimLight * 0.42 + topSheen + leftSheen);
        col.rgb -= half3(botShade);
        return col;
    }
"""

// ---- Backdrop glow geometry -------------------------------------------------
// The radial colour wells painted behind every screen (see GlassAppBackdrop below).
// Centres and radii are in pixels.

/** Centre of the warm pooled glow. */
val BackdropGlowWarmCenter = Offset(120f, 80f)

/** Centre of the cool pooled glow. */
val BackdropGlowCoolCenter = Offset(1000f, 1900f)

/** Centre of the optional third glow, drawn only when the palette provides one. */
val BackdropGlowGlassCenter = Offset(540f, -120f)

/** Radius of the warm glow, in px. */
const val BackdropGlowWarmRadius = 900f

/** Radius of the cool glow, in px. */
const val BackdropGlowCoolRadius = 1100f

/** Radius of the optional third glow, in px. */
const val BackdropGlowGlassRadius = 760f

/** Box-blurs [src] in [passes] horizontal+vertical passes; recycles [src] and returns a new bitmap. */
internal fun boxBlur(src: Bitmap, radius: Int, passes: Int): Bitmap {
    // The width and height must both be at least 1, because blurPass clamps indices with
    // coerceIn(0, w - 1), which throws when w is 0.
    val w = src.width
    val h = src.height
    val pixels = IntArray(w * h)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    val scratch = IntArray(w * h)
    // Each pass blurs horizontally into scratch and then vertically back into pixels, so the
    // result always ends in pixels; passes = 0 returns an unblurred copy, and repeated box passes
    // approach a Gaussian-like falloff.
    for (i in 0 until passes) {
        blurPass(pixels, scratch, w, h, radius, horizontal = true)
        blurPass(scratch, pixels, w, h, radius, horizontal = false)
    }
    // The caller receives a new bitmap and must not touch src afterwards, since it is recycled
    // here unless it was already recycled.
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(pixels, 0, w, 0, 0, w, h)
    if (out != src && !src.isRecycled) {
        src.recycle()
    }
    return out
}

// One sliding-window box blur pass over ARGB pixels; edges are clamped.
private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
    // div is the window width, and adding div / 2 before the division rounds to the nearest value;
    // with r = 2, div is 5, so a sum of 12 gives 2 (2.4) and a sum of 13 gives 3 (2.6).
    val div = r * 2 + 1
    if (horizontal) {
        for (y in 0 until h) {
            var a = 0
            var rr = 0
            var g = 0
            var b = 0
            val row = y * w
            // This primes the window for x = 0 with clamped indices, so the edge pixel is counted
            // several times; with r = 2 the samples are indices 0, 0, 0, 1, 2.
            for (x in -r..r) {
                val p = src[x.coerceIn(0, w - 1) + row]
                // Alpha uses ushr so the top byte is never read as a negative number; the other
                // channels are shifted and then masked to 8 bits.
                a += p ushr 24
                rr += (p shr 16) and 0xff
                g += (p shr 8) and 0xff
                b += p and 0xff
            }
            for (x in 0 until w) {
                // The average is written before the window slides, and each channel sum is at most
                // 255 * div, so each quotient fits in its 8-bit slot.
                dst[row + x] = (((div / 2 + a) / div) shl 24) or
                    (((div / 2 + rr) / div) shl 16) or
                    (((div / 2 + g) / div) shl 8) or
                    ((div / 2 + b) / div)
                // Sliding drops the pixel at x - r and adds the one at x + r + 1, both clamped, so
                // each row costs O(w) whatever the radius; with r = 2 and x = 0, index 0 (clamped
                // from -2) leaves and index 3 enters.
                val xOut = (x - r).coerceIn(0, w - 1)
                val xIn = (x + r + 1).coerceIn(0, w - 1)
                val pOut = src[row + xOut]
                val pIn = src[row + xIn]
                a += (pIn ushr 24) - (pOut ushr 24)
                rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                b += (pIn and 0xff) - (pOut and 0xff)
            }
        }
    } else {
        // The vertical pass mirrors the horizontal one column by column, stepping through the
        // array with a stride of w.
        for (x in 0 until w) {
            var a = 0
            var rr = 0
            var g = 0
            var b = 0
            for (y in -r..r) {
                val p = src[y.coerceIn(0, h - 1) * w + x]
                a += p ushr 24
                rr += (p shr 16) and 0xff
                g += (p shr 8) and 0xff
                b += p and 0xff
            }
            for (y in 0 until h) {
                dst[y * w + x] = (((div / 2 + a) / div) shl 24) or
                    (((div / 2 + rr) / div) shl 16) or
                    (((div / 2 + g) / div) shl 8) or
                    ((div / 2 + b) / div)
                // This is the same slide as the horizontal pass, clamped to rows 0..h-1 so the top
                // and bottom rows repeat.
                val yOut = (y - r).coerceIn(0, h - 1)
                val yIn = (y + r + 1).coerceIn(0, h - 1)
                val pOut = src[yOut * w + x]
                val pIn = src[yIn * w + x]
                a += (pIn ushr 24) - (pOut ushr 24)
                rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                b += (pIn and 0xff) - (pOut and 0xff)
            }
        }
    }
}

// Null below API 33 or if the shader fails to compile.
@Composable
private fun rememberLiquidShader(): RuntimeShader? {
    // SDK_INT is fixed for the process, so this early return skips or runs the remember call the
    // same way on every recomposition.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
    return remember {
        // Compilation runs once per call site, and a failure is remembered as null, so a bad
        // shader is not recompiled on each recomposition.
        try {
            RuntimeShader(LIQUID_AGSL)
        } catch (e: Exception) {
            null
        }
    }
}

/** Real per-pixel refraction via AGSL (API 33+); gloss fallback otherwise. */
@SuppressLint("NewApi")
@Composable
fun Modifier.glassPanel(
    corner: Dp,
    selected: Boolean = false,
    overlay: Color = Color.Transparent,
    fallbackBg: Color = Ui.surface,
    fallbackBorder: Color = if (selected) Ui.Gold else Ui.Hairline,
    fallbackBorderWidth: Dp = if (selected) 1.5.dp else 1.dp,
    glow: Color = if (selected) Ui.Gold else Ui.Hairline,
): Modifier {
    val shape = RoundedCornerShape(corner)

    // Only the liquid-glass theme uses the captured backdrop.
    val glassy = Ui.theme == AppTheme.LIQUID_GLASS

    // Other themes get the flat fill with a gloss gradient and border.
    if (!glassy) {
        // Over fallbackBg, the gloss runs from 14% white at the top through transparent to 6%
        // black at the bottom, all clipped to the rounded shape.
        return this
            .clip(shape)
            .background(fallbackBg, shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.14f),
                        Color.White.copy(alpha = 0.04f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.06f),
                    )
                ),
                shape,
            )
            .border(BorderStroke(fallbackBorderWidth, fallbackBorder), shape)
    }

    val shader = rememberLiquidShader()
    // The capture is null until GlassState has been rebuilt; reading it here lets the
    // shader take over as soon as it is available.
    val bitmap = GlassState.bitmap
    // The BitmapShader is rebuilt only when GlassState hands out a different bitmap instance;
    // CLAMP makes samples pushed past the capture's edges repeat its edge pixels.
    val bitmapShader = remember(bitmap) {
        bitmap?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    }

    // Any missing piece gives the same flat fallback as the non-glass themes, so a panel never
    // draws an empty lens.
    if (shader == null || bitmap == null || bitmapShader == null) {
        return this
            .clip(shape)
            .background(fallbackBg, shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.14f),
                        Color.White.copy(alpha = 0.04f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.06f),
                    )
                ),
                shape,
            )
            .border(BorderStroke(fallbackBorderWidth, fallbackBorder), shape)
    }

    // offset is written by onGloballyPositioned and read during drawing; it starts at Zero, so a
    // frame drawn before the first position callback samples the backdrop as if the panel sat at
    // the top-left corner.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The brush wraps the same shader object whose uniforms are overwritten on every draw, so the
    // values set below take effect without recreating the brush.
    val shaderBrush = remember(shader) { ShaderBrush(shader) }

    // clip comes first so the full-rect shader fill, the overlay and the children are all cut to
    // the rounded shape.
    return this
        .clip(shape)
        .onGloballyPositioned { offset = it.positionOnScreen() }
        .drawWithContent {
            // The radius is capped at half the shorter side to keep the rounded-box SDF well
            // formed; 24dp at density 3 is 72px, which a 100x120 panel caps to 50px.
            val radiusPx = corner.toPx().coerceAtMost(min(size.width, size.height) / 2f)
            shader.setFloatUniform("uResolution", size.width, size.height)
            // The shader adds this screen offset to fragCoord and multiplies by uBitmapScale 0.5,
            // which addresses a capture stored at half screen resolution; a panel at (200, 400)
            // sampling fragCoord (10, 10) reads bitmap pixel (105, 205).
            shader.setFloatUniform("uOffset", offset.x, offset.y)
            shader.setFloatUniform("uBitmapScale", GlassState.SCALE)
            shader.setFloatUniform("uRadius", radiusPx)
            // uRefract is the largest outward shift in panel pixels; the shader fades it to zero
            // within 90px inside the rim and within 50px of the centre, so only the band near the
            // edge bends.
            shader.setFloatUniform("uRefract", 12f)
            // This tints the lens 10% toward a pale blue-white and applies it before the rim
            // light, sheens and shade.
            shader.setFloatUniform("uTint", 0.10f)
            shader.setFloatUniform("uTintColor", 0.94f, 0.97f, 1.0f, 1f)
            shader.setInputShader("uBackdrop", bitmapShader)
            // If drawing with the shader fails, fall back to a flat fill rather than
            // crashing the composable.
            try {
                // A drawing failure falls back to a flat fillRect in fallbackBg.
                drawRect(brush = shaderBrush)
            } catch (e: Exception) {
                drawRect(color = fallbackBg)
            }
            // Caller tint on top of the lens; transparent overlays are skipped.
            if (overlay.alpha > 0f) drawRect(color = overlay)
            // Children draw last, above the lens and any overlay.
            drawContent()
        }
        .border(
            BorderStroke(fallbackBorderWidth, glow),
            shape,
        )
}

/**
 * The whole-page backdrop: the themed canvas with pooled radial colour wells, laid out
 * behind an entire screen. On the liquid-glass theme, [GlassState] is rebuilt from it
 * whenever the size or theme changes, and [glassPanel] refracts that shared capture
 * with each panel's own screen offset.
 */
@Composable
fun GlassAppBackdrop(content: @Composable BoxScope.() -> Unit) {
    // size stays Zero until onSizeChanged reports the first layout, and that change restarts the
    // effect below.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val theme = Ui.theme
    val glowExtra = Ui.glowExtra

    // The effect is keyed on size and theme and skips the rebuild while the width is still 0 or
    // when the theme is not liquid glass.
    LaunchedEffect(size, theme) {
        if (theme == AppTheme.LIQUID_GLASS && size.width > 0) {
            GlassState.rebuild(size, Ui.paletteFor(theme))
        }
    }

    // The layers paint in modifier order: the base colour, the warm glow, the cool glow, the
    // optional third glow, then the content. The glow centres and radii are fixed pixel values,
    // not fractions of the measured size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Solid base colour under the glows.
            .background(Ui.bg)
            // Pooled colour wells give the refraction shader something to bend.
            .background(Brush.radialGradient(listOf(Ui.glowWarm, Color.Transparent), center = BackdropGlowWarmCenter, radius = BackdropGlowWarmRadius))
            .background(Brush.radialGradient(listOf(Ui.glowCool, Color.Transparent), center = BackdropGlowCoolCenter, radius = BackdropGlowCoolRadius))
            // Optional third glow, only when the palette provides a colour for it.
            .then(if (glowExtra != null)
                Modifier.background(Brush.radialGradient(listOf(glowExtra, Color.Transparent), center = BackdropGlowGlassCenter, radius = BackdropGlowGlassRadius))
            else Modifier)
            .onSizeChanged { size = it },
        content = content,
    )
}

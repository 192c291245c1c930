/*
 * Builds one shared blurred backdrop bitmap and exposes it as Compose state, so readers recompose
 * when it is replaced. rebuild forms a key from the size and the background colour and compares it
 * with the last built key. Only on a mismatch does it render the glows at half resolution on
 * Dispatchers.Default and blur the result. The mutex serialises builds, and the key is checked
 * again inside it, so callers waiting with the same inputs build only once.
 */
package com.app.dialclock

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One rendered, blurred ambient-glow backdrop texture, shared and rebuilt
 * only when its size or background colour changes.
 */
object GlassState {
    /**
     * The built backdrop. `null` = not yet built.
     */
    var bitmap by mutableStateOf<Bitmap?>(null)
        /**
         * Assigned only by rebuild, after a build finishes.
         */
        private set

    /**
     * Key of the stored bitmap. It is written after bitmap, inside the mutex.
     */
    private var builtKey: String? = null
    private val rebuildMutex = Mutex()
    /** The backdrop is rendered at half resolution. */
    const val SCALE = 0.5f

    /**
     * Build the blurred backdrop off the main thread. Render the ambient glows
     * into a small bitmap, then box-blur it. `key` tracks size+bg so a size
     * change or a background change forces a rebuild, but unchanged inputs
     * reuse the existing bitmap.
     */
    internal suspend fun rebuild(size: IntSize, palette: Palette) {
        // A zero or negative size, for example before layout, skips the build and keeps any older
        // bitmap.
        if (size.width <= 0 || size.height <= 0) return
        // Only the palette's bg value is in the key, so a change to the glow colours alone does
        // not trigger a rebuild.
        val key = "${size.width}x${size.height}:${palette.bg.value}"
        // A quick check without the lock for the common case of unchanged inputs.
        if (key == builtKey && bitmap != null) return
        rebuildMutex.withLock {
            // Checked again under the lock, because a caller that waited may find its key already
            // built. Returning here leaves withLock and releases the mutex.
            if (key == builtKey && bitmap != null) return
            bitmap = withContext(Dispatchers.Default) { buildBitmap(size, palette) }
            builtKey = key
        }
    }

    private fun buildBitmap(size: IntSize, palette: Palette): Bitmap {
        // For example, 1080x2400 renders at 540x1200, with at least 2 pixels on each side.
        val w = (size.width * SCALE).toInt().coerceAtLeast(2)
        val h = (size.height * SCALE).toInt().coerceAtLeast(2)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        // Background fill.
        canvas.drawColor(palette.bg.toArgb())
        // Radial glows on top.
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.DITHER_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
        fun glow(center: Offset, radiusPx: Float, tint: Color) {
            // The centres and radius are given in full-size pixels, so they are scaled by SCALE. A
            // 900 radius, for example, becomes 450.
            paint.shader = android.graphics.RadialGradient(
                center.x * SCALE, center.y * SCALE, radiusPx * SCALE,
                intArrayOf(tint.toArgb(), Color.Transparent.toArgb()),
                floatArrayOf(0f, 1f), android.graphics.Shader.TileMode.CLAMP
            )
            // Each glow paints the whole bitmap. The gradient ends at transparent and CLAMP keeps
            // it transparent beyond the radius, so only the glow area adds colour.
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        }
        glow(BackdropGlowWarmCenter, BackdropGlowWarmRadius, palette.glowWarm)
        glow(BackdropGlowCoolCenter, BackdropGlowCoolRadius, palette.glowCool)
        // Optional extra glow.
        palette.glowExtra?.let { glow(BackdropGlowGlassCenter, BackdropGlowGlassRadius, it) }
        // Blur the half-resolution render.
        return boxBlur(bmp, 6, 2)
    }
}

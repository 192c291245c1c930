// TEMPORARY SKELETON (lead): replaced by the real DialRenderer.
package com.app.dialclock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Calendar

object DialRenderer {
    class AnalogClockParts(val dial: Bitmap, val hour: Bitmap, val minute: Bitmap, val second: Bitmap)

    fun render(dial: Dial, sizePx: Int, time: Calendar, settings: DialSettings, flip: DigitalDials.FlipAnim? = null): Bitmap = TODO()
    fun renderRect(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings, flip: DigitalDials.FlipAnim? = null): Bitmap = TODO()
    fun renderRectFace(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings, faceOnly: Boolean): Bitmap = TODO()
    fun renderAnalogClockParts(dial: Dial, w: Int, h: Int, time: Calendar, settings: DialSettings): AnalogClockParts = TODO()
    fun useAnalogClock(dial: Dial): Boolean = TODO()
    fun dayNightNight(time: Calendar, opts: DialSettings): Boolean? = TODO()
    fun luminance(color: Int): Float = TODO()
    fun faceAlpha(opts: DialSettings): Float = TODO()
    fun glassColor(color: Int, alpha: Float): Int = TODO()
    fun readableTextOn(color: Int, faceLum: Float, alpha: Float, lum: Float): Int = TODO()
    fun weightedTypeface(family: String, weight: Float, italic: Boolean): Typeface = TODO()
    fun boldTypeface(family: String): Typeface = TODO()
    fun drawGlassFinish(c: Canvas, rect: RectF, corner: Float, seed: Int): Unit = TODO()
}

/*
 * Draws the selected dial into every home-screen widget instance and keeps those widgets
 * refreshed. Each entry point (update, resize, and the time, tick and boot broadcasts) calls
 * goAsync, moves the work to a background thread and calls updateAll. It then re-arms
 * TickScheduler so the next tick comes, and calls finish() in a finally block so the broadcast
 * always completes. updateAll reads the dial and settings from DialPrefs, adds weather data
 * through DialWeather, and picks one rendering path: a short flip or halo animation, the
 * collection-backed "nothing" views, an AnalogClock or TextClock layout, or a plain bitmap. Bitmap
 * sizes come from widgetPx, which caps them against the screen's pixel count, and per-widget
 * "nothing" flags in DialPrefs record whether an adapter is installed and which face it shows.
 */
package com.app.dialclock

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import kotlin.math.sqrt

/**
 * Lifecycle callbacks only start work here; all rendering goes through the companion's updateAll,
 * which can also be called directly through refreshAll.
 */
class DialWidgetProvider : AppWidgetProvider() {

    /**
     * goAsync keeps the broadcast alive after this method returns, so the thread can render
     * without the receiver being torn down; the application context is captured because the thread
     * outlives this call.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        val appCtx = ctx.applicationContext
        Thread({
            try {
                updateAll(appCtx, mgr, ids)
                FloatingDial.refresh(appCtx)
            } finally {
                // Runs in finally so that a rendering exception still leaves the next tick
                // scheduled and the pending result finished.
                TickScheduler.scheduleNext(appCtx)
                pending.finish()
            }
        }, "DialWidgetUpdate").start()
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle
    ) {
        val pending = goAsync()
        val appCtx = ctx.applicationContext
        Thread({
            try {
                // The "nothing" adapter intent carries the old size in its extras and data URI, so
                // clearing the setup flag makes updateNothingWidgets reinstall it at the new size.
                if (DialPrefs.selectedId(appCtx) == "nothing") {
                    DialPrefs.setNothingSetup(appCtx, id, false)
                }
                updateAll(appCtx, mgr, intArrayOf(id))
            } finally {
                TickScheduler.scheduleNext(appCtx)
                pending.finish()
            }
        }, "DialWidgetResize").start()
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Only these four actions are handled here; every other action goes to super, so the
        // standard widget callbacks such as onUpdate and onDeleted are still dispatched.
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            "com.app.dialclock.ACTION_TICK",
            Intent.ACTION_BOOT_COMPLETED -> {
                val pending = goAsync()
                val appCtx = ctx.applicationContext
                Thread({
                    try {
                        // The next tick is scheduled before rendering, so a slow or failing render
                        // does not delay the alarm.
                        TickScheduler.scheduleNext(appCtx)
                        val mgr = AppWidgetManager.getInstance(appCtx)
                        val ids = mgr.getAppWidgetIds(
                            ComponentName(appCtx, DialWidgetProvider::class.java)
                        )
                        updateAll(appCtx, mgr, ids)
                        // FloatingDial is started only after boot and only when isReady reports
                        // true; any exception from start is dropped so the widget update still
                        // finishes.
                        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
                            FloatingDial.isReady(appCtx)
                        ) {
                            try {
                                FloatingDial.start(appCtx)
                            } catch (_: Exception) {
                            }
                        }
                    } finally {
                        pending.finish()
                    }
                }, "DialWidgetReceive").start()
            }
            else -> super.onReceive(ctx, intent)
        }
    }

    /**
     * Runs when the first instance is added; fonts are loaded before the first tick renders
     * anything.
     */
    override fun onEnabled(ctx: Context) {
        BundledFonts.init(ctx.assets)
        TickScheduler.scheduleNext(ctx)
    }

    override fun onDisabled(ctx: Context) {
        // Runs when the last instance is removed, so no ticks fire with nothing to draw.
        TickScheduler.cancel(ctx)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) {
        for (id in ids) {
            // Clears the per-id "nothing" state so no setup flag or applied face is left behind
            // for a removed widget.
            DialPrefs.setNothingSetup(ctx, id, false)
            DialPrefs.setNothingAppliedFace(ctx, id, -1)
        }
        super.onDeleted(ctx, ids)
    }

    companion object {

        /** Bounds for the longest side of a widget bitmap, in pixels. */
        private const val HARD_MAX_WIDGET_PX = 1280
        private const val MIN_WIDGET_PX = 480

        /**
         * Takes the square root of 1.05 times the screen's pixel count and clamps it to 480..1280.
         * For example, a 720×1280 screen gives sqrt(967,680) ≈ 983, while a 1080×2400 screen gives
         * about 1649, which is clamped to 1280.
         */
        fun maxWidgetPx(ctx: Context): Int {
            val dm = ctx.resources.displayMetrics
            val screenPx = dm.widthPixels.toLong() * dm.heightPixels.toLong()
            val budgetPx = (screenPx * 1.05).toLong()
            return sqrt(budgetPx.toDouble()).toInt()
                .coerceIn(MIN_WIDGET_PX, HARD_MAX_WIDGET_PX)
        }

        /**
         * Scales both sides by the same factor so the longer one equals maxSide, with each side
         * floored at 120; for example, 2000×1000 with max 1280 gives k = 0.64 and 1280×640.
         */
        fun limitPx(w: Int, h: Int, maxSide: Int): Pair<Int, Int> {
            val longSide = maxOf(w, h)
            if (longSide <= maxSide) {
                return w to h
            }
            val k = maxSide.toFloat() / longSide
            val lw = (w * k).toInt().coerceAtLeast(120)
            val lh = (h * k).toInt().coerceAtLeast(120)
            return lw to lh
        }

        /**
         * Widget options are in dp and default to 180 when absent. Responsive dials use the larger
         * of the min and max size on each axis; otherwise a square is built from the smaller min
         * side. The result is scaled down to fit maxWidgetPx and clamped to 120..maxPx. Example:
         * 600×600 dp at density 3 is 1800×1800, and scale 1280/1800 gives 1280×1280.
         */
        fun widgetPx(
            ctx: Context,
            opts: Bundle,
            settings: DialSettings,
            density: Float,
        ): Pair<Int, Int> {
            val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            var wPx: Int
            var hPx: Int
            if (settings.responsive) {
                val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW)
                val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minH)
                wPx = (maxOf(minW, maxW) * density).toInt()
                hPx = (maxOf(minH, maxH) * density).toInt()
            } else {
                val s = (minOf(minW, minH) * density).toInt()
                wPx = s
                hPx = s
            }
            val maxPx = maxWidgetPx(ctx)
            val cap = maxPx.toFloat()
            // The floor of 1 avoids dividing by zero when the options report a zero size.
            val longSide = maxOf(wPx, hPx, 1)
            var scale = minOf(cap / longSide.toFloat(), 1f)
            val total = wPx.toLong() * hPx.toLong()
            if (total * scale * scale > cap * cap) {
                scale = minOf(scale, sqrt(cap * cap / total))
            }
            wPx = (wPx * scale).toInt().coerceIn(120, maxPx)
            hPx = (hPx * scale).toInt().coerceIn(120, maxPx)
            return wPx to hPx
        }

        /**
         * The adapter and flipper are installed only when this widget is not set up yet or shows a
         * different face; otherwise only a data-changed notification is sent, so
         * NothingWidgetService's data is reloaded without rebuilding the views.
         */
        fun updateNothingWidgets(
            ctx: Context,
            mgr: AppWidgetManager,
            ids: IntArray,
            settings: DialSettings,
            density: Float,
        ) {
            val face = DialPrefs.nothingFace(ctx)
            for (id in ids) {
                try {
                    val opts = mgr.getAppWidgetOptions(id)
                    val (wPx, hPx) = widgetPx(ctx, opts, settings, density)
                    // The "nothing" face is square, so the smaller side sets its size.
                    val sizePx = minOf(wPx, hPx)
                    val needUpload = !DialPrefs.nothingSetup(ctx, id) ||
                        DialPrefs.nothingAppliedFace(ctx, id) != face
                    if (needUpload) {
                        val views = RemoteViews(ctx.packageName, R.layout.widget_nothing)
                        val svc = Intent(ctx, NothingWidgetService::class.java).apply {
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                            putExtra("size_px", sizePx)
                            // RemoteViews compares adapter intents by filterEquals, which ignores
                            // extras; putting the id and size in the data URI keeps each widget's
                            // intent distinct.
                            data = Uri.parse("nothing://widget/$id/$sizePx")
                        }
                        views.setRemoteAdapter(R.id.nothing_flipper, svc)
                        // Show the selected face in the flipper along with the adapter.
                        views.setInt(R.id.nothing_flipper, "setDisplayedChild", face)
                        mgr.updateAppWidget(id, views)
                        DialPrefs.setNothingSetup(ctx, id, true)
                        DialPrefs.setNothingAppliedFace(ctx, id, face)
                    }
                    // Runs on every update, including right after a fresh install, so the
                    // collection redraws for the current minute.
                    mgr.notifyAppWidgetViewDataChanged(id, R.id.nothing_flipper)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * With the same request code and intent, FLAG_UPDATE_CURRENT reuses one PendingIntent
         * across calls; FLAG_IMMUTABLE gives the mutability flag that Android 12 and later
         * require.
         */
        private fun openAppPendingIntent(ctx: Context): PendingIntent {
            val openIntent = Intent(ctx, MainActivity::class.java)
            return PendingIntent.getActivity(
                ctx,
                1003,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /** Caps analog-clock part bitmaps to 5/16 of the screen's pixel count. */
        private fun analogClockPx(ctx: Context, w: Int, h: Int): Pair<Int, Int> {
            // Scales both sides by sqrt(max/actual), so the area lands at 5/16 of the screen. On a
            // 1080×2400 screen the limit is 810,000 pixels, so a 1280×1280 request gets k = 0.703
            // and becomes about 900×900; each side is floored at 120.
            val dm = ctx.resources.displayMetrics
            val screenPx = dm.widthPixels.toLong() * dm.heightPixels.toLong()
            val maxPixels = 5L * screenPx / 16L
            val pixels = w.toLong() * h.toLong()
            if (pixels > maxPixels && pixels > 0L) {
                val k = sqrt(maxPixels.toDouble() / pixels.toDouble())
                val lw = (w * k).toInt().coerceAtLeast(120)
                val lh = (h * k).toInt().coerceAtLeast(120)
                return lw to lh
            }
            return w to h
        }

        /**
         * A single ImageView holds the whole rendered dial, and tapping it opens MainActivity.
         */
        fun remoteViews(ctx: Context, bmp: Bitmap): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_preview)
            views.setImageViewBitmap(R.id.dial_image, bmp)
            views.setOnClickPendingIntent(R.id.dial_image, openAppPendingIntent(ctx))
            return views
        }

        /**
         * The AnalogClock's setDial and hand setters take Icons and need Android 12; updateAll
         * only calls this after checking for SDK S.
         */
        fun analogClockViews(ctx: Context, parts: DialRenderer.AnalogClockParts): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_analog_clock)
            views.setIcon(R.id.analog_clock, "setDial", Icon.createWithBitmap(parts.dial))
            views.setIcon(R.id.analog_clock, "setHourHand", Icon.createWithBitmap(parts.hour))
            views.setIcon(R.id.analog_clock, "setMinuteHand", Icon.createWithBitmap(parts.minute))
            views.setIcon(R.id.analog_clock, "setSecondHand", Icon.createWithBitmap(parts.second))
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(ctx))
            return views
        }

        /** Whether the dial is shown with the live TextClock layout. */
        fun usesTextClock(dial: Dial, settings: DialSettings): Boolean =
            dial.kind == DialKind.DIGITAL_STYLE && dial.styleId == "dig12" &&
                settings.secondHand && settings.digitalLayout == DigitalLayout.ONE_ROW

        /**
         * A static backdrop is drawn as a bitmap, while the TextClock views draw the changing time
         * over it, so the time keeps updating between ticks.
         */
        fun digitalClockViews(
            ctx: Context,
            dial: Dial,
            wPx: Int,
            hPx: Int,
            time: Calendar,
            settings: DialSettings,
        ): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_digital_clock)
            // Static backdrop bitmap; the time text itself comes from the TextClock views.
            views.setImageViewBitmap(
                R.id.face,
                DialRenderer.renderRectFace(dial, wPx, hPx, time, settings, true),
            )
            // When the style id is unknown, p is null and the text falls back to white.
            val style = DigitalDials.byId(dial.styleId)
            val p = style?.let { DigitalDials.resolved(it, settings, time) }
            val fg = p?.fg ?: Color.WHITE
            val pad = minOf(wPx, hPx) * 0.04f
            val innerW = wPx - 2f * pad
            val innerH = hPx - 2f * pad

            // Shrink the text size until the current time fits the inner width.
            val sep = if (settings.showColon) ":" else " "
            val timeStr = if (settings.hour24) {
                "%02d%s%02d".format(time.get(Calendar.HOUR_OF_DAY), sep, time.get(Calendar.MINUTE))
            } else {
                "%02d%s%02d".format(time.get(Calendar.HOUR).let { if (it == 0) 12 else it }, sep, time.get(Calendar.MINUTE))
            }
            val fit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                textAlign = Paint.Align.CENTER
                var ts = innerH * 0.42f * settings.digitalScale
                val maxW = innerW * 0.88f
                textSize = ts
                while (measureText(timeStr) > maxW && ts > innerH * 0.10f) {
                    ts *= 0.92f
                    textSize = ts
                }
            }
            val ts = fit.textSize

            // The same mask goes into both format setters, so the TextClock keeps the app's
            // 12/24-hour choice whatever the system's 24-hour setting is.
            val maskMain = (if (settings.hour24) "HH" else "hh") + sep + "mm"
            views.setCharSequence(R.id.text_main, "setFormat12Hour", maskMain)
            views.setCharSequence(R.id.text_main, "setFormat24Hour", maskMain)
            views.setTextViewTextSize(R.id.text_main, TypedValue.COMPLEX_UNIT_PX, ts)
            views.setTextColor(R.id.text_main, fg)
            // Seconds and AM/PM sizes are fixed fractions of innerH and do not follow the fitted
            // main size.
            views.setTextViewTextSize(R.id.text_seconds, TypedValue.COMPLEX_UNIT_PX, innerH * 0.16f)
            views.setTextColor(R.id.text_seconds, fg)

            if (settings.hour24) {
                views.setViewVisibility(R.id.text_ampm, View.GONE)
            } else {
                views.setViewVisibility(R.id.text_ampm, View.VISIBLE)
                views.setTextViewTextSize(R.id.text_ampm, TypedValue.COMPLEX_UNIT_PX, innerH * 0.075f)
                val acc = p?.accent ?: fg
                // The AM/PM label uses the style's accent, or fg when there is none, at alpha 200.
                views.setTextColor(R.id.text_ampm, Color.argb(200, Color.red(acc), Color.green(acc), Color.blue(acc)))
            }

            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(ctx))
            return views
        }

        /**
         * Every path ends by pushing RemoteViews to each id. The animation and "nothing" branches
         * return early, so at most one path runs per call.
         */
        fun updateAll(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            BundledFonts.init(ctx.assets)
            if (ids.isEmpty()) {
                // With no widgets placed there is nothing to draw, so ticks are cancelled.
                TickScheduler.cancel(ctx)
                return
            }
            val customs = DialPrefs.customs(ctx)
            // An unknown or deleted selection falls back to the first built-in dial.
            val dial = Dials.byId(DialPrefs.selectedId(ctx), customs) ?: Dials.BUILT_IN.first()
            val time = Calendar.getInstance()
            val density = ctx.resources.displayMetrics.density

            DialWeather.refreshIfStale(ctx)
            val settings = DialWeather.enrich(ctx, DialPrefs.settings(ctx))

            // When another dial is active, stale "nothing" flags are cleared, so switching back
            // later reinstalls the adapter.
            if (dial.id != "nothing") {
                for (id in ids) {
                    if (DialPrefs.nothingSetup(ctx, id)) {
                        DialPrefs.setNothingSetup(ctx, id, false)
                        DialPrefs.setNothingAppliedFace(ctx, id, -1)
                    }
                }
            }

            // ---- Flip-clock minute roll ----
            if (dial.id == "flip01") {
                val curMin = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE)
                val lastMin = DialPrefs.flipLastMin(ctx)
                // Gives the minutes elapsed since the last paint, wrapped over midnight: last 1439
                // (23:59) and current 0 give ((0 − 1439) % 1440 + 1440) % 1440 = 1.
                val diff = ((curMin - lastMin) % 1440 + 1440) % 1440
                // The minute is stored before animating, so the next tick compares against this
                // one even when no roll is shown.
                DialPrefs.setFlipLastMin(ctx, curMin)
                // Only animate a one-minute roll while the screen is on; skip
                // the first paint (lastMin == -1).
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (lastMin != -1 && diff == 1 && pm.isInteractive) {
                    val oldTime = (time.clone() as Calendar).apply { add(Calendar.MINUTE, -1) }
                    // Ten frames run at phases 0.1..1.0, about 40 ms apart, with 360 ms of sleep
                    // in all; the phase 1.0 frame is the settled display, so the normal path is
                    // skipped.
                    for (i in 1..10) {
                        pushFlipFrame(ctx, mgr, ids, dial, settings, density, oldTime, time, i / 10f)
                        if (i < 10) Thread.sleep(40)
                    }
                    return // final settled frame already pushed
                }
            }

            // ---- Halo sweep at the top of the hour ----
            if (dial.id == "halo" && time.get(Calendar.MINUTE) == 0 &&
                time.get(Calendar.SECOND) <= 1) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (pm.isInteractive) {
                    // Twelve frames at 45 ms intervals run only in the first two seconds of the
                    // hour and only while the screen is interactive; otherwise the normal render
                    // below runs.
                    for (i in 1..12) {
                        pushHaloFrame(ctx, mgr, ids, dial, settings, density, time, i / 12f)
                        if (i < 12) Thread.sleep(45)
                    }
                    return
                }
            }

            // Without a second hand, the "nothing" dial uses the collection-backed views instead
            // of pushing a new bitmap each update.
            if (dial.id == "nothing" && !settings.secondHand) {
                updateNothingWidgets(ctx, mgr, ids, settings, density)
                return
            }

            if (dial.id == "nothing") {
                for (id in ids) {
                    try {
                        // With a second hand, a plain bitmap replaces the adapter, so the flags
                        // are reset and the adapter is installed again if the second hand is
                        // turned off later.
                        DialPrefs.setNothingSetup(ctx, id, false)
                        DialPrefs.setNothingAppliedFace(ctx, id, -1)
                        val opts = mgr.getAppWidgetOptions(id)
                        val (wPx, hPx) = widgetPx(ctx, opts, settings, density)
                        val sizePx = minOf(wPx, hPx)
                        // nothingFace is copied into the settings so the bitmap shows the
                        // currently chosen face.
                        val bmp = DialRenderer.render(
                            dial, sizePx, time,
                            settings.copy(
                                nothingFace = DialPrefs.nothingFace(ctx),
                            ),
                        )
                        mgr.updateAppWidget(id, remoteViews(ctx, bmp))
                    } catch (e: Exception) {
                        Log.w("DialWidget", "Nothing widget $id update failed", e)
                    }
                }
                return
            }

            for (id in ids) {
                try {
                    val opts = mgr.getAppWidgetOptions(id)
                    val (wPx, hPx) = widgetPx(ctx, opts, settings, density)
                    // Non-responsive dials are drawn square, using the smaller side.
                    val (vw, vh) =
                        if (settings.responsive) wPx to hPx else minOf(wPx, hPx).let { it to it }
                    // Android 12+: analog-clock dials use the AnalogClock layout
                    // with rendered dial and hand icons.
                    val views = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        DialRenderer.useAnalogClock(dial)
                    ) {
                        // The four AnalogClock bitmaps are sized with analogClockPx rather than
                        // the full widget size.
                        val (aw, ah) = analogClockPx(ctx, vw, vh)
                        analogClockViews(ctx, DialRenderer.renderAnalogClockParts(dial, aw, ah, time, settings))
                    } else if (usesTextClock(dial, settings)) {
                        digitalClockViews(ctx, dial, vw, vh, time, settings)
                    } else if (settings.responsive) {
                        remoteViews(ctx, DialRenderer.renderRect(dial, wPx, hPx, time, settings))
                    } else {
                        remoteViews(ctx, DialRenderer.render(dial, minOf(wPx, hPx), time, settings))
                    }
                    mgr.updateAppWidget(id, views)
                } catch (e: Exception) {
                    // A failure on one widget is logged and the loop continues with the others.
                    Log.w("DialWidget", "Widget $id update failed", e)
                }
            }
        }

        /**
         * Runs on the caller's thread, and the next tick is scheduled even if rendering throws.
         */
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, DialWidgetProvider::class.java))
            try {
                updateAll(ctx, mgr, ids)
                FloatingDial.refresh(ctx)
            } catch (_: Exception) {
            } finally {
                TickScheduler.scheduleNext(ctx)
            }
        }

        fun refreshAllAsync(ctx: Context) {
            val appCtx = ctx.applicationContext
            // The thread holds the application context rather than the caller's.
            Thread({ refreshAll(appCtx) }, "DialWidgetAsyncRefresh").start()
        }

        /** Pushes one halo animation frame at [phase] 0..1. */
        private fun pushHaloFrame(
            ctx: Context,
            mgr: AppWidgetManager,
            ids: IntArray,
            dial: Dial,
            settings: DialSettings,
            density: Float,
            time: Calendar,
            phase: Float,
        ) {
            // Only haloRollPhase changes between frames; widgetPx gets the original settings, so every
            // frame has the same size.
            val anim = settings.copy(haloRollPhase = phase)
            for (id in ids) {
                try {
                    val opts = mgr.getAppWidgetOptions(id)
                    val (wPx, hPx) = widgetPx(ctx, opts, settings, density)
                    val bmp = if (settings.responsive) {
                        DialRenderer.renderRect(dial, wPx, hPx, time, anim)
                    } else {
                        DialRenderer.render(dial, minOf(wPx, hPx), time, anim)
                    }
                    mgr.updateAppWidget(id, remoteViews(ctx, bmp))
                } catch (_: Exception) {
                }
            }
        }

        /** One flip-clock roll frame: oldTime -> newTime at [phase] 0..1. */
        private fun pushFlipFrame(
            ctx: Context,
            mgr: AppWidgetManager,
            ids: IntArray,
            dial: Dial,
            settings: DialSettings,
            density: Float,
            oldTime: Calendar,
            newTime: Calendar,
            phase: Float,
        ) {
            // One FlipAnim is shared by all widgets in a frame, and each is rendered at newTime
            // with the roll progress taken from phase.
            val flip = DigitalDials.FlipAnim(oldTime, newTime, phase)
            for (id in ids) {
                try {
                    val opts = mgr.getAppWidgetOptions(id)
                    val (wPx, hPx) = widgetPx(ctx, opts, settings, density)
                    val bmp = if (settings.responsive) {
                        DialRenderer.renderRect(dial, wPx, hPx, newTime, settings, flip)
                    } else {
                        DialRenderer.render(dial, minOf(wPx, hPx), newTime, settings, flip)
                    }
                    mgr.updateAppWidget(id, remoteViews(ctx, bmp))
                } catch (_: Exception) {
                }
            }
        }
    }
}

/*
 * Foreground service behind FloatingDial: it shows the selected dial in an overlay window
 * (TYPE_APPLICATION_OVERLAY) over other apps. While it runs it is registered in
 * FloatingDial.activeService, so setting changes reach it directly through refreshDial and
 * applySizeFromOutside. The window is FloatingDial.sizeDp square at the stored KEY_X/KEY_Y position
 * and can be dragged to a new stored position unless FloatingDial.isLocked. A main-thread tick
 * redraws on each second, or every FRAME_MS with a sweeping second hand while
 * FloatingDial.isSmoothSweep, and a second one checks once a second which app is in front: the
 * window is hidden while a home-screen (launcher) package is, found by
 * ForegroundAccessibilityService.lastPkg when that service is enabled, else by the latest
 * foreground event from UsageStatsManager.
 */
package com.app.dialclock

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import java.util.Calendar

class FloatingDialService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var wm: WindowManager
    private var view: ImageView? = null
    private var lp: WindowManager.LayoutParams? = null

    // Loaded by loadDial (on start, refreshDial and each new minute), so a frame only renders.
    private var dial: Dial = Dials.BUILT_IN.first()
    private var settings = DialSettings()
    private var smooth = true
    private var homePkgs: Set<String> = emptySet()
    private var loadedMin = -1L

    // Usage-stats fallback: the last package seen moving to the foreground, and the query start.
    private var usagePkg: String? = null
    private var usageSince = 0L

    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            if (now / 60_000 != loadedMin) loadDial()
            if (view?.visibility == View.VISIBLE) draw()
            // Smooth mode draws frames; otherwise the next draw lands just after the next second.
            handler.postDelayed(this, if (smooth) FRAME_MS else 1000 - now % 1000)
        }
    }

    /** Once a second: hide or show the window by the app in front. */
    private val homeCheck = object : Runnable {
        override fun run() {
            updateVisibility()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WindowManager::class.java)!!
        BundledFonts.init(assets)
        FloatingDial.activeService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == FloatingDial.ACTION_STOP) {
            // onDestroy removes the window and clears activeService.
            stopSelf()
            return START_NOT_STICKY
        }
        startInForeground()
        // A plain start or ACTION_RESIZE: the window is added at the stored size, or resized.
        if (view == null) addWindow() else applySizeFromOutside()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(homeCheck)
        view?.let { v -> try { wm.removeView(v) } catch (_: Exception) { } }
        view = null
        if (FloatingDial.activeService === this) FloatingDial.activeService = null
        super.onDestroy()
    }

    /**
     * Redraw from the current prefs (dial, settings, smooth sweep). Callers may be on any thread
     * (the widget worker calls FloatingDial.refresh), so the work is posted to the main thread.
     */
    fun refreshDial() {
        handler.post {
            loadDial()
            handler.removeCallbacks(tick)
            if (view != null) tick.run()
        }
    }

    /** Resize the window to the stored FloatingDial.sizeDp (on the main thread, like refreshDial). */
    fun applySizeFromOutside() {
        handler.post {
            val v = view ?: return@post
            val p = lp ?: return@post
            p.width = sizePx()
            p.height = p.width
            wm.updateViewLayout(v, p)
            draw()
        }
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Floating dial", NotificationManager.IMPORTANCE_LOW)
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_clock)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Floating dial is on")
            .setOngoing(true)
            .build()
        // The app targets SDK 33 and its manifest declares no service type, so none is passed.
        startForeground(NOTIF_ID, n)
    }

    private fun sizePx(): Int = (FloatingDial.sizeDp(this) * resources.displayMetrics.density).toInt()

    @SuppressLint("ClickableViewAccessibility")
    private fun addWindow() {
        val prefs = DialPrefs.prefs(this)
        val size = sizePx()
        val p = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = prefs.getInt(FloatingDial.KEY_X, DEFAULT_X)
            y = prefs.getInt(FloatingDial.KEY_Y, DEFAULT_Y)
        }
        val v = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        v.setOnTouchListener(DragListener(p))
        try {
            wm.addView(v, p)
        } catch (e: Exception) {
            // Overlay permission withdrawn (or no window token): nothing to show, so stop.
            stopSelf()
            return
        }
        view = v
        lp = p
        refreshDial()
        handler.post(homeCheck)
    }

    /** Moves the window with the finger; the new position is stored on release. */
    private inner class DragListener(private val p: WindowManager.LayoutParams) : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            // A locked dial ignores drags; the touch is still consumed by its window.
            if (FloatingDial.isLocked(this@FloatingDialService)) return true
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = p.x; startY = p.y
                }
                MotionEvent.ACTION_MOVE -> {
                    p.x = startX + (e.rawX - downX).toInt()
                    p.y = startY + (e.rawY - downY).toInt()
                    wm.updateViewLayout(v, p)
                }
                MotionEvent.ACTION_UP -> DialPrefs.prefs(this@FloatingDialService).edit()
                    .putInt(FloatingDial.KEY_X, p.x).putInt(FloatingDial.KEY_Y, p.y).apply()
            }
            return true
        }
    }

    private fun loadDial() {
        loadedMin = System.currentTimeMillis() / 60_000
        dial = Dials.byId(DialPrefs.selectedId(this), DialPrefs.customs(this)) ?: Dials.BUILT_IN.first()
        smooth = FloatingDial.isSmoothSweep(this)
        // Smooth mode draws the second hand at fractional seconds, as the widgets' sweep option.
        settings = DialWeather.enrich(this, DialPrefs.settings(this)).copy(sweepSecond = smooth)
        homePkgs = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY
        ).map { it.activityInfo.packageName }.toSet()
    }

    private fun draw() {
        val v = view ?: return
        v.setImageBitmap(DialRenderer.render(dial, sizePx(), Calendar.getInstance(), settings))
    }

    /** Hidden while a launcher is in front; shown over any other app (or when unknown). */
    private fun updateVisibility() {
        val v = view ?: return
        val fg = if (FloatingDial.isAccessibilityEnabled(this)) ForegroundAccessibilityService.lastPkg
        else usageForeground()
        val vis = if (fg != null && fg in homePkgs) View.GONE else View.VISIBLE
        if (v.visibility == vis) return
        v.visibility = vis
        if (vis == View.VISIBLE) draw()
    }

    /** Latest package moved to the foreground according to usage events (null if none seen). */
    private fun usageForeground(): String? = try {
        val usm = getSystemService(UsageStatsManager::class.java)!!
        val now = System.currentTimeMillis()
        // The first query looks back an hour to find the app already in front; later ones
        // overlap the previous query by a little, since events can be recorded late.
        val events = usm.queryEvents(if (usageSince == 0L) now - 3_600_000 else usageSince - 2_000, now)
        usageSince = now
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            @Suppress("DEPRECATION")
            if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) usagePkg = e.packageName
        }
        usagePkg
    } catch (_: Exception) { usagePkg }

    companion object {
        private const val CHANNEL_ID = "floating_dial"
        private const val NOTIF_ID = 4207
        /** Frame interval while the second hand sweeps. */
        private const val FRAME_MS = 50L
        /** Window position (px from the top-left) until a drag stores one. */
        private const val DEFAULT_X = 48
        private const val DEFAULT_Y = 240
    }
}

/*
 * Floating dial (jobs 10 and 11): FloatingDial starting and stopping FloatingDialService, whose
 * overlay window shows the selected dial, then the rules: size clamps, isReady combinations,
 * ForegroundAccessibilityService event filtering, home hide/show and dragging.
 * Services asked for by FloatingDial are started here from shadowOf(ctx).nextStartedService, as
 * the system would.
 */
package com.app.dialclock

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Calendar

/**
 * Each test shares the one Robolectric application context. After every test, reset clears
 * FloatingDial.activeService and ForegroundAccessibilityService.lastPkg, because static state
 * would otherwise carry into the next test.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingDialTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls DialPrefs.prefs(ctx) again instead of holding one instance.
     */
    private val prefs get() = DialPrefs.prefs(ctx)
    /**
     * Multiplies dp by the display density and truncates. At density 2, 180 dp gives 360 px; at
     * 1.5, 91 dp gives 136.5, which becomes 136.
     */
    private fun px(dp: Int) = (dp * ctx.resources.displayMetrics.density).toInt()

    /**
     * Registers a default resolver for the MAIN/HOME intent, so LAUNCHER is the home app the code
     * under test finds. The hide and show test sends its home events from this package.
     */
    @Before fun launcher() {
        val ri = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = LAUNCHER; name = "Home" }; isDefault = true
        }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri)
    }

    /**
     * Runs after every test so a service or foreground package recorded by one test is not seen by
     * the next.
     */
    @After fun reset() {
        FloatingDial.activeService = null
        ForegroundAccessibilityService.lastPkg = null
    }

    /**
     * Every call sets all three switches, so grant() alone leaves only overlay permission on.
     * Usage access is set as the app-op mode (ALLOWED or IGNORED). Accessibility is set as the
     * enabled-services setting naming this package's ForegroundAccessibilityService, or as an
     * empty list when off.
     */
    private fun grant(overlay: Boolean = true, usage: Boolean = false, access: Boolean = false) {
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(ctx.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), ctx.packageName, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (access) "${ctx.packageName}/.ForegroundAccessibilityService" else "")
    }

    /**
     * Runs main-looper tasks due within ms of shadow time, advancing the clock. With 0, only tasks
     * due now run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** FloatingDial.start with permissions, then the service it asked for. */
    private fun running(): ServiceController<FloatingDialService> {
        FloatingDial.start(ctx)
        val ctl = Robolectric.buildService(FloatingDialService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        idle()
        return ctl
    }

    /**
     * The views added through the window manager. window() uses single(), so it fails when the
     * service has added none or more than one.
     */
    private fun windows() =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views
    private fun window() = windows().single() as ImageView
    private fun params() = window().layoutParams as WindowManager.LayoutParams
    /**
     * Throws unless the service set a BitmapDrawable on its ImageView.
     */
    private fun shown(): Bitmap = (window().drawable as BitmapDrawable).bitmap
    /**
     * Renders the dial at the default 180 dp with the current time and weather-enriched settings,
     * with sweepSecond off. It therefore matches the window only while its size is still 180 dp.
     */
    private fun expected(dialId: String): Bitmap = DialRenderer.render(Dials.byId(dialId, emptyList())!!, px(180),
        Calendar.getInstance(), DialWeather.enrich(ctx, DialPrefs.settings(ctx)).copy(sweepSecond = false))

    /** The window shows [dialId] as rendered just before or after [act] (the clock may tick). */
    private fun assertShows(dialId: String, act: () -> Unit) {
        // Renders once before act and, if needed, once after it. Either bitmap may match pixel for
        // pixel, so a second that ticks during act cannot fail the check.
        val before = expected(dialId)
        act()
        assertTrue(shown().sameAs(before) || shown().sameAs(expected(dialId)))
    }

    @Test fun startShowsSelectedDialInOverlayAndStopRemovesIt() {
        grant(access = true)
        // Turned off to match the sweepSecond = false that expected renders with.
        FloatingDial.setSmoothSweep(ctx, false)
        DialPrefs.select(ctx, "french")
        // The stored position must come back as the window's x and y, 10 and 20.
        prefs.edit().putInt(FloatingDial.KEY_X, 10).putInt(FloatingDial.KEY_Y, 20).apply()
        // Declared lateinit because it is only assigned inside the assertShows lambda.
        lateinit var ctl: ServiceController<FloatingDialService>
        assertShows("french") { ctl = running() }
        val svc = ctl.get()
        assertSame(svc, FloatingDial.activeService)
        assertTrue(FloatingDial.debugStatus(ctx).startsWith("Service: running"))
        assertEquals(R.drawable.ic_clock, shadowOf(svc).lastForegroundNotification.smallIcon.resId)
        val p = params()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type)
        // Width and height come from the default 180 dp; x and y come from the stored prefs.
        assertEquals(listOf(px(180), px(180), 10, 20), listOf(p.width, p.height, p.x, p.y))

        // Another dial chosen, then FloatingDial.refresh: the window shows it.
        val other = Dials.BUILT_IN.first { it.id != "french" }.id
        DialPrefs.select(ctx, other)
        // The idle lets the re-render posted by refresh run before the bitmap is compared.
        assertShows(other) { FloatingDial.refresh(ctx); idle() }

        // stop queues one more intent for the running service. Delivering it as startId 2 is what
        // makes the service call stopSelf.
        FloatingDial.stop(ctx)
        ctl.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        ctl.destroy()   // what the system does after stopSelf
        // Destroying the service removes its window and clears activeService. isOn is false
        // because stop cleared the stored flag.
        assertTrue(windows().isEmpty())
        assertNull(FloatingDial.activeService)
        assertFalse(FloatingDial.isOn(ctx))
    }

    @Test fun sizeIsClampedStoredAndAppliedOrStarted() {
        grant(usage = true)
        FloatingDial.setSizeDp(ctx, 200)   // off: only stored, nothing started
        assertNull(shadowOf(ctx).nextStartedService)
        prefs.edit().putInt(FloatingDial.KEY_SIZE_DP, 1000).apply()
        // A stored 1000 is read back clamped to the 320 dp upper bound.
        assertEquals(320, FloatingDial.sizeDp(ctx))
        prefs.edit().putBoolean(FloatingDial.KEY_ON, true).apply()
        FloatingDial.setSizeDp(ctx, 50)    // on and ready, no service yet: started to resize
        // 50 is stored clamped up to the 90 dp lower bound, not as given.
        assertEquals(90, prefs.getInt(FloatingDial.KEY_SIZE_DP, 0))
        assertEquals(FloatingDial.ACTION_RESIZE, shadowOf(ctx).nextStartedService.action)
        // running() consumes the resize intent queued above as the service's start intent, so the
        // window opens at 90 dp.
        running()
        assertEquals(px(90), params().width)
        FloatingDial.setSizeDp(ctx, 400)   // running: resized in place
        idle()
        assertEquals(320, prefs.getInt(FloatingDial.KEY_SIZE_DP, 0))
        assertEquals(listOf(px(320), px(320)), listOf(params().width, params().height))
        // The bitmap is rendered again at the new size, not scaled from the old one.
        assertEquals(px(320), shown().width)
    }

    /**
     * The table checked: the on flag, overlay permission, and at least one of usage access or
     * accessibility. Missing any one of these gives false.
     */
    @Test fun isReadyNeedsFlagOverlayAndOneHomeDetection() {
        grant(overlay = false, usage = true, access = true)
        FloatingDial.start(ctx)            // no overlay permission: flag on, no service
        assertTrue(FloatingDial.isOn(ctx))
        assertNull(shadowOf(ctx).nextStartedService)
        assertFalse(FloatingDial.isReady(ctx))
        // Overlay on, but neither usage access nor accessibility, so not ready.
        grant(); assertFalse(FloatingDial.isReady(ctx))
        grant(usage = true); assertTrue(FloatingDial.isReady(ctx))
        grant(access = true); assertTrue(FloatingDial.isReady(ctx))
        // With the flag off, all permissions granted still give false.
        prefs.edit().putBoolean(FloatingDial.KEY_ON, false).apply()
        assertFalse(FloatingDial.isReady(ctx))
    }

    /**
     * Only a window-state change from an ordinary app is recorded, as package, class and time. A
     * null event, a system UI window, a null package and a non-window event (even from the
     * launcher) all leave the record as it was.
     */
    @Test fun accessibilityServiceRecordsOnlyAppWindowChanges() {
        val svc = Robolectric.buildService(ForegroundAccessibilityService::class.java).create().get()
        fun event(type: Int, pkg: String?) = AccessibilityEvent.obtain(type).apply {
            packageName = pkg; className = "$pkg.Main"
        }
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other"))
        assertEquals(listOf("com.other", "com.other.Main"),
            listOf(ForegroundAccessibilityService.lastPkg, ForegroundAccessibilityService.lastClass))
        assertTrue(ForegroundAccessibilityService.lastAtMs > 0)
        svc.onAccessibilityEvent(null)
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.systemui"))
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null))
        svc.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, LAUNCHER))
        assertEquals("com.other", ForegroundAccessibilityService.lastPkg)
        // debugStatus reports the last recorded package, which is still the first app.
        assertTrue(FloatingDial.debugStatus(ctx).endsWith("Foreground app: com.other"))
    }

    @Test fun hiddenWhileHomeIsInFrontByAccessibilityOrUsageStats() {
        grant(usage = true, access = true)
        val acc = Robolectric.buildService(ForegroundAccessibilityService::class.java).create().get()
        running()
        acc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = LAUNCHER })
        // One second of looper time passes before the window is read, so whatever the service
        // schedules in that span has run.
        idle(1000)
        assertEquals(View.GONE, window().visibility)
        acc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = "com.other" })
        idle(1000)
        assertEquals(View.VISIBLE, window().visibility)

        // Accessibility off: usage events decide (the recorded lastPkg is ignored).
        grant(usage = true)
        ForegroundAccessibilityService.lastPkg = "com.other"
        val usm = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
        // A millisecond back: a query ending in the same millisecond would leave the event out.
        fun moved(pkg: String) = usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
            .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        // The launcher resumed a moment ago: the window must hide.
        moved(LAUNCHER); idle(1000)
        assertEquals(View.GONE, window().visibility)
        moved("com.other"); idle(1000)
        assertEquals(View.VISIBLE, window().visibility)
    }

    /**
     * The drag sends DOWN at x=100, then MOVE and UP both at 100+dx, because coerceAtMost(1) caps
     * the offset index. 60f moves the window and the stored x by 60, and y is stored too. Once
     * locked, the same drag changes neither.
     */
    @Test fun dragMovesAndStoresPositionUnlessLocked() {
        grant(access = true)
        running()
        fun drag(dx: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEachIndexed { i, a -> window().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100f + i.coerceAtMost(1) * dx, 100f, 0)) }
        // Taken from the live params, so the check does not depend on any default position.
        val x0 = params().x
        drag(60f)
        assertEquals(x0 + 60, params().x)
        assertEquals(x0 + 60, prefs.getInt(FloatingDial.KEY_X, -1))
        assertEquals(params().y, prefs.getInt(FloatingDial.KEY_Y, -1))
        FloatingDial.setLocked(ctx, true)
        drag(60f)
        assertEquals(x0 + 60, params().x)
        assertEquals(x0 + 60, prefs.getInt(FloatingDial.KEY_X, -1))
    }

    /**
     * Used both as the resolved home package and as the event package, so the two always agree.
     */
    private companion object { const val LAUNCHER = "com.example.launcher" }
}

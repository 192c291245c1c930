/*
 * Runs the home-screen widgets on Robolectric's widget host: DialWidgetProvider driven by the
 * broadcasts Android sends (update, options, tick, enable/disable, delete) for widgets bound to
 * ShadowAppWidgetManager, the Nothing widget's items through NothingWidgetService's factory, and
 * the tick alarm TickScheduler leaves in ShadowAlarmManager. A recording shadow of
 * AppWidgetManager keeps every RemoteViews pushed and every data-changed call, so animation frames
 * and adapter installs can be counted.
 */
package com.app.dialclock

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.AdapterViewFlipper
import android.widget.AnalogClock
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's AppWidgetManager, recording what the provider pushes. Like a launcher it applies the
 * views on the main thread: the stock shadow applies them on the caller's worker thread, where an
 * adapter view (the Nothing flipper) cannot be built without a Looper.
 */
@Implements(AppWidgetManager::class)
class RecordingWidgetManager : ShadowAppWidgetManager() {
    /**
     * Every push is recorded before it is shown; from a worker thread the apply is posted to the
     * main looper, so the host view changes only when that looper next idles, which settle() does
     * after joining the workers.
     */
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        pushes += appWidgetId to views
        if (Looper.myLooper() == Looper.getMainLooper()) show(appWidgetId, views)
        else Handler(Looper.getMainLooper()).post { show(appWidgetId, views) }
    }

    /**
     * Calls the stock shadow's implementation, which applies the views to the host's view for that
     * id.
     */
    private fun show(id: Int, views: RemoteViews) = super.updateAppWidget(id, views)

    /**
     * Only records the id; the stock implementation is not called, so tests count these calls
     * instead of watching an adapter reload.
     */
    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetId: Int, viewId: Int) {
        dataChanged += appWidgetId
    }

    /**
     * Kept in the companion so tests reach them without the shadow instance; WidgetTest clears
     * both before each test, and the copy-on-write lists take adds from worker threads while the
     * test thread reads.
     */
    companion object {
        val pushes = CopyOnWriteArrayList<Pair<Int, RemoteViews>>()
        val dataChanged = CopyOnWriteArrayList<Int>()
    }
}

/**
 * Native graphics make bitmaps hold real pixels, which the colour count and sameAs comparisons
 * need; the Config puts the recording shadow in place of AppWidgetManager's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWidgetManager::class])
class WidgetTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val awm get() = AppWidgetManager.getInstance(ctx)
    private val host get() = shadowOf(awm)
    private val cn get() = ComponentName(ctx, DialWidgetProvider::class.java)
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val pushes = RecordingWidgetManager.pushes
    /**
     * clockAt and the Nothing test move the default zone; it is saved here and put back after each
     * test.
     */
    private val zone = TimeZone.getDefault()

    @Before fun clean() {
        pushes.clear(); RecordingWidgetManager.dataChanged.clear()
        // Exact alarms are allowed unless a test turns them off, as the last test does.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** Places widget [id] of [w] x [h] dp (density 1 here, so dp = px). */
    private fun place(id: Int, w: Int, h: Int): Int {
        host.setAllowedToBindAppWidgets(true)
        // Binding needs the installed provider info; the bundle from sizes() becomes the widget's
        // options, which the provider reads.
        host.addInstalledProvider(AppWidgetProviderInfo().apply { provider = cn; initialLayout = R.layout.widget_preview })
        assertTrue(awm.bindAppWidgetIdIfAllowed(id, cn, sizes(w, h)))
        return id
    }

    /**
     * The max sizes default to the min ones, so one pair describes a fixed size.
     */
    private fun sizes(w: Int, h: Int, maxW: Int = w, maxH: Int = h) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxW); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH)
    }

    private fun use(dialId: String, secondHand: Boolean = false) {
        DialPrefs.select(ctx, dialId)
        DialPrefs.setSetting(ctx, DialPrefs.KEY_SECOND, secondHand)
    }

    /** Sends [action] to the provider as Android would and waits for its worker thread. */
    private fun send(action: String, vararg ids: Int, extra: Intent.() -> Unit = {}) {
        // The ids go in EXTRA_APPWIDGET_IDS as the system sends them; extra can add more, such as
        // a single id or new options.
        ctx.sendBroadcast(Intent(action).setComponent(cn).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).apply(extra))
        settle()
    }

    /**
     * The first idle delivers the broadcast, the joins wait up to 60 s for each thread named
     * DialWidget..., and the second idle runs the applies posted by RecordingWidgetManager.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("DialWidget") }.forEach { it.join(60_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun update(vararg ids: Int) = send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, *ids)

    /**
     * Applies the views into a throwaway parent and takes the bitmap; it throws if the root is not
     * an ImageView holding a BitmapDrawable.
     */
    private fun RemoteViews.bitmap(): Bitmap =
        ((apply(ctx, FrameLayout(ctx)) as ImageView).drawable as BitmapDrawable).bitmap

    private fun shown(id: Int): Bitmap =
        (host.getViewFor(id).findViewById<ImageView>(R.id.dial_image)!!.drawable as BitmapDrawable).bitmap

    private fun size(id: Int) = shown(id).let { it.width to it.height }

    /**
     * Counts distinct pixel values, a check that something was actually drawn.
     */
    private fun Bitmap.colours(): Int =
        IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet().size

    /** Moves the default zone so that local time now reads [h]:[m]:[s]. */
    private fun clockAt(h: Int, m: Int, s: Int) {
        val utc = (System.currentTimeMillis() / 1000 % 86_400).toInt()
        // Worked example: at 10:00:00 UTC (36000 s) with target 0:00:05 (5 s), (5 - 36000) folded
        // into a day gives 50405, above 12 h, so the offset becomes -35995 s and local time reads
        // 0:00:05.
        var off = ((h * 3600 + m * 60 + s - utc) % 86_400 + 86_400) % 86_400
        if (off > 43_200) off -= 86_400
        TimeZone.setDefault(SimpleTimeZone(off * 1000, "test"))
    }

    private fun screenOn(on: Boolean) = shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    // ---- job 2: plain widget ----

    @Test fun widgetsShowSelectedDialAtTheirSizeAndFollowTheTick() {
        use("dig12")
        // With the default responsive setting each bitmap matches its widget's rect.
        update(place(1, 250, 120), place(2, 150, 150))
        assertEquals(250 to 120, size(1)) // responsive: the widget's rect
        assertEquals(150 to 150, size(2))
        assertTrue(shown(1).colours() > 20)

        // The tick is a broadcast alarm back to the provider; firing it re-renders the widgets and
        // must leave exactly one alarm scheduled.
        val alarm = alarms.peekNextScheduledAlarm()!!
        @Suppress("DEPRECATION") val tick = shadowOf(alarm.operation).savedIntent
        assertEquals("com.app.dialclock.ACTION_TICK" to cn, tick.action to tick.component)
        DialPrefs.setSetting(ctx, DialPrefs.KEY_RESPONSIVE, false)
        alarms.fireAlarm(alarm); settle()
        assertEquals(120 to 120, size(1)) // square on the smaller side
        assertEquals(1, alarms.scheduledAlarms.size)

        // A click on the widget starts MainActivity.
        host.getViewFor(1).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
    }

    // ---- job 3: Nothing widget ----

    @Test fun nothingWidgetServesSixCachedFaces() {
        use("nothing")
        update(place(3, 200, 200))
        // The host binds the flipper's adapter to NothingWidgetService itself; the test then
        // builds the service with the same intent, read from the adapter's private fields, to call
        // the factory directly.
        val flipper = host.getViewFor(3) as AdapterViewFlipper
        assertEquals(6, flipper.adapter.count) // bound to NothingWidgetService by the host

        val intent = ReflectionHelpers.getField<Intent>(ReflectionHelpers.getField(flipper, "mRemoteViewsAdapter"), "mIntent")
        val factory = Robolectric.buildService(NothingWidgetService::class.java, intent).create().get()
            .onGetViewFactory(intent).apply { onCreate(); onDataSetChanged() }
        assertEquals(6, factory.count)
        val faces = (0 until 6).map { factory.getViewAt(it)!!.bitmap() }
        assertEquals(200, faces[0].width)
        // Six faces, each a distinct bitmap, 200 px wide like the widget.
        assertEquals(6, faces.distinctBy { it.generationId }.size)
        factory.onDataSetChanged()
        // A reload within the same minute returns the cached bitmap object.
        assertSame(faces[2], factory.getViewAt(2)!!.bitmap())
        // Moving the zone a minute ahead changes the minute shown, so the face is redrawn.
        TimeZone.setDefault(SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 60_000, "next minute"))
        factory.onDataSetChanged()
        val minuteLater = factory.getViewAt(2)!!.bitmap()
        assertNotSame(faces[2], minuteLater)
        // 3,660,000 ms is an hour and a minute past the saved zone, so the minute equals the
        // previous step's and only the hour differs, and the face is still redrawn.
        TimeZone.setDefault(SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 3_660_000, "an hour on"))
        factory.onDataSetChanged()
        assertNotSame(minuteLater, factory.getViewAt(2)!!.bitmap()) // same minute, another hour
    }

    // ---- rules ----

    @Test fun widgetPxSizesFromOptionsAndScreen() {
        // Each screen has its expected maximum: 983 px at 720 x 1280, 1280 px at 1080 x 2400 and
        // 480 px on the 160 x 240 dp screen, whose 480 also caps the cases below.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi") // 720 x 1280 px
        assertEquals(983, DialWidgetProvider.maxWidgetPx(ctx))
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi") // 1080 x 2400 px
        assertEquals(1280, DialWidgetProvider.maxWidgetPx(ctx))
        RuntimeEnvironment.setQualifiers("w160dp-h240dp-mdpi")
        assertEquals(480, DialWidgetProvider.maxWidgetPx(ctx))

        val rect = DialSettings(responsive = true)
        val square = DialSettings(responsive = false)
        fun px(opts: Bundle, s: DialSettings, d: Float) = DialWidgetProvider.widgetPx(ctx, opts, s, d)
        // Responsive takes the max size times density, 300 x 150 at 1; the square case gives 160,
        // which is 80 dp times 2; empty options give a 180 square.
        assertEquals(300 to 150, px(sizes(100, 40, 300, 150), rect, 1f))
        assertEquals(160 to 160, px(sizes(100, 80, 300, 150), square, 2f))
        assertEquals(180 to 180, px(Bundle(), square, 1f))
        // 1800 x 900 is scaled down to 480 x 240, keeping the 2:1 ratio.
        assertEquals(480 to 240, px(sizes(600, 300), rect, 3f)) // 1800 x 900 capped at 480
        // Zero sizes give 120 x 120.
        assertEquals(120 to 120, px(sizes(0, 0), rect, 3f))
    }

    @Test fun flipRollsOnlyOneMinuteLaterWhileInteractiveAcrossMidnight() {
        use("flip01")
        val id = place(4, 200, 200)
        screenOn(true)
        // At 0:00:05, with 23:59 stored as the last minute, the flip rolls one minute across
        // midnight: ten frames are pushed and the stored minute becomes 0.
        clockAt(0, 0, 5)
        DialPrefs.setFlipLastMin(ctx, 23 * 60 + 59)
        update(id)
        assertEquals(10, pushes.size)
        assertEquals(0, DialPrefs.flipLastMin(ctx))
        val settled = pushes.last().second.bitmap()
        pushes.clear(); update(id) // same minute: one plain push, equal to the roll's last frame
        assertEquals(1, pushes.size)
        // sameAs compares pixels, so the plain render must equal the roll's last frame exactly.
        assertTrue(settled.sameAs(pushes.single().second.bitmap()))

        // No stored minute (-1), a gap of two minutes, or a screen that is off: each gives a
        // single plain push and no roll.
        for ((last, on) in listOf(-1 to true, 23 * 60 + 58 to true, 23 * 60 + 59 to false)) {
            DialPrefs.setFlipLastMin(ctx, last); screenOn(on); pushes.clear()
            update(id)
            assertEquals("last=$last interactive=$on", 1, pushes.size)
        }
    }

    @Test fun nothingFlagsFollowAdapterFaceSecondHandAndDeletion() {
        use("nothing")
        val id = place(5, 200, 200)
        fun flags() = DialPrefs.nothingSetup(ctx, id) to DialPrefs.nothingAppliedFace(ctx, id)
        fun installs() = pushes.count { it.second.layoutId == R.layout.widget_nothing }
        // The first update installs the Nothing layout, the second only reports a data change, and
        // each update reports one for the id.
        update(id); update(id)
        assertEquals(1, installs())
        assertEquals(listOf(id, id), RecordingWidgetManager.dataChanged)
        assertEquals(true to 0, flags())

        // A new face forces a new install, and the flipper shows child 3.
        DialPrefs.setNothingFace(ctx, 3); update(id)
        assertEquals(2, installs())
        assertEquals(true to 3, flags())
        assertEquals(3, (host.getViewFor(id) as AdapterViewFlipper).displayedChild)
        // The options change re-renders and installs the layout again.
        awm.updateAppWidgetOptions(id, sizes(300, 300))
        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, sizes(300, 300))
        }
        assertEquals(3, installs())

        // With the second hand on, the widget takes the plain bitmap layout and its Nothing flags
        // are reset.
        DialPrefs.setSetting(ctx, DialPrefs.KEY_SECOND, true); pushes.clear(); update(id)
        assertEquals(R.layout.widget_preview, pushes.single().second.layoutId)
        assertEquals(false to -1, flags())

        // Turning it off installs again with face 3 kept; deleting the widget clears the flags.
        DialPrefs.setSetting(ctx, DialPrefs.KEY_SECOND, false); update(id)
        assertEquals(true to 3, flags())
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id) }
        assertEquals(false to -1, flags())
    }

    /** Each dial path's layout and its tick: the next second only for a plain bitmap with a second hand. */
    @Test fun layoutAndTickFollowTheDialPath() {
        val id = place(6, 200, 200)
        // Each case checks the last pushed layout and that the alarm lands on the next step
        // boundary after the update; with a 60 s step and the update at 12:00:30.2, the tick is at
        // 12:01:00.0.
        for ((dial, second, layout, step) in listOf(
            Path("french", true, R.layout.widget_analog_clock, 60_000L),
            Path("dig12", true, R.layout.widget_digital_clock, 60_000L),
            Path("dig12", false, R.layout.widget_preview, 60_000L),
            Path("flip01", true, R.layout.widget_preview, 1_000L),
            Path("nothing", true, R.layout.widget_preview, 1_000L),
            Path("nothing", false, R.layout.widget_nothing, 60_000L),
        )) {
            use(dial, second); pushes.clear()
            val before = System.currentTimeMillis()
            update(id)
            val after = System.currentTimeMillis()
            assertEquals("$dial second=$second", layout, pushes.last().second.layoutId)
            // single() also checks that the update left exactly one alarm.
            val at = alarms.scheduledAlarms.single().triggerAtMs
            assertTrue("$dial second=$second tick at $at", at in (before / step + 1) * step..(after / step + 1) * step)
        }
        // The analog path must carry all four drawables as bitmaps, read through the AnalogClock's
        // private fields.
        use("french", true); update(id)
        val clock = host.getViewFor(id).findViewById<AnalogClock>(R.id.analog_clock)!!
        for (f in listOf("mDial", "mHourHand", "mMinuteHand", "mSecondHand")) {
            assertTrue(f, ReflectionHelpers.getField<Drawable>(clock, f) is BitmapDrawable)
        }
        // The digital path's main TextClock uses HH:mm for both its 12- and 24-hour formats.
        use("dig12", true); update(id)
        val main = host.getViewFor(id).findViewById<TextClock>(R.id.text_main)!!
        assertEquals("HH:mm" to "HH:mm", main.format12Hour.toString() to main.format24Hour.toString())
    }

    /**
     * Being a data class gives Path the componentN functions that the loop destructures.
     */
    private data class Path(val dial: String, val second: Boolean, val layout: Int, val step: Long)

    @Test fun alarmIsExactWhereAllowedAndGoesWithTheLastWidget() {
        use("dig12")
        /**
         * Enabling schedules the tick with an exact window.
         */
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.scheduledAlarms.single().windowLengthMs)
        /**
         * Without permission for exact alarms, the next tick is scheduled with a window instead.
         */
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        TickScheduler.scheduleNext(ctx)
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.scheduledAlarms.single().windowLengthMs)
        /**
         * Disabling the last widget cancels the tick.
         */
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

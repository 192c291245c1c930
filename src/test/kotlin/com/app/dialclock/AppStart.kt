package com.app.dialclock

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The README's start command (tools/start.sh) runs this on the host; the test suite leaves it out
 * (surefire excludes it). It launches MainActivity in each theme and places a widget, writes what
 * each shows as PNG files under target/start and prints their paths.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp-xhdpi") // a phone tall enough for the whole screen
class AppStart {
    private val ctx = RuntimeEnvironment.getApplication()
    private val out = File("target/start").apply { mkdirs() }

    private fun save(bmp: Bitmap, name: String) =
        File(out, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

    @Test
    fun start() {
        for (theme in AppTheme.values()) {
            DialPrefs.setAppTheme(ctx, theme)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The preview renders on a background thread: give it real time, then frames.
            repeat(24) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            save(bmp, "app-${theme.key}.png")
        }

        // A widget placed on the host, updated as the launcher would.
        val awm = AppWidgetManager.getInstance(ctx)
        val cn = ComponentName(ctx, DialWidgetProvider::class.java)
        shadowOf(awm).setAllowedToBindAppWidgets(true)
        shadowOf(awm).addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = cn; initialLayout = R.layout.widget_preview
        })
        val opts = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        }
        awm.bindAppWidgetIdIfAllowed(1, cn, opts)
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // The provider renders on a worker thread; its views reach the host when it ends.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("DialWidget") }.forEach { it.join(30_000) }
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(awm).getViewFor(1)
        val px = (180 * ctx.resources.displayMetrics.density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, px, px)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        save(bmp, "widget.png")
    }
}

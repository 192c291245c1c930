/*
 * The app screen from its start: MainActivity is launched as the launcher would, and its DialApp
 * screen is driven by finger taps at the on-screen position of a label, found in Compose's
 * semantics tree. The window is made tall so every section is on screen without scrolling.
 */
package com.app.dialclock

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun composeRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

    private fun find(n: SemanticsNode, text: String): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n
        else n.children.firstNotNullOfOrNull { find(it, text) }

    /** A finger tap on the centre of the label [text]. */
    private fun tap(activity: MainActivity, text: String) {
        val root = composeRoot(activity.window.decorView)!!
        val at = find(root.semanticsOwner.unmergedRootSemanticsNode, text)!!.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.x, at.y, 0))
        frames()
    }

    @Test
    fun screenSelectsDialTogglesAndSwitchesTheme() {
        DialPrefs.setAppTheme(ctx, AppTheme.CLASSIC)
        val staleApk = File(ctx.cacheDir, "dial-update.apk").apply { writeText("old") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frames()
        assertFalse("stale update APK removed at start", staleApk.exists())
        assertEquals(AppTheme.CLASSIC, Ui.theme)

        // The second chip (the first is the selected default): stored, and the widgets refreshed,
        // which re-arms the tick alarm on the refresh thread.
        val target = DialPrefs.ordered(ctx)[1]
        tap(activity, target.name)
        assertEquals(target.id, DialPrefs.selectedId(ctx))
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val until = System.currentTimeMillis() + 5000
        while (alarms.peekNextScheduledAlarm() == null && System.currentTimeMillis() < until) Thread.sleep(50)
        assertNotNull("widgets refreshed", alarms.peekNextScheduledAlarm())

        tap(activity, "Second hand")
        assertFalse(DialPrefs.settings(ctx).secondHand)

        tap(activity, AppTheme.MATERIAL3.label)
        assertEquals(AppTheme.MATERIAL3, DialPrefs.appTheme(ctx))
        assertEquals(Material3Palette.accent, Ui.Gold)
    }
}

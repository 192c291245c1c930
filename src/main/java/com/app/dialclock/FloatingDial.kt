/*
 * Holds the preference keys and helpers that control the floating dial service. Settings are read
 * from and written to DialPrefs, and the overlay, usage-access and accessibility permissions are
 * checked here. When activeService is set, changes are pushed to it directly; otherwise an intent
 * is sent to FloatingDialService. start and stop write KEY_ON before trying anything else, so the
 * saved choice holds even when the service cannot run. isReady requires that flag, the overlay
 * permission and at least one home-detection source.
 */
package com.app.dialclock

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.provider.Settings

/** Persistent floating dial shown over other apps. */
object FloatingDial {
    const val KEY_ON = "floating_on"
    const val KEY_X = "floating_x"
    const val KEY_Y = "floating_y"
    const val KEY_TWO_CLOCKS_SHOWN = "floating_two_clocks_shown"
    const val KEY_USAGE_PROMPT_SHOWN = "floating_usage_prompt_shown"
    const val KEY_SMOOTH_SWEEP = "floating_smooth_sweep"   // on by default
    const val KEY_SIZE_DP = "floating_size_dp"
    const val KEY_LOCKED = "floating_locked"
    /**
     * These actions are put on intents to FloatingDialService so it can tell a stop or resize
     * request apart from a plain start.
     */
    const val ACTION_STOP = "com.app.dialclock.FLOATING_STOP"
    const val ACTION_RESIZE = "com.app.dialclock.FLOATING_RESIZE"

    /**
     * Defaults to false, so the dial is unlocked until setLocked writes the key.
     */
    fun isLocked(ctx: Context): Boolean =
        DialPrefs.prefs(ctx).getBoolean(KEY_LOCKED, false)

    fun setLocked(ctx: Context, on: Boolean) {
        DialPrefs.prefs(ctx).edit().putBoolean(KEY_LOCKED, on).apply()
    }

    fun isSmoothSweep(ctx: Context): Boolean =
        DialPrefs.prefs(ctx).getBoolean(KEY_SMOOTH_SWEEP, true)

    fun setSmoothSweep(ctx: Context, on: Boolean) {
        DialPrefs.prefs(ctx).edit().putBoolean(KEY_SMOOTH_SWEEP, on).apply()
        // refresh returns early unless isReady holds, so the value is only stored when the dial
        // cannot run.
        refresh(ctx)   // apply to the running dial
    }

    /** The running service, if any. */
    @Volatile internal var activeService: FloatingDialService? = null

    /** Is PACKAGE_USAGE_STATS granted? */
    fun hasUsageAccess(ctx: Context): Boolean = try {
        // Any exception thrown here or below, including one from a missing AppOpsManager, is
        // caught and reported as no access.
        val ops = ctx.getSystemService(AppOpsManager::class.java)!!
        // From Q onward the unsafeCheckOpNoThrow variant is used, because checkOpNoThrow is
        // deprecated there.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.packageName)
        }
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give false.
        mode == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) { false }

    /** Is the overlay permission granted. */
    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /**
     * This is the stored user choice only; true does not mean a service is running.
     */
    fun isOn(ctx: Context): Boolean =
        DialPrefs.prefs(ctx).getBoolean(KEY_ON, false)

    /** Home detection works via Usage Access or the accessibility service. */
    fun isReady(ctx: Context): Boolean =
        isOn(ctx) && canDraw(ctx) && (hasUsageAccess(ctx) || isAccessibilityEnabled(ctx))

    /** True when our accessibility service is enabled in system settings. */
    fun isAccessibilityEnabled(ctx: Context): Boolean = try {
        // The setting is a colon-separated list of enabled components. A null value becomes empty,
        // which splits into one empty entry that matches nothing.
        val enabled = Settings.Secure.getString(ctx.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        enabled.split(':').any {
            // Matching is by substring, so an entry like
            // "com.app.dialclock/.ForegroundAccessibilityService" passes when it holds both the
            // package name and the class name.
            it.contains(ctx.packageName) && it.contains("ForegroundAccessibilityService")
        }
    } catch (e: Exception) { false }

    /** Quick status line for diagnostics. */
    fun debugStatus(ctx: Context): String {
        // A non-null activeService is what gets reported as running.
        val running = activeService != null
        // Shows a dash until the accessibility service has recorded an app.
        val last = ForegroundAccessibilityService.lastPkg ?: "—"
        return "Service: ${if (running) "running" else "not running"} · " +
            "Home detection: ${if (isAccessibilityEnabled(ctx)) "instant (accessibility)" else "usage access (slow on OriginOS)"} · " +
            "Foreground app: $last"
    }

    /**
     * Defaults to 180. Stored values are clamped on read, so 400 reads as 320.
     */
    fun sizeDp(ctx: Context): Int =
        DialPrefs.prefs(ctx).getInt(KEY_SIZE_DP, 180).coerceIn(90, 320)

    /** Store a new size and apply it to the running service, starting it if needed. */
    fun setSizeDp(ctx: Context, dp: Int) {
        // Clamped before it is stored, so a request for 50 is saved as 90.
        val clamped = dp.coerceIn(90, 320)
        DialPrefs.prefs(ctx).edit().putInt(KEY_SIZE_DP, clamped).apply()
        // When the dial is off, only the size is saved; the next start picks it up.
        if (isOn(ctx)) {
            val svc = activeService
            if (svc != null) {
                // A running service resizes in place without a new intent.
                svc.applySizeFromOutside()
            } else if (isReady(ctx)) {
                // With no running service but all permissions present, the service is started with
                // ACTION_RESIZE. Any failure is swallowed and the new size stays stored.
                try {
                    ctx.startService(
                        Intent(ctx, FloatingDialService::class.java).setAction(ACTION_RESIZE)
                    )
                } catch (_: Exception) { }
            }
        }
    }

    /** Refresh the running service's dial from current prefs. */
    fun refresh(ctx: Context) {
        // Skips the call when the dial is off or a permission is missing, even if a service
        // instance exists.
        if (!isReady(ctx)) return
        activeService?.refreshDial()
    }

    fun start(ctx: Context) {
        DialPrefs.prefs(ctx).edit().putBoolean(KEY_ON, true).apply()
        // This is the isReady test without the flag, which was just set. If a permission is
        // missing, nothing starts but the flag stays on.
        if (canDraw(ctx) && (hasUsageAccess(ctx) || isAccessibilityEnabled(ctx))) {
            val i = Intent(ctx, FloatingDialService::class.java)
            ctx.startForegroundService(i)
        }
    }

    fun stop(ctx: Context) {
        // The flag is cleared first, so isReady and refresh stop acting even if the stop request
        // below fails.
        DialPrefs.prefs(ctx).edit().putBoolean(KEY_ON, false).apply()
        try {
            // The stop is sent as an intent action so the service handles it itself. If
            // startService throws, stopService ends the service directly.
            ctx.startService(
                Intent(ctx, FloatingDialService::class.java).setAction(ACTION_STOP)
            )
        } catch (e: Exception) {
            // fallback: stop the service directly
            ctx.stopService(Intent(ctx, FloatingDialService::class.java))
        }
    }
}

/*
 * Reads the battery charge as a percentage. It tries the BatteryManager capacity property first
 * and falls back to the sticky battery-changed broadcast; any failure yields null.
 */
package com.app.dialclock

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** Battery snapshot. Null when it can't be read. */
object DialBattery {
    /** 0..100, or null if unavailable. Uses the system BatteryManager / sticky intent. */
    fun pct(ctx: Context): Int? {
        try {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val v = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            // Out-of-range values, including the -1 default when the service is missing, fall
            // through to the broadcast.
            if (v in 0..100) return v
        } catch (_: Exception) {}
        // Fallback: sticky battery-changed broadcast.
        try {
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level < 0 || scale <= 0) return null
            // Scales the level to a percent: for example, level 45 with scale 50 gives 90.
            return (level * 100 / scale).coerceIn(0, 100)
        } catch (_: Exception) {}
        return null
    }
}

/*
 * Keeps the clock's weather reading, chosen location and next-alarm text in one private
 * SharedPreferences file. Renderers call enrich, which reads only cached values and never touches
 * the network. refreshIfStale can be called on every tick: it starts at most one background fetch,
 * which writes temperature, code and fetch time back to the same file and then asks the widgets to
 * redraw. Changing the location wipes the cached reading and the retry stamp, so the next
 * refreshIfStale call fetches at once.
 */
package com.app.dialclock

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Location-aware clock data: weather, next-alarm label, and battery %.
 * Default location: Vadodara, Gujarat. User can switch to device GPS.
 * Weather comes from Open-Meteo (no API key), refreshed at most every 30 min.
 */
object DialWeather {

    /**
     * KEY_AT marks the last successful fetch, while KEY_TRY_AT marks the last attempt, whether it
     * succeeded or failed.
     */
    private const val PREFS = "dial_weather"
    private const val KEY_LAT = "lat"
    private const val KEY_LON = "lon"
    private const val KEY_TEMP = "temp_c"
    private const val KEY_CODE = "code"
    private const val KEY_AT = "fetched_at"
    private const val KEY_TRY_AT = "try_at"
    private const val KEY_DEVICE_LOC = "device_loc"

    // Vadodara city centre — default until user selects device location.
    private const val DEFAULT_LAT = 22.3072
    private const val DEFAULT_LON = 73.1812

    // Widgets tick every minute, but weather barely moves. Polite cache window.
    private const val STALE_MS = 30L * 60L * 1000L
    // Never show a reading older than this, even if refresh keeps failing (no network / API down).
    private const val MAX_CACHE_AGE_MS = 6L * 60L * 60L * 1000L
    // Failed/offline attempts are retried sooner than a successful refresh.
    private const val RETRY_MS = 5L * 60L * 1000L

    /**
     * Set by compareAndSet before the fetch thread starts and cleared in its finally block, so
     * only one fetch runs at a time in the process.
     */
    private val inFlight = AtomicBoolean(false)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Location ----

    fun location(ctx: Context): Pair<Double, Double> {
        val p = prefs(ctx)
        // A missing latitude key means no location was ever saved, so the unrounded Double
        // defaults are returned instead of Float-stored values.
        if (!p.contains(KEY_LAT)) return DEFAULT_LAT to DEFAULT_LON
        return p.getFloat(KEY_LAT, DEFAULT_LAT.toFloat()).toDouble() to
            p.getFloat(KEY_LON, DEFAULT_LON.toFloat()).toDouble()
    }

    fun isDeviceLocation(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DEVICE_LOC, false)

    fun locationLabel(ctx: Context): String =
        if (isDeviceLocation(ctx)) "Your location" else "Vadodara"

    fun setLocation(ctx: Context, lat: Double, lon: Double, device: Boolean) {
        // Coordinates are stored as Floats. Removing temperature, code and both timestamps makes
        // cachedLine return null and lets refreshIfStale pass both of its time gates right away.
        prefs(ctx).edit()
            .putFloat(KEY_LAT, lat.toFloat())
            .putFloat(KEY_LON, lon.toFloat())
            .putBoolean(KEY_DEVICE_LOC, device)
            .remove(KEY_TEMP).remove(KEY_CODE).remove(KEY_AT).remove(KEY_TRY_AT)
            .apply()
    }

    fun resetToVadodara(ctx: Context) {
        prefs(ctx).edit()
            .putFloat(KEY_LAT, DEFAULT_LAT.toFloat())
            .putFloat(KEY_LON, DEFAULT_LON.toFloat())
            .putBoolean(KEY_DEVICE_LOC, false)
            .remove(KEY_TEMP).remove(KEY_CODE).remove(KEY_AT).remove(KEY_TRY_AT)
            .apply()
    }

    /** WMO weather code -> short human label. */
    fun condition(code: Int): String = when (code) {
        0 -> "Clear"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55 -> "Drizzle"
        56, 57 -> "Freezing drizzle"
        61, 63, 65 -> "Rain"
        66, 67 -> "Freezing rain"
        71, 73, 75 -> "Snow"
        77 -> "Snow grains"
        80, 81, 82 -> "Rain showers"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"
        96, 99 -> "Storm + hail"
        else -> ""
    }

    /** Read-only line for the renderer; null if nothing fresh enough cached. */
    fun cachedLine(ctx: Context): String? {
        val p = prefs(ctx)
        if (!p.contains(KEY_TEMP)) return null
        val at = p.getLong(KEY_AT, 0L)
        // A reading is shown for up to six hours even when refreshes keep failing. After that, or
        // when no fetch time is stored, nothing is shown.
        if (at <= 0L || System.currentTimeMillis() - at > MAX_CACHE_AGE_MS) return null
        val temp = p.getFloat(KEY_TEMP, 0f)
        val cond = condition(p.getInt(KEY_CODE, 0))
        // Example: temp 27.6 with code 2 gives "28° Partly cloudy", while a code with no label
        // gives just "28°".
        return if (cond.isEmpty()) "${temp.roundToInt()}°" else "${temp.roundToInt()}° $cond"
    }

    /** Cached weather, next-alarm label, and device battery. */
    fun enrich(ctx: Context, settings: DialSettings): DialSettings {
        val deviceLoc = isDeviceLocation(ctx)
        // Coordinates are passed on only while the device location is in use; otherwise both are
        // null.
        val (lat, lon) = if (deviceLoc) location(ctx) else (null to null)
        return settings.copy(
            weatherLine = cachedLine(ctx),
            nextAlarmLabel = nextAlarmLabel(ctx, settings.hour24),
            batteryPct = DialBattery.pct(ctx),
            haloLat = lat,
            haloLon = lon
        )
    }

    /** Next scheduled alarm shown compact: "ALARM 7:30 AM" / "ALARM 7:30" (24h). Null if none. */
    private fun nextAlarmLabel(ctx: Context, hour24: Boolean): String? = try {
        // Any failure getting the service or reading the alarm yields null, so the label is simply
        // left off.
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val next = am.nextAlarmClock ?: return null
        val cal = Calendar.getInstance().apply { timeInMillis = next.triggerTime }
        val h = cal.get(Calendar.HOUR_OF_DAY)
        val m = cal.get(Calendar.MINUTE)
        if (hour24) String.format(Locale.US, "ALARM %d:%02d", h, m)
        else {
            // Example: 19:05 gives "ALARM 7:05 PM" and 00:30 gives "ALARM 12:30 AM"; in 24-hour
            // mode 00:30 gives "ALARM 0:30".
            val h12 = if (h % 12 == 0) 12 else h % 12
            String.format(Locale.US, "ALARM %d:%02d %s", h12, m, if (h < 12) "AM" else "PM")
        }
    } catch (_: Exception) { null }

    /**
     * Kick off a background fetch if the cache is stale. Safe to call every minute —
     * bails immediately when nothing needs doing, and never runs twice at once.
     */
    fun refreshIfStale(ctx: Context, force: Boolean = false) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val at = p.getLong(KEY_AT, 0L)
        // First gate: skip while a reading exists that was fetched less than 30 minutes ago.
        if (!force && now - at < STALE_MS && p.contains(KEY_TEMP)) return
        // Second gate: after any attempt, nothing is tried again for 5 minutes. Example: after a
        // success at 10:00, calls return until 10:30; a failed try at 10:31 then blocks calls
        // until 10:36. force skips both gates but not the in-flight check.
        if (!force && now - p.getLong(KEY_TRY_AT, 0L) < RETRY_MS) return
        if (!inFlight.compareAndSet(false, true)) return
        // Stored before the thread runs, so a failed attempt that never writes KEY_AT still starts
        // the retry window.
        p.edit().putLong(KEY_TRY_AT, now).apply()

        val appCtx = ctx.applicationContext
        Thread({
            var conn: HttpURLConnection? = null
            try {
                val (lat, lon) = location(appCtx)
                // Locale.US keeps a dot as the decimal separator whatever the device language;
                // coordinates are sent rounded to two decimals.
                val url =
                    "https://api.open-meteo.com/v1/forecast" +
                        "?latitude=%.2f&longitude=%.2f&current=temperature_2m,weather_code&timezone=auto"
                            .format(Locale.US, lat, lon)
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                }
                // Non-200 responses and bodies that fail to parse leave the old cache as it was.
                if (conn.responseCode != 200) return@Thread
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val (temp, code) = parse(body) ?: return@Thread
                prefs(appCtx).edit()
                    .putFloat(KEY_TEMP, temp)
                    .putInt(KEY_CODE, code)
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .apply()
                // Runs after the write so the redraw sees the new values; apply updates the
                // in-memory preferences at once even though the disk write is deferred.
                DialWidgetProvider.refreshAll(appCtx)
            } catch (_: Exception) {
                // Offline / API hiccup — keep the existing cache; try again later.
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
                inFlight.set(false)
            }
        }, "DialWeatherFetch").start()
    }

    /**
     * Returns null unless "current" holds both fields and the temperature is finite; any JSON or
     * type error also gives null.
     */
    private fun parse(body: String): Pair<Float, Int>? { return try {
        val current = JSONObject(body).optJSONObject("current") ?: return null
        if (!current.has("temperature_2m") || !current.has("weather_code")) return null
        val temp = current.getDouble("temperature_2m").toFloat()
        val code = current.getInt("weather_code")
        if (temp.isNaN() || temp.isInfinite()) return null
        temp to code
    } catch (_: Exception) { null } }
}

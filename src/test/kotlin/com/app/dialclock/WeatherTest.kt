/*
 * Job 7, the weather, alarm and battery line: DialWeather.refreshIfStale against the weather
 * stand-in (stubs/WeatherStandIn.java), which these tests run as a subprocess on 127.0.0.2:443
 * with a data file of their own, and DialWeather.enrich on the settings. The JVM reaches the
 * stand-in through the hosts file and trust store in surefire's argLine. Time passing is made by
 * moving the stored fetch and attempt stamps back.
 */
package com.app.dialclock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * All tests share one standIn process and one data file; setUp restores the table, clears the log
 * and starts the process only when it is not running, so a test that stops it or binds its own
 * server on that port leaves the next test to bring it back.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    companion object {
        // Milliseconds in a minute, used with age() to move the stored stamps back.
        private const val MIN = 60_000L
        // Going by the tests, each row reads as name, latitude, longitude, temperature and weather
        // code: the first row yields the request latitude=22.31&longitude=73.18 and the line "28°
        // Partly cloudy", which is 27.6 rounded plus the label for code 2.
        private val TABLE = listOf(
            "Vadodara,22.3072,73.1812,27.6,2",
            "Reykjavik,64.1466,-21.9426,-3.4,73",
            "Pole,90,0,-30.6,100",
        )
        // The process gets this path once, at start; rewriting the file with places() changes what
        // later fetches return without a restart.
        private val data: File = File.createTempFile("weather-places", ".csv").apply { deleteOnExit() }
        // The reader thread appends while tests read, hence the synchronized list; requests() also
        // locks it while filtering, because iterating such a list needs the caller to hold its
        // lock.
        private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private var standIn: Process? = null

        fun places(rows: List<String>) = data.writeText(rows.joinToString("\n"))

        /** Starts the stand-in from the project root and waits until its port answers. */
        fun startStandIn() {
            // If anything already answered on the port, the wait loop below would succeed at once
            // against the wrong server, so this fails first.
            check(runCatching { Socket("127.0.0.2", 443).close() }.isFailure) { "127.0.0.2:443 is taken" }
            // Runs the .java file with the running JVM's own launcher; the source path is
            // relative, so the working directory must be the project root, and merged error output
            // makes a failed start show up in the log.
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "stubs/WeatherStandIn.java", "--data", data.path).redirectErrorStream(true).start()
            standIn = p
            // Draining the output keeps the child from blocking on a full pipe and fills the log
            // that requests() reads; the thread is a daemon so it cannot hold the JVM open.
            Thread { p.inputStream.bufferedReader().forEachLine { log += it } }.apply { isDaemon = true }.start()
            val until = System.currentTimeMillis() + 60_000
            // Polls every 100 ms for up to 60 s, and gives up early if the process has exited,
            // with its output in the message.
            while (true) {
                try { Socket("127.0.0.2", 443).close(); return } catch (_: IOException) {
                    check(p.isAlive && System.currentTimeMillis() < until) { "stand-in did not start: $log" }
                    Thread.sleep(100)
                }
            }
        }

        // waitFor makes sure the process is gone and the port free before a restart or before a
        // test binds its own server there.
        fun stopStandIn() { standIn?.run { destroy(); waitFor() }; standIn = null }

        @JvmStatic @AfterClass fun stopAll() = stopStandIn()
    }

    /**
     * Tests overwrite the data file, so the table is written back first; clearing the log makes
     * request counts start at zero for each test.
     */
    @Before fun setUp() {
        places(TABLE)
        log.clear()
        if (standIn?.isAlive != true) startStandIn()
    }

    /** Calls refreshIfStale and waits for the fetch it may have started. */
    private fun refresh(force: Boolean = false) {
        DialWeather.refreshIfStale(ctx, force)
        // If refreshIfStale started no fetch thread, awaitFetch finds none and returns at once.
        awaitFetch()
    }

    /**
     * Finds fetch threads by their name and waits up to 20 s for each; threads that have finished
     * are no longer listed.
     */
    private fun awaitFetch() =
        Thread.getAllStackTraces().keys.filter { it.name == "DialWeatherFetch" }.forEach { it.join(20_000) }

    /** The stand-in's request log once it holds [n] lines (a little grace for more). */
    private fun requests(n: Int): List<String> {
        val until = System.currentTimeMillis() + 5_000
        fun gets() = synchronized(log) { log.filter { it.startsWith("GET ") } }
        // Waits up to 5 s for n GET lines, then 100 ms more so that a surplus request also lands
        // and makes the tests' size checks fail.
        while (gets().size < n && System.currentTimeMillis() < until) Thread.sleep(20)
        Thread.sleep(100)
        return gets()
    }

    private fun enrich(s: DialSettings = DialSettings()) = DialWeather.enrich(ctx, s)
    private fun line() = enrich().weatherLine

    /** Moves the last fetch and the last attempt [ms] into the past. */
    private fun age(ms: Long) {
        // Only stamps that exist are shifted, so age() never creates one; age(29 * MIN) makes a
        // fetch just made look 29 minutes old.
        val p = ctx.getSharedPreferences("dial_weather", Context.MODE_PRIVATE)
        p.edit().apply {
            for (k in listOf("fetched_at", "try_at")) if (p.contains(k)) putLong(k, p.getLong(k, 0L) - ms)
        }.commit()
    }

    @Test fun fetchPutsWeatherLineOnSettings() {
        assertNull(line())
        refresh()
        assertEquals(listOf("GET /v1/forecast?latitude=22.31&longitude=73.18&current=temperature_2m,weather_code" +
            "&timezone=auto -> 200 Vadodara"), requests(1))
        assertEquals("28° Partly cloudy", enrich().weatherLine)
    }

    /**
     * Timeline: one fetch, then none while the reading is under 30 min old (at 0 and 29 min); at
     * 31 min a second fetch picks up the new row, 31.2 and code 0 giving "31° Clear".
     */
    @Test fun gatesStaleRetryAndMaxAge() {
        refresh()
        refresh()
        age(29 * MIN); refresh()
        assertEquals("fresh for 30 min", 1, requests(1).size)
        places(listOf("Vadodara,22.3072,73.1812,31.2,0"))
        age(2 * MIN); refresh()
        assertEquals(2, requests(2).size)
        assertEquals("31° Clear", line())

        // A failed fetch (stand-in down) keeps the reading and is retried only after 5 min.
        stopStandIn()
        // With the process down, the fetch at 31 min fails and the old line is still shown.
        age(31 * MIN); refresh()
        assertEquals("31° Clear", line())
        // startStandIn does not clear the log, so counts go on from 2; the immediate refresh and
        // the one 4 min after the failed attempt are both held back, and at 6 min the third
        // request goes out.
        startStandIn()
        refresh()
        age(4 * MIN); refresh()
        assertEquals(2, requests(2).size)
        age(2 * MIN); refresh()
        assertEquals(3, requests(3).size)

        // Older than 6 h: no line, even before any new fetch.
        age(6 * 60 * MIN + MIN)
        assertNull(line())
    }

    /**
     * force = true skips the staleness check, so each refresh fetches; a row without its code
     * field makes the process answer 500, an empty temperature gives a 200 whose body fails to
     * parse, and neither failure replaces the first reading.
     */
    @Test fun failedFetchesKeepReadingAndOneRunsAtATime() {
        refresh()
        places(listOf("Vadodara,22.3072,73.1812,27.6")) // broken data file -> 500
        refresh(force = true)
        places(listOf("Vadodara,22.3072,73.1812,,2")) // temperature null -> parse error
        refresh(force = true)
        // Takes the status, the three characters after "-> " in each log line.
        assertEquals(listOf("200", "500", "200"), requests(3).map { it.substringAfter("-> ").take(3) })
        assertEquals("28° Partly cloudy", line())

        // A server that holds its answer, then sends broken JSON: one fetch in flight, reading kept.
        stopStandIn()
        val hits = AtomicInteger()
        val release = CountDownLatch(1)
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            executor = Executors.newCachedThreadPool()
            // Each request is counted, held until release opens or 20 s pass, then answered with
            // JSON cut off right after the temperature key.
            createContext("/") { ex ->
                hits.incrementAndGet()
                release.await(20, TimeUnit.SECONDS)
                val b = "{\"current\":{\"temperature_2m\":".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // The finally opens the latch so held handler threads end, and stops the server so the
        // port is free for the next test's setUp.
        try {
            // Three forced refreshes in a row while the first is still held: only one request may
            // reach the server.
            repeat(3) { DialWeather.refreshIfStale(ctx, force = true) }
            val until = System.currentTimeMillis() + 10_000
            while (hits.get() == 0 && System.currentTimeMillis() < until) Thread.sleep(20)
            // After the first hit, 300 ms more gives a second request time to arrive if one was
            // started.
            Thread.sleep(300)
            assertEquals(1, hits.get())
            release.countDown()
            awaitFetch()
            assertEquals("28° Partly cloudy", line())
        } finally { release.countDown(); server.stop(0) }
    }

    @Test fun conditionLabels() {
        val labels = mapOf(0 to "Clear", 1 to "Mainly clear", 2 to "Partly cloudy", 3 to "Overcast", 45 to "Fog",
            48 to "Fog", 51 to "Drizzle", 55 to "Drizzle", 56 to "Freezing drizzle", 57 to "Freezing drizzle",
            61 to "Rain", 65 to "Rain", 66 to "Freezing rain", 67 to "Freezing rain", 71 to "Snow", 75 to "Snow",
            77 to "Snow grains", 80 to "Rain showers", 82 to "Rain showers", 85 to "Snow showers",
            86 to "Snow showers", 95 to "Thunderstorm", 96 to "Storm + hail", 99 to "Storm + hail",
            4 to "", 52 to "", 100 to "", -1 to "")
        // Codes without a label, such as 4, 52, 100 and -1, are expected to give an empty string.
        assertEquals(labels, labels.mapValues { DialWeather.condition(it.key) })
    }

    /**
     * device = true clears the cached line and exposes the coordinates as the halo position; the
     * request rounds them to 89.50 and 10.25, and the expected -31° matches the Pole row's -30.6
     * rounded, its code 100 having no label.
     */
    @Test fun locationChangeClearsCacheAndHaloCoordinatesOnlyForDevice() {
        refresh()
        assertEquals("28° Partly cloudy", line())
        assertNull(enrich().haloLat)
        DialWeather.setLocation(ctx, 89.5, 10.25, device = true)
        assertNull(line())
        assertEquals(89.5 to 10.25, enrich().let { it.haloLat to it.haloLon })
        refresh()
        assertEquals("-31°", line()) // a code without a label: the temperature alone
        assertEquals("latitude=89.50&longitude=10.25", requests(2)[1].substringAfter('?').substringBefore("&current"))

        // Resetting clears the line and the halo again, and the next refresh makes a third
        // request, with the first row's reading back.
        DialWeather.resetToVadodara(ctx)
        assertNull(line())
        assertEquals(null to null, enrich().let { it.haloLat to it.haloLon })
        refresh()
        assertEquals(3, requests(3).size)
        assertEquals("28° Partly cloudy", line())
    }

    @Test fun enrichAddsNextAlarmAndBattery() {
        assertNull(enrich().nextAlarmLabel)
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE)
        // Each alarm is set for tomorrow; 19:05 reads "7:05 PM" or "19:05", and 0:30 reads "12:30
        // AM" or "0:30", the 24-hour hour without a leading zero.
        for ((hm, labels) in listOf(19 to 5 to ("ALARM 7:05 PM" to "ALARM 19:05"), 0 to 30 to ("ALARM 12:30 AM" to "ALARM 0:30"))) {
            val at = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, hm.first); set(Calendar.MINUTE, hm.second)
            }
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at.timeInMillis, null), pi)
            assertEquals(labels, enrich(DialSettings(hour24 = false)).nextAlarmLabel to enrich(DialSettings(hour24 = true)).nextAlarmLabel)
        }

        assertNull(enrich().batteryPct)
        // Level 45 on scale 50 gives 45 * 100 / 50 = 90.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals(90, enrich().batteryPct)
        // Once the capacity property is set it wins over the sticky broadcast, which still says
        // 90.
        shadowOf(ctx.getSystemService(BatteryManager::class.java)!!).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73)
        assertEquals(73, enrich().batteryPct)
    }
}

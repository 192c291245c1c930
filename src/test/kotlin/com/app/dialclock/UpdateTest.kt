/*
 * Jobs 8 and 9 against the release stand-in (stubs/ReleaseStandIn.java), run as a subprocess with
 * a data folder of this test. APKs are built here (aapt, 400 KB padding for progress steps) and
 * signed by jarsigner with throwaway key a or b. Robolectric (SDK 35) cannot read APK signatures
 * (v1 needs StrictJarFile's native zip reader; v2/v3 are cut short by the v4 incfs attempt), so
 * getPackageArchiveInfo(GET_SIGNING_CERTIFICATES) is null for any APK: JarSignedArchives takes
 * that call's place, verifying the file's v1 signature with the JDK and returning its signer.
 */
package com.app.dialclock

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.app.dialclock.UpdateCheck.Release
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowToast

/**
 * Replaces getPackageArchiveInfo: it opens the APK with JAR verification on, then returns a
 * PackageInfo whose signatures hold the first certificate of each signer of AndroidManifest.xml.
 * flags are ignored and only signatures is filled. An unsigned manifest, a missing file or any
 * failed check returns null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class JarSignedArchives : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = try {
        JarFile(archiveFilePath, true).use { jar ->
            // Every entry is read: a changed byte anywhere throws SecurityException.
            jar.entries().toList().forEach { e -> jar.getInputStream(e).use { it.readBytes() } }
            // codeSigners is only set once an entry has been read to its end, which the loop above
            // has done. A manifest with no signers yields null.
            jar.getJarEntry("AndroidManifest.xml")?.codeSigners?.let { s ->
                PackageInfo().apply { signatures = s.map { Signature(it.signerCertPath.certificates[0].encoded) }.toTypedArray() }
            }
        }
    } catch (_: Exception) { null }
}

/**
 * Every PackageManager archive lookup in these tests goes through JarSignedArchives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JarSignedArchives::class])
class UpdateTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Dispatchers.Main runs on the main looper, so work launched here only moves while the looper
     * is idled.
     */
    private val main = CoroutineScope(Dispatchers.Main)
    /**
     * The prefix the expected download URLs start with.
     */
    private val gh = "https://github.com/example-dev/clock-widget/releases/download"

    /**
     * Shared by all tests in the class: one temp folder, one release server process kept alive
     * between tests, and its output log. stopAll stops the process and deletes the folder after
     * the last test.
     */
    companion object {
        private val tmp: File = Files.createTempDirectory("release-standin").toFile()
        /**
         * The release server's data folder for the repository; each release is one subfolder named
         * by its tag.
         */
        private val repo = File(tmp, "data/example-dev/clock-widget")
        /**
         * Synchronized because the reader thread appends while test threads read and clear it.
         */
        private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private var standIn: Process? = null

        /** Starts the stand-in from the project root, retrying while port 443 is held elsewhere. */
        fun startStandIn() {
            // Up to 60 attempts, one second apart after each process that exits before reporting
            // it is listening.
            repeat(60) {
                // Launches the single-file Java source with the same JDK the tests run on, with
                // output and errors merged.
                val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                    "stubs/ReleaseStandIn.java", "--data", File(tmp, "data").path).redirectErrorStream(true).start()
                val up = CountDownLatch(1)
                // The daemon thread copies every output line into log and opens the latch at the
                // first line containing "listening". Later lines keep flowing into log for hits().
                thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { log += it; if ("listening" in it) up.countDown() } }
                // Waits until the server reports it is listening or the process dies. A dead
                // process means the port was busy.
                while (p.isAlive && !up.await(100, TimeUnit.MILLISECONDS)) Unit
                if (p.isAlive) return run { standIn = p }
                Thread.sleep(1000)
            }
            // Reached only when all 60 attempts died; the log shows why.
            error("release stand-in did not start: $log")
        }

        /**
         * Waits for the process to exit, so its port is free before the next start.
         */
        fun stopStandIn() { standIn?.run { destroy(); waitFor() }; standIn = null }

        /**
         * Runs after the class's last test: stops the server and deletes the temp folder with its
         * keys and APKs.
         */
        @JvmStatic @AfterClass fun stopAll() { stopStandIn(); tmp.deleteRecursively() }

        /**
         * Runs a tool in tmp and reads all its output before waitFor, so a full pipe cannot block
         * it. A non-zero exit fails with that output.
         */
        private fun sh(vararg cmd: String) = ProcessBuilder(*cmd).directory(tmp).redirectErrorStream(true).start()
            .let { p -> val out = p.inputStream.reader().readText(); check(p.waitFor() == 0) { out } }

        /**
         * Generated once per run: two RSA key pairs, aliases a and b, in one PKCS12 store. Each
         * has its own certificate.
         */
        private val keys: File by lazy {
            File(tmp, "keys.p12").also { f ->
                for (a in listOf("a", "b")) sh("keytool", "-genkeypair", "-alias", a, "-keyalg", "RSA", "-dname", "CN=$a",
                    "-keystore", f.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
            }
        }

        /** The test APK signed with key [alias]. */
        fun signed(alias: String): File = File(tmp, "$alias.apk").also { apk ->
            if (apk.exists()) return apk
            // Returns early when this alias's APK was already built, so each key's APK is built at
            // most once per run.
            File(tmp, "pad").mkdirs()
            // Fixed seed, so the padding is the same every build. Random bytes hardly compress, so
            // the APK stays near 400 KB and the download reports several progress steps.
            File(tmp, "pad/pad.bin").writeBytes(Random(1).nextBytes(400_000))
            // Declares this app's package with versionCode 2 and versionName 1.1.0, which is newer
            // than the 1.0.0 installed in setUp.
            File(tmp, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="com.app.dialclock" android:versionCode="2" android:versionName="1.1.0" />""")
            // Needs aapt on the path and the framework resources at that fixed system path.
            sh("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-A", "pad", "-F", "s.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk")
            // jarsigner adds a v1 signature, the only kind JarSignedArchives checks.
            sh("jarsigner", "-keystore", keys.path, "-storepass", "changeit", "s.apk", alias)
            // Built under a shared name and then renamed, so a failed build leaves no file for the
            // exists check to take as finished.
            File(tmp, "s.apk").renameTo(apk)
        }

        /**
         * The same certificate bytes JarSignedArchives returns for an APK signed with alias, so
         * trust(alias) and that APK's signature compare equal.
         */
        fun cert(alias: String) = Signature(KeyStore.getInstance("PKCS12")
            .apply { keys.inputStream().use { load(it, "changeit".toCharArray()) } }.getCertificate(alias).encoded)
    }

    /** A state that keeps every value written to it. */
    private class Recorded<T>(initial: T) : MutableState<T> {
        /**
         * Records every value set, in order. The initial value is not included.
         */
        val seen = mutableListOf<T>()
        override var value: T = initial
            set(v) { field = v; seen += v }
        override fun component1() = value
        /**
         * The setter goes through value, so writes made through a destructured setter are recorded
         * too.
         */
        override fun component2(): (T) -> Unit = { value = it }
    }

    /**
     * Each test starts with an empty repository and an empty log. The server is restarted if an
     * earlier test stopped it. The installed versionName is set to 1.0.0, so any higher tag counts
     * as newer.
     */
    @Before fun setUp() {
        repo.deleteRecursively()
        repo.mkdirs()
        if (standIn?.isAlive != true) startStandIn()
        log.clear()
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "1.0.0"
    }

    /**
     * Writes one release folder: its created time (the given day of the month), its prerelease and
     * draft flags, notes.md, and one asset named after the tag without its leading v. Without apk,
     * the asset is a one-character file.
     */
    private fun release(tag: String, day: Int, pre: Boolean = false, draft: Boolean = false,
                        notes: String = "- $tag", apk: File? = null) {
        val d = File(repo, tag).apply { mkdirs() }
        File(d, "release.properties").writeText("created_at=2025-01-%02dT00:00:00Z\nprerelease=$pre\ndraft=$draft\n".format(day))
        File(d, "notes.md").writeText(notes)
        val asset = File(d, "dial-${tag.removePrefix("v")}.apk")
        if (apk != null) apk.copyTo(asset, true) else asset.writeText("-")
    }

    /** The stand-in's request lines, "GET url -> status". */
    private fun hits() = log.filter { it.startsWith("GET ") }

    /**
     * Alternates main-looper idling with 10 ms sleeps so that both posted tasks and background
     * threads move. After 30 s of wall time it fails with the server log.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out; stand-in log: $log" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs [block] on the main dispatcher, as the screen does, idling the looper until it ends. */
    private fun <T> onMain(block: suspend () -> T): T =
        main.async { block() }.also { job -> idleUntil { job.isCompleted } }.let { runBlocking { it.await() } }

    /**
     * Waits until checking is false again. This relies on the action setting checking to true
     * before it returns; otherwise the wait ends at once.
     */
    private fun checkNow(update: MutableState<Release?>) {
        val checking = mutableStateOf(false)
        CheckForUpdatesAction(main, checking, ctx, update)()
        idleUntil { !checking.value }
    }

    /**
     * Makes the installed app's signature the certificate of alias, and sets whether installs from
     * unknown sources are allowed.
     */
    private fun trust(alias: String, canInstall: Boolean = true) {
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(cert(alias))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(canInstall)
    }

    // ---- job 8: check, download and install ---------------------------------------------------

    @Test fun checkJob_newestStableOrWithBetaTheNewestPrerelease_draftsSkipped() {
        // Expected: v1.0.0 is not newer than the installed version; v1.1.0 is the stable pick; the
        // rc is skipped unless beta is on; the v1.3.0 draft is never picked.
        release("v1.0.0", 1)
        // Seven dash items after a heading and one star item. The expected release keeps only the
        // first six dash items and drops the heading.
        release("v1.1.0", 2, notes = "Highlights\n\n" + (1..7).joinToString("\n") { "- fix $it" } + "\n* fix 8")
        release("v1.2.0-rc.1", 3, pre = true)
        release("v1.3.0", 4, draft = true)
        val update = mutableStateOf<Release?>(null)
        checkNow(update)
        assertEquals(Release("v1.1.0", "1.1.0", (1..6).map { "fix $it" }, "$gh/v1.1.0/dial-1.1.0.apk"), update.value)
        DialPrefs.setSetting(ctx, DialPrefs.KEY_UPDATE_BETA, true)
        checkNow(update)
        assertEquals("1.2.0-rc.1", update.value?.version)
        // Exactly one request per check: the stable check asks for latest, and the beta check
        // lists up to 30 releases.
        assertEquals(listOf("latest", "releases?per_page=30"), hits().map { it.substringAfterLast('/').substringBefore(' ') })
    }

    @Test fun downloadJob_progressThroughRedirect_signatureChecked_installIntent_cacheReused() {
        // Trusts key a, the key the served APK is signed with, so the signature check passes.
        trust("a")
        release("v1.1.0", 2, apk = signed("a"))
        // Check already requests latest, which is why the host list below starts with the API
        // request.
        val rel = runBlocking { UpdateCheck.check(ctx) }!!
        val progress = Recorded<Int?>(null)
        val error = mutableStateOf(false)
        val update = mutableStateOf<Release?>(rel)
        onMain { downloadAndInstall(ctx, rel, progress, error, update) }
        // Every value but the last must be a non-null percentage.
        val pct = progress.seen.dropLast(1).map { it!! }
        // More than three steps, starting at zero or above and rising strictly, as the 400 KB body
        // arrives in parts.
        assertTrue("$pct", pct.size > 3 && pct.first() >= 0 && pct.zipWithNext().all { (x, y) -> x < y })
        // Even on success, the progress ends at 100 and then -1.
        assertEquals(listOf(100, -1), progress.seen.takeLast(2))
        // The check's API request, then the download URL answering with a redirect, then the file
        // host serving the APK.
        assertEquals(listOf("api.github.com -> 200", "github.com -> 302", "objects.githubusercontent.com -> 200"),
            hits().map { URI(it.split(' ')[1]).host + " -> " + it.substringAfterLast(' ') })
        assertArrayEquals(signed("a").readBytes(), File(ctx.cacheDir, "dial-update.apk").readBytes())
        // The cached APK's version is remembered in prefs.
        assertEquals("1.1.0", DialPrefs.prefs(ctx).getString("update_apk_version", null))
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The install intent hands the cached file over through the app's file provider, with read
        // permission granted.
        assertEquals("content://com.app.dialclock.fileprovider/updates/dial-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(!error.value && update.value == null)
        // The same version again: the file in cacheDir is handed over, nothing fetched.
        log.clear()
        // Same version as the cached file, so no request is made and the install intent is sent
        // again.
        onMain { downloadAndInstall(ctx, rel, progress, error, mutableStateOf(rel)) }
        assertEquals(listOf<String>(), hits())
        assertEquals(Intent.ACTION_VIEW, shadowOf(ctx).nextStartedActivity.action)
    }

    /**
     * Every failure leaves progress at -1, the error flag set and the offered release in place,
     * with no cached file and no remembered version. fetched tells whether any request reached the
     * server.
     */
    @Test fun downloadAndInstall_eachFailureSetsMinusOneAndError() {
        release("v1.1.0", 2, apk = signed("b"))
        val rel = Release("v1.1.0", "1.1.0", emptyList(), "$gh/v1.1.0/dial-1.1.0.apk")
        fun fails(fetched: Boolean) {
            log.clear()
            val progress = mutableStateOf<Int?>(null)
            val error = mutableStateOf(false)
            val update = mutableStateOf<Release?>(rel)
            onMain { downloadAndInstall(ctx, rel, progress, error, update) }
            assertTrue(progress.value == -1 && error.value && update.value == rel)
            assertEquals(fetched, hits().isNotEmpty())
            assertFalse(File(ctx.cacheDir, "dial-update.apk").exists())
            assertNull(DialPrefs.prefs(ctx).getString("update_apk_version", null))
        }
        trust("a", canInstall = false) // no permission: its settings page opens, nothing is fetched
        fails(fetched = false)
        // The unknown-sources settings page for this package was opened in the first failure.
        // Reading it here also takes it off the queue.
        val settings = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.app.dialclock",
            settings.action to settings.data.toString())
        trust("a") // served APK signed with key b: fetched, then deleted
        fails(fetched = true)
        File(repo, "v1.1.0/dial-1.1.0.apk").delete() // 404 at the download URL
        fails(fetched = true)
        // None of the three failures started an install activity.
        assertNull(shadowOf(ctx).nextStartedActivity)
    }

    // ---- job 9: background notification -----------------------------------------------------

    /** A fresh activity and its POST_NOTIFICATIONS launcher, as the screen registers it. */
    private fun launcher(): Pair<ComponentActivity, ManagedActivityResultLauncher<String, Boolean>> {
        // setContent runs the composition that registers the launcher, and the idle makes sure it
        // has run before launcher is read.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var launcher: ManagedActivityResultLauncher<String, Boolean>? = null
        activity.setContent { launcher = rememberLauncherForActivityResult(RequestPermission()) {} }
        shadowOf(Looper.getMainLooper()).idle()
        return activity to launcher!!
    }

    /** What the system does when the scheduled job is due. */
    private fun runJob() {
        // onStartJob returning true means the work continues in the background. The wait ends when
        // the service calls jobFinished. The parameters carry only job id 1.
        val service = Robolectric.buildService(UpdateNotifJob::class.java).create().get()
        assertTrue(service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)))
        idleUntil { Shadow.extract<ShadowJobService>(service).isJobFinished }
    }

    @Test fun notificationJob_postedOncePerNewVersionWhileOn_notWhenHiddenOrOff() {
        release("v1.0.0", 1)
        release("v1.1.0", 2, notes = "- Flip minute roll")
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        val (activity, perm) = launcher()
        val on = mutableStateOf(false)
        // With permission already granted, turning on stores the flag and schedules one periodic
        // job that is persisted.
        UpdateNotifListener(activity, perm, on)(true)
        assertTrue(on.value && DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_NOTIF, false))
        val scheduler = ctx.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.allPendingJobs.single()
        assertTrue(job.service.className == UpdateNotifJob::class.java.name && job.isPeriodic && job.isPersisted)
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Returns the posted titles, then cancels them all, so each run is judged on its own
        // notifications.
        fun posted() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
            .also { nm.cancelAll() }

        runJob()
        val n = shadowOf(nm).allNotifications.single()
        // Small icon, text taken from the notes' first item without its dash, and a tap that opens
        // MainActivity.
        assertEquals(listOf(R.drawable.ic_clock, "Flip minute roll", MainActivity::class.java.name), listOf(n.smallIcon.resId,
            n.extras.getString(Notification.EXTRA_TEXT), shadowOf(n.contentIntent).savedIntent.component?.className))
        assertEquals(listOf("Dial 1.1.0 is out"), posted())
        runJob()
        assertEquals(listOf<String>(), posted()) // same version: once
        release("v1.2.0", 3)
        // hideUpdate for 1.2.0 keeps that version from being posted.
        DialPrefs.hideUpdate(ctx, "1.2.0")
        runJob()
        assertEquals(listOf<String>(), posted()) // hidden by "Later"
        // With beta on, the newer prerelease is posted.
        DialPrefs.setSetting(ctx, DialPrefs.KEY_UPDATE_BETA, true)
        release("v1.3.0-beta.1", 4, pre = true)
        runJob()
        assertEquals(listOf("Dial 1.3.0-beta.1 is out"), posted())
        // Off: the job is cancelled, and a run already due checks and posts nothing.
        release("v1.4.0", 5)
        // Turning off cancels the job. A run that was already due then makes no request and posts
        // nothing.
        UpdateNotifListener(activity, perm, on)(false)
        assertTrue(!on.value && scheduler.allPendingJobs.isEmpty())
        log.clear()
        runJob()
        assertEquals(listOf<String>(), posted() + hits())
    }

    // ---- the screen's handlers --------------------------------------------------------------

    @Test fun checkHandler_oneAtATime_upToDateToldApartFromFailed() {
        // With checking already true, the action does nothing: no request and no toast.
        val found = Release("v9", "9", emptyList(), "$gh/v9/dial-9.apk")
        val update = mutableStateOf<Release?>(found)
        CheckForUpdatesAction(main, mutableStateOf(true), ctx, update)() // one is already running
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(hits().isEmpty() && ShadowToast.getTextOfLatestToast() == null)
        // Sets beta, then resets toasts and the offered release, then checks. Up to date shows its
        // toast and clears the offer; a failure shows its own toast and keeps the earlier offer.
        fun told(beta: Boolean, text: String, kept: Release?) {
            DialPrefs.setSetting(ctx, DialPrefs.KEY_UPDATE_BETA, beta)
            ShadowToast.reset()
            update.value = found
            checkNow(update)
            assertEquals(text to kept, ShadowToast.getTextOfLatestToast() to update.value)
        }
        val upToDate = "Dial is up to date"
        val failed = "Couldn't check for updates"
        release("v1.0.0", 1)
        told(beta = false, upToDate, kept = null)
        told(beta = true, upToDate, kept = null)
        File(repo, "v1.0.0").deleteRecursively()
        release("v1.1.0-rc.1", 2, pre = true)
        told(beta = false, upToDate, kept = null) // latest answers 404: no stable release yet
        File(repo, "v2.0.0").mkdirs() // a release folder the stand-in cannot read: 500
        told(beta = false, failed, kept = found)
        told(beta = true, failed, kept = found)
        repo.deleteRecursively() // unknown repository: the list's 404 is a failure
        told(beta = true, failed, kept = found)
        // With no server listening, the connection fails. setUp starts the server again for the
        // next test.
        stopStandIn()
        told(beta = false, failed, kept = found)
    }

    @Test fun notifSwitch_asksPermissionOnlyWhenEnablingWithoutIt() {
        // Returns whether the activity asked for POST_NOTIFICATIONS. Each call uses a fresh
        // activity, so no earlier request is seen. The setting is stored whether or not permission
        // is asked for.
        fun asked(granted: Boolean, enable: Boolean): Boolean {
            val (activity, perm) = launcher()
            if (granted) shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS) else shadowOf(ctx).denyPermissions(POST_NOTIFICATIONS)
            UpdateNotifListener(activity, perm, mutableStateOf(!enable))(enable)
            assertEquals(enable, DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_NOTIF, !enable))
            return shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList() == listOf(POST_NOTIFICATIONS)
        }
        assertTrue(asked(granted = false, enable = true))
        assertFalse(asked(granted = true, enable = true))
        assertFalse(asked(granted = false, enable = false))
    }

    // ---- UpdateCheck's rules ----------------------------------------------------------------

    @Test fun compareVersions_orders() {
        // The rules shown: build metadata after + is ignored; a release ranks above its own
        // prerelease; numeric prerelease parts compare as numbers (rc.2 below rc.10); a shorter
        // prerelease ranks lower; a numeric part ranks below a non-numeric one; missing core parts
        // count as 0 ("1.4" equals "1.4.0"), as do non-numeric ones ("1.x.2" equals "1.0.2");
        // cores compare numerically (1.10 above 1.9.9); an empty string is lowest.
        for ((a, b, want) in listOf(
            Triple("1.4.0.4-beta+abc1234", "1.4.0.4-beta", 0), Triple("1.4.0.5", "1.4.0.5-beta", 1),
            Triple("1.4.0.5-beta", "1.4.0.6", -1), Triple("1.0.0-rc.2", "1.0.0-rc.10", -1),
            Triple("1.0.0-beta", "1.0.0-beta.2", -1), Triple("1.0.0-beta.1", "1.0.0-beta.x", -1),
            Triple("1.0.0-alpha", "1.0.0-beta", -1), Triple("1.4", "1.4.0", 0), Triple("1.x.2", "1.0.2", 0),
            Triple("1.10.0", "1.9.9", 1), Triple("", "0.0.1", -1),
        )) {
            assertEquals("$a vs $b", want, Integer.signum(UpdateCheck.compareVersions(a, b)))
            // Swapping the arguments must flip the sign.
            assertEquals("$b vs $a", -want, Integer.signum(UpdateCheck.compareVersions(b, a)))
        }
    }

    /**
     * Reaches a private method of the UpdateCheck object by reflection. It is invoked with
     * UpdateCheck as receiver.
     */
    private fun hidden(name: String, vararg types: Class<*>) =
        UpdateCheck::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

    @Test fun releaseFromJson_keepsOnlyNewerWithAnAllowedApk() {
        val fromJson = hidden("releaseFromJson", JSONObject::class.java, String::class.java)
        // Builds a release JSON with tag, body and assets, judged against installed version 1.4.0.
        fun rel(tag: String, vararg assets: Pair<String, String>, body: String = "- x") = fromJson.invoke(UpdateCheck,
            JSONObject().put("tag_name", tag).put("body", body).put("assets", JSONArray(
                assets.map { JSONObject().put("name", it.first).put("browser_download_url", it.second) })), "1.4.0") as Release?
        val apk = "a.apk" to "$gh/v/a.apk"
        assertNull(rel("v1.4.0", apk)) // same as installed
        assertNull(rel("v1.4.0-rc.1", apk)) // older
        assertNull(rel("", apk))
        assertNull(rel("v1.5.0")) // no assets
        // A zip asset and an APK over plain http both fail, so no asset is allowed.
        assertNull(rel("v1.5.0", "a.zip" to "$gh/v/a.zip", "b.apk" to "http://github.com/b.apk"))
        // The tag is kept as given, while the version is trimmed and loses its leading V. The
        // first asset is skipped because of its host. b.APK is picked over c.apk, being the first
        // allowed match with the extension in any case. Blank note lines are dropped, the rest
        // trimmed, and no dash is needed.
        assertEquals(Release(" V1.5.0-rc.1 ", "1.5.0-rc.1", listOf("line one", "line two"), "$gh/v/b.APK"),
            rel(" V1.5.0-rc.1 ", "a.apk" to "https://example.org/a.apk", "b.APK" to "$gh/v/b.APK",
                "c.apk" to "$gh/v/c.apk", body = "line one\n\n  line two  "))
    }

    /** Redirects through download, against a server of this test reached as github.com on a spare port. */
    @Test fun isTrustedApkUrl_httpsOnGithubHostsOnly_redirectsFiveAtMostEachHopChecked() {
        // Only https (scheme in any case) to exactly the three listed GitHub hosts (host in any
        // case) passes. http, look-alike or prefixed hosts, the bare content domain, a host only
        // in the path, other schemes, unparsable text and an empty string all fail.
        val trusted = hidden("isTrustedApkUrl", String::class.java)
        for (u in listOf("https://github.com/o/r/a.apk", "HTTPS://objects.githubusercontent.com/a", "https://API.GitHub.com/a"))
            assertTrue(u, trusted.invoke(UpdateCheck, u) as Boolean)
        for (u in listOf("http://github.com/a.apk", "https://notgithub.com/a.apk", "https://github.com.example.org/a",
                "https://githubusercontent.com/a", "https://example.org/github.com/a.apk", "ftp://github.com/a", "not a url", ""))
            assertFalse(u, trusted.invoke(UpdateCheck, u) as Boolean)
        trust("a")
        val served = Collections.synchronizedList(mutableListOf<String>())
        val pw = "changeit".toCharArray()
        // Loads the server's TLS key from target/tls. The client connects to github.com on the
        // chosen port, so that name must reach this loopback server and its certificate must be
        // accepted.
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        // Port 0 lets the system pick a free port.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.also { served += it }
            // /hop/N: each hop redirects with a relative Location to /hop/N-1, and /hop/0 serves
            // the APK.
            val hop = path.removePrefix("/hop/").toIntOrNull()
            val to = when { // /hop/N redirects (relative) to /hop/N-1; /hop/0 serves the APK
                hop != null && hop > 0 -> "/hop/${hop - 1}"
                path == "/away" -> "https://localhost:${ex.localAddress.port}/hop/0" // resolves, certificate fits
                path == "/cleartext" -> "http://github.com:${ex.localAddress.port}/hop/0"
                else -> null
            }
            // A 302 with length -1 sends no body. The APK is served with its exact length so the
            // download can report progress.
            if (to != null) ex.responseHeaders.set("Location", to).also { ex.sendResponseHeaders(302, -1) }
            else signed("a").readBytes().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try {
            // Clears the record of served paths, then downloads on the main dispatcher with a
            // progress callback that ignores its values.
            fun download(path: String) = served.run { clear() }.let {
                onMain { UpdateCheck.download(ctx, "https://github.com:${server.address.port}$path") {} }
            }
            // Five redirects are followed: all six paths are served and the APK arrives.
            assertNotNull(download("/hop/5"))
            assertEquals((5 downTo 0).map { "/hop/$it" }, served)
            // A sixth redirect is not followed, so /hop/0 is never requested and the result is
            // null.
            assertNull(download("/hop/6"))
            assertEquals((6 downTo 1).map { "/hop/$it" }, served)
            // Redirects to localhost (not a GitHub host) and to plain http are refused before any
            // request, so only the first path is served.
            for (p in listOf("/away", "/cleartext")) {
                assertNull(download(p))
                assertEquals(listOf(p), served)
            }
        } finally {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0)
        }
    }
}

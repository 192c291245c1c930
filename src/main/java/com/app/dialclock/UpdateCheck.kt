/*
 * Checks GitHub Releases for a version newer than the installed one, then downloads its APK into
 * the cache directory, verifies it and starts the system installer. checkResult picks either the
 * latest-release endpoint or the full release list. Both paths pass each release object through
 * releaseFromJson, which keeps only newer releases that carry an allowlisted .apk asset. download
 * streams that asset through openFollowed into a temp file, renames it to the final name, and
 * deletes it unless its signing certificates equal the installed app's. The caller then passes the
 * returned File to install, and cleanupCache clears the same two fixed cache paths between
 * sessions.
 */
package com.app.dialclock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// In-app updater. Polls GitHub Releases; on a newer tag the signed APK can be
// downloaded and handed to the system installer.
object UpdateCheck {
      /**
       * This endpoint returns only the newest published non-draft, non-prerelease release, or 404
       * when there is none.
       */
      private const val LATEST_URL =
          "https://api.github.com/repos/example-dev/clock-widget/releases/latest"
  // Full release list, for beta testers.
  private const val RELEASES_URL =
      "https://api.github.com/repos/example-dev/clock-widget/releases?per_page=30"

    /**
     * Both names sit in cacheDir and are shared by download and cleanupCache, so a new download
     * replaces the previous one.
     */
    private const val APK_FILENAME = "dial-update.apk"
    private const val APK_TMP_FILENAME = "dial-update.apk.tmp"

    /**
     * version is the tag with whitespace and a leading v or V removed, so tag v1.4.0 gives 1.4.0.
     * notes holds at most six entries, and apkUrl has already passed isTrustedApkUrl.
     */
    data class Release(
          val tag: String,
          val version: String,
          val notes: List<String>,
          val apkUrl: String,
    )

    /** Outcome of a check. Failed isn't the same as UpToDate; callers can show a distinction. */
    sealed class CheckResult {
          data class Available(val release: Release) : CheckResult()
          /**
           * Also returned when the list holds nothing newer than the installed version.
           */
          object UpToDate : CheckResult()
          /**
           * Covers any non-200 status, network error or malformed JSON.
           */
          object Failed : CheckResult()
    }

    /** Remove any stale APK from a previous cancelled / failed session. */
    fun cleanupCache(ctx: Context) {
          // File.delete returns false for a missing file, so calling this with nothing cached
          // simply does nothing.
          try {
                  File(ctx.cacheDir, APK_FILENAME).delete()
                  File(ctx.cacheDir, APK_TMP_FILENAME).delete()
          } catch (_: Exception) {}
    }

    /**
     * UpToDate and Failed both collapse to null here; use checkResult when the difference matters.
     */
    suspend fun check(ctx: Context, beta: Boolean = false): Release? =
          (checkResult(ctx, beta) as? CheckResult.Available)?.release

    suspend fun checkResult(ctx: Context, beta: Boolean = false): CheckResult =
          withContext(Dispatchers.IO) {
                  // A missing package or a null versionName gives an empty string, whose single
                  // empty segment compares as 0. Any tag with a nonzero part then counts as newer.
                  val current = installedVersion(ctx)
                  if (beta) checkFromList(current) else checkLatest(current)
          }

    /**
   * Check the full list of releases, skipping drafts.
   * Returns the highest version newer than [current], pre-releases included.
   */
    private fun checkFromList(current: String): CheckResult {
          var conn: HttpURLConnection? = null
          return try {
                  // Eight-second timeouts bound how long a stalled check holds an IO thread, and
                  // only one page of up to 30 releases is read.
                  conn = (URL(RELEASES_URL).openConnection() as HttpURLConnection).apply {
                          connectTimeout = 8000
                          readTimeout = 8000
                          setRequestProperty("Accept", "application/vnd.github+json")
                          setRequestProperty("User-Agent", "Dial-App")
                  }
                  // Unlike checkLatest, a 404 here counts as Failed.
                  if (conn.responseCode != 200) return CheckResult.Failed
                  val body = conn.inputStream.bufferedReader().use { it.readText() }
                  val arr = JSONArray(body)
                  var best: Release? = null
                  for (i in 0 until arr.length()) {
                          val obj = arr.getJSONObject(i)
                          // Only the draft flag is read, so prereleases stay in the candidate set.
                          if (obj.optBoolean("draft", false)) continue
                          val rel = releaseFromJson(obj, current)
                          // Keeps the maximum by compareVersions, so list order doesn't matter,
                          // and on a tie the earlier entry stays. Example: with current 1.4.0 and
                          // tags v1.4.1-rc.2, v1.4.1 and v1.4.0, the result is 1.4.1. The stable
                          // release outranks rc at the same base, and 1.4.0 was already filtered
                          // out.
                          if (rel != null &&
                                  (best == null || compareVersions(rel.version, best.version) > 0)
                          ) {
                                  best = rel
                          }
                  }
                  if (best != null) CheckResult.Available(best) else CheckResult.UpToDate
          } catch (e: Exception) {
                  CheckResult.Failed
          } finally {
                  // Runs on every exit, including the early Failed return, and swallows its own
                  // errors so the result is kept.
                  try { conn?.disconnect() } catch (_: Exception) {}
          }
    }

    /**
     * Uses the same headers and timeouts as checkFromList, but reads a single release object
     * instead of an array.
     */
    private fun checkLatest(current: String): CheckResult {
          var conn: HttpURLConnection? = null
          return try {
                  conn = (URL(LATEST_URL).openConnection() as HttpURLConnection).apply {
                          connectTimeout = 8000
                          readTimeout = 8000
                          setRequestProperty("Accept", "application/vnd.github+json")
                          setRequestProperty("User-Agent", "Dial-App")
                  }
                  if (conn.responseCode == 404) return CheckResult.UpToDate // no releases yet
                  if (conn.responseCode != 200) return CheckResult.Failed
                  val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                  val rel = releaseFromJson(json, current)
                  if (rel != null) CheckResult.Available(rel) else CheckResult.UpToDate
          } catch (e: Exception) {
                  CheckResult.Failed
          } finally {
                  try { conn?.disconnect() } catch (_: Exception) {}
          }
    }

    /** Parse a GitHub release object into a Release if it's newer than [current], else null. */
    private fun releaseFromJson(json: JSONObject, current: String): Release? {
          val tag = json.optString("tag_name", "")
          // Example: tag " V2.0.1 " trims to V2.0.1, loses the V and becomes 2.0.1.
          val latest = tag.trim().removePrefix("v").removePrefix("V").trim()
          // An empty tag, or one equal to or older than current, is rejected before any assets are
          // scanned.
          if (latest.isEmpty() || compareVersions(latest, current) <= 0) return null
          val assets = json.optJSONArray("assets") ?: return null
          var apkUrl: String? = null
          for (i in 0 until assets.length()) {
                  val a = assets.getJSONObject(i)
                  // The first asset named .apk (in any case) whose URL passes the allowlist wins.
                  // An .apk on another host is skipped in favour of a later one.
                  if (a.optString("name", "").endsWith(".apk", ignoreCase = true)) {
                          val u = a.optString("browser_download_url", "")
                          if (isTrustedApkUrl(u)) { apkUrl = u; break }
                  }
          }
          // A release with no assets array or no acceptable APK is reported as not available, so a
          // Release always has a download URL.
          if (apkUrl.isNullOrEmpty()) return null
          return Release(tag, latest, parseNotes(json.optString("body", "")), apkUrl)
    }

    /**
   * Download the APK while the caller shows progress. onProgress gets 0..100 and
   * only fires when the percentage actually changes, avoiding a main-thread
   * dispatch on every network read. Reports nothing when Content-Length is absent.
   *
   * Streams to a temp file then renames it to APK_FILENAME so a crash or
   * cancel mid-download never leaves a partial file behind under the final name.
   *
   * Checks the coroutine is still active during the read loop so a cancelled
   * download stops immediately instead of finishing in the background.
   */
    suspend fun download(ctx: Context, url: String, onProgress: (Int) -> Unit): File? =
          withContext(Dispatchers.IO) {
                  // The check is repeated here because url comes from the caller, not necessarily
                  // from releaseFromJson.
                  if (!isTrustedApkUrl(url)) return@withContext null
                  var conn: HttpURLConnection? = null
                  val tmpOut = File(ctx.cacheDir, APK_TMP_FILENAME)
                  val out = File(ctx.cacheDir, APK_FILENAME)
                  try {
                          tmpOut.delete() // discard stale partial from a previous cancelled attempt
                          // Null means a non-200 final status, a rejected redirect hop or too many
                          // redirects; out is left untouched.
                          conn = openFollowed(URL(url), 5) ?: return@withContext null
                          // contentLengthLong is -1 without the header, so the total > 0 guard
                          // below skips progress reporting entirely.
                          val total = conn.contentLengthLong
                          var read = 0L
                          var lastPct = -1
                          conn.inputStream.use { input ->
                                  tmpOut.outputStream().use { output ->
                                          val buf = ByteArray(32768)
                                          var n: Int
                                          while (input.read(buf).also { n = it } != -1) {
                                                  // Throws CancellationException after cancellation,
                                                  // which the first catch turns into deleting the temp
                                                  // file and rethrowing.
                                                  ensureActive()
                                                  output.write(buf, 0, n)
                                                  read += n
                                                  if (total > 0) {
                                                          // Example: 1,500,000 of 4,000,000 bytes gives
                                                          // 150,000,000 / 4,000,000 = 37. The Long product
                                                          // avoids Int overflow, and coerceIn caps the value
                                                          // at 100 if more bytes arrive than announced.
                                                          val pct = (read * 100 / total).toInt().coerceIn(0, 100)
                                                          if (pct != lastPct) {
                                                                  lastPct = pct
                                                                  // There are at most 101 distinct values, so at most
                                                                  // 101 main-thread dispatches. The read loop suspends
                                                                  // until onProgress returns.
                                                                  withContext(Dispatchers.Main) { onProgress(pct) }
                                                          }
                                                  }
                                          }
                                  }
                          }
                          // Deleted first because File.renameTo's behaviour with an existing
                          // target is platform dependent.
                          if (out.exists()) out.delete()
                          if (!tmpOut.renameTo(out)) {
                                  // If the rename fails, fall back to copy + delete.
                                  tmpOut.copyTo(out, overwrite = true)
                                  tmpOut.delete()
                          }
                          // SECURITY: reject anything not signed with the installed app's certificates.
                          if (!signatureMatches(ctx, out)) {
                                  // Removing the file means no unverified APK remains under the
                                  // final name, so the caller only ever receives a verified File.
                                  out.delete()
                                  return@withContext null
                          }
                          out
                  } catch (e: kotlinx.coroutines.CancellationException) {
                          tmpOut.delete()
                          throw e
              } catch (e: Exception) {
                      tmpOut.delete()
                      null
          } finally {
                  try { conn?.disconnect() } catch (_: Exception) {}
          }
    }

    /** Hand the APK to the system installer. If unknown-sources permission isn't granted yet, open that settings page. */
    fun install(ctx: Context, apk: File): Boolean {
          // Returns true only once the installer activity has started. False means the file is
          // missing, permission is pending or the launch threw.
          if (!apk.exists()) return false
          // Without the install permission, the user is sent to this app's unknown-sources page
          // and false is returned. install must be called again after the grant.
          if (!ctx.packageManager.canRequestPackageInstalls()) {
                  try {
                          ctx.startActivity(
                                  Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                          )
                  } catch (_: ActivityNotFoundException) {}
                  return false
          }
          return try {
                  // The authority must match a FileProvider configured to cover cacheDir,
                  // otherwise getUriForFile throws and this returns false.
                  val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
                  val i = Intent(Intent.ACTION_VIEW).apply {
                          setDataAndType(uri, "application/vnd.android.package-archive")
                          // The read grant lets the installer open the content URI, and NEW_TASK
                          // is required when ctx is not an Activity.
                          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                  }
                  ctx.startActivity(i)
                  true
          } catch (_: Exception) { false }
    }

    /**
   * Open a connection, following up to [maxRedirects] redirects. For each
   * redirect, validate that the Location header still passes isTrustedApkUrl
   * (https on github.com, *.github.com or *.githubusercontent.com) before
   * following it. Redirects outside that allowlist are rejected.
   */
    private fun openFollowed(start: URL, maxRedirects: Int): HttpURLConnection? {
          var currentUrl = start
          var redirects = 0
          while (true) {
                // Each hop opens a fresh connection with automatic redirects off, so the Location
                // header is inspected before the new host is contacted.
                val conn = (currentUrl.openConnection() as HttpURLConnection).apply {
                      connectTimeout = 15000
                      readTimeout = 30000
                      setRequestProperty("User-Agent", "Dial-App")
                      instanceFollowRedirects = false // follow manually so we can validate each hop
                }
                val code = conn.responseCode
                // Any non-3xx status ends the loop. A 200 returns the open connection, which the
                // caller then owns and disconnects; anything else is closed and rejected.
                if (code !in 300..399) {
                      if (code != 200) {
                            conn.disconnect()
                            return null
                      }
                      return conn
                }
                val location = conn.getHeaderField("Location")?.trim().orEmpty()
                conn.disconnect()
                // Post-increment with maxRedirects 5 lets five redirects through and returns null
                // on the sixth redirect response.
                if (redirects++ >= maxRedirects) return null
                if (location.isEmpty()) return null
                val nextUrl = try {
                    URL(currentUrl, location) // resolve relative redirects
                } catch (_: Exception) {
                    return null
                }
                // A relative Location resolves against the current, already allowlisted host. A
                // switch to http or another host is rejected here.
                if (!isTrustedApkUrl(nextUrl.toString())) return null
                currentUrl = nextUrl
            }
    }

    /**
   * SECURITY: verify a downloaded APK's signing certificate(s) match the
   * INSTALLED app. Uses getPackageInfo on the real package and
   * getPackageArchiveInfo on the file, then compares the two certificate sets.
   */
    private fun signatureMatches(ctx: Context, apk: File): Boolean {
          return try {
                  val pm = ctx.packageManager
                  // On API 28 and later, the signing-certificate flag fills signingInfo; older
                  // releases use the signatures array.
                  val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                  else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                  val installed = pm.getPackageInfo(ctx.packageName, flag)
                  // A file that can't be parsed as an APK yields null and counts as a mismatch.
                  val downloaded = pm.getPackageArchiveInfo(apk.absolutePath, flag) ?: return false
                  val a = certHexes(installed)
                  val b = certHexes(downloaded)
                  // The sets must be equal, not merely overlapping, and an empty installed set
                  // always fails.
                  a.isNotEmpty() && a == b
          } catch (_: Exception) {
                  false
          }
    }

    private fun certHexes(info: PackageInfo): Set<String> {
          val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  // If signingInfo is null, the legacy signatures field is used instead.
                  info.signingInfo?.apkContentsSigners ?: info.signatures
          } else {
                  @Suppress("DEPRECATION") info.signatures
          }
          // Sets ignore signer order; toCharsString encodes each certificate as hex so the sets
          // compare by content.
          return sigs.orEmpty().map { it.toCharsString() }.toSet() // one entry per signer
    }

    /**
   * TRANSPORT ALLOWLIST: only https URLs on github.com, *.github.com or
   * *.githubusercontent.com are accepted. This rejects cleartext or
   * other-host URLs. It does NOT prove the artifact is authentic; the
   * signature check after download covers that.
   */
    private fun isTrustedApkUrl(url: String): Boolean {
          return try {
                  val u = java.net.URL(url)
                  // The scheme is compared case-insensitively, and an unparseable string throws
                  // and yields false.
                  if (!u.protocol.equals("https", ignoreCase = true)) return false
                  val host = u.host
                  // The leading dot in each suffix means notgithub.com fails while api.github.com
                  // passes.
                  host.equals("github.com", ignoreCase = true) ||
                          host.endsWith(".github.com", ignoreCase = true) ||
                          host.endsWith(".githubusercontent.com", ignoreCase = true)
          } catch (_: Exception) { false }
    }

    private fun installedVersion(ctx: Context): String = try {
          ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
   * Compare semver-like strings. Stable releases outrank pre-releases.
   * Build metadata (everything after +) is stripped before comparison.
   * 1.4.0.4-beta+abc1234 vs 1.4.0.4-beta: equal.
   * 1.4.0.5 vs 1.4.0.5-beta: stable wins.
   * 1.4.0.5-beta vs 1.4.0.6: base version wins first.
   * rc.2 vs rc.10: numeric pre-release segments compared as integers.
   */
    fun compareVersions(a: String, b: String): Int {
          // Strip build metadata (everything after +) first.
          val noBuild1 = a.substringBefore("+")
          val noBuild2 = b.substringBefore("+")
          // Only the first hyphen separates base from pre-release, so 1.4.0-rc-1 has pre-release
          // rc-1.
          val b1 = noBuild1.substringBefore("-") // stable part: "1.4.0.4"
          val b2 = noBuild2.substringBefore("-")
          val pre1 = noBuild1.substringAfter("-", "").ifEmpty { null } // "beta" or null
          val pre2 = noBuild2.substringAfter("-", "").ifEmpty { null }
          // Non-numeric base segments become 0, so 1.x.2 compares like 1.0.2.
          val xs = b1.split(".").map { it.toIntOrNull() ?: 0 }
          val ys = b2.split(".").map { it.toIntOrNull() ?: 0 }
          val n = maxOf(xs.size, ys.size)
          for (i in 0 until n) {
                  val x = xs.getOrNull(i) ?: 0
                  val y = ys.getOrNull(i) ?: 0
                  if (x != y) return x.compareTo(y)
          }
          // Base version identical: stable outranks pre-release.
          return when {
                  pre1 == null && pre2 == null -> 0
                  pre1 == null -> 1 // stable outranks pre-release
                  pre2 == null -> -1
                  else -> {
                          val p1 = pre1.split(".")
                          val p2 = pre2.split(".")
                          val pn = maxOf(p1.size, p2.size)
                          for (i in 0 until pn) {
                                  // If every shared segment matches, the shorter pre-release sorts
                                  // lower: beta vs beta.2 returns -1 at i = 1.
                                  val x = p1.getOrNull(i) ?: return -1
                                  val y = p2.getOrNull(i) ?: return +1
                                  if (x != y) {
                                          // Compare numeric segments as integers so rc.2 < rc.10;
                                          // a numeric segment sorts before a non-numeric one.
                                          val ix = x.toIntOrNull()
                                          val iy = y.toIntOrNull()
                                          // A numeric segment sorts below a non-numeric one, and
                                          // two non-numeric segments compare lexically and
                                          // case-sensitively, so alpha < beta.
                                          return when {
                                                  ix != null && iy != null -> ix.compareTo(iy)
                                                  ix != null -> -1
                                                  iy != null -> 1
                                                  else -> x.compareTo(y)
                                          }
                                  }
                          }
                          // Reached only when both lists have the same length and identical
                          // segments.
                          0
                  }
          }
    }

    /**
     * Prefers Markdown list items. If any line starts with "- " or "* ", only those items are
     * kept, with the marker removed; otherwise every non-blank trimmed line is kept, and at most
     * six either way. Example: "Fixes\n- a\n- b" gives [a, b].
     */
    private fun parseNotes(body: String): List<String> {
          val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
          val bullets = lines.filter { it.startsWith("- ") || it.startsWith("* ") }.map { it.drop(2).trim() }
          return (if (bullets.isNotEmpty()) bullets else lines).take(6)
    }
}

/*
 * Fetches or reuses a cached release APK and then opens the installer, reporting progress and
 * failure through the caller's Compose states. The install-permission check comes first, so
 * nothing is downloaded without it. Every failure path sets progress to -1 together with the error
 * flag.
 */
package com.app.dialclock

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Downloads the release APK (reporting progress), hands it to the package
 * installer, and clears the pending update only if the installer could be
 * opened; otherwise an error is flagged.
 *
 * The downloaded file is kept in cacheDir and its release version is stored
 * in the prefs, so an earlier download of the same release is reused.
 */
internal suspend fun downloadAndInstall(
    ctx: Context,
    release: UpdateCheck.Release,
    updateProgress: MutableState<Int?>,
    updateError: MutableState<Boolean>,
    update: MutableState<UpdateCheck.Release?>,
) {
    // Without permission to install unknown apps the installer can't be
    // used; flag an error and open the settings screen for this package.
    if (!ctx.packageManager.canRequestPackageInstalls()) {
        // Progress is set to -1, the indeterminate state, alongside the error flag, matching the
        // other failure paths below.
        updateProgress.value = -1
        updateError.value = true
        ctx.safeStartActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            ),
            "Can't open install settings",
        )
        return
    }

    val cacheFile = File(ctx.cacheDir, "dial-update.apk")
    val cachedVersion = DialPrefs.prefs(ctx)
        .getString("update_apk_version", null)

    // Skip re-downloading if this exact release was already fetched,
    // verified by the stored version.
    val apk = if (
        cacheFile.exists() &&
        cacheFile.length() > 0 &&
        cachedVersion == release.version
    ) {
        cacheFile
    } else {
        val downloaded = UpdateCheck.download(ctx, release.apkUrl) { percent ->
            updateProgress.value = percent
        }
        // The version is recorded only after a non-null download, so a failed fetch leaves the
        // previously stored version in the prefs.
        if (downloaded != null) {
            DialPrefs.prefs(ctx).edit()
                .putString("update_apk_version", release.version)
                .apply()
        }
        downloaded
    }

    if (apk != null) {
        // Switch the progress bar to indeterminate while the installer opens.
        updateProgress.value = -1
        if (UpdateCheck.install(ctx, apk)) {
            // The pending release is cleared only when the installer opened, so after a failure
            // the update stays offered and the user can retry.
            update.value = null
        } else {
            updateError.value = true
        }
    } else {
        // A null download, meaning the fetch failed, ends the same way as an installer that could
        // not be opened: indeterminate progress plus the error flag.
        updateProgress.value = -1
        updateError.value = true
    }
}

/*
 * The app screen's two update handlers, called through CheckForUpdatesAction and
 * UpdateNotifListener. dialAppCheckForUpdates runs one check at a time (beta per
 * DialPrefs.KEY_UPDATE_BETA) and publishes a found release, telling the user apart "up to date"
 * and "check failed". dialAppOnUpdateNotif stores the update-notification flag, starts or stops
 * the background check (UpdateNotifJob) and asks for POST_NOTIFICATIONS only where the system
 * needs it and it is missing.
 */
package com.app.dialclock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tap while a check is running is ignored. UpToDate also clears a release found earlier (for
 * example a prerelease before beta was switched off); Failed leaves [update] as it was.
 */
internal fun dialAppCheckForUpdates(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    ctx: Context,
    update: MutableState<UpdateCheck.Release?>,
) {
    if (checking.value) return
    checking.value = true
    scope.launch {
        try {
            val beta = DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_BETA, false)
            when (val result = UpdateCheck.checkResult(ctx, beta)) {
                is UpdateCheck.CheckResult.Available -> update.value = result.release
                UpdateCheck.CheckResult.UpToDate -> {
                    update.value = null
                    Toast.makeText(ctx, "Dial is up to date", Toast.LENGTH_SHORT).show()
                }
                UpdateCheck.CheckResult.Failed ->
                    Toast.makeText(ctx, "Couldn't check for updates", Toast.LENGTH_SHORT).show()
            }
        } finally {
            checking.value = false
        }
    }
}

/**
 * The flag is stored and the background check follows it even when the permission is then
 * refused; UpdateNotifJob simply posts nothing without it.
 */
internal fun dialAppOnUpdateNotif(
    ctx: Context,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    updateNotifOn: MutableState<Boolean>,
    enabled: Boolean,
) {
    DialPrefs.setSetting(ctx, DialPrefs.KEY_UPDATE_NOTIF, enabled)
    updateNotifOn.value = enabled
    if (enabled) UpdateNotifJob.schedule(ctx) else UpdateNotifJob.cancel(ctx)
    // Below Android 13 notifications need no runtime permission.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

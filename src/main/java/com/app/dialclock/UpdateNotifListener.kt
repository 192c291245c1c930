/*
 * Wraps the update-notification toggle handler as a one-argument function object, forwarding each
 * boolean with the captured context, permission launcher and state.
 */
package com.app.dialclock

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class UpdateNotifListener(
    private val ctx: Context,
    private val notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val updateNotifOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = dialAppOnUpdateNotif(ctx, notifPermLauncher, updateNotifOn, enabled)
}

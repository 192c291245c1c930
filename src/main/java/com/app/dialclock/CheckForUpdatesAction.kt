/*
 * Packages the update check as a no-argument function object that forwards the captured scope,
 * checking flag, context and release state to dialAppCheckForUpdates.
 */
package com.app.dialclock

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdatesAction(
    private val updateScope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val ctx: Context,
    private val update: MutableState<UpdateCheck.Release?>,
) : () -> Unit {
    override fun invoke() = dialAppCheckForUpdates(updateScope, checking, ctx, update)
}

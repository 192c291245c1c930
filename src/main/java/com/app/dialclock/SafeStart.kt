/*
 * Starts an activity for a screen's action and, when no activity can take the intent or the
 * start throws, tells the user with a short toast instead of crashing.
 */
package com.app.dialclock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun Context.safeStartActivity(intent: Intent, message: String) {
    try {
        // Outside an activity the intent needs a task of its own.
        startActivity(if (this is Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // Callers may run off the main thread, so the toast is posted to it.
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }
}

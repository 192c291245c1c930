/*
 * Companion fields keep the package, window class and wall-clock time of the latest window-state
 * change made outside system UI. They are volatile and are read elsewhere, for example by
 * FloatingDial.debugStatus.
 */
package com.app.dialclock

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

// Records the last foreground app and window class from window-state changes.
class ForegroundAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Events without a package name are dropped and leave the earlier values in place.
        val pkg = event.packageName?.toString() ?: return

        // System UI overlays (notification shade, quick settings, recents)
        // are not treated as a foreground app change.
        if (pkg == "com.android.systemui") return

        lastPkg = pkg
        lastClass = event.className?.toString()
        lastAtMs = System.currentTimeMillis()
    }

    override fun onInterrupt() { /* no-op */ }

    companion object {
        // Last observed foreground app.
        @Volatile var lastPkg: String? = null
        // Class name of the last foreground window.
        @Volatile var lastClass: String? = null
        /**
         * Milliseconds since the epoch of the last update; 0 means nothing has been recorded yet.
         */
        @Volatile var lastAtMs: Long = 0L
    }
}

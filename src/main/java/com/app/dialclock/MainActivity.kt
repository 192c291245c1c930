/*
 * The app's start, opened from the launcher and from a tap on any widget. On a fresh start (not a
 * re-creation after a configuration change) it removes an update APK left from an earlier
 * session, then loads the stored theme and shows the DialApp screen.
 */
package com.app.dialclock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the same session goes on, where a download may still be using the
        // cache, so the cleanup runs only on a fresh start.
        if (savedInstanceState == null) UpdateCheck.cleanupCache(this)
        Ui.load(this)
        setContent { DialApp() }
    }
}

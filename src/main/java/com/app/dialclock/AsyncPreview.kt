/*
 * Displays a bitmap preview whose render function is replaced whenever the caller's keys change. A
 * state flow carries the newest function to one long-lived collector, whose successful results
 * replace the shown bitmap.
 */
package com.app.dialclock

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext

/**
 * Renders a [android.graphics.Bitmap] preview OFF the main thread.
 * Each change of `keys` pushes [render] into a MutableStateFlow; a collector runs it
 * on [Dispatchers.Default] and shows the latest successful result, so composition
 * does no rendering work itself.
 */
@Composable
fun AsyncBitmapImage(
    render: () -> android.graphics.Bitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    keys: List<Any?>,
) {
    // Keeps the last successful bitmap, so a failed render leaves the previous preview on screen.
    var bmp by remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    // A StateFlow keeps only the latest value, so functions set during a running render are
    // collapsed into the newest one.
    val renderFlow = remember { MutableStateFlow<(() -> android.graphics.Bitmap)?>(null) }
    // Runs only on key changes, so a new lambda under the same keys is ignored.
    LaunchedEffect(keys) { renderFlow.value = render }
    // Keyed on Unit so one collector lives as long as this composable.
    LaunchedEffect(Unit) {
        renderFlow.filterNotNull().collect { fn ->
            val b = try { withContext(Dispatchers.Default) { fn() } }
                    catch (e: Exception) { Log.w("AsyncBitmap", "Preview render failed", e); null }
            if (b != null) bmp = b
        }
    }
    val shown = bmp
    // Converts again only when the bitmap instance changes, not on every recomposition.
    val shownImage = remember(shown) { shown?.asImageBitmap() }
    if (shownImage != null) {
        Image(
            bitmap = shownImage,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.High,
        )
    } else {
        // Until a render succeeds, the spacer still takes the modifier's size and placement.
        Spacer(modifier = modifier)
    }
}

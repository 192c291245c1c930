/*
 * Supplies the collection widget's items. The host calls onDataSetChanged to snapshot the clock
 * and the weather-enriched settings, then calls getViewAt for each of the six positions. getViewAt
 * reuses that slot's cached bitmap or re-renders it. The time and settings fields are shared by
 * all items until the next onDataSetChanged.
 */
package com.app.dialclock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.util.Calendar

/**
 * Serves the Nothing widget's 6 items.
 *
 * Each item is the same dial rendered with the item's position as
 * [DialSettings.nothingFace].
 *
 * Bitmaps are cached per slot and re-rendered only when the hour or minute (or,
 * in second-hand mode, the second) or the settings change.
 */
class NothingWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        NothingFactory(applicationContext, intent)

    class NothingFactory(
        private val ctx: Context,
        intent: Intent,
    ) : RemoteViewsFactory {

        // The requested size defaults to 480 and is clamped to 120..720, so for example 1000
        // becomes 720, which bounds the size of each cached bitmap.
        private val sizePx = intent.getIntExtra("size_px", 480).coerceIn(120, 720)
        private var time: Calendar = Calendar.getInstance()
        private var settings: DialSettings = DialSettings()
        // Cache entry is keyed by slot index → (key, bitmap). Each slot
        // index renders once per distinct key; the old bitmap is recycled
        // when a newer key is requested.
        private val faceCache = LinkedHashMap<Int, Pair<String, Bitmap>>()

        override fun onCreate() {}

        // Time is captured once here rather than per item, so all six faces of one refresh show
        // the same moment.
        override fun onDataSetChanged() {
            time = Calendar.getInstance()
            DialWeather.refreshIfStale(ctx)
            settings = DialWeather.enrich(ctx, DialPrefs.settings(ctx))
        }

        override fun onDestroy() {
            // Only bitmaps not yet recycled are released before the cache is emptied.
            faceCache.values.forEach { (_, b) -> if (!b.isRecycled) b.recycle() }
            faceCache.clear()
        }

        override fun getCount(): Int = 6
        override fun getViewTypeCount(): Int = 1
        // Ids equal positions, which stay stable because the count is fixed at six.
        override fun getItemId(position: Int): Long = position.toLong()
        override fun hasStableIds(): Boolean = true
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewAt(position: Int): RemoteViews? = try {
            // Re-render when the hour or minute changes, or every second in
            // second-hand mode; the slot and the settings are part of the key.
            val dial = Dials.byId("nothing", DialPrefs.customs(ctx)) ?: return null
            // Example: position 2 at 14:05:33 gives "2|14|5|0|<hash>" without the second hand and
            // "2|14|5|33|<hash>" with it, so only the latter changes every second.
            val key = buildString {
                append(position)
                append('|')
                append(time.get(Calendar.HOUR_OF_DAY))
                append('|')
                append(time.get(Calendar.MINUTE))
                append('|')
                append(if (settings.secondHand) time.get(Calendar.SECOND) else 0)
                append('|')
                append(settings.hashCode())
            }
            val cached = faceCache[position]
            // A cached bitmap that has been recycled is treated as a miss, so a recycled bitmap is
            // never handed to RemoteViews.
            val bmp = if (cached == null || cached.first != key || cached.second.isRecycled) {
                cached?.second?.takeIf { !it.isRecycled }?.recycle()
                val fresh = DialRenderer.render(
                    dial = dial,
                    sizePx = sizePx,
                    time = time,
                    settings = settings.copy(nothingFace = position),
                )
                faceCache[position] = key to fresh
                fresh
            } else cached.second

            RemoteViews(ctx.packageName, R.layout.widget_nothing_item).apply {
                setImageViewBitmap(R.id.nothing_face_image, bmp)
                // Every item uses request code 1003 with the same intent, so FLAG_UPDATE_CURRENT
                // yields one shared PendingIntent that opens MainActivity.
                val open = PendingIntent.getActivity(
                    ctx,
                    1003,
                    Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                setOnClickPendingIntent(R.id.nothing_face_image, open)
            }
        } catch (_: Exception) { null }
    }
}

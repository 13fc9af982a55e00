package ru.solnenex.klee.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews

/**
 * One widget kind: a view factory plus whether it renders fetched data.
 */
interface WidgetRenderer {
    /** False for kinds that render no network data. */
    val usesData: Boolean

    /**
     * Build the RemoteViews for a widget instance given its current bundle.
     *
     * With more than one reported size the RemoteViews are MAPPED by size, so
     * the host picks the layout built for each size.
     */
    fun views(context: Context, options: Bundle): RemoteViews =
        sizesOf(options).let { sizes ->
            if (sizes.size == 1) build(context, sizes[0])
            else RemoteViews(sizes.associateWith { build(context, it) })
        }

    /**
     * views() calls this once per reported size, so it must build a complete layout for any size
     * it is given.
     */
    fun build(context: Context, size: SizeF): RemoteViews

    companion object {
        // Used when the host reports no usable size.
        private val FALLBACK = SizeF(250f, 110f)

        /** The sizes reported by the host, capped at 16 entries. */
        fun sizesOf(options: Bundle): List<SizeF> {
            // Duplicates are removed before the 16-entry cap, so repeated sizes do not use up
            // slots.
            val sizes = options.getParcelableArrayList<SizeF>(
                AppWidgetManager.OPTION_APPWIDGET_SIZES,
            )?.distinct()?.take(16).orEmpty()
            if (sizes.isNotEmpty()) return sizes
            // Min width paired with max height is the widget's portrait size in AppWidgetManager's
            // options.
            val w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            // getInt returns 0 for a missing key, so absent or zero values fall back to 250x110.
            return listOf(
                if (w > 0 && h > 0) SizeF(w.toFloat(), h.toFloat())
                else FALLBACK,
            )
        }
    }
}

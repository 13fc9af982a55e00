package ru.solnenex.klee.widgets

import android.content.Context
import android.util.SizeF
import android.widget.RemoteViews
import ru.solnenex.klee.R
import java.time.LocalDate

/**
 * «Фраза дня» — фраза из снимка данных виджета на записке в цвет дня и с
 * Додоко. Тап открывает новый чат.
 */
object PhraseWidgetViews : WidgetRenderer {

    /**
     * true makes KleeWidgetProvider request a refresh when the snapshot is missing or stale.
     */
    override val usesData = true

    override fun build(context: Context, size: SizeF): RemoteViews {
        // Низкий виджет — широкая раскладка.
        val compact = size.height < WidgetLayout.PHRASE_WIDE_MAX_HEIGHT_DP
        val views = RemoteViews(
            context.packageName,
            if (compact) R.layout.widget_phrase_wide else R.layout.widget_phrase,
        )

        val store = WidgetStore(context)
        val snapshot = store.snapshot()
        // An empty phrase counts as missing, so READY shows the loading text instead of a blank
        // note.
        val phrase = snapshot?.phrase?.takeIf { it.isNotEmpty() }
        // Without a snapshot today's ISO date is used, so the colour and Dodoco still change by
        // day.
        val day = snapshot?.day ?: LocalDate.now().toString()

        // Цвет записки и Додоко выбираются по дню.
        views.setInt(
            R.id.phrase_paper, "setColorFilter",
            StickerPaint.phraseColor(context, day),
        )
        views.setImageViewResource(R.id.phrase_dodoco, StickerPaint.phraseDodoco(day))

        // Any state other than READY shows the login prompt, whatever phrase the snapshot holds.
        val text = when (store.getState()) {
            WidgetState.READY -> phrase ?: context.getString(R.string.widget_phrase_loading)
            else -> context.getString(R.string.widget_phrase_need_login)
        }
        views.setTextViewText(R.id.phrase_text, text)
        views.setOnClickPendingIntent(R.id.phrase_root, WidgetIntents.newChat(context))
        return views
    }
}

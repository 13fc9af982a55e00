package ru.solnenex.klee.widgets

import android.content.Context
import android.util.SizeF
import android.widget.RemoteViews
import ru.solnenex.klee.R

/**
 * «Чат» — плашка с полем ввода. Данные ему не нужны: его задача — отправить
 * юзера в приложение.
 *
 * Тап по плашке или по полю открывает быстрый ввод поверх лаунчера, + — новый
 * чат, микрофон — сразу голос, свеча — звонок. На низком виджете —
 * однострочная раскладка.
 */
object ChatWidgetViews : WidgetRenderer {

    /**
     * false keeps KleeWidgetProvider from ever requesting a data refresh for this widget.
     */
    override val usesData = false

    override fun build(context: Context, size: SizeF): RemoteViews {
        // Below 96 the one-line layout is used, and chat_gap is wired only in the full layout.
        val compact = size.height < WidgetLayout.CHAT_LINE_MAX_HEIGHT_DP
        val views = RemoteViews(
            context.packageName,
            if (compact) R.layout.widget_chat_line else R.layout.widget_chat,
        )

        val quick = WidgetIntents.quickInput(context)
        views.setOnClickPendingIntent(R.id.chat_root, quick)
        views.setOnClickPendingIntent(R.id.chat_input, quick)
        if (!compact) views.setOnClickPendingIntent(R.id.chat_gap, quick)

        // Each control gets its own intent, so these taps never reach the root's quick-input
        // click.
        views.setOnClickPendingIntent(R.id.chat_plus, WidgetIntents.newChat(context))
        views.setOnClickPendingIntent(R.id.chat_mic, WidgetIntents.voiceInput(context))
        views.setOnClickPendingIntent(R.id.chat_speak, WidgetIntents.call(context))

        return views
    }
}

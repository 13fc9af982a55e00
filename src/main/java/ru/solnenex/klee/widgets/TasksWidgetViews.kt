/*
 * Builds the RemoteViews for the tasks widget from the stored snapshot and widget state. build
 * reads WidgetStore once and picks an optional status message with messageFor. It then hands off
 * to sticker or sheet depending on the widget width. Both layouts share showMessage and chip and
 * wire their taps through WidgetIntents. Whenever a message exists, it replaces the task content
 * in either layout.
 */
package ru.solnenex.klee.widgets

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import ru.solnenex.klee.R

/**
 * Рисует widget задач.
 *
 * Ширина выбирает стикер или лист, высота — сколько строк влезет.
 * Пока снимка данных нет, показываем плашку «загружаем».
 */
internal object TasksWidgetViews : WidgetRenderer {
    override val usesData = true

    override fun build(context: Context, size: SizeF): RemoteViews {
        val store = WidgetStore(context)
        val snapshot = store.snapshot()
        val state = store.getState()

        // Состояние важнее данных: даже с кешем, вышел — показываем «войдите».
        val message = messageFor(state, snapshot)

        // Width alone chooses the layout. Height only matters for the sheet, where it caps how
        // many rows are drawn.
        return if (WidgetLayout.tasksAsSticker(size.width)) {
            sticker(context, snapshot, message)
        } else {
            sheet(context, snapshot, message, WidgetLayout.tasksRows(size.height))
        }
    }

    private data class Message(
        @DrawableRes val icon: Int,
        @StringRes val title: Int,
        @StringRes val hint: Int? = null,
    )

    /**
     * Checks run top to bottom and the first match wins, so a logged-out state hides even a cached
     * snapshot. An enabled space with total 0 gets the "no tasks" message, while one with tasks
     * but an empty open list gets "all done". A null result means the task list itself should be
     * drawn.
     */
    private fun messageFor(state: WidgetState, snapshot: WidgetSnapshot?): Message? = when {
        state == WidgetState.NEED_LOGIN ->
            Message(R.drawable.ic_widget_lock, R.string.widget_need_login)
        state == WidgetState.NEED_SUBSCRIPTION ->
            Message(R.drawable.ic_widget_lock, R.string.widget_need_subscription)
        snapshot == null ->
            Message(R.drawable.sticker_dodoco_sleepy_puff, R.string.widget_loading)
        !snapshot.spaceEnabled ->
            Message(R.drawable.ic_widget_lock, R.string.widget_space_off)
        snapshot.total == 0 ->
            Message(
                R.drawable.widget_stamp_tilted, R.string.widget_no_tasks,
                R.string.widget_no_tasks_hint,
            )
        snapshot.open.isEmpty() ->
            Message(
                R.drawable.widget_stamp_tilted, R.string.widget_all_done,
                R.string.widget_all_done_hint,
            )
        else -> null
    }

    // --- паспарту ----------------------------------------------------------

    private fun sheet(
        context: Context, snapshot: WidgetSnapshot?, message: Message?, rows: Int,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_tasks)

        // Тап по фону: открыть пространство.
        views.setOnClickPendingIntent(R.id.tasks_root, WidgetIntents.spaceToday(context))
        // «+» создаёт задачу.
        views.setOnClickPendingIntent(
            R.id.tasks_add,
            WidgetIntents.addTask(context, context.getString(R.string.widget_add_task_prefix)),
        )

        // The row container is cleared first, because addView appends children rather than
        // replacing them.
        views.removeAllViews(R.id.tasks_rows)
        // The counter reads done over total, e.g. 3 of 5. It is hidden when there is no snapshot
        // or the total is zero.
        val hasTasks = snapshot != null && snapshot.total > 0
        views.setViewVisibility(R.id.tasks_count, if (hasTasks) View.VISIBLE else View.GONE)
        if (hasTasks) {
            views.setTextViewText(
                R.id.tasks_count,
                context.getString(R.string.widget_count, snapshot!!.done, snapshot.total),
            )
        }

        // When a message is shown, the rows stay empty and the footer is hidden. If the condition
        // fails, snapshot is non-null, so the compiler can smart-cast it below.
        if (message != null || snapshot == null) {
            if (message != null) showMessage(context, views, message, SHEET_MESSAGE)
            views.setViewVisibility(R.id.tasks_more, View.GONE)
            return views
        }

        // This path never calls showMessage, so the message block is hidden explicitly here.
        views.setViewVisibility(R.id.tasks_empty, View.GONE)

        // «ещё N»: открытые задачи, не попавшие в видимые строки.
        var visibleOpen = 0
        for (todo in snapshot.todos.take(rows)) {
            if (!todo.done) visibleOpen++
            views.addView(R.id.tasks_rows, row(context, todo))
        }
        val totalOpen = snapshot.open.size
        val openHidden = totalOpen - visibleOpen

        // The footer is always visible. It shows the hidden open count when open tasks were cut
        // off, and widget_open_all otherwise.
        views.setViewVisibility(R.id.tasks_more, View.VISIBLE)
        views.setTextViewText(
            R.id.tasks_more,
            if (openHidden > 0) context.getString(R.string.widget_more, openHidden)
            else context.getString(R.string.widget_open_all),
        )
        return views
    }

    /** Строка паспарту; галочка отмечает задачу. */
    private fun row(context: Context, todo: WidgetTodo): RemoteViews {
        // Each row is its own RemoteViews nested into the container. The dot is tinted with the
        // task colour, and the pin shows only for important tasks that are still open.
        val row = RemoteViews(context.packageName, R.layout.widget_tasks_row)
        row.setInt(R.id.row_dot, "setColorFilter", StickerPaint.color(context, todo.color))
        row.setViewVisibility(R.id.row_pin, if (todo.important && !todo.done) View.VISIBLE else View.GONE)
        row.setOnClickPendingIntent(R.id.row, WidgetIntents.spaceTodo(context, todo.id))

        // Done tasks get a struck-through, muted title, the done check icon and no date chip. No
        // check intent is set for them.
        if (todo.done) {
            row.setTextViewText(R.id.row_title, struck(todo.title))
            row.setTextColor(R.id.row_title, context.getColor(R.color.space_ink_done))
            row.setImageViewResource(R.id.row_check, R.drawable.widget_check_done)
            // Зачёркнутая уже сказала своё: датой не шумим.
            row.setViewVisibility(R.id.row_when, View.GONE)
            return row
        }

        // For open tasks, overdue swaps the check icon, and tapping the check sends
        // WidgetIntents.check with this task id.
        row.setTextViewText(R.id.row_title, todo.title)
        row.setImageViewResource(
            R.id.row_check,
            if (todo.overdue) R.drawable.widget_check_alert else R.drawable.widget_check_open,
        )
        row.setOnClickPendingIntent(R.id.row_check, WidgetIntents.check(context, todo.id))
        chip(context, row, R.id.row_when, todo)
        return row
    }

    // --- стикер ------------------------------------------------------------

    private fun sticker(context: Context, snapshot: WidgetSnapshot?, message: Message?): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_tasks_sticker)
        views.setOnClickPendingIntent(R.id.sticker_root, WidgetIntents.spaceToday(context))

        // The sticker shows only the first open task. If there is none and no message, it falls
        // back to the all-done message on mint paper.
        val top = snapshot?.open?.firstOrNull()
        if (message != null || top == null) {
            views.setViewVisibility(R.id.sticker_task, View.GONE)
            views.setInt(R.id.sticker_paper, "setColorFilter", context.getColor(R.color.space_sticker_mint))
            showMessage(context, views, message ?: Message(R.drawable.widget_stamp_tilted, R.string.widget_all_done), STICKER_MESSAGE)
            return views
        }

        // The message block is hidden because task content takes its place.
        views.setViewVisibility(R.id.sticker_message, View.GONE)
        views.setViewVisibility(R.id.sticker_task, View.VISIBLE)
        views.setOnClickPendingIntent(R.id.sticker_task, WidgetIntents.spaceTodo(context, top.id))

        // Цвет листа — цвет задачи.
        views.setInt(R.id.sticker_paper, "setColorFilter", StickerPaint.color(context, top.color))

        // A blank list title is replaced with the widget_today string.
        views.setTextViewText(R.id.sticker_group, top.listTitle.ifBlank { context.getString(R.string.widget_today) })
        views.setTextViewText(R.id.sticker_title, top.title)
        chip(context, views, R.id.sticker_when, top)

        // snapshot is non-null here because top came from it, and more counts the remaining open
        // tasks. For example, 4 open tasks give widget_more_short with 3, while 1 open task gives
        // empty text.
        val more = snapshot!!.open.size - 1
        views.setTextViewText(
            R.id.sticker_more,
            if (more > 0) context.getString(R.string.widget_more_short, more) else "",
        )
        views.setImageViewResource(
            R.id.sticker_check,
            if (top.overdue) R.drawable.widget_check_alert else R.drawable.widget_check_open,
        )
        views.setOnClickPendingIntent(R.id.sticker_check, WidgetIntents.check(context, top.id))
        return views
    }

    // --- общее -------------------------------------------------------------

    private fun showMessage(context: Context, views: RemoteViews, message: Message, ids: IntArray) {
        // Destructures four ids in the order root, icon, title, hint, matching the arrays at the
        // bottom. An array shorter than four would throw here.
        val (root, icon, title, hint) = ids
        views.setViewVisibility(root, View.VISIBLE)
        views.setImageViewResource(icon, message.icon)
        views.setTextViewText(title, context.getString(message.title))
        // The hint's visibility is set in both branches, so each message fully decides whether a
        // hint appears.
        if (message.hint == null) {
            views.setViewVisibility(hint, View.GONE)
        } else {
            views.setViewVisibility(hint, View.VISIBLE)
            views.setTextViewText(hint, context.getString(message.hint))
        }
    }

    /** Чип даты; просрочка красится тревожным цветом. */
    private fun chip(context: Context, views: RemoteViews, id: Int, todo: WidgetTodo) {
        // With no label the chip is hidden. Otherwise its background and text colour switch on
        // overdue.
        val label = todo.whenLabel
        if (label == null) { views.setViewVisibility(id, View.GONE); return }
        views.setViewVisibility(id, View.VISIBLE)
        views.setTextViewText(id, label)
        views.setInt(
            id, "setBackgroundResource",
            if (todo.overdue) R.drawable.widget_chip_alert else R.drawable.widget_chip,
        )
        views.setTextColor(
            id,
            context.getColor(if (todo.overdue) R.color.space_on_alert else R.color.space_ink_body),
        )
    }

    /** Зачёркнутый текст для RemoteViews. */
    private fun struck(text: String): CharSequence =
        SpannableString(text).apply {
            // The span covers the whole text, from 0 to length.
            setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    // Порядок: корень, иконка, заголовок, подсказка.
    private val SHEET_MESSAGE = intArrayOf(R.id.tasks_empty, R.id.tasks_empty_icon, R.id.tasks_empty_title, R.id.tasks_empty_hint)
    /**
     * Both arrays must list ids in the same order that showMessage destructures them.
     */
    private val STICKER_MESSAGE = intArrayOf(R.id.sticker_message, R.id.sticker_message_icon, R.id.sticker_message_title, R.id.sticker_message_hint)
}

package ru.solnenex.klee.widgets

import org.json.JSONObject

/**
 * Снимок дня, которым кормятся виджеты. Раскладывается из JSON бэкенда.
 */
data class WidgetSnapshot(
    val day: String,         // за какой день дела
    val spaceEnabled: Boolean,
    val todos: List<WidgetTodo>,
    val done: Int,
    val total: Int,
    val phrase: String,
) {
    /** Незакрытые дела. */
    val open: List<WidgetTodo> get() = todos.filter { !it.done }

    /**
     * Снимок с поправкой на локальные отметки.
     *
     * Счётчик и список меняются вместе: отметка снимает дело из [open]
     * и прибавляется к [done].
     */
    fun withDone(ids: Set<String>): WidgetSnapshot {
        // An empty set returns this same instance without making a copy.
        if (ids.isEmpty()) return this
        var applied = 0
        val merged = todos.map {
            if (!it.done && it.id in ids) {
                applied++
                it.copy(overdue = false, done = true)
            } else {
                it
            }
        }
        // Закрытые — вниз.
        return copy(todos = merged.sortedBy { it.done }, done = done + applied)
    }

    companion object {
        /** Кривой JSON — null. */
        fun parse(json: String): WidgetSnapshot? = runCatching {
            val root = JSONObject(json)
            val arr = root.getJSONArray("todos")
            val todos = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                val title = o.optString("title").trim()
                if (id.isEmpty() || title.isEmpty()) return@mapNotNull null
                WidgetTodo(
                    id = id,
                    title = title,
                    listTitle = o.optString("listTitle"),
                    color = o.optString("color", "pink"),
                    // Пустая или отсутствующая подпись — null.
                    whenLabel = if (o.isNull("when")) null else o.optString("when").takeIf { s -> s.isNotBlank() },
                    overdue = o.optBoolean("overdue"),
                    important = o.optBoolean("important"),
                    done = o.optBoolean("done"),
                )
            }
            // A missing counts, day or phrase object throws, and runCatching turns that into null.
            val counts = root.getJSONObject("counts")
            WidgetSnapshot(
                day = root.getString("day"),
                spaceEnabled = root.optBoolean("spaceEnabled", true),
                todos = todos,
                done = counts.optInt("done"),
                total = counts.optInt("total"),
                phrase = root.getJSONObject("phrase").optString("text").trim(),
            )
        }.getOrNull()
    }
}

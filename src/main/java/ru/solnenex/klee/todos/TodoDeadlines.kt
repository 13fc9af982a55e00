package ru.solnenex.klee.todos

import java.time.Instant
import org.json.JSONObject

/**
 * Разбор списка задач из ответа бэкенда и чистое определение того, когда напоминать.
 * Текущее время передаётся параметром, а не берётся из часов.
 */
object TodoDeadlines {

    /** На сколько вперёд ставим будильники: 8 суток. */
    const val HORIZON_MS: Long = 691_200_000L

    /** Не больше стольких будильников за раз. */
    const val MAX_ALARMS = 150

    /** Тело `GET /api/space/todos`: объект с массивом `todos`. */
    fun parse(json: String): List<TodoDeadline> {
        val all = runCatching { JSONObject(json).getJSONArray("todos") }.getOrNull()
            ?: return emptyList()
        val result = ArrayList<TodoDeadline>()
        for (index in 0 until all.length()) {
            // Array entries that are not objects are skipped.
            val item = all.optJSONObject(index) ?: continue
            // Выполненные задачи пропускаем: о сделанном не напоминают.
            if (!item.isNull("completedAt")) continue

            val id = item.optString("id")
            val title = item.optString("title").trim()
            // A missing, null or unparseable deadline becomes null, and the task is dropped below.
            val deadlineAt = if (item.isNull("deadlineAt")) null else parseInstant(item.optString("deadlineAt"))
            // A task needs an id, a non-blank title and a deadline to be reminded about.
            if (id.isEmpty() || title.isEmpty() || deadlineAt == null) continue

            result += TodoDeadline(id, title, deadlineAt, item.optBoolean("important"))
        }
        return result
    }

    /**
     * Все напоминания, которые попадают в интервал `now < triggerAt <= now + HORIZON_MS`,
     * по времени срабатывания, не больше [MAX_ALARMS].
     */
    fun plan(todos: List<TodoDeadline>, now: Long): List<PlannedReminder> =
        todos.asSequence()
            .flatMap { todo -> ReminderStage.entries.map { PlannedReminder(todo, it) } }
            .filter { it.triggerAt > now && it.triggerAt <= now + HORIZON_MS }
            .sortedBy { it.triggerAt }
            .take(MAX_ALARMS)
            .toList()

    /**
     * Instant.parse rejects anything that is not an ISO-8601 instant, and such a value becomes
     * null.
     */
    private fun parseInstant(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}

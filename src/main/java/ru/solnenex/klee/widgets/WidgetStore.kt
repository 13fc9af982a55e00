package ru.solnenex.klee.widgets

import android.content.Context
import android.content.SharedPreferences

/**
 * Где лежит последний снимок дня и что об этом думает виджет.
 * Плоский префс: снимок — одна строка JSON.
 */
class WidgetStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getState(): WidgetState = runCatching {
        // A missing or unknown name makes valueOf("") throw, which falls back to READY.
        WidgetState.valueOf(prefs.getString(KEY_STATE, null).orEmpty())
    }.getOrDefault(WidgetState.READY)

    /** Снимок сразу исправленный под уже сделанные отметки. */
    fun snapshot(): WidgetSnapshot? = prefs.getString(KEY_JSON, null)
        ?.let(WidgetSnapshot::parse)
        ?.withDone(pendingDone())

    fun save(json: String) {
        // Pending marks survive a save and are applied to the new snapshot through withDone.
        prefs.edit().putString(KEY_JSON, json).putString(KEY_STATE, WidgetState.READY.name).apply()
    }

    fun clear(state: WidgetState) {
        // Отметки уходят вместе со снимком.
        prefs.edit().remove(KEY_JSON).remove(KEY_PENDING).putString(KEY_STATE, state.name).apply()
    }

    fun pendingDone(): Set<String> = prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet()

    fun markPending(id: String) = editPending { it + id }

    /** Снимает локальную отметку с дела. */
    fun clearPending(id: String) = editPending { it - id }

    private fun editPending(change: (Set<String>) -> Set<String>) {
        // A new set is built rather than the one returned by getStringSet being changed, since
        // SharedPreferences does not allow editing that set.
        prefs.edit().putStringSet(KEY_PENDING, change(pendingDone())).apply()
    }

    private companion object {
        const val PREFS = "klee_widgets"
        const val KEY_JSON = "snapshot"
        const val KEY_STATE = "state"
        const val KEY_PENDING = "pending_done"
    }
}

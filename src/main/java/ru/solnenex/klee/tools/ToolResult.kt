/*
 * Carries a tool's outcome as a success flag plus text; the ok and fail factories set the flag, so
 * callers never pass the boolean themselves.
 */
package ru.solnenex.klee.tools

/** Что вернул инструмент: успех и текст результата. */
data class ToolResult(
    /** Успешно ли выполнено. */
    val ok: Boolean,
    /** Текст результата или причина неудачи. */
    val text: String,
) {
    companion object {
        fun ok(text: String) = ToolResult(true, text)
        fun fail(text: String) = ToolResult(false, text)
    }
}

/*
 * Turns an AssistStructure into plain text. It walks each window's view tree depth-first and
 * collects the trimmed text, content descriptions and hints of visible nodes into an
 * insertion-ordered set. It returns null when nothing was found, and otherwise joins the lines
 * under a line with the package name and caps the length.
 */
package ru.solnenex.klee.assistant

import android.app.assist.AssistStructure
import android.view.View

/**
 * Собирает видимый текст экрана из AssistStructure, которую система
 * отдает ассистенту. Это "чтение экрана" для Клее-ассистента.
 */
object ScreenTextExtractor {

    private const val MAX_CHARS = 6000

    fun extract(structure: AssistStructure?): String? {
        if (structure == null) return null
        // The LinkedHashSet drops repeated strings but keeps the order they were first seen, so a
        // label found in several nodes appears once.
        val parts = LinkedHashSet<String>()
        for (i in 0 until structure.windowNodeCount) {
            collect(structure.getWindowNodeAt(i).rootViewNode, parts)
        }
        if (parts.isEmpty()) return null
        val pkg = structure.activityComponent?.packageName
        return buildString {
            if (pkg != null) append("Приложение: ").append(pkg).append('\n')
            for (line in parts) append(line).append('\n')
        }.trim().let {
            // Above 6000 characters the first 6000 are kept and a marker is appended, so the
            // result can run slightly past MAX_CHARS.
            if (it.length <= MAX_CHARS) it else it.take(MAX_CHARS) + "\n…[обрезано]"
        }
    }

    private fun collect(node: AssistStructure.ViewNode?, out: MutableSet<String>) {
        if (node == null) return
        // Невидимые вершины пропускаем.
        if (node.visibility == View.VISIBLE) {
            add(node.text, out)
            add(node.contentDescription, out)
            // hint (плейсхолдер) берем только когда нет своего text в этой же вершине.
            if (node.text.isNullOrBlank()) add(node.hint, out)
            for (i in 0 until node.childCount) collect(node.getChildAt(i), out)
        }
    }

    private fun add(value: CharSequence?, out: MutableSet<String>) {
        val s = value?.toString()?.trim().orEmpty()
        if (s.isNotEmpty()) out += s
    }
}

package ru.solnenex.klee.tools

/**
 * Сопоставляет запрос вроде «открой карты» установленному приложению.
 * Чистая логика: без Android, считается на перечне, который ей передали.
 */
object AppMatcher {

    /** Слово короче этого не считается общим: иначе «а» или «в» тянут к любому названию. */
    private const val MIN_SHARED_WORD = 3

    data class App(val label: String, val packageName: String)

    /** Нижний регистр, «ё» свёрнуто в «е», совпадения шаблона заменены пробелом, края обрезаны. */
    fun normalize(text: String): String = text
        .lowercase()
        .replace('ё', 'е')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    /**
     * Самое подходящее приложение, или `null`, когда ничего близкого нет.
     * При равной оценке выигрывает более короткое название.
     */
    fun find(query: String, apps: List<App>): App? {
        val wanted = normalize(query)
        if (wanted.isEmpty()) return null
        return apps
            .map { it to score(wanted, normalize(it.label)) }
            .filter { it.second > 0 }
            .maxWithOrNull(compareBy<Pair<App, Int>> { it.second }.thenBy { -it.first.label.length })
            ?.first
    }

    private fun score(wanted: String, label: String): Int {
        if (label.isEmpty()) return 0
        if (label == wanted) return 100
        // Одно название — начало другого.
        if (label.startsWith(wanted) || wanted.startsWith(label)) return 80
        if (label.contains(wanted) || wanted.contains(label)) return 60
        val shared = wanted.split(' ').toSet().intersect(label.split(' ').toSet())
        return if (shared.any { it.length >= MIN_SHARED_WORD }) 40 else 0
    }
}

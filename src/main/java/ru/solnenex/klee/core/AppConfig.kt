package ru.solnenex.klee.core

/**
 * Адреса сервера Klee. Базовый адрес — настройка: JVM-свойство `klee.base_url`
 * (прогоны и тесты направляют его на заглушку из stubs/), по умолчанию — боевой хост.
 */
object AppConfig {

    private const val DEFAULT_BASE_URL = "https://klee.solnenex.ru"

    /** Read on every use, so a run can point the app elsewhere before it starts a job. */
    val baseUrl: String get() = System.getProperty("klee.base_url", DEFAULT_BASE_URL).trimEnd('/')

    /** Адрес пути [path] («/api/...», «/login») на сервере Klee. */
    fun api(path: String): String = baseUrl + path

    /** Live-канал на том же хосте: http → ws, https → wss. */
    val liveWsUrl: String get() = "ws" + baseUrl.removePrefix("http") + "/api/live"

    /** Приписка к User-Agent WebView: приложение и его версия. */
    const val userAgentSuffix = "KleeApp/0.3.1 (14)"
}

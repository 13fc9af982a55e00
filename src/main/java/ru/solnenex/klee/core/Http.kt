package ru.solnenex.klee.core

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Один OkHttpClient на всё приложение: API задач, виджетов и Live-сокет делят его пул. */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Keeps an idle Live socket from being dropped by proxies.
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
}

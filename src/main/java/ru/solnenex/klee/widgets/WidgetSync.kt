package ru.solnenex.klee.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import ru.solnenex.klee.auth.TokenStore
import ru.solnenex.klee.todos.TodoSyncWorker
import java.time.LocalDate
import java.time.ZoneId

/**
 * Притягивает дела в префс и красит все зарегистрированные виджеты.
 */
object WidgetSync {

    /** Тянет снимок с сервера, сохраняет его и перерисовывает виджеты. */
    suspend fun refresh(context: Context) {
        // Ни одного виджета с данными — ни сети, ни работы.
        if (!hasDataWidgets(context)) return

        val store = WidgetStore(context)
        // Без токена — сразу «нужен вход».
        val token = TokenStore(context).get()
        // With no token there is no network call, and it is treated as Unlinked.
        val result: WidgetFetch = if (token == null) WidgetFetch.Unlinked else WidgetApi.fetch(token)

        when (result) {
            is WidgetFetch.Ok -> store.save(result.json)
            WidgetFetch.Unlinked -> store.clear(WidgetState.NEED_LOGIN)
            WidgetFetch.NoAccess -> store.clear(WidgetState.NEED_SUBSCRIPTION)
            // Ошибка — прошлый снимок остаётся.
            WidgetFetch.Failed -> Unit
        }
        renderAll(context)
        // This is rescheduled on every refresh, not only on success.
        scheduleMidnight(context)
    }

    /** Обновление идёт через воркер синхронизации. */
    fun requestRefresh(context: Context) {
        // This only asks the worker. Nothing is fetched or drawn here.
        TodoSyncWorker.syncNow(context)
    }

    /** Перерисовывает все стоящие на экране виджеты из префса. */
    fun renderAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for ((provider, renderer) in renderers) {
            for (id in manager.getAppWidgetIds(ComponentName(context, provider))) {
                // Опции несут размер инстанса.
                val options = manager.getAppWidgetOptions(id)
                // Each instance is drawn with its own options, so sizes can differ.
                manager.updateAppWidget(id, renderer.views(context, options))
            }
        }
    }

    private fun scheduleMidnight(context: Context) {
        val zone = ZoneId.systemDefault()
        // Будильник на минуту после полуночи.
        val at = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).plusMinutes(1)
            .toInstant().toEpochMilli()
        // requestCode 0 and the same Intent give an equal PendingIntent, so each call replaces the
        // previous alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, WidgetMidnightReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // RTC does not wake the device, so the alarm fires at the next wake after that time.
        context.getSystemService(AlarmManager::class.java)?.set(AlarmManager.RTC, at, pi)
    }

    // Какой провайдер каким рендером красится.
    private val renderers: Map<Class<out KleeWidgetProvider>, WidgetRenderer> = mapOf(
        TasksWidgetProvider::class.java to TasksWidgetViews,
        PhraseWidgetProvider::class.java to PhraseWidgetViews,
        ChatWidgetProvider::class.java to ChatWidgetViews,
    )

    /** Стоит ли на экране хоть один виджет, которому нужны данные. */
    fun hasDataWidgets(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        // Providers whose renderer has usesData false never trigger a fetch.
        return renderers.any { (provider, renderer) ->
            renderer.usesData &&
                manager.getAppWidgetIds(ComponentName(context, provider)).isNotEmpty()
        }
    }
}

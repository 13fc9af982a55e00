package ru.solnenex.klee.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Общий провайдер всех наших виджетов. Каждый конкретный — тонкая обёртка ровно
 * с одним [renderer], а вся логика отрисовки живёт в object'ах.
 */
abstract class KleeWidgetProvider : AppWidgetProvider() {

    protected abstract val renderer: WidgetRenderer

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        for (id in ids) {
            val options = manager.getAppWidgetOptions(id)
            // Each id is drawn with its own options, so widgets of one kind at different sizes can
            // get different layouts.
            manager.updateAppWidget(id, renderer.views(context, options))
        }
        // Данных ещё нет или они устарели — просим обновить.
        if (renderer.usesData && needsData(context)) WidgetSync.requestRefresh(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) {
        // A resize redraws only this widget and never asks for a refresh.
        manager.updateAppWidget(id, renderer.views(context, options))
    }

    override fun onEnabled(context: Context) {
        // The first placed instance requests a refresh unconditionally, without the staleness
        // check done in onUpdate.
        if (renderer.usesData) WidgetSync.requestRefresh(context)
    }

    /**
     * Данных нет — или они устарели. Проверяется только в состоянии READY.
     */
    private fun needsData(context: Context): Boolean {
        val store = WidgetStore(context)
        val snapshot = store.snapshot()
        // Outside READY no refresh is requested, even when there is no snapshot at all.
        return store.getState() == WidgetState.READY &&
            (snapshot == null || WidgetLayout.isStale(snapshot.day))
    }
}

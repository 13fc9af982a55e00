package ru.solnenex.klee.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Будильник [WidgetSync] после полуночи: день сменился, виджетам нужны свежие данные. */
class WidgetMidnightReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = WidgetSync.requestRefresh(context)
}

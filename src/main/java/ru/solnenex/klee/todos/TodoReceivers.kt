package ru.solnenex.klee.todos

import android.content.BroadcastReceiver
import android.content.Context
import kotlinx.coroutines.launch
import ru.solnenex.klee.KleeApp

/** Запускает корутину в широковещательном приёмнике, удерживая его живым до завершения блока. */
internal fun BroadcastReceiver.async(context: Context, block: suspend () -> Unit) {
    // goAsync keeps the broadcast alive until finish; finally calls it even when block throws or
    // is cancelled.
    val pending = goAsync()
    (context.applicationContext as KleeApp).appScope.launch {
        try {
            block()
        } finally {
            pending.finish()
        }
    }
}

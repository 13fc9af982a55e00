package ru.solnenex.klee.todos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.solnenex.klee.KleeApp
import ru.solnenex.klee.R

/** Запускает корутину в широковещательном приёмнике, удерживая его живым до завершения блока. */
internal fun BroadcastReceiver.async(context: Context, block: suspend () -> Unit) {
    // goAsync has to be called inside onReceive; the broadcast then stays pending until finish is
    // called.
    val pending = goAsync()
    (context.applicationContext as KleeApp).appScope.launch {
        try {
            block()
        } finally {
            // finish runs even when block throws, so the broadcast is always released.
            pending.finish()
        }
    }
}

/** «Готово» в уведомлении задачи: отмечает её выполненной на сервере. */
class TodoDoneReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without an id nothing can be completed, so the broadcast is dropped.
        val todoId = intent.getStringExtra("todo_id") ?: return
        async(context) {
            val done = TodoApi(context).complete(todoId)
            if (done) {
                TodoNotifications.cancel(context, todoId)
                TodoSyncWorker.syncNow(context)
            }
            // Toasts are shown from the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    if (done) R.string.todo_done_ok else R.string.todo_done_failed,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}

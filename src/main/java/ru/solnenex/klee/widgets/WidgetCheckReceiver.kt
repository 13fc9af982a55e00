package ru.solnenex.klee.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.solnenex.klee.KleeApp
import ru.solnenex.klee.R
import ru.solnenex.klee.todos.TodoApi
import ru.solnenex.klee.todos.TodoSyncWorker

/**
 * Handles a checkbox tap from the tasks-sticker widget. The task is marked as
 * pending-complete and the widgets re-render at once, so the row shows struck
 * immediately; the completion itself then runs in the background. On success
 * the widgets are refreshed, the pending mark is dropped and a todo sync is
 * started. On failure the pending mark is dropped, the widgets re-render and a
 * toast reports the failure.
 */
class WidgetCheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without an id there is nothing to mark, so the tap is dropped before any render.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val store = WidgetStore(context)
        // The pending mark is set before rendering so this first render already draws the row
        // struck.
        store.markPending(id)
        WidgetSync.renderAll(context)

        // goAsync keeps the broadcast alive past onReceive until pending.finish() is called.
        val pending = goAsync()
        // appScope, not a throwaway scope: the work has to outlive this receiver.
        (context.applicationContext as KleeApp).appScope.launch {
            try {
                val done = TodoApi(context).complete(id)
                if (done) {
                    // The pending mark is cleared only after the refresh, so the row stays struck
                    // until the refresh has run.
                    WidgetSync.refresh(context)
                    store.clearPending(id)
                    TodoSyncWorker.syncNow(context)
                } else {
                    // The completion failed: un-strike the row and tell the user.
                    store.clearPending(id)
                    WidgetSync.renderAll(context)
                    // Toasts must be shown from the main thread, and the dispatcher appScope runs
                    // on is not assumed here.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            R.string.widget_check_failed,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            } finally {
                // In finally, so the broadcast is released on success, on failure and when
                // complete() throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_ID = "todo_id"
    }
}

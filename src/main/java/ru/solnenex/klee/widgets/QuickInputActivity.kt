/*
 * Shows an input card over the launcher and passes the typed or dictated text on to the chat
 * screen. The companion's intent() starts it in a fresh task with optional prefilled text and an
 * optional voice flag. onCreate applies both only on first creation. Speech results are appended
 * to the field through the registered result callback. send() hands the trimmed text to
 * MainActivity.openDraft and closes, while a scrim tap or empty text only closes.
 */
package ru.solnenex.klee.widgets

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ru.solnenex.klee.R
import ru.solnenex.klee.chat.MainActivity

/**
 * Быстрый ввод поверх лаунчера: скрим и карточка с полем, отправкой и
 * микрофоном. Тап мимо карточки закрывает экран, отправка открывает чат с
 * черновиком.
 */
class QuickInputActivity : ComponentActivity() {

    private lateinit var field: EditText

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires; the callback keeps only the first recognizer hypothesis, trimmed.
     */
    private val speech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()

        if (!text.isNullOrEmpty()) {
            val current = field.text.toString().trimEnd()
            // Dictation is appended after one space, so a field holding "buy " plus the result
            // "milk" becomes "buy milk", and an empty field takes the result alone.
            field.setText(if (current.isEmpty()) text else "$current $text")
            field.setSelection(field.text.length)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_input)

        // Клавиатура открыта сразу, окно под неё ужимается.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        val scrim = findViewById<View>(R.id.quick_scrim)
        val card = findViewById<View>(R.id.quick_card)
        field = findViewById(R.id.quick_text)

        padAboveKeyboard(scrim)

        scrim.setOnClickListener { finish() }
        card.setOnClickListener { } // тап внутри не всплывает до скрима

        findViewById<View>(R.id.quick_send).setOnClickListener { send() }
        findViewById<View>(R.id.quick_mic).setOnClickListener { listen() }

        // Only on first creation, so that after recreation the extras do not overwrite the field
        // or relaunch the recognizer.
        if (savedInstanceState == null) {
            intent.getStringExtra(EXTRA_PREFIX)?.let {
                field.setText(it)
                field.setSelection(it.length)
            }
            if (intent.getBooleanExtra(EXTRA_VOICE, false)) listen()
        }

        field.requestFocus()
    }

    private fun send() {
        val text = field.text.toString().trim()
        // Whitespace-only input closes the screen without opening the chat.
        if (text.isEmpty()) {
            finish()
            return
        }

        startActivity(MainActivity.openDraft(this, text, true))
        finish()
    }

    private fun listen() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")

        // On devices without a speech recognizer the launch throws, so a short toast is shown and
        // the user can still type.
        try {
            speech.launch(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.quick_input_no_voice, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Отодвигает содержимое над клавиатурой и системными панелями.
     */
    private fun padAboveKeyboard(root: View) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bottom = insets.getInsets(
                WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars(),
            ).bottom
            // The bottom padding follows the combined keyboard and system bar insets, which keeps
            // the card above whichever of them is taller. The other padding is kept as it is.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
            insets
        }
    }

    companion object {
        private const val EXTRA_PREFIX = "prefix"
        private const val EXTRA_VOICE = "voice"

        /**
         * CLEAR_TASK together with NEW_TASK clears any task the activity would join, so each
         * launch starts fresh.
         */
        fun intent(context: Context, prefix: String? = null, voice: Boolean = false): Intent =
            Intent(context, QuickInputActivity::class.java)
                .putExtra(EXTRA_PREFIX, prefix)
                .putExtra(EXTRA_VOICE, voice)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}

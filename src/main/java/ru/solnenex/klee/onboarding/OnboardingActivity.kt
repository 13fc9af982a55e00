/*
 * Shows a setup checklist in which each row is built from a Step, whose done lambda reads live
 * device state, mostly through SetupChecks. render() rebuilds every row from scratch. It runs on
 * resume, after each permission dialog result, and after unlinking, so the list stays current
 * without storing any state of its own. A step's action does one of three things: requests a
 * runtime permission through the shared launcher, opens a settings screen through open(), or moves
 * on to the chat. Unlinking and update checks run as coroutines on lifecycleScope.
 */
package ru.solnenex.klee.onboarding

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.solnenex.klee.KleeApp
import ru.solnenex.klee.R
import ru.solnenex.klee.chat.MainActivity
import ru.solnenex.klee.ui.clipToCircle
import ru.solnenex.klee.ui.padForSystemBars
import ru.solnenex.klee.update.UpdateRunner
import ru.solnenex.klee.update.UpdateStatus

class OnboardingActivity : ComponentActivity() {
    /**
     * This getter reads the application's deviceLink on every access instead of keeping its own
     * copy.
     */
    private val deviceLink get() = (application as KleeApp).deviceLink

    /**
     * Set in onCreate, and render() reaches it only from onResume or later callbacks, so it is
     * always assigned before use.
     */
    private lateinit var stepsView: LinearLayout

    /** A single requirement row: how to check it, what to show, what tapping does. */
    private class Step(
        val title: Int,
        val hint: Int,
        val done: () -> Boolean,
        val actionLabel: Int = R.string.onboarding_todo,
        val action: () -> Unit,
    )

    // Whatever the user answers, redraw the rows from the live state.
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { render() }

    /**
     * The list is created once, on first use. Its done lambdas are called again on every render,
     * so the list itself never has to be rebuilt.
     */
    private val steps by lazy {
        listOf(
            Step(
                title = R.string.onboarding_account,
                hint = R.string.onboarding_account_hint,
                done = { deviceLink.isLinked },
                actionLabel = R.string.onboarding_account_action,
                action = { openChat() },
            ),
            Step(
                title = R.string.onboarding_mic,
                hint = R.string.onboarding_mic_hint,
                done = { SetupChecks.micGranted(this) },
                action = { permission.launch(Manifest.permission.RECORD_AUDIO) },
            ),
            Step(
                title = R.string.onboarding_notifications,
                hint = R.string.onboarding_notifications_hint,
                done = { SetupChecks.notificationsGranted(this) },
                action = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            ),
            Step(
                title = R.string.onboarding_assistant,
                hint = R.string.onboarding_assistant_hint,
                done = { SetupChecks.isDefaultAssistant(this) },
                action = { open(SetupChecks.assistantSettingsIntent()) },
            ),
            Step(
                title = R.string.onboarding_updates,
                hint = R.string.onboarding_updates_hint,
                done = { SetupChecks.canInstallUpdates(this) },
                action = { open(SetupChecks.installSourcesIntent(this)) },
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        stepsView = findViewById(R.id.steps)
        findViewById<View>(R.id.scroll).padForSystemBars()
        findViewById<View>(R.id.avatar).clipToCircle()
        findViewById<TextView>(R.id.version).text =
            getString(R.string.onboarding_version, "0.3.1", 14)

        findViewById<View>(R.id.open_chat).setOnClickListener { openChat() }
        findViewById<View>(R.id.check_update).setOnClickListener { checkUpdate() }
        // After unlink() finishes, render() hides this button and brings back the account row's
        // action.
        findViewById<View>(R.id.unlink).setOnClickListener {
            lifecycleScope.launch {
                deviceLink.unlink()
                render()
            }
        }
    }

    /**
     * Settings screens opened through open() return no result, so returning here is what refreshes
     * the assistant and install-source rows.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // Unlinking is only offered while a device link exists.
        findViewById<View>(R.id.unlink).visibility =
            if (deviceLink.isLinked) View.VISIBLE else View.INVISIBLE

        // Without clearing first, every render would append a second copy of all rows.
        stepsView.removeAllViews()
        steps.forEach { stepsView.addView(buildRow(it)) }
    }

    private fun buildRow(step: Step): View {
        // Passing the parent with attachToRoot false applies its layout params, while render()
        // does the actual attaching.
        val row = layoutInflater.inflate(R.layout.item_onboarding_step, stepsView, false)
        // Evaluated once, so the badge and button visibility in this row always agree.
        val done = step.done()

        row.findViewById<TextView>(R.id.step_title).setText(step.title)
        row.findViewById<TextView>(R.id.step_hint).setText(step.hint)

        val badge = row.findViewById<ImageView>(R.id.step_badge)
        badge.setBackgroundResource(
            if (done) R.drawable.step_badge_done else R.drawable.step_badge_todo,
        )
        badge.setImageResource(if (done) R.drawable.ic_check else 0)

        row.findViewById<Button>(R.id.step_action).apply {
            setText(step.actionLabel)
            // A done step needs no prompt.
            visibility = if (done) View.GONE else View.VISIBLE
            setOnClickListener { step.action() }
        }
        return row
    }

    /**
     * REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new one, and
     * finish() takes onboarding off the back stack.
     */
    private fun openChat() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        )
        finish()
    }

    /**
     * If the target screen cannot be started, the general Settings screen opens instead.
     */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * The first toast shows at once. The second waits until UpdateRunner.run returns, and the when
     * covers each of the four statuses.
     */
    private fun checkUpdate() {
        toast(R.string.update_checking)
        lifecycleScope.launch {
            val msg = when (UpdateRunner.run(this@OnboardingActivity).status) {
                UpdateStatus.UP_TO_DATE -> R.string.update_none
                UpdateStatus.INSTALLING -> R.string.update_started
                UpdateStatus.DEFERRED -> R.string.update_deferred
                UpdateStatus.FAILED -> R.string.update_failed
            }
            toast(msg)
        }
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

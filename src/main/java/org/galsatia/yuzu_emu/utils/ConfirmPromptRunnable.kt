/*
 * Shows a yes/no dialog that cannot be cancelled and hands the user's answer back to a suspended
 * caller. Each button carries a PromptAnswerClickListener whose answerId fixes the result: 0 and
 * 6 resume with true, and 5 and 7 resume with false. Because dialogs must be built on the UI
 * thread, this Runnable can be posted to the activity's UI thread.
 */
package org.galsatia.yuzu_emu.utils

import androidx.fragment.app.FragmentActivity

import club.nordalix.mobile.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.coroutines.Continuation

/**
 * Asks the user either to download a missing driver (promptId 0) or to overwrite
 * an existing config (any other promptId), resuming the continuation with the choice.
 */
class ConfirmPromptRunnable(
    private val activity: FragmentActivity,
    private val driverName: String,
    private val continuation: Continuation<Boolean>,
    private val promptId: Int
) : Runnable {
    override fun run() {
        when (promptId) {
            0 -> MaterialAlertDialogBuilder(activity).apply {
                setTitle(activity.getString(R.string.driver_missing_title))
                // driverName fills the format argument of the missing-driver message string.
                setMessage(activity.getString(R.string.driver_missing_message, driverName))
                setPositiveButton(
                    activity.getString(R.string.download),
                    PromptAnswerClickListener(continuation, 0)
                )
                setNegativeButton(
                    activity.getString(R.string.cancel),
                    PromptAnswerClickListener(continuation, 5)
                )
                // Without this, a back press or an outside tap could close the dialog without any
                // button click, and the continuation would never resume.
                setCancelable(false)
                show()
            }
            else -> MaterialAlertDialogBuilder(activity).apply {
                setTitle(activity.getString(R.string.config_already_exists_title))
                setMessage(activity.getString(R.string.config_already_exists_message, driverName))
                setPositiveButton(
                    activity.getString(R.string.overwrite),
                    PromptAnswerClickListener(continuation, 6)
                )
                setNegativeButton(
                    activity.getString(R.string.cancel),
                    PromptAnswerClickListener(continuation, 7)
                )
                // Blocks cancelling for the same reason as the missing-driver dialog, so only
                // Overwrite or Cancel can end the wait.
                setCancelable(false)
                show()
            }
        }
    }
}

/*
 * Builds a Material alert dialog whose title and message come from string resource ids kept in the
 * fragment's arguments, and whose OK button calls a callback held in a field.
 * MessageDialogs.newInstance puts the two ids into the bundle and sets the callback.
 * onCreateDialog reads the ids back with requireArguments, so the fragment has to be built through
 * newInstance or be given those arguments first.
 */
package org.galsatia.yuzu_emu.model

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A notice with a title and a description; OK runs positiveAction. */
class MessageDialogFragment : DialogFragment() {
    /**
     * This is a plain field and is not in the arguments bundle, so a fragment that the framework
     * recreates from saved state starts with it null, and OK then only closes the dialog.
     */
    var positiveAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireArguments().getInt("title"))
            .setMessage(requireArguments().getInt("description"))
            .setPositiveButton(android.R.string.ok) { _, _ -> positiveAction?.invoke() }
            .create()
}

object MessageDialogs {
    /** Builds the notice; the arguments after positiveAction keep their defaults. */
    @Suppress("UNUSED_PARAMETER")
    fun newInstance(
        activity: FragmentActivity?,
        titleId: Int,
        descriptionId: Int,
        descriptionString: String?,
        positiveButtonTitleId: Int,
        negativeButtonTitleId: Int,
        positiveAction: (() -> Unit)?,
        negativeAction: Int,
        extra: Any?,
        defaults: Int
    ): MessageDialogFragment = MessageDialogFragment().apply {
        arguments = Bundle().apply {
            putInt("title", titleId)
            putInt("description", descriptionId)
        }
        this.positiveAction = positiveAction
    }
}

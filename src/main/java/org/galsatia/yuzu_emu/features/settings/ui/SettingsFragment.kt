/*
 * The settings list of one page. It rebuilds the list when the view model asks for it, refreshes
 * single rows, and asks before the reset requests the view model raises.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import club.nordalix.mobile.R

/**
 * presenter and settingsAdapter are only assigned in onViewCreated, so reload and every observer
 * below depend on that having run first.
 */
class SettingsFragment : Fragment() {
    lateinit var presenter: SettingsFragmentPresenter
    lateinit var settingsAdapter: SettingsAdapter

    /**
     * The view is a bare RecyclerView, and onViewCreated casts it back to one, so returning any
     * other view here would break that cast.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the activity, so the fragment reads the same flags and rows that the
        // activity's other screens and dialogs write.
        val settingsViewModel = ViewModelProvider(requireActivity())[SettingsViewModel::class.java]
        val args = SettingsSubscreenActivityArgs.fromBundle(requireArguments())
        presenter = SettingsFragmentPresenter(settingsViewModel, args.destination, args.game)
        settingsAdapter = SettingsAdapter(this, settingsViewModel)
        (view as RecyclerView).adapter = settingsAdapter
        // The list is filled once here. The observers below rebuild it again only when a flag
        // arrives as true.
        reload()
        // Shared handler for both reload flags. A true value is consumed by writing false back
        // before the rebuild, so a value that is delivered again to a new observer does not
        // rebuild a second time. The false that is written back reaches this observer too and does
        // nothing.
        val reloadOn = { data: MutableLiveData<Boolean> ->
            data.observe(viewLifecycleOwner) {
                if (it) {
                    data.value = false
                    reload()
                }
            }
        }
        reloadOn(settingsViewModel.reloadListAndNotifyDataset)
        reloadOn(settingsViewModel.shouldReloadSettingsList)
        // -1 means no pending row. The position is cleared before the row is notified, so each
        // request rebinds its row once. Example: 3 arrives, the value becomes -1, and row 3
        // rebinds.
        settingsViewModel.adapterItemChanged.observe(viewLifecycleOwner) {
            if (it >= 0) {
                settingsViewModel.adapterItemChanged.value = -1
                settingsAdapter.notifyItemChanged(it)
            }
        }
        askBefore(settingsViewModel._shouldShowResetInputDialog, R.string.settings_reset_input) {
            // Gets the rows currently shown, so only the settings attached to this page's rows are
            // reset.
            presenter.resetPage(settingsAdapter.items)
        }
        askBefore(settingsViewModel._shouldShowResetSettingsDialog, R.string.settings_reset_all) {
            presenter.resetAll()
        }
    }

    private fun reload() {
        settingsAdapter.items = presenter.loadSettingsList(requireContext())
    }

    /**
     * The request is consumed before the dialog opens, so a dismissed dialog does not reappear.
     * The reset runs only on OK, followed by a rebuild so the rows show the reset values.
     */
    private fun askBefore(request: MutableLiveData<Boolean>, message: Int, reset: () -> Unit) {
        request.observe(viewLifecycleOwner) {
            if (it) {
                request.value = false
                MaterialAlertDialogBuilder(requireContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        reset()
                        reload()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }
}

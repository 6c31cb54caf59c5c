/*
 * The lobby dialog inflates its own layout and wires the search box and the two chips so that
 * every change reruns the adapter's filterAndSearch. ReleaseAdapter holds the rooms here. Its
 * callback hands a tapped room to LobbyBrowser.join together with this dialog.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.R
import com.google.android.material.chip.Chip
import org.galsatia.yuzu_emu.features.fetcher.ReleaseAdapter

/** The public lobby: a search box, two filter chips and the room list; a tapped room is joined. */
class LobbyDialog(context: Context) : AppCompatDialog(context) {
    class Binding(root: View) {
        val searchText: EditText = root.findViewById<EditText>(R.id.search_text)!!
        val chipHideFull: Chip = root.findViewById<Chip>(R.id.chip_hide_full)!!
        val chipHideEmpty: Chip = root.findViewById<Chip>(R.id.chip_hide_empty)!!
        val roomList: RecyclerView = root.findViewById<RecyclerView>(R.id.room_list)!!
    }

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val binding: Binding
    val roomAdapter: ReleaseAdapter

    init {
        // Inflated with no parent, because a dialog's content view has none.
        val root = layoutInflater.inflate(R.layout.dialog_lobby_browser, null)
        setContentView(root)
        // Binding looks up its views right after setContentView, so a missing id fails at once.
        binding = Binding(root)
        roomAdapter = ReleaseAdapter(this) { room -> LobbyBrowser.join(this, room) }
        binding.roomList.layoutManager = LinearLayoutManager(context)
        binding.roomList.adapter = roomAdapter
        binding.chipHideFull.setOnCheckedChangeListener { _, _ -> roomAdapter.filterAndSearch() }
        binding.chipHideEmpty.setOnCheckedChangeListener { _, _ -> roomAdapter.filterAndSearch() }
        binding.searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Only afterTextChanged acts, so each edit runs the filter once.
            override fun afterTextChanged(s: Editable?) = roomAdapter.filterAndSearch()
        })
        // One call at the end fills the list before the user types or taps a chip.
        roomAdapter.filterAndSearch()
    }
}

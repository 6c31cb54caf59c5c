/*
 * Shows the runtime cheat list as a collapsible tree and passes each cheat's on/off state to the
 * native side. The rows list holds only cheats whose ancestors are all in expanded. A title click
 * edits expanded, rebuilds rows with visibleRows and redraws the list. A checkbox click goes
 * through setEnabled, which writes to NativeLibrary, refills the enabled map from a fresh native
 * read and rebinds every row, so each header's count matches its children. Depth, descendants and
 * counts are worked out again on every bind by walking parentId chains through byId.
 */
package org.galsatia.yuzu_emu.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import club.nordalix.mobile.R
import club.nordalix.mobile.databinding.ListItemRuntimeCheatBinding

import com.google.android.material.checkbox.MaterialCheckBox

import kotlin.math.min

import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.NativeLibrary.RuntimeCheat

/**
 * A RecyclerView adapter for the in-session (runtime) cheats list.
 *  - A "lazy" section header (type=1) opens/closes a submenu that reveals
 *    its child cheats (at any depth); the header's checkbox shows how many
 *    of its descendants are enabled.
 *  - Nested lazy blocks collapse/expand as a unit (collapsing a parent
 *    lazy block hides its child lazy headers and all their descendants).
 *  - Indentation reflects full nesting depth via [RuntimeCheat.parentId].
 *  - Master rows (`isMaster = true`) render with reduced alpha and a
 *    disabled checkbox.
 */
class RuntimeCheatAdapter(
    private val cheats: List<RuntimeCheat>
) : RecyclerView.Adapter<RuntimeCheatAdapter.CheatViewHolder>() {

    /** All loaded cheats keyed by id, for O(1) parent lookups. */
    private val byId = cheats.associateBy { it.id }

    /** Live checked-state (reads the bridge; cheat.enabled is a load-time snapshot). */
    private val enabled =
        cheats.associate { it.id to it.enabled }.toMutableMap()

    /** Lazy headers currently expanded. All collapsed on adapter creation. */
    private val expanded = mutableSetOf<Int>()

    /** The items currently shown. */
    private var rows = visibleRows()

    inner class CheatViewHolder(val binding: ListItemRuntimeCheatBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = rows.size

    /**
     * The view is inflated unattached because RecyclerView adds it to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheatViewHolder =
        CheatViewHolder(
            ListItemRuntimeCheatBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    /**
     * The position indexes rows, not cheats, so collapsed cheats never reach a holder.
     */
    override fun onBindViewHolder(holder: CheatViewHolder, position: Int) {
        val cheat = rows[position]
        holder.binding.bind(cheat, this)
    }

    /** Cheats whose ancestors are all expanded lazy headers. */
    private fun visibleRows(): ArrayList<RuntimeCheat> = ArrayList(
        cheats.filter { cheat ->
            // A row is visible unless any of its ancestors is a collapsed lazy block.
            var pid = cheat.parentId
            // A top-level cheat (parentId -1) skips the loop and is always visible; a cheat under
            // B under A shows only while both A and B are in expanded.
            while (pid != -1) {
                if (pid !in expanded) return@filter false
                // getValue needs every parentId other than -1 to name a loaded cheat; otherwise it
                // throws.
                pid = byId.getValue(pid).parentId
            }
            true
        }
    )

    /**
     * Written as an extension so it can use the view fields while reading the adapter's maps;
     * every row state is set here on each bind.
     */
    private fun ListItemRuntimeCheatBinding.bind(cheat: RuntimeCheat, adapter: RuntimeCheatAdapter) {
        val context = root.context
        val enabled = adapter.enabled
        val expanded = adapter.expanded
        val byId = adapter.byId
        val isLazy = cheat.type == 1
        // Every loaded cheat that descends (directly or transitively) from this lazy header.
        val descendants = if (isLazy) adapter.cheats.filter { c ->
            var pid = c.parentId
            // The walk climbs until it reaches the root or this header, so header 5 collects a
            // cheat whose parent is lazy header 7 under 5.
            while (pid != -1 && pid != cheat.id) pid = byId.getValue(pid).parentId
            // Only plain cheats (type 0) are counted; nested headers fall inside the count's range
            // but never add to it.
            c.type == 0 && pid == cheat.id
        } else emptyList()
        val liveEnabled = descendants.count { enabled[it.id] == true }
        val label = cheat.name.ifEmpty { root.context.getString(R.string.unnamed_cheat) }

        // For example, a header with 2 of its 5 descendants on reads "Speed (2/5)".
        name.text = if (isLazy) "$label ($liveEnabled/${descendants.size})" else label
        name.setTypeface(null, if (isLazy) Typeface.BOLD else Typeface.NORMAL)
        ViewCompat.setAccessibilityHeading(name, isLazy)

        expandIcon.isVisible = isLazy
        // The arrow points down (0°) when open and sideways (-90°) when collapsed.
        expandIcon.rotation = if (cheat.id in expanded) 0f else -90f

        // A header with no plain descendants hides its checkbox, because there is nothing to
        // toggle.
        checkbox.isVisible = !isLazy || descendants.isNotEmpty()
        checkbox.isEnabled = !cheat.isMaster

        // Headers take a tri-state: 0 of 5 gives unchecked, 5 of 5 gives checked and 2 of 5 gives
        // indeterminate.
        checkbox.checkedState = when {
            !isLazy -> {
                if (enabled[cheat.id] == true) MaterialCheckBox.STATE_CHECKED
                else MaterialCheckBox.STATE_UNCHECKED
            }
            liveEnabled == 0 -> MaterialCheckBox.STATE_UNCHECKED
            liveEnabled == descendants.size -> MaterialCheckBox.STATE_CHECKED
            else -> MaterialCheckBox.STATE_INDETERMINATE
        }

        checkbox.contentDescription = label

        checkbox.setOnClickListener {
            // CompoundButton toggles before calling the listener, so this reads the state the user
            // just chose.
            val next = checkbox.checkedState == MaterialCheckBox.STATE_CHECKED
            if (isLazy) {
                // Each descendant gets its own setEnabled, so a header click makes one native
                // write and one full re-read per child.
                descendants.forEach { adapter.setEnabled(it.id, next) }
            } else {
                adapter.setEnabled(cheat.id, next)
            }
        }

        // Lazy submenu click + accessible state description.
        title.setOnClickListener(
            if (isLazy) View.OnClickListener {
                // Collapsing removes only this id, so nested headers keep their entries and reopen
                // in their earlier state.
                if (cheat.id in expanded) expanded.remove(cheat.id) else expanded.add(cheat.id)
                adapter.rows = adapter.visibleRows()
                // A full refresh is used because expanding or collapsing changes how many rows
                // there are.
                adapter.notifyDataSetChanged()
            } else null
        )
        title.isClickable = isLazy
        title.isFocusable = isLazy
        ViewCompat.setStateDescription(
            title,
            if (isLazy) context.getString(
                if (cheat.id in expanded) R.string.cheat_submenu_expanded else R.string.cheat_submenu_collapsed
            ) else null
        )

        // Tapping the row of a plain, selectable cheat toggles its checkbox.
        root.setOnClickListener(
            if (cheat.type == 0 && !cheat.isMaster) View.OnClickListener {
                // Routing through performClick makes a row tap follow the same toggle and
                // setEnabled path as a checkbox tap.
                checkbox.performClick()
            } else null
        )
        root.isClickable = cheat.type == 0 && !cheat.isMaster
        root.isFocusable = root.isClickable
        root.alpha = if (cheat.isMaster) 0.38f else 1f

        // Indent nested cheats by full depth (capped at 6 levels of visual indent).
        var depth = 0
        var ancestorId = cheat.parentId
        while (ancestorId != -1) {
            depth++
            ancestorId = byId.getValue(ancestorId).parentId
        }
        // Depth 2 gives 16 + 32 = 48dp (96px at density 2); any depth past 6 stays at 112dp.
        val indentDp = 16 + 16 * min(depth, 6)
        val density = root.resources.displayMetrics.density
        // Only the start padding changes; the other sides keep the layout's values.
        root.setPaddingRelative(
            (indentDp * density).toInt(), root.paddingTop,
            root.paddingEnd, root.paddingBottom
        )
    }

    /** Refreshes the checked states of all rows without rebuilding the list. */
    fun setEnabled(id: Int, checked: Boolean) {
        // The native side is written first, so the re-read below already sees this change.
        NativeLibrary.setRuntimeCheatEnabled(id, checked)
        // Re-snapshot from the native side so a parent lazy header's indeterminate
        // state reflects its view, not just what we sent.
        NativeLibrary.getRuntimeCheats().forEach { enabled[it.id] = it.enabled }
        // Every row is rebound, because any header above the changed cheat may need a new count
        // and checkbox state.
        notifyItemRangeChanged(0, rows.size)
    }
}

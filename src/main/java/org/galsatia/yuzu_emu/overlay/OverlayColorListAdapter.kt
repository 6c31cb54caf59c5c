/*
 * Feeds a RecyclerView from a mutable list of row models. Each row subtype becomes a view type,
 * which picks the binding to inflate, and each row's text, icon and click handler are then bound
 * onto it. Control rows read the current colors through a supplied function at bind time, so their
 * icons follow whatever colors the caller holds when a rebind happens.
 */
package org.galsatia.yuzu_emu.overlay

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.R
import club.nordalix.mobile.databinding.ListItemControllerThemeControlBinding
import club.nordalix.mobile.databinding.ListItemHeaderBinding
import club.nordalix.mobile.databinding.ListItemPresetDesignBinding
import club.nordalix.mobile.databinding.ListItemSettingBinding
import org.galsatia.yuzu_emu.utils.FileUtil.setVisible

internal class OverlayColorListAdapter(
    private val colorState: () -> OverlayColorState,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callers fill and edit this list directly and the adapter never notifies itself, so every
     * change needs a matching notify call before it is shown.
     */
    val rows = ArrayList<OverlayColorRow>()

    override fun getItemCount() = rows.size

    /**
     * These numbers must agree with the branches in onCreateViewHolder and the casts in
     * onBindViewHolder, or binding throws a ClassCastException.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is OverlayColorRow.Header -> 0
        is OverlayColorRow.PresetDesign -> 1
        is OverlayColorRow.Setting -> 2
        is OverlayColorRow.Control -> 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> HeaderHolder(ListItemHeaderBinding.inflate(inflater, parent, false))
            1 -> PresetHolder(ListItemPresetDesignBinding.inflate(inflater, parent, false))
            // Any type other than 0, 1 or 2 falls to the control holder, which is the only holder
            // given the color function.
            2 -> SettingHolder(ListItemSettingBinding.inflate(inflater, parent, false))
            else -> ControlHolder(ListItemControllerThemeControlBinding.inflate(inflater, parent, false), colorState)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Each branch casts the holder to the class created for that row's view type.
        when (row) {
            is OverlayColorRow.Header -> (holder as HeaderHolder).binding.headerTitle.setText(row.titleRes)
            is OverlayColorRow.PresetDesign -> (holder as PresetHolder).binding
                .bindOverlayPresetRow(row.name, row.body, row.face, row.overrides, row.onApply, row.onDelete)
            is OverlayColorRow.Setting -> (holder as SettingHolder).bind(row)
            is OverlayColorRow.Control -> (holder as ControlHolder).bind(row)
        }
    }

    private class PresetHolder(val binding: ListItemPresetDesignBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class HeaderHolder(val binding: ListItemHeaderBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class ControlHolder(
        val binding: ListItemControllerThemeControlBinding,
        val colorState: () -> OverlayColorState,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: OverlayColorRow.Control) {
            // Read on every bind rather than stored, so a rebind after the colors change redraws
            // the icon with the new colors.
            val state = colorState()
            binding.title.text = row.title
            binding.subtitle.text = row.subtitle
            binding.subtitle.setVisible(true)
            // Empty text leaves only the trailing arrow drawable visible in the label.
            binding.afterLabel.text = ""
            binding.afterLabel.setVisible(true)
            binding.afterLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_forward, 0)
            binding.hapticFeedbackSwitch.setVisible(false)
            binding.reorderedShortcutFrom.setVisible(true)
            // Clears any tint so the drawable's own colors show unchanged.
            binding.reorderedShortcutFrom.imageTintList = null
            val drawable = OverlayControlIcons.tintedIcon(
                binding.root.context,
                row.controlId,
                state.body,
                state.face,
                state.overrides,
                24f,
            )
            // When no tinted icon is returned for the control, a flat oval filled with the row's
            // color stands in, outlined by a thin stroke.
            if (drawable != null) {
                binding.reorderedShortcutFrom.background = null
                binding.reorderedShortcutFrom.setImageDrawable(drawable)
            } else {
                binding.reorderedShortcutFrom.setImageDrawable(null)
                binding.reorderedShortcutFrom.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(row.color)
                    // One dp in pixels, truncated; at density 0.75 this gives 0, which the next
                    // line raises to 1, while density 3 gives 3.
                    val px = (1f * binding.root.resources.displayMetrics.density).toInt()
                    setStroke(if (px < 1) 1 else px, 0x33000000)
                }
            }
            binding.root.setOnClickListener { row.onClick() }
            // Removes any long-press handler left on the reused view.
            binding.root.setOnLongClickListener(null)
        }
    }
    internal class SettingHolder(val binding: ListItemSettingBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: OverlayColorRow.Setting) = with(binding) {
            title.text = item.title
            subtitle.text = item.summary
            // Hides the subtitle when the description is empty.
            subtitle.setVisible(item.summary.isNotEmpty())
            this@SettingHolder.binding.afterLabel.setVisible(item.showChevron)
            this@SettingHolder.binding.afterLabel.text = ""
            this@SettingHolder.binding.afterLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, if (item.showChevron) R.drawable.ic_arrow_forward else 0, 0)
            hapticFeedbackSwitch.setVisible(false)
            // An icon resource of 0 hides the icon; both branches clear the background and image
            // so a reused view shows nothing from its previous row.
            reorderedShortcutFrom.setVisible(item.iconRes != 0)
            if (item.iconRes != 0) {
                reorderedShortcutFrom.background = null
                reorderedShortcutFrom.setImageDrawable(root.context.getDrawable(item.iconRes))
            } else {
                reorderedShortcutFrom.setImageDrawable(null)
                reorderedShortcutFrom.background = null
            }
            root.setOnClickListener { item.onClick() }
            root.setOnLongClickListener(null)
        }
    }
}

package org.galsatia.yuzu_emu.viewholder

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** A row holder built from a view binding; the adapter hands each row's model to bind. */
abstract class AbstractViewHolder<Model>(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
    abstract fun bind(model: Model)
}

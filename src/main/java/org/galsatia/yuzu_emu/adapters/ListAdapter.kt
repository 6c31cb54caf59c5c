package org.galsatia.yuzu_emu.adapters

import androidx.recyclerview.widget.RecyclerView
import org.galsatia.yuzu_emu.viewholder.AbstractViewHolder

/** Adapter over a list of models; each row's holder binds the model at its position. */
abstract class ListAdapter<Model, Holder : AbstractViewHolder<Model>>(var currentList: List<Model>) :
    RecyclerView.Adapter<Holder>() {
    override fun getItemCount(): Int = currentList.size

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(currentList[position])
}

/*
 * Binds the cards of installable game properties. The holder fills the title, description and icon
 * from the property's resource ids. It shows the install and export buttons only for actions the
 * property has.
 */
package org.galsatia.yuzu_emu.adapters

import android.view.View
import org.galsatia.yuzu_emu.databinding.CardInstallableIconBinding
import org.galsatia.yuzu_emu.model.InstallableProperty
import org.galsatia.yuzu_emu.viewholder.AbstractViewHolder

object AppletAdapter {
    /** Binds an installable game property: icon, texts and its install and export buttons. */
    class AppletViewHolder(private val binding: CardInstallableIconBinding, private val classId: Int) :
        AbstractViewHolder<Any?>(binding) {
        override fun bind(model: Any?) {
            val property = model as InstallableProperty
            val context = binding.rootView.context
            binding.title.text = context.getString(property.titleId)
            binding.description.text = context.getString(property.descriptionId)
            binding.icon.setImageResource(property.iconId)
            // A null action hides its button. The listener is still set, and ?.invoke makes it do
            // nothing if it ever fires.
            binding.buttonInstall.visibility = if (property.install == null) View.GONE else View.VISIBLE
            binding.buttonInstall.setOnClickListener { property.install?.invoke() }
            binding.buttonExport.visibility = if (property.export == null) View.GONE else View.VISIBLE
            binding.buttonExport.setOnClickListener { property.export?.invoke() }
        }
    }
}

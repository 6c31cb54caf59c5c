/*
 * Shows each setup page with its icon, title, HTML description and a row of action buttons built
 * from its PageButton list. The view holder is also the SetupCallback passed to every button
 * action, so an action can later call onStepCompleted. That call finds the button by its title id
 * and greys it out, and it can hide the whole button row in favour of a confirmation text.
 */
package org.galsatia.yuzu_emu.adapters

import android.content.res.ColorStateList
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import club.nordalix.mobile.R
import club.nordalix.mobile.databinding.PageSetupBinding

import com.google.android.material.button.MaterialButton

import org.galsatia.yuzu_emu.model.ButtonState
import org.galsatia.yuzu_emu.model.PageButton
import org.galsatia.yuzu_emu.model.PageState
import org.galsatia.yuzu_emu.model.SetupCallback
import org.galsatia.yuzu_emu.model.SetupPage
import org.galsatia.yuzu_emu.utils.FileUtil
import org.galsatia.yuzu_emu.viewholder.AbstractViewHolder

class SetupAdapter(
    private val activity: AppCompatActivity,
    pages: ArrayList<SetupPage>
) : ListAdapter<SetupPage, SetupAdapter.SetupPageViewHolder>(pages) {
    inner class SetupPageViewHolder(val binding: PageSetupBinding) :
        AbstractViewHolder<SetupPage>(binding),
        SetupCallback {

        /**
         * The button is found by the id that bind gives it (its titleId); if no button matches,
         * the null-safe apply skips the styling.
         */
        override fun onStepCompleted(titleId: Int, disableNext: Boolean) {
            val button = binding.pageButtonContainer.findViewById<MaterialButton>(titleId)
            // When disableNext is set, the button row fades out and the confirmation text fades
            // in, both over 200 ms.
            if (disableNext) {
                FileUtil.hideView(binding.pageButtonContainer, 200)
                FileUtil.showView(binding.textConfirmation, 200)
            }
            button?.apply {
                // A finished button is disabled and faded to 0.38 alpha, and its text and icon
                // take the disabled colour.
                isEnabled = false
                animate().alpha(0.38f).setDuration(200).start()
                setTextColor(context.getColor(R.color.material_on_surface_disabled))
                iconTint = ColorStateList.valueOf(
                    context.getColor(R.color.material_on_surface_disabled)
                )
            }
        }

        override fun bind(model: SetupPage) {
            val page = model
            val activity = this@SetupAdapter.activity
            val pageButtons: ArrayList<PageButton> = page.pageButtons
            // A page that is already complete goes straight to the confirmation view; id 0 is
            // passed only to trigger the hide and show.
            if (page.pageSteps() == PageState.COMPLETE) {
                onStepCompleted(0, true)
            }
            if (page.pageSteps() != PageState.COMPLETE) {
                pageButtons.forEach { pageButton ->
                    val button = LayoutInflater.from(activity).inflate(
                        R.layout.page_button,
                        binding.pageButtonContainer,
                        false
                    ) as MaterialButton
                    // Setting the id to titleId lets onStepCompleted find this button later with
                    // findViewById.
                    button.id = pageButton.titleId
                    button.icon = ResourcesCompat.getDrawable(
                        activity.resources,
                        pageButton.iconId,
                        activity.theme
                    )
                    button.text = activity.resources.getString(pageButton.titleId)
                    // The holder is passed as the SetupCallback, so the action can report back
                    // through onStepCompleted.
                    button.setOnClickListener { pageButton.buttonAction(this) }
                    binding.pageButtonContainer.addView(button)
                    // Buttons whose action is already complete are greyed at once, but the row
                    // stays visible.
                    if (pageButton.buttonState() == ButtonState.BUTTON_ACTION_COMPLETE) {
                        onStepCompleted(pageButton.titleId, false)
                    }
                }
            }
            binding.icon.setImageDrawable(
                ResourcesCompat.getDrawable(
                    activity.resources,
                    page.iconId,
                    activity.theme
                )
            )
            binding.textTitle.text = activity.resources.getString(page.titleId)
            // Legacy mode turns the markup in the description string into styled text.
            binding.textDescription.text = Html.fromHtml(
                activity.resources.getString(page.descriptionId),
                Html.FROM_HTML_MODE_LEGACY
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SetupPageViewHolder {
        val binding = PageSetupBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return SetupPageViewHolder(binding)
    }
}
